/*
 * Keeps categories in a device record store and mirrors them in a static in-memory table keyed by
 * record id. Initialize loads every record into the table. Add, Replace and Delete write the
 * record store first and update the table only after the store call returns, so a failed write
 * leaves the table as it was. Lookups, validation, counting and the name-sorted list read only the
 * table, so Initialize must run first for them to see stored data. Each store method opens and
 * closes the store itself and rethrows its first exception after closing.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CategoryStorageClass
{
	private static final String STORAGE_NAME = "CATEGORY_STORAGE";
	
	/**
	 * Set only by a failing Validate call, and a passing call does not clear it, so it holds the
	 * last failure's message.
	 */
	private static String ValidateErrorMsg;
	/**
	 * Maps an Integer record id to its CategoryClass, and is the only data read by Get,
	 * SearchByName, Validate, GetCount and the sorted list.
	 */
	private static Hashtable Hash = new Hashtable();
	
	// In-place quicksort by category name, using the rightmost element as pivot
	private static void SortByName(Vector vector, int left, int right)
	{
		int i, j;
 
		if (right > left)
		{
			// i starts one before left and j at the pivot index because both scans step before
			// comparing. The left scan always stops at the pivot at the latest, since the pivot
			// compares equal to itself.
			i = left - 1;
			j = right;
			while (true)
			{
				while (((CategoryClass) vector.elementAt(++i)).GetName().compareTo(((CategoryClass) vector.elementAt(right)).GetName()) < 0);
				// Scans leftward for a name not greater than the pivot name, and the j > 0 guard
				// keeps the index from going negative.
				while (j > 0)
					if (((CategoryClass) vector.elementAt(--j)).GetName().compareTo(((CategoryClass) vector.elementAt(right)).GetName()) <= 0)
						break;
				if (i >= j)
					break;
				CategoryClass item = (CategoryClass) vector.elementAt(i);
				vector.setElementAt(vector.elementAt(j), i);
				vector.setElementAt(item, j);
			}
			// Puts the pivot in slot i, with no greater name to its left, and then sorts each
			// side. For example, C, A, B with pivot B swaps to A, C, B, then the pivot swap gives
			// A, B, C.
			CategoryClass item = (CategoryClass) vector.elementAt(i);
			vector.setElementAt(vector.elementAt(right), i);
			vector.setElementAt(item, right);
			SortByName(vector, left, i - 1);
			SortByName(vector, i + 1, right);
		}
	}
  
	/**
	 * Creates the store if it is absent, so a first run leaves the table empty. Entries are added
	 * with put, so existing table entries are not cleared first.
	 */
	public static void Initialize() throws Exception
	{
		Exception exception = null;
		RecordStore storage = null;
		try
		{
			storage = RecordStore.openRecordStore(STORAGE_NAME, true);
			RecordEnumeration rec_enum = storage.enumerateRecords(null, null, false);
			while (rec_enum.hasNextElement())
			{
				int id = rec_enum.nextRecordId();
				Hash.put(new Integer(id), new CategoryClass(id, storage.getRecord(id)));
			}
		}
		catch (Exception ex)
		{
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
				catch (Exception ex) {}
			}
		}
		if (exception != null)
			throw exception;
	}
	
	public static boolean Validate(CategoryClass category)
	{
		// The duplicate check is an exact, case-sensitive comparison against every entry in the
		// table, whatever its id.
		if (category.GetName().equals(""))
		{
			ValidateErrorMsg = "Category name is empty";
			return false;
		}
		Enumeration hash_enum = Hash.elements();
		while (hash_enum.hasMoreElements())
		{
			if (category.GetName().equals(((CategoryClass) hash_enum.nextElement()).GetName()))
			{
				ValidateErrorMsg = "Duplicate category name";
				return false;
			}
		}
		return true;
	}
	
	public static String GetValidateErrorMsg()
	{
		return ValidateErrorMsg;
	}
	
	public static CategoryClass Get(int id)
	{
		// Returns null for an id that is not in the table.
		return ((CategoryClass) Hash.get(new Integer(id)));
	}
	
	public static void Add(CategoryClass category) throws Exception
	{
		Exception exception = null;
		RecordStore storage = null;
		try
		{
			// The id assigned by addRecord becomes both the category's id and its table key.
			storage = RecordStore.openRecordStore(STORAGE_NAME, true);
			byte[] byte_array = category.ToByteArray();
			int id = storage.addRecord(byte_array, 0, byte_array.length);
			category.SetId(id);
			Hash.put(new Integer(id), category);
		}
		catch (Exception ex)
		{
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
				catch (Exception ex) {}
			}
		}
		if (exception != null)
			throw exception;
	}
	
	public static void Replace(int id, CategoryClass category) throws Exception
	{
		Exception exception = null;
		RecordStore storage = null;
		try
		{
			// Opens without creating, so if the store does not exist openRecordStore throws and
			// neither the store nor the table changes.
			storage = RecordStore.openRecordStore(STORAGE_NAME, false);
			byte[] byte_array = category.ToByteArray();
			storage.setRecord(id, byte_array, 0, byte_array.length);
			category.SetId(id);
			Hash.put(new Integer(id), category);
		}
		catch (Exception ex)
		{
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
				catch (Exception ex) {}
			}
		}
		if (exception != null)
			throw exception;
	}
	
	public static void Delete(int id) throws Exception
	{
		Exception exception = null;
		RecordStore storage = null;
		try
		{
			storage = RecordStore.openRecordStore(STORAGE_NAME, false);
			storage.deleteRecord(id);
			Hash.remove(new Integer(id));
		}
		catch (Exception ex)
		{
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
				catch (Exception ex) {}
			}
		}
		if (exception != null)
			throw exception;
	}
	
	public static int GetCount()
	{
		return Hash.size();
	}
	
	public static CategoryClass SearchByName(String name)
	{
		Enumeration hash_enum = Hash.elements();
		while (hash_enum.hasMoreElements())
		{
			CategoryClass category = (CategoryClass) hash_enum.nextElement();
			// Returns the first match in the table's enumeration order, or null if there is none.
			// name must not be null, since equals is called on it.
			if (name.equals(category.GetName()))
				return category;
		}
		return null;
	}
	
	public static Vector GetListSortedByName()
	{
		Vector result = new Vector();
		Enumeration hash_enum = Hash.elements();
		while (hash_enum.hasMoreElements())
			result.addElement(hash_enum.nextElement());
		// An empty table gives right = -1, and the sort's right > left test then does nothing.
		SortByName(result, 0, result.size() - 1);
		return result;
	}
}
