/*
 * Stores money transactions as serialized records in one MIDP record store and answers queries
 * over them. Validate checks wallet and category ids, and GetBalanceForWalletIdMonth passes its
 * work on to another method. Every other public method opens the store, works on it and closes it
 * in a finally block. Any exception is held until the store is closed and is then rethrown, so no
 * store handle outlives a call. Queries scan every record, decode it into a TransactionClass with
 * its record id and filter by wallet, category, month or day in the caller's time zone. They then
 * either sum amounts, collect matches or group them into statistics items, and the private
 * quicksort routines order the collected vectors in place.
 */
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All members are static and no RecordStore handle is kept in a field, so callers need no instance
 * and no set-up order. The only shared in-memory state is ValidateErrorMsg.
 */
public class TransactionStorageClass {
     /**
      * Name of the single record store that every storage method opens. The record ids it hands
      * out are the transaction ids taken by Get, Replace and Delete, and the ids given to
      * TransactionClass when lists are built.
      */
     private static final String STORAGE_NAME = "TRANSACTION_STORAGE";
     /**
      * Reason for the most recent failed Validate call. It is written only on failure and never
      * cleared, so it is meaningful only right after Validate returns false.
      */
     private static String ValidateErrorMsg;

     /**
      * Sorts vector[left..right] in place, oldest first, by quicksort on GetDate().getTime(),
      * using the element at right as the pivot. An empty range or a one-element range returns at
      * once; an empty range is what the callers pass (right = -1) when the vector is empty.
      */
     private static void SortByDate(Vector vector, int left, int right) {
          if (right > left) {
               // i starts one before the range and j at the pivot slot because both are moved
               // (++i, --j) before each comparison.
               int i = left - 1;
               int j = right;

               // The i scan stops at the first time not below the pivot, and the pivot itself at
               // right stops it. The j scan stops at the first time not above the pivot, and j > 0
               // keeps it from indexing below zero. Elements equal to the pivot stop both scans
               // and get swapped, which keeps the split even when many dates are equal.
               while (true) {
                    while (((TransactionClass) vector.elementAt(++i)).GetDate().getTime() < ((TransactionClass) vector.elementAt(right)).GetDate().getTime());

                    while (j > 0 && ((TransactionClass) vector.elementAt(--j)).GetDate().getTime() > ((TransactionClass) vector.elementAt(right)).GetDate().getTime());

                    // Once the scans meet or cross, everything left of i is no later than the
                    // pivot and everything from i on is no earlier.
                    if (i >= j) {
                         break;
                    }

                    // Swap the out-of-place pair and continue scanning from the same i and j.
                    TransactionClass tempTransaction = (TransactionClass) vector.elementAt(i);
                    vector.setElementAt(vector.elementAt(j), i);
                    vector.setElementAt(tempTransaction, j);
               }

               // Put the pivot in slot i, its final place. Example with times [30, 10, 20]: pivot
               // 20, and the first pass swaps 30 and 10 into [10, 30, 20]. The next pass stops
               // with i = 1 and j = 0, and this swap gives [10, 20, 30].
               TransactionClass tempTransaction = (TransactionClass) vector.elementAt(i);
               vector.setElementAt(vector.elementAt(right), i);
               vector.setElementAt(tempTransaction, right);

               // Recurse on both sides of the placed pivot; slot i is left out because it is
               // already final.
               SortByDate(vector, left, i - 1);
               SortByDate(vector, i + 1, right);
          }
     }

     /**
      * Same quicksort as SortByDate with both comparisons reversed, so the vector ends newest
      * first. Empty and one-element ranges likewise return at once.
      */
     private static void SortByDateRev(Vector vector, int left, int right) {
          if (right > left) {
               int i = left - 1;
               int j = right;

               // Here i stops at the first time not above the pivot and j at the first time not
               // below it.
               while (true) {
                    while (((TransactionClass) vector.elementAt(++i)).GetDate().getTime() > ((TransactionClass) vector.elementAt(right)).GetDate().getTime());

                    while (j > 0 && ((TransactionClass) vector.elementAt(--j)).GetDate().getTime() < ((TransactionClass) vector.elementAt(right)).GetDate().getTime());

                    if (i >= j) {
                         break;
                    }

                    TransactionClass tempTransaction = (TransactionClass) vector.elementAt(i);
                    vector.setElementAt(vector.elementAt(j), i);
                    vector.setElementAt(tempTransaction, j);
               }

               // Example with times [10, 30, 20]: the first pass swaps 10 and 30 into [30, 10,
               // 20], the scans then cross with i = 1, and this swap gives [30, 20, 10].
               TransactionClass tempTransaction = (TransactionClass) vector.elementAt(i);
               vector.setElementAt(vector.elementAt(right), i);
               vector.setElementAt(tempTransaction, right);

               SortByDateRev(vector, left, i - 1);
               SortByDateRev(vector, i + 1, right);
          }
     }

