/*
 * Runs the game scene of a tile-map action game and holds the world state in public statics that
 * Monster and Sprites read and write. onShow builds the hero and either restores the save record
 * or starts a new game; loadStage then unpacks one stage record into items, doors, triggers, NPCs
 * and encounter tokens. Each tick counts down the timers, moves the hero, monsters and shots, and
 * then reacts to the flags that hero.tick left behind. Touching a token swaps the stage for the
 * arena until its group is beaten, and paint draws the map, actors, shots and top bar from the
 * same state. Key handlers only queue effects, open text or set movement; any open text freezes
 * the world until it is closed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: fixed-point math, the world state that Monster and Sprites share, and the game
 * scene that GameMidlet selects when Settings.getScene() is 1.
 */
public class DragonSword extends GameMidlet
{
	/**
	 * Side of a square tile in pixels: tile (c, r) starts at c*17, r*17, and its middle column is
	 * c*17+8.
	 */
	public static final int tileSize = 17;
	/**
	 * Length of the monsters array, and the stride of tokenBeaten, which keeps this many slots for
	 * each stage.
	 */
	public static final int spawnCapacity = 6;
	/**
	 * Sizes stageProgress, itemFlags (6 a stage) and tokenBeaten, and sets how many stage counters
	 * the save writes and reads.
	 */
	private static final int STAGE_COUNT = 3;

	// sin and cos of 0..90 degrees, scaled by 4096
	public static final int[] sinTable = new int[91];
	public static final int[] cosTable = new int[91];

	/**
	 * Single generator behind random().
	 */
	private static final Random rnd = new Random();

	// world state, read and written by Monster and Sprites
	public static int gameMode = 0;
	/**
	 * Rebuilt by every onShow; paint and the key handlers do nothing while it is null.
	 */
	public static Monster hero = null;
	/**
	 * Only the first monsterCount entries are live; loadStage refills them and startBattle appends
	 * to them.
	 */
	public static Monster[] monsters = new Monster[spawnCapacity];
	public static int monsterCount = 0;
	/**
	 * Set to monsterCount after spawning; in battle, tick ends the fight once it is zero or less.
	 */
	public static int aliveMonsters = 0;
	public static Monster[] npcs = null;
	public static int npcCount = 0;
	/**
	 * Per NPC, byte 0 is the current entry, followed by triples of (lowest progress, progress
	 * bound, string id).
	 */
	public static byte[][] npcSchedules = null;
	/**
	 * Row-major, cell r*mapWidth+c; the byte masked with 255 is the frame drawn from the tile
	 * sheet.
	 */
	public static byte[] tileMap = null;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	/**
	 * Filled by initGame: codes 0 and 1 map to 0, every higher code to 1.
	 */
	public static int[] terrainTypes = new int[256];
	public static int currentStage = 0;
	/**
	 * Global quest step: it picks NPC lines and the hint string 40+progress, gates items, and the
	 * ending starts at LAST_STEP.
	 */
	public static int progress = 0;
	public static int[] stageProgress = new int[STAGE_COUNT];
	public static byte[] items = null;
	public static int itemCount = 0;
	/**
	 * Index stage*6+item; 1 while the item is still there, 0 once it is picked up. A new game sets
	 * all entries back to 1.
	 */
	public static byte[] itemFlags = new byte[STAGE_COUNT * 6];
	public static byte[] doors = null;
	public static int doorCount = 0;
	public static byte[] triggers = null;
	/**
	 * Slot 2 is Living Water, capped at 5. Slots 4 and 5 unlock the big shot and the reflect
	 * shield; slots 0 and 1 are shown in the status panel.
	 */
	public static int[] inventory = new int[8];
	public static int frameTime = 0;
	public static int cutsceneTimer = 0;
	/**
	 * While positive, tick only counts it down, and key movement is ignored; reaching zero loads
	 * warpStage at warpDoor.
	 */
	public static int warpTimer = 0;
	/**
	 * Counted down in tick; startBattle sets it to 1000 ms.
	 */
	public static int pauseTimer = 0;
	public static int healEffectTimer = 0;
	/**
	 * cast(2) sets 5000 ms and 3 charges; paint draws a ring around the hero while the timer runs.
	 */
	public static int reflectTimer = 0;
	public static int reflectCharges = 0;
	/**
	 * The queued effect, the monster index it aims at, and the hero's tile when the key was
	 * pressed; all three are -1 when nothing is queued.
	 */
	public static int pendingAction = -1;
	public static int pendingTarget = -1;
	public static int pendingTile = -1;

	/**
	 * Runs on its own thread from initGame; tick polls its status.
	 */
	private SmsSender smsSender = null;

	static
	{
		// sinTable[i] is sin(i degrees)*4096 rounded; for i=30 that gives floor(2048.5) = 2048.
		// The cosine is read mirrored as sin(90-i).
		for( int i = 0; i <= 90; ++i )
		{
			sinTable[i] = (int)Math.floor( Math.sin( Math.toRadians( i ) ) * 4096 + 0.5 );
			cosTable[i] = sinTable[90 - i];
		}
	}

