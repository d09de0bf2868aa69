import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet: fixed-point math, the world state that Monster and Sprites share, and the game
 * scene that GameMidlet selects when Settings.getScore() is 1.
 */
public class DragonSword extends GameMidlet
{
	public static final int tileSize = 17;
	public static final int spawnCapacity = 6;

	// sin and cos of 0..90 degrees, scaled by 4096
	public static final int[] sinTable = new int[91];
	public static final int[] cosTable = new int[91];

	private static final Random rnd = new Random();

	// world state, read and written by Monster and Sprites
	public static int gameMode = 0;
	public static Monster hero = null;
	public static Monster[] monsters = new Monster[spawnCapacity];
	public static int monsterCount = 0;
	public static int aliveMonsters = 0;
	public static Monster[] npcs = null;
	public static int npcCount = 0;
	public static byte[][] npcSchedules = null;
	public static byte[] tileMap = null;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static int[] terrainTypes = new int[256];
	public static int currentStage = 0;
	public static int progress = 0;
	public static int[] stageProgress = new int[3];
	public static byte[] items = null;
	public static int itemCount = 0;
	public static byte[] itemFlags = new byte[3 * 6];
	public static byte[] doors = null;
	public static int doorCount = 0;
	public static byte[] triggers = null;
	public static int[] inventory = new int[8];
	public static int frameTime = 0;
	public static int cutsceneTimer = 0;
	public static int warpTimer = 0;
	public static int pauseTimer = 0;
	public static int healEffectTimer = 0;
	public static int reflectTimer = 0;
	public static int reflectCharges = 0;
	public static int pendingAction = -1;
	public static int pendingTarget = -1;
	public static int pendingTile = -1;

	private SmsSender smsSender = null;

	static
	{
		for( int i = 0; i <= 90; ++i )
		{
			sinTable[i] = (int)Math.floor( Math.sin( Math.toRadians( i ) ) * 4096 + 0.5 );
			cosTable[i] = sinTable[90 - i];
		}
	}

	/** Sine of a (period 512), amplitude 65536. */
	public static int sinFixed( int a )
	{
		return Sprites.sin( ( ( a & 511 ) * 360 ) >> 9 ) << 4;
	}

	/** Cosine of a (period 512), amplitude 65536. */
	public static int cosFixed( int a )
	{
		return Sprites.cos( ( ( a & 511 ) * 360 ) >> 9 ) << 4;
	}

	public static int distance( int dx, int dy )
	{
		return (int)Math.sqrt( (double)dx * dx + (double)dy * dy );
	}

	/** Smallest shift that brings both steps to at most four pixels (16.16). */
	public static int stepShift( int dx, int dy )
	{
		int s = 0;
		while( s < 10 && ( ( Math.abs( dx ) >> s ) > ( 4 << 16 ) || ( Math.abs( dy ) >> s ) > ( 4 << 16 ) ) )
			++s;
		return s;
	}

	public static int random()
	{
		return rnd.nextInt() & 0x7fffffff;
	}

	public static boolean isStageCleared( int stage )
	{
		return false;
	}

	public static void fireTrigger( boolean global )
	{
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
		// tile codes from 16 up are walls
		for( int i = 0; i < 256; ++i )
			terrainTypes[i] = i >= 16 ? 1 : 0;

		smsSender = new SmsSender();
		new Thread( smsSender ).start();

		markSave( Settings.openInput( "save", 1 ) != null );
		Settings.closeStreams();
	}

	/** Tells MainMenu whether Continue is offered and New game must warn first. */
	private static void markSave( boolean exists )
	{
		try
		{
			Settings.setValue( 8, exists ? 1 : 0 );
			Settings.setSecondary( 15, exists ? 0 : 1 );
		}
		catch( Exception e )
		{
		}
	}

	protected boolean handleMenuKey( int dt, int elapsed )
	{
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
		drawGame( g );
	}

	protected void drawGame( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( titleScene.getPalette()[2] );
		g.fillRect( 0, 0, screenWidth, screenHeight );
	}

	protected void onSceneChange()
	{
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

	protected void loadResources()
	{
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

	public void onShow()
	{
	}

	public void update()
	{
	}

	public void setSize( int dt, int elapsed )
	{
	}

	public void paint( Graphics g, boolean flag )
	{
		drawGame( g );
	}

	public void onPointerPressed( int key, int action )
	{
	}

	public void onPointerReleased( int key, int action )
	{
	}

	public void onPointerDragged( int key, int action )
	{
	}

	public void onCommand( Command c )
	{
	}
}