     // sort ascending by totals
     private static void SortWalletTotalsPerCategoryStatisticsByTotals(
                    Vector vector, int left, int right) {
          // Quicksort on GetTotals() with the same pivot and scan scheme as SortByDate. Amounts
          // below zero are summed as charges elsewhere in this class, so ascending totals put the
          // largest net spending first.
          if (right > left) {
               int i = left - 1;
               int j = right;

               while (true) {
                    while (((WalletTotalsPerCategoryStatisticsItemClass) vector
                                   .elementAt(++i)).GetTotals() < ((WalletTotalsPerCategoryStatisticsItemClass) vector
                                   .elementAt(right)).GetTotals());

                    // The j > 0 guard stops the downward scan at index 0; the pivot at right
                    // bounds the upward scan.
                    while (j > 0
                                   && ((WalletTotalsPerCategoryStatisticsItemClass) vector
                                                  .elementAt(--j)).GetTotals() > ((WalletTotalsPerCategoryStatisticsItemClass) vector
                                                  .elementAt(right)).GetTotals());

                    if (i >= j) {
                         break;
                    }

                    WalletTotalsPerCategoryStatisticsItemClass tempItem =
                                   (WalletTotalsPerCategoryStatisticsItemClass) vector.elementAt(i);
                    vector.setElementAt(vector.elementAt(j), i);
                    vector.setElementAt(tempItem, j);
               }

               // Example with totals [-500, 1000, 200]: pivot 200, i stops at 1 and j at 0, so the
               // scans cross at once. This swap alone gives [-500, 200, 1000].
               WalletTotalsPerCategoryStatisticsItemClass tempItem =
                              (WalletTotalsPerCategoryStatisticsItemClass) vector.elementAt(i);
               vector.setElementAt(vector.elementAt(right), i);
               vector.setElementAt(tempItem, right);

               SortWalletTotalsPerCategoryStatisticsByTotals(vector, left, i - 1);
               SortWalletTotalsPerCategoryStatisticsByTotals(vector, i + 1, right);
          }
     }

     // sort descending by day
     private static void SortChargeIncomePerDayStatisticsByDayRev(
                    Vector vector, int left, int right) {
          // Orders rows by String.compareTo on GetDay(), highest string first, with the same
          // scheme as SortByDateRev. The comparison is on text, not numbers, so the order follows
          // the characters of the day labels built in
          // GetChargeIncomePerDayStatisticsForWalletIdMonthSortedByDayRev. That includes the Total
          // row added there.
          if (right > left) {
               int i = left - 1;
               int j = right;

               while (true) {
                    while (((WalletChargeIncomePerDayStatisticsItemClass) vector
                                   .elementAt(++i)).GetDay().compareTo(
                                   ((WalletChargeIncomePerDayStatisticsItemClass) vector
                                                  .elementAt(right)).GetDay()) > 0);

                    while (j > 0
                                   && ((WalletChargeIncomePerDayStatisticsItemClass) vector
                                                  .elementAt(--j)).GetDay().compareTo(
                                                  ((WalletChargeIncomePerDayStatisticsItemClass) vector
                                                                 .elementAt(right)).GetDay()) < 0);

                    // Scans crossing ends partitioning; rows with the same label stop both scans
                    // and may be swapped with each other.
                    if (i >= j) {
                         break;
                    }

                    WalletChargeIncomePerDayStatisticsItemClass tempItem =
                                   (WalletChargeIncomePerDayStatisticsItemClass) vector.elementAt(i);
                    vector.setElementAt(vector.elementAt(j), i);
                    vector.setElementAt(tempItem, j);
               }

               WalletChargeIncomePerDayStatisticsItemClass tempItem =
                              (WalletChargeIncomePerDayStatisticsItemClass) vector.elementAt(i);
               vector.setElementAt(vector.elementAt(right), i);
               vector.setElementAt(tempItem, right);

               SortChargeIncomePerDayStatisticsByDayRev(vector, left, i - 1);
               SortChargeIncomePerDayStatisticsByDayRev(vector, i + 1, right);
          }
     }