	/** Sine of a (period 512), amplitude 65536. */
	public static int sinFixed( int a )
	{
		// Masking with 511 wraps any int into one period. For a=128: 128*360 = 46080, and 46080 >>
		// 9 = 90 degrees. The left shift by 4 multiplies the table value by 16.
		return Sprites.sin( ( ( a & 511 ) * 360 ) >> 9 ) << 4;
	}

	/** Cosine of a (period 512), amplitude 65536. */
	public static int cosFixed( int a )
	{
		return Sprites.cos( ( ( a & 511 ) * 360 ) >> 9 ) << 4;
	}

	/**
	 * Squares are taken in double so large offsets cannot overflow int; (3, 4) gives 5, and
	 * fractions are truncated.
	 */
	public static int distance( int dx, int dy )
	{
		return (int)Math.sqrt( (double)dx * dx + (double)dy * dy );
	}

	/** Smallest shift that brings both steps to at most four pixels (16.16). */
	public static int stepShift( int dx, int dy )
	{
		// Example: dx of 20 px (20<<16). Shifting by 2 still leaves 5 px, shifting by 3 leaves 2.5
		// px, so the result is 3. The loop stops at 10 whatever the input.
		int s = 0;
		while( s < 10 && ( ( Math.abs( dx ) >> s ) > ( 4 << 16 ) || ( Math.abs( dy ) >> s ) > ( 4 << 16 ) ) )
			++s;
		return s;
	}

	public static int random()
	{
		// Clearing the sign bit gives 0..2^31-1, so callers can take % without getting a negative
		// result.
		return rnd.nextInt() & 0x7fffffff;
	}

	/** Every encounter token of the stage is beaten. */
	public static boolean isStageCleared( int stage )
	{
		// tokenTotals is only filled when a stage is loaded, so a stage not yet loaded has no
		// tokens and counts as cleared.
		for( int t = 0; t < tokenTotals[stage]; ++t )
			if( tokenBeaten[stage * spawnCapacity + t] == 0 )
				return false;
		return true;
	}

	public static void fireTrigger( boolean global )
	{
		// true advances the global quest step; false advances only the current stage's counter.
		if( global )
			++progress;
		else
			++stageProgress[currentStage];
	}

	/*-----------------*\
	* Title and menus   *
	\*-----------------*/

	protected void initGame()
	{
		// tile codes from 2 up are walls
		for( int i = 0; i < 256; ++i )
			terrainTypes[i] = i >= 2 ? 1 : 0;

		// Started once here; the game scene later only sets its address, payload and sending flag,
		// and reads its status.
		smsSender = new SmsSender();
		new Thread( smsSender ).start();

		// A save record that can be opened sets the flags; the stream is closed again straight
		// away.
		markSave( Settings.openInput( "save", 1 ) != null );
		Settings.closeStreams();
	}

	/** Tells MainMenu whether Continue is offered and New game must warn first. */
	private static void markSave( boolean exists )
	{
		try
		{
			// Both flags are written as opposites; an error while storing them is ignored.
			Settings.setValue( 8, exists ? 1 : 0 );
			Settings.setSecondary( 15, exists ? 0 : 1 );
		}
		catch( Exception e )
		{
		}
	}

	protected boolean updateMenuState( int dt, int elapsed )
	{
		// Handles the request once, clearing it before switching to the options or the language
		// list; only that call returns true.
		if( Settings.getSecondary( 11 ) == 1 )
		{
			try
			{
				Settings.setSecondary( 11, 0 );
			}
			catch( Exception e )
			{
			}
			menuState = Settings.getSecondary( 12 ) == 1 ? MENUSTATE_OPTIONS : MENUSTATE_LANGUAGE;
			return true;
		}
		return false;
	}

	protected void drawMenu( Graphics g )
	{
		drawBackdrop( g );
	}

	protected void drawBackdrop( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		// Fills the whole screen with palette entry 2 of the title scene.
		g.setColor( titleScene.getPalette()[2] );
		g.fillRect( 0, 0, screenWidth, screenHeight );
	}

	protected void onTitleFrame()
	{
		// Value 9 equal to 0 turns audio on and plays track 0 with -1; any other value turns audio
		// off.
		if( Settings.getValue( 9 ) == 0 )
		{
			audioManager.setEnabled( true );
			audioManager.play( 0, -1 );
		}
		else
		{
			audioManager.setEnabled( false );
		}
	}

	protected void pauseGame()
	{
		audioManager.stop();
	}

	protected void releaseGameResources()
	{
		// Walks the live entries only, so the counts must still match their arrays when this is
		// called.
		ResourceLoader.clearImageCache();
		if( hero != null )
			hero.releaseImages();
		for( int i = 0; i < monsterCount; ++i )
			monsters[i].releaseImages();
		for( int i = 0; i < npcCount; ++i )
			npcs[i].releaseImages();
	}

	/*-----------------*\
	* The game scene    *
	\*-----------------*/

	private static final int LAST_STEP = 3;
	private static final int HERO_HEALTH = 100;

	/**
	 * Any state other than TEXT_NONE stops tick before the world moves; TEXT_ENDING also makes
	 * paint draw only the text.
	 */
	private static final int TEXT_NONE = 0, TEXT_BOX = 1, TEXT_PANEL = 2, TEXT_GAME_OVER = 3, TEXT_ENDING = 4, TEXT_SHOP = 5;

