/*
 * Walks the hero through one game, started once for the class. Before each test, freshGame leaves
 * any running game and starts a new one. The tests cover movement stopped by walls, capped item
 * pickup and healing, quest triggers, dialogue that depends on progress, doors between stages, and
 * saving then continuing. Positions are given as columns and rows through placeHero, heroCol and
 * heroRow.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WalkTest
{
	private static DragonSword game;

	@BeforeClass
	public static void start()
	{
		game = GameDriver.startToTitle();
	}

	@Before
	public void freshGame()
	{
		// Scene 1 is a running game; it is left first so newGame starts from the title with stage
		// 0 and progress 0.
		if( Settings.getScene() == 1 )
			GameDriver.leaveGame();
		GameDriver.newGame();
	}

	@Test
	public void newGameStartsOnStageZeroAndTheHeroWalksUntilAWall()
	{
		Monster hero = DragonSword.hero;
		assertEquals( 0, DragonSword.currentStage );
		assertEquals( 3, GameDriver.heroCol() );
		assertEquals( 10, GameDriver.heroRow() );

		int y = hero.y;
		GameDriver.hold( '2', 300 );
		assertTrue( hero.y < y );
		y = hero.y;
		GameDriver.pause( 200 );
		// After the key is released the hero stays put: y does not change over 200 ms.
		assertEquals( y, hero.y );

		int x = hero.x;
		GameDriver.hold( game.canvas.getKeyCode( Canvas.LEFT ), 2000 );
		assertTrue( hero.x < x );
		// Two seconds of walking left stops at column 1.
		assertEquals( 1, GameDriver.heroCol() );
		GameDriver.hold( game.canvas.getKeyCode( Canvas.RIGHT ), 300 );
		assertTrue( GameDriver.heroCol() >= 2 );
	}

	@Test
	public void itemsAreTakenAndLivingWaterIsCappedAndHeals()
	{
		Monster hero = DragonSword.hero;
		DragonSword.inventory[2] = 5;
		GameDriver.placeHero( 5, 4 );
		GameDriver.hold( '2', 400 );
		// With 5 already held, the pickup at (5,4) is refused: the count stays 5 and flag 0 stays
		// 1.
		assertEquals( 5, DragonSword.inventory[2] );
		assertEquals( 1, DragonSword.itemFlags[0] );

		DragonSword.inventory[2] = 4;
		GameDriver.placeHero( 5, 4 );
		GameDriver.hold( '2', 400 );
		// With 4 held, the pickup brings the count to 5, clears flag 0 and names the item in the
		// text.
		assertEquals( 5, DragonSword.inventory[2] );
		assertEquals( 0, DragonSword.itemFlags[0] );
		assertTrue( MenuRenderer.text.indexOf( "Living Water" ) >= 0 );

		hero.health = 90;
		// Each press of '9' drinks one water: health goes from 90 to 100 and the count from 5 to
		// 4. At full health a second press uses none.
		GameDriver.key( '9' );
		assertEquals( 100, hero.health );
		assertEquals( 4, DragonSword.inventory[2] );
		GameDriver.key( '9' );
		assertEquals( 4, DragonSword.inventory[2] );
	}

	@Test
	public void triggersTalkOrAdvanceTheQuestAndPanelsOpenAndClose()
	{
		GameDriver.placeHero( 2, 5 );
		GameDriver.hold( '2', 600 );
		// The trigger at (2,5) sets progress to 1 and shows string 50. The hero cannot move until
		// '5' closes the text.
		assertEquals( 1, DragonSword.progress );
		assertEquals( ResourceLoader.getString( 50 ), MenuRenderer.text );
		int y = DragonSword.hero.y;
		GameDriver.hold( '2', 300 );
		assertEquals( y, DragonSword.hero.y );
		GameDriver.key( '5' );
		GameDriver.hold( '2', 200 );
		assertTrue( DragonSword.hero.y < y );

		GameDriver.key( '#' );
		assertEquals( ResourceLoader.getString( 41 ), MenuRenderer.text );
		GameDriver.key( '8' );

		// '0' opens a status text longer than one screen; '8' scrolls it to the end and a second
		// '0' closes it, so walking works again.
		GameDriver.key( '0' );
		assertTrue( MenuRenderer.text.startsWith( "Health: 100/100" ) );
		assertFalse( MenuRenderer.isAtEnd() );
		GameDriver.key( '8' );
		assertTrue( MenuRenderer.isAtEnd() );
		GameDriver.key( '0' );
		y = DragonSword.hero.y;
		GameDriver.hold( '8', 200 );
		assertTrue( DragonSword.hero.y > y );
	}

	@Test
	public void peopleSayWhatFitsTheQuest()
	{
		GameDriver.placeHero( 7, 7 );
		GameDriver.hold( '2', 800 );
		assertEquals( ResourceLoader.getString( 60 ), MenuRenderer.text );
		GameDriver.key( '5' );

		DragonSword.progress = 1;
		GameDriver.placeHero( 7, 7 );
		GameDriver.hold( '2', 800 );
		// The same person at (7,7) says string 60 at progress 0 and string 61 at progress 1.
		assertEquals( ResourceLoader.getString( 61 ), MenuRenderer.text );
		GameDriver.key( '5' );
	}

	@Test
	public void doorsLeadToTheOtherStageUnlessShut()
	{
		GameDriver.placeHero( 11, 2 );
		GameDriver.hold( '2', 600 );
		GameDriver.waitFor( () -> DragonSword.currentStage == 1 );
		GameDriver.pause( 100 );
		// The door at (11,2) leads to stage 1, with the hero at column 3, row 1.
		assertEquals( 3, GameDriver.heroCol() );
		assertEquals( 1, GameDriver.heroRow() );

		DragonSword.progress = 1;
		GameDriver.placeHero( 6, 2 );
		GameDriver.hold( '2', 600 );
		// At progress 1, the door at (6,2) on stage 1 shows string 23 instead, and the stage is
		// still 1 after 2.2 s.
		assertEquals( ResourceLoader.getString( 23 ), MenuRenderer.text );
		GameDriver.key( '5' );
		GameDriver.pause( 2200 );
		assertEquals( 1, DragonSword.currentStage );
	}

	@Test
	public void savingKeepsTheGameForContinueAndNewGameStartsAfresh()
	{
		Monster hero = DragonSword.hero;
		GameDriver.placeHero( 5, 4 );
		GameDriver.hold( '2', 400 );
		hero.health = 77;
		DragonSword.progress = 1;
		int x = hero.x, y = hero.y;
		GameDriver.leaveGame();
		assertEquals( 0, Settings.getSecondary( 15 ) );

		GameDriver.choose( "Продолжить" );
		// Continue builds a new hero object, so the test waits until the reference differs.
		GameDriver.waitFor( () -> Settings.getScene() == 1 && DragonSword.hero != hero );
		GameDriver.pause( 200 );
		assertEquals( 0, DragonSword.currentStage );
		assertEquals( 77, DragonSword.hero.health );
		assertEquals( 1, DragonSword.progress );
		assertEquals( 1, DragonSword.inventory[2] );
		assertEquals( 0, DragonSword.itemFlags[0] );
		// Only the bits above the low 16 of each coordinate must survive loading: 0x30008 and
		// 0x30000 both give 3.
		assertEquals( x >> 16, DragonSword.hero.x >> 16 );
		assertEquals( y >> 16, DragonSword.hero.y >> 16 );

		GameDriver.leaveGame();
		GameDriver.choose( "Новая игра" );
		// A new game over a save first shows a warning; '5' confirms it, and the game starts
		// without water and with flag 0 set again.
		GameDriver.waitFor( () -> Settings.titleState == MainMenu.STATE_WARNING );
		GameDriver.key( '5' );
		GameDriver.waitFor( () -> Settings.getScene() == 1 && DragonSword.progress == 0 );
		assertEquals( 0, DragonSword.inventory[2] );
		assertEquals( 1, DragonSword.itemFlags[0] );
	}
}
