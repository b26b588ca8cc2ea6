import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//* Class for manipulating the settings storage 
public class SettingStorageClass 
{
	/**
	 * All settings live in one record store, one record per setting.
	 */
	private static final String STORAGE_NAME = "SETTING_STORAGE";
	
	/**
	 * These ids identify each setting in the hashtable and in its stored record; changing one
	 * breaks reading previously saved settings.
	 */
	private static final int DECIMAL_SEPARATOR = 1;
	private static final int CSV_DISK = 2;
	private static final int CSV_FILE_NAME = 3;
	private static final int GOOGLE_ACCOUNT_NAME = 4;
	private static final int GOOGLE_ACCOUNT_PASS = 5;
	private static final int GOOGLE_SPREADSHEET_NAME = 6;
	private static final int INITIAL_BALANCE_CATEGORY_ID = 7;
	private static final int TRANSFER_CHARGE_CATEGORY_ID = 8;
	private static final int TRANSFER_INCOME_CATEGORY_ID = 9;
	
	private static final String DEFAULT_DECIMAL_SEPARATOR = ".";
	private static final String DEFAULT_CSV_DISK = "";
	private static final String DEFAULT_CSV_FILE_NAME = "";
	private static final String DEFAULT_GOOGLE_ACCOUNT_NAME = "";
	private static final String DEFAULT_GOOGLE_ACCOUNT_PASS = "";
	private static final String DEFAULT_GOOGLE_SPREADSHEET_NAME = "";
	private static final int DEFAULT_INITIAL_BALANCE_CATEGORY_ID = 0;
	private static final int DEFAULT_TRANSFER_CHARGE_CATEGORY_ID = 0;
	private static final int DEFAULT_TRANSFER_INCOME_CATEGORY_ID = 0;
	
	/**
	 * In-memory copy of all settings, keyed by id; every read goes through it, so Initialize must
	 * run first or getters return defaults.
	 */
	private static Hashtable Hash = new Hashtable();	
	
	// Initialize the settings storage 
	public static void Initialize() throws Exception
	{
		Exception exception = null;
		RecordStore storage = null;
		
		try
		{
			// The store is created if missing, so on first run the table stays empty and defaults
			// are used.
			storage = RecordStore.openRecordStore(STORAGE_NAME, true);
			RecordEnumeration rec_enum = storage.enumerateRecords(null, null, false);
			
			while (rec_enum.hasNextElement())
			{
				int id = rec_enum.nextRecordId();
				SettingClass setting = new SettingClass(storage.getRecord(id));
				// A duplicate id in the store keeps the record read last.
				Hash.put(new Integer(setting.GetId()), setting);
			}
		}
		catch (Exception ex)
		{
			// The exception is held so the store is closed before it is rethrown.
			exception = ex;
		}
		finally
		{
			if (storage != null)
			{
				try
				{
					storage.closeRecordStore();
				}
				catch (Exception ex)
				{
				}
			}
		}
		
		if (exception != null)
		{
			throw exception;
		}
	}

	// Returns the setting with selected id
	private static SettingClass Get(int id)
	{
		// Returns null when the setting was never saved; callers fall back to defaults.
		return (SettingClass)Hash.get(new Integer(id));
	}
	
	// Replace old setting record with the new one
	private static void Set(SettingClass setting) throws Exception
	{
		Exception exception = null;
		RecordStore storage = null;
		
		try
		{
			// The hashtable is updated before the write, so the new value is visible in memory
			// even if storing fails.
			Hash.put(new Integer(setting.GetId()), setting);
			
			// The whole store is deleted and rewritten from the hashtable, so one record per id
			// remains. A failure after this point can leave the store empty or partial.
			// deleteRecordStore throws if the store does not exist.
			RecordStore.deleteRecordStore(STORAGE_NAME);
			storage = RecordStore.openRecordStore(STORAGE_NAME, true);
			
			// Every setting is written back, not only the changed one.
			for (Enumeration hash_enum = Hash.elements(); hash_enum.hasMoreElements();)
			{
				SettingClass item = (SettingClass)hash_enum.nextElement();
				byte byte_array[] = item.ToByteArray();
				storage.addRecord(byte_array, 0, byte_array.length);
			}
		}
		catch (Exception ex)
		{
			exception = ex;
		}
		finally
		{
			// Close errors are ignored so the original exception, if any, is the one rethrown.
			if (storage != null)
			{
				try
				{
					storage.closeRecordStore();
				}
				catch (Exception ex)
				{
				}
			}
		}
		
		if (exception != null)
		{
			throw exception;
		}
	}

	// Returns the decimal separator
	public static String GetDecimalSeparator()
	{
		SettingClass setting = Get(DECIMAL_SEPARATOR);
		
		if (setting != null)
		{
			return setting.GetStringValue();
		}
		
		return DEFAULT_DECIMAL_SEPARATOR;
	}

