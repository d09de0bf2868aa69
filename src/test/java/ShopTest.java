/*
 * Drives the shop from a running game with one Living Water in stock. While the text-message
 * sender reports status 0, the count stays at 1. Once the test sets status 2, the screen moves to
 * string 27 and the count reaches 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest
{
	@Test
	public void buyingByTextMessageFailsHereAndAddsWaterOnlyWhenPaid()
	{
		GameDriver.startToTitle();
		DragonSword game = GameDriver.newGame();
		DragonSword.inventory[2] = 1;

		GameDriver.key( GameDriver.SOFT_LEFT );
		assertEquals( ResourceLoader.getString( 26 ), MenuRenderer.text );
		GameDriver.key( '8' );
		GameDriver.key( '1' );
		GameDriver.pause( 500 );
		assertEquals( 0, ( (SmsSender)GameDriver.field( game, "smsSender" ) ).getStatus() );

		GameDriver.key( GameDriver.SOFT_LEFT );
		GameDriver.key( '1' );
		GameDriver.waitFor( () -> ResourceLoader.getString( 28 ).equals( MenuRenderer.text ) );
		// While string 28 is shown, nothing has been added yet: the count is still 1.
		assertEquals( 1, DragonSword.inventory[2] );
		GameDriver.key( '5' );

		// the paid answer comes from the test alone: no SMS service here
		( (SmsSender)GameDriver.field( game, "smsSender" ) ).setStatus( 2 );
		GameDriver.waitFor( () -> ResourceLoader.getString( 27 ).equals( MenuRenderer.text ) );
		// One paid purchase adds four, taking the count from 1 to 5.
		assertEquals( 5, DragonSword.inventory[2] );
	}
}
