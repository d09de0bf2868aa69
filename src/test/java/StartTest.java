/*
 * Starts the game twice on the same stored settings. The first start offers a language list of two
 * locales and then the sound question. The second start, no longer a first start, goes straight to
 * the sound question in the chosen language.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstStartAsksLanguageAndSoundSecondStartOnlySound()
	{
		final DragonSword game = GameDriver.start();
		GameDriver.waitForLanguageList( game );
		assertEquals( 2, ResourceLoader.readLocaleNames().length );
		GameDriver.key( '8' );
		assertEquals( 1, Settings.cursor );
		GameDriver.key( '5' );
		GameDriver.waitFor( () -> game.menuState == GameMidlet.MENUSTATE_OPTIONS );
		assertEquals( "Turn the sound on?", ResourceLoader.getString( 19 ) );
		GameDriver.key( GameDriver.SOFT_LEFT );
		GameDriver.waitForTitle();
		// The left soft key leaves value 9 at 0; the right soft key at the second start gives 1.
		assertEquals( 0, Settings.getValue( 9 ) );

		GameDriver.choose( "Выход" );
		// The first midlet must be destroyed before the second one starts.
		GameDriver.waitFor( () -> (Boolean)GameDriver.field( game, "destroyed" ) );

		final DragonSword second = GameDriver.start();
		GameDriver.waitFor( () -> second.menuState == GameMidlet.MENUSTATE_OPTIONS );
		assertFalse( Settings.firstStart );
		assertEquals( "English", ResourceLoader.getString( 1 ) );
		GameDriver.key( GameDriver.SOFT_RIGHT );
		GameDriver.waitForTitle();
		assertEquals( 1, Settings.getValue( 9 ) );
	}
}