     /**
      * Checks that the wallet and category ids of a transaction resolve through
      * WalletStorageClass.Get and CategoryStorageClass.Get, wallet first. A transaction with both
      * ids wrong reports only the wallet error. On failure it stores the reason for
      * GetValidateErrorMsg and returns false.
      */
     public static boolean Validate(TransactionClass transaction) {
          if (WalletStorageClass.Get(transaction.GetWalletId()) == null) {
               ValidateErrorMsg = "Invalid wallet";
               return false;
          }

          if (CategoryStorageClass.Get(transaction.GetCategoryId()) == null) {
               ValidateErrorMsg = "Invalid category";
               return false;
          }

          return true;
     }

     /**
      * Returns the message of the last failed Validate, or null if none has failed yet.
      */
     public static String GetValidateErrorMsg() {
          return ValidateErrorMsg;
     }

     /**
      * Reads one record by its record store id and decodes it. The store is opened without
      * creation, so a missing store makes openRecordStore throw, and an unknown id fails in
      * getRecord. In both cases the exception is rethrown to the caller after cleanup.
      */
     public static TransactionClass Get(int transactionId) throws Exception {
          TransactionClass transaction = null;
          Exception exception = null;
          RecordStore storage = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, false);

               transaction = new TransactionClass(0, storage
                     .getRecord(transactionId));
          } catch (Exception e) {
               // Hold the error so the store is closed before it is rethrown.
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         // A failure while closing is dropped so it cannot replace the error held
                         // above.
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          // Rethrow only after the close, so the caller sees the original failure.
          if (exception != null) {
               throw exception;
          }

          return transaction;
     }

     /**
      * Appends the serialized transaction as a new record, creating the store on first use. The id
      * assigned by addRecord is not returned, so callers find the new transaction again only by
      * scanning.
      */
     public static void Add(TransactionClass transaction) throws Exception {
          Exception exception = null;
          RecordStore storage = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               // The byte layout is left to TransactionClass.ToByteArray; this class only stores
               // the bytes as one record.
               byte[] bytes = transaction.ToByteArray();
               storage.addRecord(bytes, 0, bytes.length);
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }
     }

     /**
      * Removes one record by id. Like Get, this opens without creation, so it throws when no store
      * exists yet.
      */
     public static void Delete(int transactionId) throws Exception {
          Exception exception = null;
          RecordStore storage = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, false);

               storage.deleteRecord(transactionId);
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }
     }

     /**
      * Overwrites the record with the given id with new bytes, keeping the id. The store must
      * exist and the id must be present, or the exception from openRecordStore or setRecord is
      * rethrown.
      */
     public static void Replace(int transactionId, TransactionClass transaction)
                    throws Exception {
          Exception exception = null;
          RecordStore storage = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, false);

               byte[] bytes = transaction.ToByteArray();
               storage.setRecord(transactionId, bytes, 0, bytes.length);
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }
     }

     public static int GetCount() throws Exception {
          int transactionCount = 0;
          Exception exception = null;
          RecordStore storage = null;

          try {
               // Opening with creation means a missing store is created and reported as 0 records
               // instead of throwing.
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               transactionCount = storage.getNumRecords();
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }

          return transactionCount;
     }

     /**
      * Counts transactions whose date falls in the month and year of monthCalendar. There is no
      * index, so every record is read and decoded on each call.
      */
     public static int GetCountForMonth(Calendar monthCalendar) throws Exception {
          int transactionCount = 0;
          // The working calendar uses the caller's time zone so month boundaries match
          // monthCalendar. For example, a transaction at 23:30 UTC on the last day of January
          // counts as February for a calendar two hours ahead of UTC.
          Calendar calendar = Calendar.getInstance(monthCalendar.getTimeZone());
          Exception exception = null;
          RecordStore storage = null;
          RecordEnumeration recordEnum = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               // A null filter and comparator visit every record in no set order, which is enough
               // when only counting or summing.
               recordEnum = storage.enumerateRecords(null, null, false);

               while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();

                    TransactionClass transaction = new TransactionClass(id,
                                   storage.getRecord(id));

                    calendar.setTime(transaction.GetDate());
                    // Both month and year must match; the month alone would also count the same
                    // month of other years.
                    if (calendar.get(Calendar.MONTH) != monthCalendar
                                   .get(Calendar.MONTH)
                                   || calendar.get(Calendar.YEAR) != monthCalendar
                                   .get(Calendar.YEAR)) {
                         continue;
                    }

                    transactionCount++;
               }
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }

          return transactionCount;
     }

     /**
      * Net amount for one wallet in one month; category 0 and a null day calendar turn off those
      * two filters.
      */
     public static long GetBalanceForWalletIdMonth(int walletId,
                    Calendar monthCalendar) throws Exception {

          return GetBalanceForWalletIdMonthFilteredByCategoryIdDate(walletId, 0, null,
                         monthCalendar);
     }

     /**
      * Sums GetAmount() into a long over records that match the wallet exactly and the month and
      * year of monthCalendar, then optionally one category and one day. For example, amounts -500
      * and 2000 on matching records give 1500. With no matching record the result is 0.
      */
     public static long GetBalanceForWalletIdMonthFilteredByCategoryIdDate(
                    int walletId, int categoryId, Calendar filterDateCalendar,
                    Calendar monthCalendar) throws Exception {
          long balance = 0;
          Calendar calendar = Calendar.getInstance(monthCalendar.getTimeZone());
          Exception exception = null;
          RecordStore storage = null;
          RecordEnumeration recordEnum = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               recordEnum = storage.enumerateRecords(null, null, false);

               while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();

                    TransactionClass transaction = new TransactionClass(id,
                                   storage.getRecord(id));

                    calendar.setTime(transaction.GetDate());
                    // The wallet must match exactly here; 0 is not a wildcard, unlike in
                    // GetListFilteredByWalletIdMonthSortedByDate.
                    if (walletId != transaction.GetWalletId()
                                   || calendar.get(Calendar.MONTH) != monthCalendar
                                   .get(Calendar.MONTH)
                                   || calendar.get(Calendar.YEAR) != monthCalendar
                                   .get(Calendar.YEAR)) {
                         continue;
                    }

                    // A categoryId of 0 means every category.
                    if (categoryId != 0
                                   && categoryId != transaction.GetCategoryId()) {
                         continue;
                    }

                    // With a day filter, day, month and year are all compared. Each is read from
                    // filterDateCalendar in its own time zone and compared with the transaction
                    // date in monthCalendar's zone.
                    if (filterDateCalendar != null
                                   && (filterDateCalendar.get(Calendar.DAY_OF_MONTH) != calendar
                                   .get(Calendar.DAY_OF_MONTH)
                                   || filterDateCalendar.get(Calendar.MONTH) != calendar
                                   .get(Calendar.MONTH) || filterDateCalendar
                                   .get(Calendar.YEAR) != calendar.get(Calendar.YEAR))) {
                         continue;
                    }

                    balance += transaction.GetAmount();
               }
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }

          return balance;
     }

     /**
      * Applies the same wallet, month, category and day filters as
      * GetBalanceForWalletIdMonthFilteredByCategoryIdDate. Instead of a sum it returns the
      * matching TransactionClass objects, each carrying its record id, newest first.
      */
     public static Vector GetListForWalletIdMonthFilteredByCategoryIdDateSortedByDateRev(
                    int walletId, int categoryId, Calendar filterDateCalendar,
                    Calendar monthCalendar) throws Exception {
          Calendar calendar = Calendar.getInstance(monthCalendar.getTimeZone());
          Vector transactionsVector = new Vector();
          Exception exception = null;
          RecordStore storage = null;
          RecordEnumeration recordEnum = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               recordEnum = storage.enumerateRecords(null, null, false);

               while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();

                    TransactionClass transaction = new TransactionClass(id,
                                   storage.getRecord(id));

                    calendar.setTime(transaction.GetDate());
                    if (walletId != transaction.GetWalletId()
                                   || calendar.get(Calendar.MONTH) != monthCalendar
                                   .get(Calendar.MONTH)
                                   || calendar.get(Calendar.YEAR) != monthCalendar
                                   .get(Calendar.YEAR)) {
                         continue;
                    }

                    if (categoryId != 0
                                   && categoryId != transaction.GetCategoryId()) {
                         continue;
                    }

                    if (filterDateCalendar != null
                                   && (filterDateCalendar.get(Calendar.DAY_OF_MONTH) != calendar
                                   .get(Calendar.DAY_OF_MONTH)
                                   || filterDateCalendar.get(Calendar.MONTH) != calendar
                                   .get(Calendar.MONTH) || filterDateCalendar
                                   .get(Calendar.YEAR) != calendar.get(Calendar.YEAR))) {
                         continue;
                    }

                    transactionsVector.addElement(transaction);
               }

               // On an empty result size() - 1 is -1, so the sort returns without touching the
               // vector.
               SortByDateRev(transactionsVector, 0, transactionsVector.size() - 1);
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }

          return transactionsVector;
     }

     /**
      * Lists transactions oldest first. A walletId of 0 means every wallet and a null
      * filterMonthCalendar means every month.
      */
     public static Vector GetListFilteredByWalletIdMonthSortedByDate(
                    int walletId, Calendar filterMonthCalendar) throws Exception {
          // Without a month filter the calendar keeps the default time zone, but its fields are
          // read only when the filter is present, so the zone matters only then.
          Calendar calendar = Calendar.getInstance();
          Vector transactionsVector = new Vector();
          Exception exception = null;
          RecordStore storage = null;
          RecordEnumeration recordEnum = null;

          if (filterMonthCalendar != null) {
               calendar.setTimeZone(filterMonthCalendar.getTimeZone());
          }

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               recordEnum = storage.enumerateRecords(null, null, false);

               while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();

                    TransactionClass transaction = new TransactionClass(id,
                                   storage.getRecord(id));

                    calendar.setTime(transaction.GetDate());

                    if (walletId != 0 && walletId != transaction.GetWalletId()) {
                         continue;
                    }

                    // Month and year are compared together, so the same month of another year is
                    // excluded.
                    if (filterMonthCalendar != null
                                   && (calendar.get(Calendar.MONTH) != filterMonthCalendar
                                   .get(Calendar.MONTH) || calendar
                                   .get(Calendar.YEAR) != filterMonthCalendar
                                   .get(Calendar.YEAR))) {
                         continue;
                    }

                    transactionsVector.addElement(transaction);
               }

               SortByDate(transactionsVector, 0, transactionsVector.size() - 1);
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }

          return transactionsVector;
     }

     /**
      * Groups one wallet's transactions in one month by category name and sums each group's
      * amounts into a WalletTotalsPerCategoryStatisticsItemClass. It returns the items ordered by
      * ascending total. Grouping is by name, so two categories with the same name share one row.
      */
     public static Vector GetTotalsPerCategoryStatisticsForWalletIdMonthSortedByAmount(
                    int walletId, Calendar monthCalendar) throws Exception {
          Calendar calendar = Calendar.getInstance(monthCalendar.getTimeZone());
          Hashtable categoryTotals = new Hashtable();
          Vector statisticsVector = new Vector();
          Exception exception = null;
          RecordStore storage = null;
          RecordEnumeration recordEnum = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               recordEnum = storage.enumerateRecords(null, null, false);

               while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();

                    TransactionClass transaction = new TransactionClass(id,
                                   storage.getRecord(id));

                    calendar.setTime(transaction.GetDate());
                    if (walletId != transaction.GetWalletId()
                                   || calendar.get(Calendar.MONTH) != monthCalendar
                                   .get(Calendar.MONTH)
                                   || calendar.get(Calendar.YEAR) != monthCalendar
                                   .get(Calendar.YEAR)) {
                         continue;
                    }

                    // A category that no longer resolves aborts the whole computation. The
                    // exception thrown here is caught below, the store is closed and the exception
                    // reaches the caller, so no partial statistics are returned.
                    CategoryClass category = CategoryStorageClass.Get(transaction
                                   .GetCategoryId());
                    if (category == null) {
                         throw new Exception("Invalid category");
                    }

                    String categoryName = category.GetName();

                    // Example: Food amounts -300 and -200 become one Food row of -500, while a
                    // Salary amount of 1000 starts its own row, and the sort returns Food before
                    // Salary.
                    if (categoryTotals.containsKey(categoryName)) {
                         WalletTotalsPerCategoryStatisticsItemClass item =
                                        (WalletTotalsPerCategoryStatisticsItemClass) categoryTotals
                                        .get(categoryName);

                         item
                                        .SetTotals(item.GetTotals() + transaction.GetAmount());

                         categoryTotals.put(categoryName, item);
                    }
                    else {
                         categoryTotals.put(categoryName,
                                        new WalletTotalsPerCategoryStatisticsItemClass(
                                                       categoryName, transaction.GetAmount()));
                    }
               }

               // copy to vector for sorting
               Enumeration keys = categoryTotals.keys();
               // Hashtable key order is unspecified, so the sort that follows sets the only order
               // callers can rely on.
               while (keys.hasMoreElements()) {
                    statisticsVector.addElement(categoryTotals.get(keys
                                   .nextElement()));
               }

               SortWalletTotalsPerCategoryStatisticsByTotals(statisticsVector, 0,
                              statisticsVector.size() - 1);
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }

          return statisticsVector;
     }

     /**
      * Builds one row per day of the month for one wallet, with negative amounts summed as charge
      * and positive amounts as income. It adds a Total row covering the whole month, and all rows
      * are ordered by the text of their day label, highest first.
      */
     public static Vector GetChargeIncomePerDayStatisticsForWalletIdMonthSortedByDayRev(
                    int walletId, Calendar monthCalendar) throws Exception {
          Calendar calendar = Calendar.getInstance(monthCalendar.getTimeZone());
          Hashtable dayChargeIncomes = new Hashtable();
          Vector statisticsVector = new Vector();
          Exception exception = null;
          RecordStore storage = null;
          RecordEnumeration recordEnum = null;
          // The Total row is kept out of the per-day hashtable. It is added to the vector only
          // after the day rows are copied.
          WalletChargeIncomePerDayStatisticsItemClass totalItem =
                         new WalletChargeIncomePerDayStatisticsItemClass("Total", 0, 0);

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               recordEnum = storage.enumerateRecords(null, null, false);

               while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();

                    TransactionClass transaction = new TransactionClass(id,
                                   storage.getRecord(id));

                    calendar.setTime(transaction.GetDate());
                    if (walletId != transaction.GetWalletId()
                                   || calendar.get(Calendar.MONTH) != monthCalendar
                                   .get(Calendar.MONTH)
                                   || calendar.get(Calendar.YEAR) != monthCalendar
                                   .get(Calendar.YEAR)) {
                         continue;
                    }

                    // The label joins UtilClass.ZeroPad of the day of month with
                    // UtilClass.GetCalendarMonthName. It serves both as the hashtable key and as
                    // the text the final sort compares.
                    String day = UtilClass.ZeroPad(calendar
                                   .get(Calendar.DAY_OF_MONTH))
                                   + " " + UtilClass.GetCalendarMonthName(calendar);

                    // Charge stays negative when summed: amounts -100 and -50 on one day give a
                    // charge of -150. An amount of exactly 0 matches neither branch, so it adds
                    // nothing and creates no row for its day.
                    if (transaction.GetAmount() < 0) {
                         if (dayChargeIncomes.containsKey(day)) {
                              WalletChargeIncomePerDayStatisticsItemClass item =
                                             (WalletChargeIncomePerDayStatisticsItemClass) dayChargeIncomes
                                             .get(day);

                              item.SetCharge(item.GetCharge() + transaction.GetAmount());

                              dayChargeIncomes.put(day, item);
                         } else {
                              // The first charge of a day creates its row with income 0.
                              dayChargeIncomes.put(day,
                                            new WalletChargeIncomePerDayStatisticsItemClass(day,
                                                           transaction.GetAmount(), 0));
                         }

                         totalItem.SetCharge(totalItem.GetCharge()
                                        + transaction.GetAmount());
                    } else if (transaction.GetAmount() > 0) {
                         if (dayChargeIncomes.containsKey(day)) {
                              WalletChargeIncomePerDayStatisticsItemClass item =
                                             (WalletChargeIncomePerDayStatisticsItemClass) dayChargeIncomes
                                             .get(day);

                              item.SetIncome(item.GetIncome() + transaction.GetAmount());

                              dayChargeIncomes.put(day, item);
                         } else {
                              // The first income of a day creates its row with charge 0; a later
                              // charge on that day is added to the same row.
                              dayChargeIncomes.put(day,
                                            new WalletChargeIncomePerDayStatisticsItemClass(day,
                                                           0, transaction.GetAmount()));
                         }

                         totalItem.SetIncome(totalItem.GetIncome()
                                        + transaction.GetAmount());
                    }
               }

               // copy to vector for sorting
               Enumeration keys = dayChargeIncomes.keys();
               while (keys.hasMoreElements()) {
                    statisticsVector.addElement(dayChargeIncomes.get(keys
                                   .nextElement()));
               }

               // The Total row goes into the vector before sorting, so it lands among the day rows
               // wherever its label sorts.
               statisticsVector.addElement(totalItem);

               SortChargeIncomePerDayStatisticsByDayRev(statisticsVector, 0,
                              statisticsVector.size() - 1);
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }

          return statisticsVector;
     }

     /**
      * Deletes every transaction dated in the month and year of monthCalendar, in that calendar's
      * time zone, across all wallets.
      */
     public static void DeleteForMonth(Calendar monthCalendar) throws Exception {
          Calendar calendar = Calendar.getInstance(monthCalendar.getTimeZone());
          Exception exception = null;
          RecordStore storage = null;
          RecordEnumeration recordEnum = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               // The enumeration is not kept updated, so it walks the ids it collected at the
               // start; deleting the current record does not disturb the walk.
               recordEnum = storage.enumerateRecords(null, null, false);

               while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();

                    TransactionClass transaction = new TransactionClass(id,
                                   storage.getRecord(id));

                    calendar.setTime(transaction.GetDate());
                    if (calendar.get(Calendar.MONTH) == monthCalendar
                                   .get(Calendar.MONTH)
                                   && calendar.get(Calendar.YEAR) == monthCalendar
                                   .get(Calendar.YEAR)) {
                         // If a later record fails to decode or delete, the records removed so far
                         // stay removed and the error is rethrown.
                         storage.deleteRecord(id);
                    }
               }
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }
     }

     /**
      * Deletes every transaction of one wallet, in any month, using the same snapshot enumeration
      * as DeleteForMonth.
      */
     public static void DeleteForWalletId(int walletId) throws Exception {
          Exception exception = null;
          RecordStore storage = null;
          RecordEnumeration recordEnum = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               recordEnum = storage.enumerateRecords(null, null, false);

               while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();

                    TransactionClass transaction = new TransactionClass(id,
                                   storage.getRecord(id));

                    // Exact match only, so a walletId of 0 removes only records stored with wallet
                    // id 0.
                    if (transaction.GetWalletId() == walletId) {
                         storage.deleteRecord(id);
                    }
               }
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }
     }

     /**
      * Removes all transactions of a category. An error is rethrown after the close, and the
      * deletions made before it remain.
      */
     public static void DeleteForCategoryId(int categoryId) throws Exception {
          Exception exception = null;
          RecordStore storage = null;
          RecordEnumeration recordEnum = null;

          try {
               storage = RecordStore.openRecordStore(STORAGE_NAME, true);

               recordEnum = storage.enumerateRecords(null, null, false);

               while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();

                    TransactionClass transaction = new TransactionClass(id,
                                   storage.getRecord(id));

                    // Exact match only; unlike the list filters, 0 is not a wildcard here and
                    // matches only records whose category id is 0.
                    if (transaction.GetCategoryId() == categoryId) {
                         storage.deleteRecord(id);
                    }
               }
          } catch (Exception e) {
               exception = e;
          } finally {
               if (storage != null) {
                    try {
                         storage.closeRecordStore();
                    } catch (Exception e2) {
                    }
               }
          }

          if (exception != null) {
               throw exception;
          }
     }
}