	// Replace the decimal separator with the new one
	public static void SetDecimalSeparator(String value) throws Exception
	{
		// String settings keep their value in the last argument and pass 0 as the number.
		Set(new SettingClass(DECIMAL_SEPARATOR, false, 0, value));
	}

	// Returns the CSV disk name
	public static String GetCSVDisk()
	{
		SettingClass setting = Get(CSV_DISK);
		
		if (setting != null)
		{
			return setting.GetStringValue();
		}
		
		return DEFAULT_CSV_DISK;
	}

	// Replace the CSV disk name with the new one
	public static void SetCSVDisk(String value) throws Exception
	{
		Set(new SettingClass(CSV_DISK, false, 0, value));
	}

	// Returns the CSV file name
	public static String GetCSVFileName()
	{
		SettingClass setting = Get(CSV_FILE_NAME);
		
		if (setting != null)
		{
			return setting.GetStringValue();
		}
		
		return DEFAULT_CSV_FILE_NAME;
	}

	// Replace the CSV file name with the new one
	public static void SetCSVFileName(String value) throws Exception
	{
		Set(new SettingClass(CSV_FILE_NAME, false, 0, value));
	}

	// Returns the Google account name
	public static String GetGoogleAccountName()
	{
		SettingClass setting = Get(GOOGLE_ACCOUNT_NAME);
		
		if (setting != null)
		{
			return setting.GetStringValue();
		}
		
		return DEFAULT_GOOGLE_ACCOUNT_NAME;
	}

	// Replace the Google account name with the new one
	public static void SetGoogleAccountName(String value) throws Exception
	{
		Set(new SettingClass(GOOGLE_ACCOUNT_NAME, false, 0, value));
	}

	// Returns the Google account password
	public static String GetGoogleAccountPass()
	{
		SettingClass setting = Get(GOOGLE_ACCOUNT_PASS);
		
		if (setting != null)
		{
			return setting.GetStringValue();
		}
		
		return DEFAULT_GOOGLE_ACCOUNT_PASS;
	}

	// Replace the Google account password with the new one
	public static void SetGoogleAccountPass(String value) throws Exception
	{
		Set(new SettingClass(GOOGLE_ACCOUNT_PASS, false, 0, value));
	}

	// Returns the Google spreadsheet name
	public static String GetGoogleSpreadsheetName()
	{
		SettingClass setting = Get(GOOGLE_SPREADSHEET_NAME);
		
		if (setting != null)
		{
			return setting.GetStringValue();
		}
		
		return DEFAULT_GOOGLE_SPREADSHEET_NAME;
	}

	// Replace the Google spreadsheet name with the new one
	public static void SetGoogleSpreadsheetName(String value) throws Exception
	{
		Set(new SettingClass(GOOGLE_SPREADSHEET_NAME, false, 0, value));
	}

	// Returns the category ID for initial balance transaction
	public static int GetInitialBalanceCategoryId()
	{
		SettingClass setting = Get(INITIAL_BALANCE_CATEGORY_ID);
		
		if (setting != null)
		{
			return setting.GetIntValue();	
		}
		
		return DEFAULT_INITIAL_BALANCE_CATEGORY_ID;
	}

	// Replace the category ID for initial balance transaction with the new one
	public static void SetInitialBalanceCategoryId(int value) throws Exception
	{
		// Integer settings carry their value in the number argument with an empty string.
		Set(new SettingClass(INITIAL_BALANCE_CATEGORY_ID, false, value, ""));
	}

	// Returns the category ID for transfer charge transactions
	public static int GetTransferChargeCategoryId()
	{
		SettingClass setting = Get(TRANSFER_CHARGE_CATEGORY_ID);
		
		if (setting != null)
		{
			return setting.GetIntValue();	
		}
		
		return DEFAULT_TRANSFER_CHARGE_CATEGORY_ID;
	}

	// Replace the category ID for transfer charge transactions with the new one
	public static void SetTransferChargeCategoryId(int value) throws Exception
	{
		Set(new SettingClass(TRANSFER_CHARGE_CATEGORY_ID, false, value, ""));
	}

	// Returns the category ID for transfer income transactions
	public static int GetTransferIncomeCategoryId()
	{
		SettingClass setting = Get(TRANSFER_INCOME_CATEGORY_ID);
		
		if (setting != null)
		{
			return setting.GetIntValue();	
		}
		
		return DEFAULT_TRANSFER_INCOME_CATEGORY_ID;
	}

	// Replace the category ID for transfer income transactions with the new one
	public static void SetTransferIncomeCategoryId(int value) throws Exception
	{
		Set(new SettingClass(TRANSFER_INCOME_CATEGORY_ID, false, value, ""));
	}
}
