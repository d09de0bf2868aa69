/*
 * Plays one MIDI resource at a time, loaded from the classpath as "/<number>.mid", and remembers
 * its number in currentMidi. play ignores -1, a disabled player or the number already playing;
 * otherwise it closes the current player before starting the new one. stop and setEnabled(false)
 * both clear the number and close the player. The object listens to every player it creates, so a
 * song that ended without looping clears the number and can be requested again.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements PlayerListener
{
	private Player player = null;
	private boolean enabled = false;
	private int currentMidi = -1;

	public MidiPlayer()
	{
		player = null;
		enabled = true;
	}
	
	public void onEvent(int event)
	{
	}

	public void setEnabled(boolean value)
	{
		enabled = value;
		
		if(!enabled)
		{
			stop();
		}
	}

	public void play(int midi, int loopCount)
	{
		if(enabled && midi != -1)
		{
			// Asking again for the song that is playing leaves it running instead of restarting
			// it.
			if(currentMidi == midi)
			{
				return;
			}

			if(player != null)
			{
				closePlayer();
			}
			
			startMidi(midi, loopCount);
		}
	}

	public void stop()
	{
		currentMidi = -1;

		if(player != null)
		{
			closePlayer();
		}
	}

	
	@Override
	public void playerUpdate(Player player, String event, Object eventData)
	{
		// a song that has played out may be asked for again; a looping one posts this and plays on
		if(PlayerListener.END_OF_MEDIA.equals(event) && player.getState() != Player.STARTED)
		{
			currentMidi = -1;
		}
	}

	private void startMidi(int midi, int loopCount)
	{
		InputStream input = null;
		try
		{
			if(midi != -1)
			{
				currentMidi = midi;
				input = getClass().getResourceAsStream("/" + midi + ".mid");
				player = Manager.createPlayer(input, "audio/midi");
				player.addPlayerListener(this);
				player.prefetch();
				VolumeControl volume = (VolumeControl)((Controllable)player).getControl("VolumeControl");
				
				// The control is looked up by name and may be absent, so the level is set only
				// when the player offers one.
				if(volume != null)
				{
					volume.setLevel(150);
				}
				
				player.setLoopCount(loopCount);
				player.start();
				// The stream is closed here only after start succeeds; on a failure the catch
				// closes it instead.
				input.close();
				input = null;
			}
		}
		catch(Exception e)
		{
			try
			{
				if(input != null)
				{
					input.close();
				}
			}
			catch(Exception ex)
			{
			}
		}
	}
	
	private void closePlayer()
	{
		if(player.getState() != Player.CLOSED)
		{
			player.close();
		}

		player = null;
	}
}
