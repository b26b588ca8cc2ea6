/*
 * Per-category statistics table for one wallet in the shown month. It has one row per category
 * with its total, and a label that adds the wallet's monthly balance. The constructor sets
 * WalletId before the first RefreshData, since both queries need it.
 */
import java.util.Calendar;
import java.util.Vector;

public class WalletTotalsPerCategoryStatisticsTableClass extends CalendarTableClass {

	private static final String TITLE[] = { "Category", "Totals" };
	private static final int ALIGN[] = { ITEM_ALIGN_LEFT, ITEM_ALIGN_RIGHT };
	private static final int FLOAT_COL_NUM = 0;
	
	private int WalletId;

	public WalletTotalsPerCategoryStatisticsTableClass(Calendar month, int wallet_id, String wallet_name) {
		super(wallet_name, "", month, TITLE, ALIGN, FLOAT_COL_NUM);
		WalletId = wallet_id;
		RefreshData();
	}
	
	protected void RefreshData() {
		try {
			SetLabel(UtilClass.GetCalendarMonthName(Month) + " " + Month.get(Calendar.YEAR) + " : " + UtilClass.MoneyToString(TransactionStorageClass.GetBalanceForWalletIdMonth(WalletId, Month)));
		} catch (Exception ex) {
			// If the balance query fails, the label shows only month and year.
			SetLabel(UtilClass.GetCalendarMonthName(Month) + " " + Month.get(Calendar.YEAR));
		}
		try {
			Vector statistics = TransactionStorageClass.GetTotalsPerCategoryStatisticsForWalletIdMonthSortedByAmount(WalletId, Month);
			
			Data = new String[statistics.size()][GetCols()];
			Rows = Data.length;
			SelectedRow = 0;
			for (int i = 0; i < statistics.size(); i++) {
				WalletTotalsPerCategoryStatisticsItemClass statistics_item = (WalletTotalsPerCategoryStatisticsItemClass)statistics.elementAt(i);
				
				Data[i][0] = statistics_item.GetCategoryName();
				// A positive total gets an explicit plus; negative ones already carry
				// MoneyToString's minus, and zero stays unsigned.
				if (statistics_item.GetTotals() > 0L) {
					Data[i][1] = "+" + UtilClass.MoneyToString(statistics_item.GetTotals());
				} else {
					Data[i][1] = UtilClass.MoneyToString(statistics_item.GetTotals());
				}
			}
		} catch (Exception ex) {
			// Any failure while building rows leaves an empty table.
			Data = new String[0][GetCols()];
			Rows = Data.length;
			SelectedRow = 0;
		}
	}
	
}
