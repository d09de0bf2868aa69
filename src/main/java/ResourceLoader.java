/*
 * Loads packaged resources: a localized string table, PNG images, whole binary files, byte grids
 * and palette tables. initialize must run first, because every loader calls getResourceAsStream
 * through the instance it creates. It also reads the whole string file into stringData, takes the
 * key count from the file's first short, and fills offsets for the locale held in Settings through
 * loadOffsets. getString and getFormattedString then slice one string out of stringData by those
 * offsets and substitute placeholders. Images stay in a fixed array until clearImageCache.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
	// singleton
	private static ResourceLoader instance = null;
	/**
	 * Start byte of each key's string within the string file for the active locale, one entry per
	 * key, refilled by loadOffsets.
	 */
	private static int[] offsets = null;
	/**
	 * -2 marks that no cached stream is open; closeStreams and the locale helpers reset the ids to
	 * it.
	 */
	private static int cache_id            = -2;
	private static DataInputStream cache = null;
	private static int string_cache_id      = -2;
	private static DataInputStream string_cache = null;
	
	// image cache
	private static Image[] images = null;
	
	// 言語数
	public static short localeCount = 2;
	/**
	 * Byte size of the string file, used as the end of the last key's string.
	 */
	private static int dataSize = 0;
	private static int keyCount = 0;
	private static String datFileName = "dialog.t";
	
	public static final byte RES_ID_22 = 0x16;
	public static final byte RES_ID_23 = 0x17;
	public static final byte RES_ID_24 = 0x18;
	public static final byte RES_ID_25 = 0x19;
	public static final byte RES_ID_26 = 0x1a;

	public static final byte RES_ID_27 = 0x1b;
	public static final byte RES_ID_30 = 0x1e;
	public static final byte RES_ID_31 = 0x1f;
	public static final byte RES_ID_32 = 0x20;

	public static final byte RES_ID_33 = 0x21;
	public static final byte RES_ID_34 = 0x22;
	public static final byte RES_ID_35 = 0x23;
	public static final byte RES_ID_36 = 0x24;
	public static final byte RES_ID_37 = 0x25;

	public static final byte RES_ID_38 = 0x26;
	public static final byte RES_ID_39 = 0x27;
	public static final byte RES_ID_40 = 0x28;
	public static final byte RES_ID_41 = 0x29;
	public static final byte RES_ID_42 = 0x2a;
	public static final byte RES_ID_43 = 0x2b;

	public static final byte RES_ID_44 = 0x2c;
	public static final byte RES_ID_58 = 0x3a;
	public static final byte RES_ID_56 = 0x38;
	public static final byte RES_ID_57 = 0x39;
	
	public static final byte RES_ID_41_ALT = 0x29;

	private ResourceLoader()
	{
	}

	public static void initialize()
	{
		if( instance == null )
			instance = new ResourceLoader();

		InputStream is = null;
		DataInputStream dis = null;
		// read strings
		try
		{
			is = instance.getClass().getResourceAsStream( datFileName );
			dis = new DataInputStream( is );
			// The buffer is sized from available() and filled by a single read.
			stringData = new byte[dis.available()];
			dis.read( stringData );
			dis.close();
			dis = null;
		}
		catch( Exception e )
		{
			System.out.println( "read datainputstream error:" + e );
		}
		// read total count of key
		try
		{
			cache_id = 0;
			// 49 cache slots, so getImage indexes 0 to 48 after masking.
			images = new Image[49];
			is = instance.getClass().getResourceAsStream( datFileName );
			string_cache = new DataInputStream( is );
			dataSize = is.available();
			// The file opens with a short holding the number of keys, which every locale shares.
			keyCount = string_cache.readShort();
			string_cache.close();
			string_cache = null;
			string_cache_id = -2;
			offsets = new int[keyCount];

			loadOffsets( Settings.getValue( 12 ) );

			string_cache = null;
		}
		catch( Exception e )
		{
		}
	}

	/*-----------*\
	* Load asset *
	\*-----------*/

	/**
	 * 数字作为资源文件名
	 */
	public static byte[] readNumberedResource( int file_id, String title )
	{
		// Returns null for id -1 or when the read fails; the resource name is the id's decimal
		// text, so 7 reads "7".
		byte[] data = null;
		if( file_id != -1 )
		{
			try
			{
				InputStream is = null;
				DataInputStream dis = null;
				try
				{
					is = instance.getClass().getResourceAsStream( file_id + "" );
					dis = new DataInputStream( is );
					data = new byte[dis.available()];
					dis.read( data );
					dis.close();
					dis = null;
					is = null;
				
					System.gc();
					Thread.yield();
				}
				catch( Exception e )
				{
					System.out.println( "ERROR: " + e );
				}
			}
			catch( Exception ioe )
			{
			}
		}
		return data;
	}
	
	public static byte[] readByteGrid( String path )
	{
		byte[] ret = null;
		DataInputStream dis = null;
		
		try
		{
			InputStream is = ResourceLoader.instance.getClass().getResourceAsStream( path );
			dis = new DataInputStream( is );
			
			// Layout: a height byte, a width byte, then height rows of width bytes, each row after
			// the first preceded by one skipped byte. For height 2 and width 3, the file holds
			// 2+3+1+3 = 9 bytes and the row-major result holds 6.
			int height = dis.readByte();
			int width = dis.readByte();
			ret = new byte[height * width];
			
			for( int i = 0; i < height; ++i )
			{
				// 先頭カラはスキップ
				if( i != 0 )
					dis.readByte();
				
				for( int j = 0; j < width; ++j )
				{
					ret[i * width + j] = dis.readByte();
				}
			}
			
			dis.close();
			dis = null;
		}
		catch( IOException ioe )
		{
			dis = null;
			System.out.println( "exception:" + ioe );
		}
		
		return ret;
	}
	
	public static byte[][] readPaletteTable( String path )
	{
		byte[][] ret = null;
		DataInputStream dis = null;
		
		try
		{
			InputStream is = ResourceLoader.instance.getClass().getResourceAsStream( path );
			dis = new DataInputStream( is );
			
			// パレットの個数
			int pc = dis.readByte();
			// Each palette is an index byte, a length byte n, then n entries of an index byte and
			// three colour bytes. Indices are dropped, so entry j lands at ret[i][j*3] to
			// ret[i][j*3+2]; n = 4 reads 18 bytes and yields 12.
			ret = new byte[pc][];
			
			int wid = 0;
			
			for( int i = 0; i < pc; ++i )
			{
				// index
				dis.skip( 1 );
				
				// length
				int len = dis.readByte();
				ret[i] = new byte[len * 3];
				
				for( int j = 0; j < len; ++j )
				{
					// index
					dis.skip( 1 );
					
					for( int k = 0; k < 3; ++k )
					{
						ret[i][j * 3 + k] = dis.readByte();
					}
				}
			}
			
			dis.close();
			dis = null;
		}
		catch( IOException ioe )
		{
			dis = null;
			System.out.println( "exception:" + ioe );
		}
		
		return ret;
	}
	
	/**
	 * get data stream
	 */
	public static DataInputStream openStream( String path )
	{
		DataInputStream dis = null;
		try
		{
			InputStream is = instance.getClass().getResourceAsStream( path );
			dis = new DataInputStream( is );
		}
		catch( Exception e )
		{
		}
		return dis;
	}

	/**
	 * 画像の強制リリース
	 */
	public static void clearImageCache()
	{
		// Drops every cached image so getImage reloads it on next use and the memory can be
		// reclaimed.
		for( int i = 0; i < images.length; ++i )
		{
			if( images[i] != null )
				images[i] = null;
		}

		System.gc();
		Thread.yield();
	}

	/**
	 * load image (cached)
	 */
	public static Image getImage( int id )
	{
		Image image = null;
		if( id != -1 )
		{
			// The sign bit is masked off for the cache index, while the file name uses the full
			// id. A failed load stores null, so the next call retries.
			int img_id = id & 0x7fffffff;
			image = images[img_id];
			if( image == null )
			{
				try
				{
					image = Image.createImage( "/" + id + ".png" );
				}
				catch( Exception e )
				{
					image = null;
					System.out.println( "create image " + id + " error:" + e );
				}
				images[img_id] = image;
			}
		}
		return image;
	}

	/**
	 * load image (not cached)
	 */
	public static Image loadImage( int id )
	{
		Image image = null;
		
		if( id != -1 )
		{
			try
			{
				image = Image.createImage( "/" + id + ".png" );
			}
			catch( Exception e )
			{
				image = null;
			}
		}
		
		return image;
	}

	public static void closeStreams()
	{
		try
		{
			if( cache != null )
			{
				cache_id = -2;
				cache.close();
				cache = null;
			}
			if( string_cache != null )
			{
				string_cache_id = -2;
				string_cache.close();
				string_cache = null;
			}
		}
		catch( Exception e )
		{
		}
	}

	public static String[] readLocaleNames()
	{
		String[] list = new String[localeCount];
		try
		{
			InputStream is = instance.getClass().getResourceAsStream( datFileName );
			string_cache = new DataInputStream( is );
			// Skips the 2-byte key count, one 7-byte record per locale and every locale's table of
			// keyCount ints; with 2 locales and 10 keys that is 80 + 14 + 2 = 96 bytes. An int
			// then gives the distance to the display names.
			string_cache.skipBytes( ( localeCount * keyCount * 4 )
					+ ( localeCount * 7 ) + 2 );
			int offset = string_cache.readInt();
			string_cache.skipBytes( offset );
			for( int i = 0; i < localeCount; ++i )
				list[i] = string_cache.readUTF();
			string_cache.close();
			string_cache = null;
			string_cache_id = -2;
		}
		catch( IOException e )
		{
		}
		return list;
	}

	public static int findLocaleIndex()
	{
		int index = -1;
		try
		{
			InputStream is = instance.getClass().getResourceAsStream( datFileName );
			string_cache = new DataInputStream( is );
			string_cache.skipBytes( 2 );
			for( int i = 0; i < localeCount; ++i )
			{
				// Compares each locale code after the header with the device locale; the last
				// match wins, and -1 means no match.
				if( string_cache.readUTF().equals(
						System.getProperty( "microedition.locale" ) ) )
					index = i;
			}
			string_cache.close();
			string_cache = null;
			string_cache_id = -2;
		}
		catch( IOException e )
		{
		}
		return index;
	}

	public static void loadOffsets( int locale )
	{
		try
		{
			Settings.setValue( 12, locale );

			InputStream is = instance.getClass().getResourceAsStream( datFileName );
			string_cache = new DataInputStream( is );
			// Skips the header, the locale records and the tables of earlier locales: locale 1
			// with 2 locales and 10 keys skips 40 + 14 + 2 = 56 bytes, then reads keyCount ints.
			string_cache.skipBytes( 4 * locale * keyCount + localeCount * 7 + 2 );
			for( int i = 0; i < offsets.length; ++i )
			{
				offsets[i] = string_cache.readInt();
			}
			string_cache.close();
			string_cache = null;
			string_cache_id = -2;
		}
		catch( Exception e )
		{
		}
	}
	
	private static byte[] stringData = null;
	
	private static String replaceString( String str, String ref, String rep )
	{
			// Only the first occurrence of ref is replaced.
			int ind = str.indexOf( ref );
			if( ind < 0 )
			{
					return str;
			}
			else
			{
					return str.substring( 0, ind ) + rep + str.substring( ind + ref.length() );
			}
	}

	public static String formatTemplate( String pattern, final String[] values )
	{
		String[] formatted = null;
		if( pattern != null && values != null )
		{
			// One value fills "%U"; several fill "%0U", "%1U" and so on in order, so "%0U/%1U"
			// with {"3","5"} gives "3/5". An empty array, like a null pattern or null values,
			// returns null.
			if( values.length == 1 )
			{
					formatted = new String[]{ replaceString( pattern, "%U", values[0] ) };
			}
			else
			{
				for( int i = 0; i < values.length; ++i )
				{
					formatted = new String[]{ replaceString( formatted != null ? formatted[0] : pattern, "%" + i + "U", values[i] ) };
				}
			}
		}

		return ( formatted != null && formatted.length > 0 ) ? formatted[0] : null;
	}

	public static synchronized String getString( int id )
	{
		return getFormattedString( id, null );
	}

	public static synchronized String getFormattedString( int id, final String[] values )
	{
		String[] formatted = null;
		if( id != -1 )
		{
			try
			{
				if( formatted == null )
				{
					byte[] data = null;
					// A key's bytes run to the next key's offset, or to the end of the file for
					// the last key: offsets 100 and 130 give a 30-byte UTF-8 string starting at
					// byte 100.
					if( id + 1 < keyCount )
					{
								data = new byte[offsets[id + 1] - offsets[id]];
							}
							else
							{
								data = new byte[dataSize - offsets[id]];
							}
							System.arraycopy( stringData, offsets[id], data, 0, data.length );
							formatted = new String[]{ new String( data, "UTF-8" ) };
							data = null;
							string_cache_id = ( id < offsets.length - 1 ) ? id + 1 : -2;
				}
				if( values != null )
				{
					if( values.length == 1 )
					{
							formatted = new String[]{ replaceString( formatted[0], "%U", values[0] ) };
					}
					else
					{
						for( int i = 0; i < values.length; i++ )
						{
							formatted = new String[]{ replaceString( formatted[0], "%" + i + "U", values[i] ) };
						}
					}
				}
			}
			catch( IOException io )
			{
							System.out.println( "read str error: "+io );
				formatted = null;
			}
		}

		return ( formatted != null && formatted.length > 0 ) ? formatted[0] : null;
	}
}
