/*
 * Tests the title menu of a single game, started once for the whole class. Both tests share the
 * menu state and the stored settings, so each one ends back on the main menu. The first test moves
 * the cursor and opens the help and author screens. The second toggles the sound in the settings
 * screen and checks the stored record and the current music track.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest
{
	private static DragonSword game;

	@BeforeClass
	public static void start()
	{
		game = GameDriver.startToTitle();
	}

	@Test
	public void helpAndAboutOpenTextScreensAndGoBack()
	{
		GameDriver.key( '8' );
		assertEquals( 1, Settings.cursor );
		assertEquals( 1, GameDriver.field( MenuRenderer.class, "selectedMenuIndex" ) );
		// The cursor goes back to the top before any entry is chosen.
		GameDriver.key( '2' );

		GameDriver.choose( "Помощь" );
		GameDriver.waitFor( () -> Settings.titleState == MainMenu.STATE_HELP );
		GameDriver.pause( 200 );
		// The help text is longer than one screen; a single press of '8' scrolls it to its end.
		assertFalse( MenuRenderer.isAtEnd() );
		GameDriver.key( '8' );
		assertTrue( MenuRenderer.isAtEnd() );
		GameDriver.key( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor( () -> Settings.titleState == MainMenu.STATE_MAIN );

		GameDriver.choose( "Автор" );
		GameDriver.waitFor( () -> Settings.titleState == MainMenu.STATE_ABOUT );
		GameDriver.key( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor( () -> Settings.titleState == MainMenu.STATE_MAIN );
	}

	@Test
	public void settingsTogglesSoundStoresItAndStartsOrStopsTheMusic() throws Exception
	{
		// No track is current (-1) before the sound is turned on.
		assertEquals( -1, GameDriver.field( game.audioManager, "currentMidi" ) );
		GameDriver.choose( "Настройки" );
		GameDriver.waitFor( () -> Settings.titleState == MainMenu.STATE_OPTIONS );
		GameDriver.key( '5' );
		assertEquals( 0, Settings.getValue( 9 ) );
		// The third int of the stored settings record holds value 9, and it is written as soon as
		// it is toggled.
		DataInputStream in = Settings.openInput( "settings", 1 );
		in.readInt();
		in.readInt();
		assertEquals( 0, in.readInt() );
		Settings.closeStreams();
		// Value 0 makes track 0 current; toggling back to 1 and leaving makes it -1 again.
		GameDriver.waitFor( () -> (Integer)GameDriver.field( game.audioManager, "currentMidi" ) == 0 );

		GameDriver.key( '5' );
		assertEquals( 1, Settings.getValue( 9 ) );
		GameDriver.key( GameDriver.SOFT_RIGHT );
		GameDriver.waitFor( () -> (Integer)GameDriver.field( game.audioManager, "currentMidi" ) == -1 );
	}
}