	// the shop's SMS: 5 Living Water for one message
	private static final String SMS_ADDRESS = "sms://1234";
	private static final String SMS_PAYLOAD = "DRAGON WATER";

	/**
	 * Stage loaded for every battle; its own tokens spawn as usual before the group's monsters are
	 * appended.
	 */
	private static final int ARENA = 2;
	/**
	 * Kept in hero.spriteId by onShow.
	 */
	private static final int HERO_DAMAGE = 5;

	/**
	 * Monster.configure per monster type: speed, contact or shot damage, health, aiMode, range,
	 * behavior, reach, shot speed, baseAngle, attackInterval, ammo, orbiting shots, shot kind,
	 * orbit speed, scale, spawnIndex.
	 */
	private static final int[][] MONSTER_TABLE = {
		/* 0: chases and bites */ { 8, 8, 30, 0, 400, 0, 6, 0, 1500, 0, 0, 0, 0, 0, 50, 0 },
		/* 1: leaps at the hero */ { 6, 12, 40, 1, 300, 1, 16, 0, 2000, 0, 0, 0, 0, 0, 50, 0 },
		/* 9: shoots, shots orbit it */ { 5, 6, 35, 2, 600, 2, 24, 100, 1500, 800, 2, 2, 1, 3, 50, 0 },
	};
	/**
	 * Row of MONSTER_TABLE for each type. Only types 0, 1 and 9 have a row; any other type indexes
	 * -1 and throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] MONSTER_ROW = { 0, 1, -1, -1, -1, -1, -1, -1, -1, 2 };

	// battle groups: the monster types that a token of the group brings into the arena
	private static final int[][] GROUPS = { { 0, 0 }, { 1, 9 } };

	// beaten encounter tokens, [stage * spawnCapacity + token]
	private static byte[] tokenBeaten = new byte[STAGE_COUNT * spawnCapacity];
	/**
	 * Filled per stage by loadStage and never saved.
	 */
	private static int[] tokenTotals = new int[STAGE_COUNT];

	private Command shopCommand = null;
	private Command menuCommand = null;
	private boolean leaveRequested = false;

	private int textState = TEXT_NONE;
	private int talkingNpc = -1;
	private int bannerFrames = 0;

	/**
	 * Stage and 16.16 position the hero returns to after a battle; saveGame writes these in place
	 * of the arena position.
	 */
	private int returnStage = 0;
	private int returnX = 0;
	private int returnY = 0;
	private int battleToken = -1;
	/**
	 * Cycles through 0..2 on the star key, skipping effects not owned.
	 */
	private int selectedEffect = 0;
	/**
	 * Milliseconds left before the queued effect is cast.
	 */
	private int pendingTimer = 0;

	private int warpStage = 0;
	private int warpDoor = 0;
	private int stageMidi = -1;

	public void onShow()
	{
		// New commands are built and registered on every show; update removes them before leaving.
		shopCommand = new Command( ResourceLoader.getString( 21 ), Command.OK, 1 );
		menuCommand = new Command( ResourceLoader.getString( 22 ), Command.BACK, 1 );
		canvas.setSoftKey( shopCommand, null );
		canvas.setSoftKey( menuCommand, null );
		MenuRenderer.reset();
		textState = TEXT_NONE;
		bannerFrames = 0;
		talkingNpc = -1;
		leaveRequested = false;

		hero = new Monster( 0, 0, ResourceLoader.getImage( 22 ) );
		hero.maxHealth = HERO_HEALTH;
		hero.health = HERO_HEALTH;
		hero.targetIndex = -1;
		hero.spriteId = HERO_DAMAGE;
		selectedEffect = 0;
		pendingAction = pendingTarget = pendingTile = -1;
		gameMode = 0;
		frameTime = 0;
		cutsceneTimer = warpTimer = pauseTimer = healEffectTimer = reflectTimer = 0;

		// A save is read only when setting 16 is 1; if reading fails, the fresh-game setup below
		// runs.
		if( Settings.getValue( 16 ) == 1 && loadGame() )
			return;

		progress = 0;
		for( int i = 0; i < STAGE_COUNT; ++i )
			stageProgress[i] = 0;
		for( int i = 0; i < inventory.length; ++i )
			inventory[i] = 0;
		// 1 marks every item of every stage as still present.
		for( int i = 0; i < itemFlags.length; ++i )
			itemFlags[i] = 1;
		for( int i = 0; i < tokenBeaten.length; ++i )
			tokenBeaten[i] = 0;
		loadStage( 0, -1 );
	}

