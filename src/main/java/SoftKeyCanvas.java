/*
 * Full-screen canvas that hands painting, keys and visibility changes to a GameMidlet and draws
 * two soft-key labels over the game. Commands are sorted by type: screen, ok, help and item go to
 * the left key, and back, cancel, stop and exit go to the right. Key codes -6 and -7 fire the
 * matching command through controller.commandAction, and other keys go to the controller.
 * setActive sets a one-shot flag so that a show or hide this code requested skips one resume or
 * pause. setController must be called before any event arrives.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoftKeyCanvas extends FullCanvas
{
	protected GameMidlet controller = null;
	
	/**
	 * One-shot flags: the next show or hide notification only clears its flag.
	 */
	private boolean ignoreShowNotify = false;
	private boolean ignoreHideNotify = false;
	
	private Command leftCommand = null;
	private Command rightCommand = null;
	
	private Image leftIcon = null;  
	private Image rightIcon = null;  
	
	private int color = 0;
	private Font font = null;
	
	private int leftY = 0;
	private int rightY = 0;
	
	/**
	 * Key codes this canvas treats as the left and right soft keys.
	 */
	private static final int VIRTUAL_LEFT = -6;
	private static final int VIRTUAL_RIGHT = -7;
	
	public SoftKeyCanvas()
	{
		controller = null;
		ignoreShowNotify = false;
		ignoreHideNotify = false;
		leftCommand = null;
		rightCommand = null;
		leftIcon = null;
		rightIcon = null;
		
		this.setColor( 0xffffffff );
		
		font = Font.getFont( 
				Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL );
	}
	
	public void setController( GameMidlet controller )
	{
		this.controller = controller;
	}
	
	public void paint( Graphics g )
	{
		try
		{
			controller.paint( g );
			drawSoftKeys( g );
		}
		catch( Throwable t )
		{
		}
	}
	
	protected void keyPressed( int keyCode )
	{
		try
		{
			if( keyCode == VIRTUAL_LEFT )
			{
				if( leftCommand != null )
					this.controller.commandAction( this.leftCommand, this );
			}
			else if( keyCode == VIRTUAL_RIGHT )
			{
				if( rightCommand != null )
					this.controller.commandAction( this.rightCommand, this );
			}
			else
			{
				controller.keyPressed( keyCode );
			}
		}
		catch( Throwable t )
		{
		}
	}
	
	/**
	 * Soft keys are left out of repeats and releases, so only a press fires a command.
	 */
	protected void keyRepeated( int keyCode )
	{
		try
		{
			if( keyCode != VIRTUAL_LEFT && keyCode != VIRTUAL_RIGHT )
				controller.keyRepeated( keyCode );
		}
		catch( Throwable t )
		{
		}
	}
	
	protected void keyReleased( int keyCode )
	{
		try
		{
			if( keyCode != VIRTUAL_LEFT && keyCode != VIRTUAL_RIGHT )
				controller.keyReleased( keyCode );
		}
		catch( Throwable t )
		{
		}
	}
	
	protected void hideNotify()
	{
		try
		{
			if( ignoreHideNotify )
				ignoreHideNotify = false;
			else
				controller.pauseApp();
		}
		catch( Throwable t )
		{
		}
	}

	protected void showNotify()
	{
		try
		{
			if( this.ignoreShowNotify )
				this.ignoreShowNotify = false;
			else
				controller.resumeGame();
		}
		catch( Throwable t )
		{
		}
	}
	
	public void setActive( boolean active )
	{
		if( active == true )
		{
			this.ignoreShowNotify = true;
			// The flag is set before setCurrent, so the showNotify that follows does not call
			// resumeGame.
			Display.getDisplay( this.controller ).setCurrent( this );
		}
		else
		{
			// Only the flag is set; the next hideNotify then skips pauseApp.
			ignoreHideNotify = true;
		}
	}
	
	public void setSoftKey( Command c, Image icon )
	{
		// The soft-key bar is the bottom 18 pixels, and the label or icon is centred in it: a
		// 208-pixel screen with a 12-pixel font gives 190 + 3 = 193.
		int y = GameMidlet.screenHeight - 18;
		
		if( icon == null )
		{
			y += ( 18 - font.getHeight() ) >> 1; 
		}
		else
		{
			y += ( 18 - icon.getHeight() ) >> 1; 
		}

		switch( c.getCommandType() )
		{
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			this.leftCommand = c;
			this.leftIcon = icon;
			this.leftY = y;
			break;
			
		case Command.BACK:
		case Command.CANCEL:
		case Command.STOP:
		case Command.EXIT:
			this.rightCommand = c;
			this.rightIcon = icon;
			this.rightY = y;
			break;
		}
	}
	
	/**
	 * Clears whichever command sits on that side, matched by type alone; the stored y is kept.
	 */
	public void removeSoftKey( Command c )
	{
		switch( c.getCommandType() )
		{
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			this.leftCommand = null;
			this.leftIcon = null;
			break;
			
		case Command.BACK:
		case Command.CANCEL:
		case Command.STOP:
		case Command.EXIT:
			this.rightCommand = null;
			this.rightIcon = null;
			break;
		}
	}
	
	public void setColor( int color )
	{
		this.color = color;
	}
	
	private void drawSoftKeys( Graphics g )
	{
		// Clips to the bar from one pixel above the higher label. A side that was never set keeps
		// y 0, so top becomes -1 and the clip spans the whole screen.
		int top = Math.min( leftY, rightY ) - 1;
		g.setClip( 0, top, GameMidlet.screenWidth, GameMidlet.screenHeight - top );
		g.setFont( font );
		g.setColor( color );
		
		// 左
		if( leftCommand != null )
		{
			if( leftIcon != null )
			{
				g.drawImage( leftIcon, 2, leftY, Graphics.LEFT | Graphics.TOP );
			}
			else
			{
				int x = 3;
				int y = leftY;
				
				// The label is drawn in black at four one-pixel offsets, then in white on top,
				// giving an outline that reads on any background.
				g.setColor( 0x00000000 );
				
				// ちょっとしかフチ取ってないです
				g.drawString( this.leftCommand.getLabel(), x - 1, y, Graphics.LEFT | Graphics.TOP );
				g.drawString( this.leftCommand.getLabel(), x, y - 1, Graphics.LEFT | Graphics.TOP );
				g.drawString( this.leftCommand.getLabel(), x + 1, y, Graphics.LEFT | Graphics.TOP );
				g.drawString( this.leftCommand.getLabel(), x, y + 1, Graphics.LEFT | Graphics.TOP );
				
				g.setColor( 0x00ffffff );
				g.drawString( this.leftCommand.getLabel(), x, y, Graphics.LEFT | Graphics.TOP );
			}
		}
		
		// 右
		if( rightCommand != null )
		{
			if( rightIcon != null )
			{
				g.drawImage( rightIcon, GameMidlet.screenWidth - 2, rightY, 
						Graphics.RIGHT | Graphics.TOP );
			}
			else
			{
				int x = GameMidlet.screenWidth - 2;
				int y = rightY;
				
				g.setColor( 0x00000000 );
				
				// ちょっとしかフチ取ってないです
				g.drawString( this.rightCommand.getLabel(), x - 1, y, Graphics.RIGHT | Graphics.TOP );
				g.drawString( this.rightCommand.getLabel(), x, y - 1, Graphics.RIGHT | Graphics.TOP );
				g.drawString( this.rightCommand.getLabel(), x + 1, y, Graphics.RIGHT | Graphics.TOP );
				g.drawString( this.rightCommand.getLabel(), x, y + 1, Graphics.RIGHT | Graphics.TOP );
				
				g.setColor( 0x00ffffff );
				g.drawString( this.rightCommand.getLabel(), x, y, Graphics.RIGHT | Graphics.TOP );
			}
		}
	}
}
