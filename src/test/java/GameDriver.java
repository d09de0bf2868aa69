import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window (record stores under a fresh user.home)
 * and presses its keys through SoftKeyCanvas.
 */
public class GameDriver
{
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static
	{
		delete( new File( System.getProperty( "user.home" ), ".microemulator" ) );
	}

	private static void delete( File f )
	{
		File[] children = f.listFiles();
		if( children != null )
			for( int i = 0; i < children.length; ++i )
				delete( children[i] );
		f.delete();
	}

	public static DragonSword start()
	{
		final GameMidlet before = GameMidlet.getInstance();
		Headless.main( new String[] { "--rms", "file", "--appclassloader", "system", "DragonSword" } );
		waitFor( () -> GameMidlet.getInstance() != before && GameMidlet.getInstance() != null );
		return (DragonSword)GameMidlet.getInstance();
	}

	/** First start: English, sound off, then waits until the title menu takes keys. */
	public static DragonSword startToTitle()
	{
		final DragonSword game = start();
		waitForLanguageList( game );
		key( '8' );
		key( '5' );
		waitFor( () -> game.menuState == GameMidlet.MENUSTATE_OPTIONS );
		key( SOFT_RIGHT );
		waitForTitle();
		return game;
	}

	public static void waitForLanguageList( final DragonSword game )
	{
		waitFor( () -> game.menuState == GameMidlet.MENUSTATE_LANGUAGE && (Boolean)field( game, "menuLoaded" ) );
	}

	public static void waitForTitle()
	{
		waitFor( () -> Settings.getScene() == 0 && Settings.titleState == MainMenu.STATE_MAIN
				&& ( (Integer)field( GameMidlet.getInstance().titleScene, "introStages" ) & 16 ) != 0 );
		pause( 100 );
		// the menu list is still set up to be drawn
		if( (Integer)field( MenuRenderer.class, "textMode" ) != 1 )
			throw new AssertionError( "title menu not drawn" );
	}

	/** Moves the title menu's cursor to the item with this label and chooses it. */
	public static void choose( String label )
	{
		while( Settings.cursor > 0 )
			key( '2' );
		String[] labels = (String[])field( GameMidlet.getInstance().titleScene, "menuLabels" );
		int[] items = (int[])field( GameMidlet.getInstance().titleScene, "menuItems" );
		int i = 0;
		while( !labels[items[i]].equals( label ) )
		{
			key( '8' );
			++i;
		}
		key( '5' );
	}

	/** From the title menu: New game (through the warning when a save exists), into the game scene. */
	public static DragonSword newGame()
	{
		choose( "Новая игра" );
		if( Settings.getValue( 8 ) == 1 )
		{
			waitFor( () -> Settings.titleState == MainMenu.STATE_WARNING );
			key( '5' );
		}
		waitFor( () -> Settings.getScene() == 1 && DragonSword.hero != null && DragonSword.tileMap != null );
		pause( 200 );
		return (DragonSword)GameMidlet.getInstance();
	}

	/** Right soft key: saves and goes back to the title menu. */
	public static void leaveGame()
	{
		key( SOFT_RIGHT );
		waitForTitle();
	}

	public static void placeHero( int col, int row )
	{
		DragonSword.hero.setTilePos( col * DragonSword.tileSize + 8, row * DragonSword.tileSize + 12 );
	}

	/** Through the door of stage 0 into stage 1. */
	public static void toForest()
	{
		placeHero( 11, 2 );
		hold( '2', 600 );
		waitFor( () -> DragonSword.currentStage == 1 );
		pause( 100 );
	}

	/** Walks the hero into the first token of the stage and waits for its battle. */
	public static void startBattle()
	{
		startBattle( 0 );
	}

	/** Walks the hero into token t of the stage and waits for its battle. */
	public static void startBattle( int t )
	{
		Monster token = DragonSword.monsters[t];
		waitFor( () -> !DragonSword.hero.isRecovering() );
		DragonSword.hero.setTilePos( token.tileX, token.tileY + 20 );
		pause( 50 );
		DragonSword.hero.setTilePos( token.tileX, token.tileY + 20 );
		GameMidlet.getInstance().canvas.keyPressed( '2' );
		waitFor( () -> DragonSword.gameMode == 1 );
		release( '2' );
		pause( 100 );
	}

	public static int heroCol()
	{
		return DragonSword.hero.tileX / DragonSword.tileSize;
	}

	public static int heroRow()
	{
		return DragonSword.hero.tileY / DragonSword.tileSize;
	}

	/** Holds a key down for ms milliseconds. */
	public static void hold( int code, int ms )
	{
		GameMidlet.getInstance().canvas.keyPressed( code );
		pause( ms );
		release( code );
	}

	public static void key( int code )
	{
		press( code );
		release( code );
	}

	public static void press( int code )
	{
		GameMidlet.getInstance().canvas.keyPressed( code );
		pause( 120 );
	}

	public static void release( int code )
	{
		GameMidlet.getInstance().canvas.keyReleased( code );
		pause( 120 );
	}

	public static Object field( Object owner, String name )
	{
		return field( owner, name, null );
	}

	/** Reads a field, or writes it where value is not null. */
	public static Object field( Object owner, String name, Object value )
	{
		try
		{
			Class c = owner instanceof Class ? (Class)owner : owner.getClass();
			while( true )
			{
				try
				{
					Field f = c.getDeclaredField( name );
					f.setAccessible( true );
					if( value != null )
						f.set( owner, value );
					return f.get( owner );
				}
				catch( NoSuchFieldException e )
				{
					c = c.getSuperclass();
					if( c == null )
						throw e;
				}
			}
		}
		catch( Exception e )
		{
			throw new RuntimeException( e );
		}
	}

	public static void pause( int ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch( InterruptedException e )
		{
		}
	}

	public static void waitFor( BooleanSupplier condition )
	{
		long end = System.currentTimeMillis() + 15000;
		while( !condition.getAsBoolean() )
		{
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out" );
			pause( 20 );
		}
	}
}
