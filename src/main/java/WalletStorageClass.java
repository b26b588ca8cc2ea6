/*
 * Keeps all wallets in the record store WALLET_STORAGE and mirrors them in a static Hashtable
 * keyed by Integer record id. Initialize must run first to load that cache, and the read methods
 * use only the cache. Add, Replace and Delete each open the store, write, update the cache only
 * after the write succeeds, close the store, then rethrow any exception, ignoring close failures.
 * Validate checks a wallet before it is stored and leaves its reason for GetValidateErrorMsg.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class WalletStorageClass {

	private static final String STORAGE_NAME = "WALLET_STORAGE";
	
	/**
	 * Reason for the last failed Validate call; it stays unchanged when validation passes.
	 */
	private static String ValidateErrorMsg;
	private static Hashtable Hash = new Hashtable();
	
	/**
	 * Quicksorts vector[left..right] in place by name, using the element at right as pivot. i
	 * climbs to the first name not below the pivot, stopping at right at the latest, and j falls
	 * to a name not above it or stops at index 0. Unordered pairs are swapped until the indexes
	 * cross, then the pivot is swapped into i and both sides are sorted. For B, A the pivot is A:
	 * i stops at 0, j runs down to 0, and the swap gives A, B.
	 */
	private static void SortByName(Vector vector, int left, int right) {
		int i, j;
		WalletClass item;
		
		if (right > left) {
			i = left - 1;
			j = right;
			for (;;) {
				while (((WalletClass)vector.elementAt(++i)).GetName().compareTo(((WalletClass)vector.elementAt(right)).GetName()) < 0) {
					// empty
				}
				while (j > 0) {
					if (((WalletClass)vector.elementAt(--j)).GetName().compareTo(((WalletClass)vector.elementAt(right)).GetName()) <= 0) {
						break;
					}
				}
				if (i >= j) {
					break;
				}
				item = (WalletClass)vector.elementAt(i);
				vector.setElementAt(vector.elementAt(j), i);
				vector.setElementAt(item, j);
			}
			item = (WalletClass)vector.elementAt(i);
			vector.setElementAt(vector.elementAt(right), i);
			vector.setElementAt(item, right);
			SortByName(vector, left, i - 1);
			SortByName(vector, i + 1, right);
		}
	}
	
	public static void Initialize() throws Exception {
		Exception exception = null;
		RecordStore storage = null;
		
		try {
			storage = RecordStore.openRecordStore(STORAGE_NAME, true);
			// Enumerates every record without filter or ordering, decoding each record's bytes
			// into a WalletClass under its own id.
			RecordEnumeration rec_enum = storage.enumerateRecords(null, null, false);
			
			while (rec_enum.hasNextElement()) {
				int id = rec_enum.nextRecordId();
				
				Hash.put(new Integer(id), new WalletClass(id, storage.getRecord(id)));
			}
		} catch (Exception ex) {
			exception = ex;
		} finally {
			if (storage != null) {
				try {
					storage.closeRecordStore();
				} catch (Exception ex2) {
					// ignore
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
	}
	
	/**
	 * Fails on an empty name or on a name already used by any cached wallet, compared exactly and
	 * case-sensitively.
	 */
	public static boolean Validate(WalletClass wallet) {
		if (wallet.GetName().equals("")) {
			ValidateErrorMsg = "Wallet name is empty";
			return false;
		}
		for (Enumeration hash_enum = Hash.elements(); hash_enum.hasMoreElements(); ) {
			if (wallet.GetName().equals(((WalletClass)hash_enum.nextElement()).GetName())) {
				ValidateErrorMsg = "Duplicate wallet name";
				return false;
			}
		}
		return true;
	}
	
	public static String GetValidateErrorMsg() {
		return ValidateErrorMsg;
	}
	
	public static WalletClass Get(int id) {
		return (WalletClass)Hash.get(new Integer(id));
	}
	
	public static void Add(WalletClass wallet) throws Exception {
		Exception exception = null;
		RecordStore storage = null;
		
		try {
			storage = RecordStore.openRecordStore(STORAGE_NAME, true);
			byte byte_array[] = wallet.ToByteArray();
			// The id returned by addRecord becomes both the wallet's id and its cache key.
			int id = storage.addRecord(byte_array, 0, byte_array.length);
			
			wallet.SetId(id);
			Hash.put(new Integer(id), wallet);
		} catch (Exception ex) {
			exception = ex;
		} finally {
			if (storage != null) {
				try {
					storage.closeRecordStore();
				} catch (Exception ex2) {
					// ignore
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
	}
	
	public static void Delete(int id) throws Exception {
		Exception exception = null;
		RecordStore storage = null;
		
		try {
			// Opened without create, so a missing store throws; the cache entry is removed only
			// after deleteRecord succeeds.
			storage = RecordStore.openRecordStore(STORAGE_NAME, false);
			storage.deleteRecord(id);
			Hash.remove(new Integer(id));
		} catch (Exception ex) {
			exception = ex;
		} finally {
			if (storage != null) {
				try {
					storage.closeRecordStore();
				} catch (Exception ex2) {
					// ignore
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
	}

	public static void Replace(int id, WalletClass wallet) throws Exception {
		Exception exception = null;
		RecordStore storage = null;
		
		try {
			storage = RecordStore.openRecordStore(STORAGE_NAME, false);
			byte byte_array[] = wallet.ToByteArray();
			storage.setRecord(id, byte_array, 0, byte_array.length);
			// The wallet object passed in replaces the cached one under the same id.
			wallet.SetId(id);
			Hash.put(new Integer(id), wallet);
		} catch (Exception ex) {
			exception = ex;
		} finally {
			if (storage != null) {
				try {
					storage.closeRecordStore();
				} catch (Exception ex2) {
					// ignore
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
	}
	
	public static int GetCount() {
		return Hash.size();
	}
	
	/**
	 * Returns the first exact match in Hashtable enumeration order, or null.
	 */
	public static WalletClass SearchByName(String name) {
		for (Enumeration hash_enum = Hash.elements(); hash_enum.hasMoreElements(); ) {
			WalletClass wallet = (WalletClass)hash_enum.nextElement();
			
			if (name.equals(wallet.GetName())) {
				return wallet;
			}
		}
		return null;
	}
	
	/**
	 * Returns a new vector of the cached wallet objects sorted by name. An empty cache gives an
	 * empty vector, since SortByName does nothing when right is -1.
	 */
	public static Vector GetListSortedByName() {
		Vector result = new Vector();

		for (Enumeration hash_enum = Hash.elements(); hash_enum.hasMoreElements(); ) {
			result.addElement(hash_enum.nextElement());
		}
		SortByName(result, 0, result.size() - 1);
		return result;
	}
	
}
