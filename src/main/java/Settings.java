/*
 * Holds shared game state in static fields, plus two small key/value tables, and saves the first
 * four primary values in a record store named "settings". Each table has two byte rows: row 0
 * holds the keys and row 1 the values, and indexOf maps a key to its column. openOutput opens the
 * store and a memory buffer. closeStreams then writes that buffer by deleting and recreating the
 * store with it as the single record. openInput reads record 1 back. The secondary table is kept
 * only in memory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Settings 
{
	public static int titleState = 0;
	public static int scene = 0;
	public static int cursor = 0;
	public static int[] savedCursors = null;
	public static boolean repaintMenu = false;
	public static boolean repaintBackdrop = false;
	public static boolean vibrate = false;
	public static int selectedIndex = 0;
	public static boolean firstStart = false;
	private static RecordStore store = null;
	private static ByteArrayOutputStream outBuffer = null;
	private static DataOutputStream outStream = null;
	private static DataInputStream inStream = null;
	/**
	 * Columns 0 to 3 are saved as four ints; the columns for keys 8 and 16 live only in memory.
	 */
	private static byte[][] primaryTable =
	{
		{
			11, 10, 9, 12, 8, 16
		},
		{
			0, 0, 0, 0, 0, 0
		}
	};
	private static byte[][] secondaryTable =
	{
		{
			9, 10, 11, 12, 15, 12
		},
		{
			0, 0, 0, 0, 0, 0
		}
	};
	
	public static void load()
	{
		try
		{
			store = RecordStore.openRecordStore("settings", true);
			DataOutputStream output;
			
			if(store.getNumRecords() == 0)
			{
				// openOutput opens the store again; close this open so that the flush can replace it
				store.closeRecordStore();
				output = openOutput("settings", 1);
				
				for(int i = 0; i < 4; ++i)
				{
					output.writeInt(primaryTable[1][i]);
				}

				output = null;
				// Flushing the buffer into a freshly recreated store makes it record 1, which is
				// the id openInput later reads.
				closeStreams();
				firstStart = true;
				return;
			}
			
			DataInputStream input = openInput("settings", 1);
			
			for(int i = 0; i < 4; ++i)
			{
				// Each stored int is narrowed back to a byte, so only values in -128..127 survive
				// a save and load.
				primaryTable[1][i] = (byte)input.readInt();
			}

			input = null;
			closeStreams();
		}
		catch(Exception e)
		{
			closeStreams();
			return;
		}
	}

	/**
	 * Scans every column and keeps the last match, or returns -1 when the key is absent. For
	 * example, key 12 gives 3 in primaryTable but 5 in secondaryTable, where 12 appears twice.
	 */
	private static int indexOf(int key, byte[][] table)
	{
		int found = -1;
		
		for(int i = 0; i < table[0].length; ++i)
		{
			if(table[0][i] == key)
			{
				found = i;
			}
		}
		return found;
	}

	public static void setValue(int key, int value)
	{
		int slot = indexOf(key, primaryTable);
		// The key must exist, because a -1 slot would index outside the row.
		primaryTable[1][slot] = (byte)value;
		
		// Only the first four entries are persisted
		if(slot < 4)
		{
			try
			{
				// All four values are rewritten, because the flush replaces the whole store.
				DataOutputStream output = openOutput("settings", 1);
				
				for(int i = 0; i < 4; ++i)
				{
					output.writeInt(primaryTable[1][i]);
				}

				closeStreams();
			}
			catch(Exception e)
			{
				return;
			}
		}
	}

	public static int getValue(int key)
	{
		int slot = indexOf(key, primaryTable);
		return primaryTable[1][slot];
	}
	
	public static void setSecondary(int key, int value) throws Exception
	{
		int slot = indexOf(key, secondaryTable);
		
		if(slot < 0)
		{
			return;
		}
		
		secondaryTable[1][slot] = (byte)value;
	}

	public static int getSecondary(int key)
	{
		int slot = indexOf(key, secondaryTable);
		return secondaryTable[1][slot];
	}

	public static void setScene(int value)
	{
		scene = value;
	}

	public static int getScene()
	{
		return scene;
	}

	public static DataInputStream openInput(String name, int recordId)
	{
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(name, false);
			// The record is copied into memory so the store can close at once; inStream stays open
			// until closeStreams.
			inStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordId)));
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch(Exception e)
		{
			inStream = null;
			try
			{
				if(recordStore != null)
				{
					recordStore.closeRecordStore();
				}
			}
			catch(Exception ex)
			{
			}
		}
		return inStream;
	}

	public static DataOutputStream openOutput(String name, int recordId)
	{
		try
		{
			store = RecordStore.openRecordStore(name, true);
			outBuffer = new ByteArrayOutputStream();
			outStream = new DataOutputStream(outBuffer);
		}
		catch(Exception e)
		{
			;
		}

		return outStream;
	}
	
	public static void closeStreams()
	{
		try
		{
			// The flush must run while the store is still open, because flushRecord reads its name
			// from it.
			if(outBuffer != null)
			{
				flushRecord();
			}

			if(outStream != null)
			{
				outStream.close();
				outStream = null;
			}
			
			if(inStream != null)
			{
				inStream.close();
				inStream = null;
			}
			
			if(store != null)
			{
				store.closeRecordStore();
				store = null;
			}
		}
		catch(Exception e)
		{
			;
		}
	}

	// Replaces the whole record store with the buffered data
	private static void flushRecord()
	{
		try
		{
			byte[] data = outBuffer.toByteArray();
			outBuffer.close();
			outBuffer = null;
			// The name is taken before closing, since a record store can only be deleted once it
			// is closed.
			String name = store.getName();
			store.closeRecordStore();
			RecordStore.deleteRecordStore(name);
			store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
		}
		catch(Exception e)
		{
			;
		}
	}
}