	/** Reads map /m<stage> and record <stage>; stands the hero below door `door`, or at the start. */
	private void loadStage( int stage, int door )
	{
		currentStage = stage;
		// The stage record is laid out as: width, height, start column and row, music, then the
		// counted blocks of items (6 bytes each), doors (6), triggers (10), NPCs and tokens (4),
		// read in that order.
		tileMap = ResourceLoader.readByteGrid( "/m" + stage );
		byte[] rec = ResourceLoader.readNumberedResource( stage, null );
		mapWidth = rec[0];
		mapHeight = rec[1];
		int col = rec[2];
		int row = rec[3];
		stageMidi = rec[4];
		int p = 5;

		itemCount = rec[p++];
		items = copy( rec, p, itemCount * 6 );
		p += itemCount * 6;
		doorCount = rec[p++];
		doors = copy( rec, p, doorCount * 6 );
		p += doorCount * 6;
		int n = rec[p++];
		triggers = copy( rec, p, n * 10 );
		p += n * 10;

		npcCount = rec[p++];
		npcs = new Monster[npcCount];
		npcSchedules = new byte[npcCount][];
		for( int i = 0; i < npcCount; ++i )
		{
			// Each NPC takes column, row, one more byte, an entry count n, and then 3n schedule
			// bytes.
			npcs[i] = new Monster( 2, rec[p + 2], ResourceLoader.getImage( 24 ) );
			// The x is the middle of the column and the y its bottom pixel; column 3, row 2 gives
			// (59, 50).
			npcs[i].setTilePos( rec[p] * tileSize + ( tileSize >> 1 ), rec[p + 1] * tileSize + tileSize - 1 );
			// Slot 0 is left free for the current entry index, starting at 0.
			npcSchedules[i] = new byte[1 + rec[p + 3] * 3];
			System.arraycopy( rec, p + 4, npcSchedules[i], 1, rec[p + 3] * 3 );
			p += 4 + rec[p + 3] * 3;
		}

		// Shots and monsters are cleared before spawning so no actor survives from the previous
		// stage.
		Sprites.setCount( 0 );
		monsterCount = 0;
		tokenTotals[stage] = rec[p++];
		// A token is column, row, type, group. Beaten tokens are skipped, but uid stays the token
		// index, so tokenBeaten lines up with it.
		for( int t = 0; t < tokenTotals[stage]; ++t, p += 4 )
			if( tokenBeaten[stage * spawnCapacity + t] == 0 )
				spawnMonster( t, rec[p + 3], rec[p + 2], rec[p], rec[p + 1] );
		aliveMonsters = monsterCount;

		if( door >= 0 )
		{
			// The hero stands one row below the door tile.
			col = doors[door * 6];
			row = doors[door * 6 + 1] + 1;
		}
		hero.setTilePos( col * tileSize + ( tileSize >> 1 ), row * tileSize + 12 );
		hero.stopMoving();
		hero.facing = 2;
		hero.clearLock();
		playStageMusic();
	}

