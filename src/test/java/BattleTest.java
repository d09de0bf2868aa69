/*
 * Plays the real game headless through GameDriver, started once for the whole class. Before each
 * test any running game is saved and left, a new game is begun, and the hero walks into the
 * forest, stage 1. The tests walk into encounter tokens and check how the arena loads, that
 * monsters wait before moving, that effects are queued and the reflect works, leaper contact, the
 * return after a win, game over, and that the ending erases the save.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest
{
	@BeforeClass
	public static void start()
	{
		GameDriver.startToTitle();
	}

	@Before
	public void battleInTheForest()
	{
		// Leaving through the soft key saves first, so newGame then has to pass the overwrite
		// warning.
		if( Settings.getScene() == 1 )
			GameDriver.leaveGame();
		GameDriver.newGame();
		GameDriver.toForest();
	}

	@Test
	public void touchingATokenStartsItsGroupsBattleAndMonstersWaitThenMove()
	{
		int tokens = DragonSword.monsterCount;
		// The forest has three tokens. The first is in group 0, so the arena holds the two type-0
		// monsters of GROUPS[0].
		assertEquals( 3, tokens );
		int group = DragonSword.monsters[0].spawnSlot;
		GameDriver.startBattle();
		assertEquals( 2, DragonSword.currentStage );
		assertEquals( 2, DragonSword.monsterCount );
		assertEquals( 2, DragonSword.aliveMonsters );
		assertEquals( 0, group );
		assertEquals( 0, DragonSword.monsters[1].type );

		Monster m = DragonSword.monsters[0];
		int x = m.x, y = m.y;
		// The 400 ms wait falls within the 1000 ms pauseTimer that startBattle sets.
		GameDriver.pause( 400 );
		assertEquals( x, m.x );
		assertEquals( y, m.y );
		GameDriver.waitFor( () -> m.x != x || m.y != y );
	}

	@Test
	public void effectsFireAfterAMomentUnlessTheHeroIsHitOrMoves()
	{
		GameDriver.startBattle();
		// Waits past the start pause, then freezes the monsters so that only the hero's actions
		// count.
		GameDriver.pause( 1100 );
		for( int i = 0; i < DragonSword.monsterCount; ++i )
			DragonSword.monsters[i].freezeTimer = 1 << 30;
		Monster hero = DragonSword.hero;
		GameDriver.key( '5' );
		GameDriver.waitFor( () -> DragonSword.pendingAction == -1 );
		assertEquals( 1, Sprites.state[0] );

		Sprites.kill( 0 );
		// Moving right within the 300 ms delay changes the hero's tile, so the queued shot is
		// dropped.
		GameMidlet.getInstance().canvas.keyPressed( '5' );
		GameDriver.hold( '6', 200 );
		GameDriver.pause( 300 );
		assertNotEquals( 1, Sprites.state[0] );

		// With nothing else owned, the star key stays on effect 0; owning slots 4 and 5 lets two
		// presses reach effect 2.
		GameDriver.key( '*' );
		assertEquals( "Shot", ResourceLoader.getString( 70 + (Integer)GameDriver.field( GameMidlet.getInstance(), "selectedEffect" ) ) );
		DragonSword.inventory[4] = 1;
		DragonSword.inventory[5] = 1;
		GameDriver.key( '*' );
		GameDriver.key( '*' );
		assertEquals( 2, GameDriver.field( GameMidlet.getInstance(), "selectedEffect" ) );

		// A hit while the shield is queued cancels it, so reflectTimer stays 0 and health drops.
		GameMidlet.getInstance().canvas.keyPressed( '5' );
		hero.cooldown = -1;
		fireAtHero();
		GameDriver.waitFor( () -> DragonSword.pendingAction == -1 );
		assertEquals( 0, DragonSword.reflectTimer );
		assertTrue( hero.health < 100 );

		GameDriver.waitFor( () -> hero.stunTimer == 0 );
		GameDriver.key( '5' );
		// With the shield up, the shot's x velocity reverses and health does not change.
		GameDriver.waitFor( () -> DragonSword.reflectTimer > 0 );
		int health = hero.health;
		hero.cooldown = -1;
		int shot = fireAtHero();
		int velX = Sprites.velX[shot];
		GameDriver.waitFor( () -> Sprites.velX[shot] == -velX );
		assertEquals( health, hero.health );
	}

	/** A monster's shot, from 30 px right of the hero, flying at him. */
	private static int fireAtHero()
	{
		Monster hero = DragonSword.hero;
		// A type-1 shot 30 px (30<<16 in 16.16) to the hero's right, aimed at his feet.
		int shot = Sprites.allocate( 1 );
		Sprites.damage[shot] = 10;
		Sprites.setPosition( hero.x + ( 30 << 16 ), Monster.getFootY( hero ), shot );
		Sprites.launch( hero.tileX, Monster.getFootY( hero ) >> 16, 100, shot );
		return shot;
	}

	@Test
	public void aLeaperThatTheHeroWalksIntoAsItLandsBitesHimAndTakesNoHarm()
	{
		// Token 1 is of group 1, whose first monster is the leaper.
		GameDriver.startBattle( 1 );
		Monster hero = DragonSword.hero;
		Monster leaper = DragonSword.monsters[0];
		assertEquals( 1, leaper.type );
		for( int i = 0; i < DragonSword.monsterCount; ++i )
			DragonSword.monsters[i].freezeTimer = 1 << 30;
		// the end of its leap: low over the ground, past its run-up
		leaper.state = 3;
		leaper.offsetY = 0;
		// Sets up the end of a leap, with the hero locked to this leaper, before calling
		// alertAlly.
		GameDriver.field( leaper, "chaseDist", (Integer)GameDriver.field( leaper, "range" ) + 1 );
		hero.lockedBy = leaper.uid;
		hero.cooldown = -1;
		int heroHealth = hero.health;
		int leaperHealth = leaper.health;
		hero.alertAlly( leaper );
		assertTrue( hero.health < heroHealth );
		assertEquals( leaperHealth, leaper.health );
	}

	@Test
	public void winningReturnsToTheSpotAndTheTokenStaysBeaten()
	{
		GameDriver.startBattle();
		// returnX is 16.16, so the shift gives the pixel column the hero should come back to.
		int x = (Integer)GameDriver.field( GameMidlet.getInstance(), "returnX" ) >> 16;
		GameDriver.waitFor( () -> {
			for( int i = 0; i < DragonSword.monsterCount; ++i )
				DragonSword.monsters[i].takeDamage( 200 );
			return DragonSword.gameMode == 0;
		} );
		GameDriver.pause( 100 );
		assertEquals( 1, DragonSword.currentStage );
		assertEquals( x, DragonSword.hero.tileX );
		assertTrue( DragonSword.hero.isRecovering() );
		// The beaten token no longer spawns, leaving two of three, so the stage is not yet
		// cleared.
		assertEquals( 2, DragonSword.monsterCount );
		assertFalse( DragonSword.isStageCleared( 1 ) );

		GameDriver.leaveGame();
		GameDriver.choose( "Продолжить" );
		GameDriver.waitFor( () -> Settings.getScene() == 1 && DragonSword.currentStage == 1 );
		GameDriver.pause( 200 );
		assertEquals( 2, DragonSword.monsterCount );
		// After Continue, the first live monster has uid 1 because token 0 is still skipped.
		assertEquals( 1, DragonSword.monsters[0].uid );
	}

	@Test
	public void losingAllHealthEndsInGameOverAndTheTitleMenu()
	{
		GameDriver.startBattle();
		DragonSword.hero.cooldown = -1;
		DragonSword.hero.takeDamage( 500 );
		GameDriver.waitFor( () -> ResourceLoader.getString( 24 ).equals( MenuRenderer.text ) );
		// While the game-over text is open the soft key neither saves nor leaves, so the scene
		// stays 1.
		GameDriver.key( GameDriver.SOFT_RIGHT );
		assertEquals( 1, Settings.getScene() );
		GameDriver.key( '5' );
		GameDriver.waitForTitle();
	}

	@Test
	public void theLastQuestStepEndsTheGameAndErasesTheSave()
	{
		GameDriver.leaveGame();
		GameDriver.choose( "Продолжить" );
		GameDriver.waitFor( () -> Settings.getScene() == 1 && DragonSword.hero != null );
		GameDriver.pause( 200 );
		// Progress is one step short; walking down at this spot should raise it to LAST_STEP.
		DragonSword.progress = 2;
		GameDriver.placeHero( 14, 11 );
		GameDriver.hold( '8', 600 );
		assertEquals( 3, DragonSword.progress );
		assertEquals( ResourceLoader.getString( 53 ), MenuRenderer.text );
		GameDriver.key( '5' );
		GameDriver.waitFor( () -> ResourceLoader.getString( 25 ).equals( MenuRenderer.text ) && MenuRenderer.textAnimationDone );
		GameDriver.key( '5' );
		GameDriver.waitForTitle();
		// The ending resets the save flags, so secondary 15 reads 1 and no save record can be
		// opened.
		assertEquals( 1, Settings.getSecondary( 15 ) );
		assertNull( Settings.openInput( "save", 1 ) );
		Settings.closeStreams();
	}
}