	private static void spawnMonster( int uid, int group, int type, int col, int row )
	{
		Monster m = new Monster( 1, type, ResourceLoader.getImage( Monster.frameIndex[Monster.typeToStage[type]] ) );
		monsters[monsterCount++] = m;
		m.spawnAt( uid, group, col, row );
		int[] r = MONSTER_TABLE[MONSTER_ROW[type]];
		m.configure( r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15] );
	}

	/** The hero touched token hero.lockedBy: fight its group in the arena. */
	private void startBattle()
	{
		// Position and token are copied before loadStage, which moves the hero and replaces the
		// monsters.
		battleToken = hero.lockedBy;
		returnStage = currentStage;
		returnX = hero.x;
		returnY = hero.y;
		int[] group = GROUPS[hero.spawnSlot];
		gameMode = 1;
		loadStage( ARENA, -1 );
		// two hero shot slots: 0 the small shot, 1 the big shot
		Sprites.allocate( 2 );
		Sprites.allocate( 9 );
		for( int i = 0; i < group.length; ++i )
			spawnMonster( i, hero.spawnSlot, group[i], 2 + i * 4, 4 );
		aliveMonsters = monsterCount;
		pauseTimer = 1000;
	}

	private void endBattle()
	{
		// Marked before reloading so loadStage skips this token; returnX and returnY are 16.16,
		// hence the shift down to pixels.
		tokenBeaten[returnStage * spawnCapacity + battleToken] = 1;
		gameMode = 0;
		loadStage( returnStage, -1 );
		hero.setTilePos( returnX >> 16, returnY >> 16 );
	}

	private static int heroTile()
	{
		// Example: pixel (59, 50) on a map 20 wide is row 2, column 3, cell 43.
		return ( hero.tileY / tileSize ) * mapWidth + hero.tileX / tileSize;
	}

	private static int nearestMonster()
	{
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		// Returns -1 when no monster is alive; otherwise the closest live one by straight-line
		// pixel distance.
		for( int i = 0; i < monsterCount; ++i )
		{
			int d = distance( monsters[i].tileX - hero.tileX, monsters[i].tileY - hero.tileY );
			if( monsters[i].isAlive() && d < bestDistance )
			{
				best = i;
				bestDistance = d;
			}
		}
		return best;
	}

	/** Effect 0 the small shot (sprite slot 0), 1 the big shot (slot 1), 2 the reflect shield. */
	private static void cast( int effect, Monster target )
	{
		if( effect == 2 )
		{
			reflectTimer = 5000;
			reflectCharges = 3;
			return;
		}
		// Shot slot 0 or 1 starts at the hero's feet with damage 10 or 30 and flies at speed 100
		// towards the target's feet.
		Sprites.setPosition( hero.x, Monster.getFootY( hero ), effect );
		Sprites.damage[effect] = (byte)( effect == 0 ? 10 : 30 );
		Sprites.launch( target.tileX, Monster.getFootY( target ) >> 16, 100, effect );
	}

	private static boolean owns( int effect )
	{
		// Effect 0 is always owned, so the cycling loop on the star key always ends.
		return effect == 0 || inventory[effect == 1 ? 4 : 5] > 0;
	}

	private static byte[] copy( byte[] src, int from, int length )
	{
		// Throws if the record is shorter than from+length.
		byte[] b = new byte[length];
		System.arraycopy( src, from, b, 0, length );
		return b;
	}

	private void playStageMusic()
	{
		if( Settings.getValue( 9 ) == 0 )
			audioManager.play( stageMidi, -1 );
	}

	private void saveGame()
	{
		try
		{
			DataOutputStream out = Settings.openOutput( "save", 1 );
			// The field order must match loadGame exactly: stage byte, x, y, health, progress, 8
			// inventory ints, 3 stage ints, itemFlags, tokenBeaten. On failure the message is
			// printed and the save flags stay as they were.
			out.writeByte( gameMode == 1 ? returnStage : currentStage );
			out.writeInt( gameMode == 1 ? returnX : hero.x );
			out.writeInt( gameMode == 1 ? returnY : hero.y );
			out.writeInt( hero.health );
			out.writeInt( progress );
			for( int i = 0; i < inventory.length; ++i )
				out.writeInt( inventory[i] );
			for( int i = 0; i < STAGE_COUNT; ++i )
				out.writeInt( stageProgress[i] );
			out.write( itemFlags );
			out.write( tokenBeaten );
			Settings.closeStreams();
			markSave( true );
		}
		catch( Exception e )
		{
			System.out.println( "save error:" + e );
		}
	}

	private boolean loadGame()
	{
		// With no save record the stream is null; the first read then throws and the method
		// returns false. The stream is closed in every case.
		DataInputStream in = Settings.openInput( "save", 1 );
		try
		{
			int stage = in.readByte();
			int x = in.readInt();
			int y = in.readInt();
			hero.health = in.readInt();
			progress = in.readInt();
			for( int i = 0; i < inventory.length; ++i )
				inventory[i] = in.readInt();
			for( int i = 0; i < STAGE_COUNT; ++i )
				stageProgress[i] = in.readInt();
			in.readFully( itemFlags );
			in.readFully( tokenBeaten );
			// The position is applied after loadStage so that it replaces the stage's start
			// position.
			loadStage( stage, -1 );
			hero.setTilePos( x >> 16, y >> 16 );
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
		finally
		{
			Settings.closeStreams();
		}
	}

	public void update()
	{
		// Set by closeText, the key handlers and onCommand, but acted on only here.
		if( leaveRequested )
		{
			leaveRequested = false;
			canvas.removeSoftKey( shopCommand );
			canvas.removeSoftKey( menuCommand );
			MenuRenderer.reset();
			// scene first: setState(STATE_MAIN) with scene 1 would clear the menu it builds
			Settings.setScene( 0 );
			titleScene.setState( MainMenu.STATE_MAIN );
		}
	}

	private void openText( String text, int state )
	{
		bannerFrames = 0;
		textState = state;
		hero.stopMoving();
		// The box is 80 px high and its top sits 100 px above the bottom of the screen.
		MenuRenderer.showTimed( 0, screenHeight - 100, screenWidth, 80, 1, 0, -1 );
		MenuRenderer.setText( text );
	}

	private void closeText()
	{
		// Closing the game-over text also leaves the scene.
		if( textState == TEXT_GAME_OVER )
			leaveRequested = true;
		MenuRenderer.reset();
		textState = TEXT_NONE;
		// Frees the NPC so a later touch can start a new talk.
		if( talkingNpc >= 0 )
			npcs[talkingNpc].consumed = false;
		talkingNpc = -1;
	}

	public void tick( int dt, int elapsed )
	{
		// the loop only yields: hold it near 30 frames a second, so that dt (whole ms) counts
		try
		{
			Thread.sleep( 30 );
		}
		catch( InterruptedException e )
		{
		}
		// The banner advances by 8 each frame and is removed when the count runs out, even while a
		// text is open.
		if( bannerFrames > 0 )
		{
			MenuRenderer.adjustPause( 8 );
			if( --bannerFrames == 0 )
				MenuRenderer.reset();
		}
		int status = smsSender.getStatus();
		// The status is handled only when no text is open, otherwise it waits. Status 2 fills
		// Living Water: Math.min(5, n+5) always gives 5.
		if( ( status == 2 || status == 3 ) && textState == TEXT_NONE )
		{
			if( status == 2 )
				inventory[2] = Math.min( 5, inventory[2] + 5 );
			smsSender.setStatus( 0 );
			openText( ResourceLoader.getString( status == 2 ? 27 : 28 ), TEXT_BOX );
		}
		if( textState != TEXT_NONE )
			return;

		// countDown stops at zero, so no timer goes negative.
		frameTime += dt;
		cutsceneTimer = countDown( cutsceneTimer, dt );
		pauseTimer = countDown( pauseTimer, dt );
		healEffectTimer = countDown( healEffectTimer, dt );
		reflectTimer = countDown( reflectTimer, dt );
		if( warpTimer > 0 )
		{
			warpTimer -= dt;
			if( warpTimer <= 0 )
			{
				warpTimer = 0;
				loadStage( warpStage, warpDoor );
			}
			// Nothing moves during a warp.
			return;
		}

		for( int i = 0; i < npcCount; ++i )
		{
			byte[] bs = npcSchedules[i];
			// The last entry whose range holds progress wins; with entries [0,2) and [2,5) and
			// progress 3, entry 1 is chosen. If no entry matches, the old choice stays.
			for( int e = 0; e * 3 + 1 < bs.length; ++e )
				if( progress >= bs[1 + e * 3] && progress < bs[2 + e * 3] )
					bs[0] = (byte)e;
		}

		// pendingTimer only runs while something is queued. The effect fires only if the hero is
		// still on the tile where the key was pressed; otherwise it is dropped.
		if( pendingAction != -1 && ( pendingTimer -= dt ) <= 0 )
		{
			if( pendingTile == heroTile() )
				cast( pendingAction, monsters[pendingTarget] );
			pendingAction = pendingTarget = pendingTile = -1;
		}

		// consumed marks a monster already touched in this tick
		for( int i = 0; i < monsterCount; ++i )
			monsters[i].consumed = false;
		// The hero moves before the monsters.
		hero.tick( dt, tileMap );
		for( int i = 0; i < monsterCount; ++i )
			monsters[i].tick( dt, tileMap );
		Sprites.tick( dt );

		if( !hero.isAlive() )
		{
			// Until freezeTimer runs out the tick just returns; once the game-over text opens,
			// later ticks stop at the text check.
			if( hero.freezeTimer <= 0 )
				openText( ResourceLoader.getString( 24 ), TEXT_GAME_OVER );
			return;
		}
		if( gameMode == 0 && hero.lockedBy != -1 )
		{
			startBattle();
			return;
		}
		if( gameMode == 1 && aliveMonsters <= 0 )
		{
			endBattle();
			return;
		}

		// targetIndex is the picked item's index; its amount is added to its kind, and its flag is
		// cleared so it is no longer drawn.
		if( hero.targetIndex != -1 )
		{
			int i = hero.targetIndex;
			int kind = items[i * 6 + 2];
			inventory[kind] += items[i * 6 + 3];
			if( kind == 2 && inventory[2] > 5 )
				inventory[2] = 5;
			itemFlags[currentStage * 6 + i] = 0;
			hero.targetIndex = -1;
			cutsceneTimer = 800;
			// The banner starts one screen width left of the screen. With a width of 176,
			// bannerFrames is (352+500)/8+2 = 108.
			MenuRenderer.showTimed( -screenWidth, 20, screenWidth, 44, 1, 1, -1 );
			MenuRenderer.setText( ResourceLoader.getFormattedString( 20, new String[] { ResourceLoader.getString( 30 + kind ) } ) );
			// slide in, pause, slide out: 8 px or 8 units of the 500 pause a frame
			bannerFrames = ( 2 * screenWidth + 500 ) / 8 + 2;
		}
		if( hero.messageId != -1 )
		{
			cutsceneTimer = 800;
			openText( ResourceLoader.getString( hero.messageId ), TEXT_BOX );
			hero.messageId = -1;
		}
		// Only the first touched NPC speaks, since talkingNpc is set at once; its line is the
		// string id of its current entry.
		for( int i = 0; i < npcCount; ++i )
		{
			if( npcs[i].consumed && talkingNpc == -1 )
			{
				byte[] bs = npcSchedules[i];
				openText( ResourceLoader.getString( bs[3 + bs[0] * 3] ), TEXT_BOX );
				talkingNpc = i;
			}
		}
		if( hero.doorFound )
		{
			hero.doorFound = false;
			hero.stopMoving();
			// The door data is copied because the warp happens 2000 ms later.
			warpStage = hero.doorStage;
			warpDoor = hero.doorTarget;
			warpTimer = 2000;
		}
		if( hero.doorLocked )
		{
			hero.doorLocked = false;
			openText( ResourceLoader.getString( 23 ), TEXT_BOX );
		}
		// Checked last, and only when no text is open.
		if( progress >= LAST_STEP && textState == TEXT_NONE )
		{
			textState = TEXT_ENDING;
			MenuRenderer.showText( ResourceLoader.getString( 25 ), 8, 16, screenWidth - 16, screenHeight - 40, 0xffffff, false, true );
		}
	}

	private static int countDown( int timer, int dt )
	{
		// Example: timer 20 with dt 33 gives 0, not -13.
		return timer > dt ? timer - dt : 0;
	}

	public void paint( Graphics g, boolean flag )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( 0 );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		// Nothing but black is drawn until a stage has been loaded.
		if( hero == null || tileMap == null )
			return;
		if( textState == TEXT_ENDING )
		{
			MenuRenderer.paint( g );
			return;
		}

		int camX = clampCamera( hero.tileX - ( screenWidth >> 1 ), mapWidth * tileSize, screenWidth );
		int camY = clampCamera( hero.tileY - ( screenHeight >> 1 ), mapHeight * tileSize, screenHeight );

		Image tiles = ResourceLoader.getImage( 38 );
		// Only rows and columns that fall on the screen are visited, starting from the first one
		// visible.
		for( int r = Math.max( 0, camY / tileSize ); r < mapHeight && r * tileSize - camY < screenHeight; ++r )
			for( int c = Math.max( 0, camX / tileSize ); c < mapWidth && c * tileSize - camX < screenWidth; ++c )
				drawFrame( g, tiles, tileMap[r * mapWidth + c] & 255, c * tileSize - camX, r * tileSize - camY );

		Image itemImage = ResourceLoader.getImage( 39 );
		for( int i = 0; i < itemCount; ++i )
			if( itemFlags[currentStage * 6 + i] == 1 && items[i * 6 + 5] <= progress )
				drawFrame( g, itemImage, items[i * 6 + 2], items[i * 6] * tileSize - camX, items[i * 6 + 1] * tileSize - camY );

		for( int i = 0; i < npcCount; ++i )
		{
			Monster m = npcs[i];
			drawSprite( g, m.image, m.getAction() * m.cellWidth, m.cellWidth, m.tileX - ( m.cellWidth >> 1 ) - camX, m.getBottomY() - camY, false );
		}

		for( int i = 0; i < monsterCount; ++i )
		{
			Monster m = monsters[i];
			int sheet = Monster.typeToStage[m.type];
			int a = m.getAction();
			int f = a & 255;
			// stepTable holds the left edges of frames, so the width is the next edge minus this
			// one. Bit 256 of the action mirrors the frame; state 4 and inactive monsters are
			// skipped.
			if( m.state != 4 && m.active && f + 1 < Monster.stepTable[sheet].length )
				drawSprite( g, m.image, Monster.stepTable[sheet][f], Monster.stepTable[sheet][f + 1] - Monster.stepTable[sheet][f],
						m.getZoneHeight( sheet, f ) - camX, m.getBottomY() - camY, ( a & 256 ) != 0 );
		}

		int action = hero.getAction();
		drawSprite( g, hero.image, ( action & 255 ) * hero.cellWidth, hero.cellWidth, hero.tileX - ( hero.cellWidth >> 1 ) - camX,
				hero.getBottomY() - camY, ( action & 256 ) != 0 );

		// drawSprite leaves a one-frame clip, so the full screen is restored before the shots are
		// drawn.
		g.setClip( 0, 0, screenWidth, screenHeight );
		for( int i = 0; i < Sprites.count; ++i )
		{
			if( Sprites.state[i] == 1 )
			{
				// Type 9 is drawn 8 px wide and the rest 4 px; types 2 and 9 are yellow, 10
				// purple, and all others red.
				int size = Sprites.type[i] == 9 ? 8 : 4;
				g.setColor( Sprites.type[i] == 2 || Sprites.type[i] == 9 ? 0xffd000 : Sprites.type[i] == 10 ? 0xc040ff : 0xff3030 );
				g.fillArc( Sprites.coarseX[i] - camX - ( size >> 1 ), Sprites.coarseY[i] - camY - ( size >> 1 ), size, size, 0, 360 );
			}
		}
		if( reflectTimer > 0 )
		{
			g.setColor( 0x80e0ff );
			g.drawArc( hero.tileX - camX - 13, ( Monster.getFootY( hero ) >> 16 ) - camY - 13, 26, 26, 0, 360 );
		}

		// top bar: health, Living Water, the selected effect
		g.setColor( 0x202020 );
		g.fillRect( 0, 0, screenWidth, 12 );
		g.setColor( healEffectTimer > 0 ? 0x40ff40 : 0xd02020 );
		// The bar is 60 px at full health; 50 of 100 draws 30 px.
		g.fillRect( 2, 3, 60 * hero.health / hero.maxHealth, 6 );
		g.setColor( 0x40a0ff );
		for( int i = 0; i < inventory[2]; ++i )
			g.fillRect( 70 + i * 8, 3, 6, 6 );
		g.setColor( 0xffffff );
		g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		g.drawString( ResourceLoader.getString( 70 + selectedEffect ), screenWidth - 2, 0, Graphics.RIGHT | Graphics.TOP );

		// The menu overlay is painted last, on top of the scene.
		Settings.repaintMenu = true;
		MenuRenderer.paint( g );
	}

	private static int clampCamera( int cam, int mapSize, int screenSize )
	{
		// A map smaller than the screen gets a negative offset that centres it: a 170 px map on a
		// 176 px screen gives -3. Otherwise the camera is kept within 0..mapSize-screenSize.
		if( mapSize <= screenSize )
			return ( mapSize - screenSize ) >> 1;
		return Math.max( 0, Math.min( cam, mapSize - screenSize ) );
	}

	private static void drawFrame( Graphics g, Image sheet, int frame, int x, int y )
	{
		drawSprite( g, sheet, frame * tileSize, tileSize, x, y, false );
	}

	/** Draws the part of a sheet from `left` that is `width` wide at x, y, mirrored if asked. */
	private static void drawSprite( Graphics g, Image sheet, int left, int width, int x, int y, boolean mirror )
	{
		// The clip shows only the frame while the whole sheet is drawn shifted. When mirrored, the
		// flipped frame sits at sheet width - left - width: with a sheet of 100, left 20 and width
		// 10, it is drawn at x-70 so the frame lands at x.
		g.setClip( x, y, width, sheet.getHeight() );
		if( mirror )
			DirectUtils.getDirectGraphics( g ).drawImage( sheet, x + left + width - sheet.getWidth(), y, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL );
		else
			g.drawImage( sheet, x - left, y, Graphics.LEFT | Graphics.TOP );
	}

	/** 0 up, 1 right, 2 down, 3 left, or -1. */
	private static int direction( int key, int action )
	{
		if( key == Canvas.KEY_NUM2 || action == Canvas.UP )
			return 0;
		if( key == Canvas.KEY_NUM6 || action == Canvas.RIGHT )
			return 1;
		if( key == Canvas.KEY_NUM8 || action == Canvas.DOWN )
			return 2;
		if( key == Canvas.KEY_NUM4 || action == Canvas.LEFT )
			return 3;
		return -1;
	}

	public void onKeyPressed( int key, int action )
	{
		if( hero == null )
			return;
		if( textState == TEXT_ENDING )
		{
			// The ending closes only after its animation; deleting the save may fail, and that is
			// ignored, before the flags are reset.
			if( ( key == Canvas.KEY_NUM5 || action == Canvas.FIRE ) && MenuRenderer.textAnimationDone )
			{
				try
				{
					RecordStore.deleteRecordStore( "save" );
				}
				catch( Exception e )
				{
				}
				markSave( false );
				leaveRequested = true;
			}
			return;
		}
		if( textState != TEXT_NONE )
		{
			// Key 0 closes only the panel, and key 1 sends only from the shop; 5, 8, FIRE or DOWN
			// page through the text and close it at the end.
			if( key == Canvas.KEY_NUM0 && textState == TEXT_PANEL )
				closeText();
			else if( key == Canvas.KEY_NUM1 && textState == TEXT_SHOP )
			{
				smsSender.setAddress( SMS_ADDRESS );
				smsSender.setPayload( SMS_PAYLOAD );
				smsSender.setSending( true );
				closeText();
			}
			else if( key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM8 || action == Canvas.FIRE || action == Canvas.DOWN )
			{
				if( MenuRenderer.isAtEnd() )
					closeText();
				else
					MenuRenderer.moveCursor( 1 );
			}
			return;
		}
		// Fires only in battle with nothing queued, and only when some monster is alive; the
		// effect follows 300 ms later.
		if( ( key == Canvas.KEY_NUM5 || action == Canvas.FIRE ) && gameMode == 1 && pendingAction == -1 )
		{
			pendingTarget = nearestMonster();
			if( pendingTarget != -1 )
			{
				pendingAction = selectedEffect;
				pendingTile = heroTile();
				pendingTimer = 300;
			}
		}
		else if( key == Canvas.KEY_STAR )
		{
			// Example: owning the big shot but not the shield goes 0, 1, then skips 2 and returns
			// to 0.
			do
				selectedEffect = ( selectedEffect + 1 ) % 3;
			while( !owns( selectedEffect ) );
		}
		else if( key == Canvas.KEY_NUM9 )
		{
			// Heals 30 for one Living Water, and only when hurt.
			if( inventory[2] > 0 && hero.health < hero.maxHealth )
			{
				--inventory[2];
				hero.heal( 30 );
			}
		}
		else if( key == Canvas.KEY_NUM0 )
		{
			openText( ResourceLoader.getFormattedString( 29, new String[] { "" + hero.health, "" + hero.maxHealth,
					"" + inventory[2], "" + inventory[0], "" + inventory[1] } ), TEXT_PANEL );
		}
		else if( key == Canvas.KEY_POUND )
		{
			openText( ResourceLoader.getString( 40 + progress ), TEXT_BOX );
		}
		else
		{
			// Any other key is handled as a repeat, which turns direction keys into movement.
			onKeyRepeated( key, action );
		}
	}

	public void onKeyReleased( int key, int action )
	{
		if( hero != null && direction( key, action ) != -1 )
			hero.stopMoving();
	}

	public void onKeyRepeated( int key, int action )
	{
		int d = direction( key, action );
		// Movement is ignored while text is open or a warp is running.
		if( hero != null && d != -1 && textState == TEXT_NONE && warpTimer <= 0 )
		{
			hero.stopMoving();
			hero.setMoving( d );
		}
	}

	public void onCommand( Command c )
	{
		// The shop opens only when no text is shown.
		if( c == shopCommand && textState == TEXT_NONE )
			openText( ResourceLoader.getString( 26 ), TEXT_SHOP );
		// no save of a lost game, nor of one that has ended
		if( c == menuCommand && hero.isAlive() && textState != TEXT_ENDING )
		{
			saveGame();
			leaveRequested = true;
		}
	}
}
