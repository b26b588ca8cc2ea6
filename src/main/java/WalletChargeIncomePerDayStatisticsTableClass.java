/*
 * Per-day statistics table for one wallet in the shown month. Each row gives the day with its
 * charge and income totals, and the label adds the wallet's balance for the month. RefreshData
 * rebuilds the rows from TransactionStorageClass and is first called from the constructor.
 */
import java.util.Calendar;
import java.util.Vector;

public class WalletChargeIncomePerDayStatisticsTableClass extends CalendarTableClass {

	private static final String TITLE[] = { "Day", "Charge", "Income" };
	private static final int ALIGN[] = { ITEM_ALIGN_LEFT, ITEM_ALIGN_RIGHT, ITEM_ALIGN_RIGHT };
	private static final int FLOAT_COL_NUM = 0;
	
	private int WalletId;

	public WalletChargeIncomePerDayStatisticsTableClass(Calendar month, int wallet_id, String wallet_name) {
		super(wallet_name, "", month, TITLE, ALIGN, FLOAT_COL_NUM);
		// Must be assigned before RefreshData runs, since both of its queries use it.
		WalletId = wallet_id;
		RefreshData();
	}
	
	protected void RefreshData() {
		try {
			SetLabel(UtilClass.GetCalendarMonthName(Month) + " " + Month.get(Calendar.YEAR) + " : " + UtilClass.MoneyToString(TransactionStorageClass.GetBalanceForWalletIdMonth(WalletId, Month)));
		} catch (Exception ex) {
			// If the balance cannot be read, the label still shows month and year.
			SetLabel(UtilClass.GetCalendarMonthName(Month) + " " + Month.get(Calendar.YEAR));
		}
		try {
			Vector statistics = TransactionStorageClass.GetChargeIncomePerDayStatisticsForWalletIdMonthSortedByDayRev(WalletId, Month);
			
			Data = new String[statistics.size()][GetCols()];
			Rows = Data.length;
			SelectedRow = 0;
			for (int i = 0; i < statistics.size(); i++) {
				WalletChargeIncomePerDayStatisticsItemClass statistics_item = (WalletChargeIncomePerDayStatisticsItemClass)statistics.elementAt(i);
				
				Data[i][0] = statistics_item.GetDay();
				// Positive amounts get an explicit plus; MoneyToString already puts a minus on
				// negatives, and zero stays unsigned.
				if (statistics_item.GetCharge() > 0L) {
					Data[i][1] = "+" + UtilClass.MoneyToString(statistics_item.GetCharge());
				} else {
					Data[i][1] = UtilClass.MoneyToString(statistics_item.GetCharge());
				}
				if (statistics_item.GetIncome() > 0L) {
					Data[i][2] = "+" + UtilClass.MoneyToString(statistics_item.GetIncome());
				} else {
					Data[i][2] = UtilClass.MoneyToString(statistics_item.GetIncome());
				}
			}
		} catch (Exception ex) {
			// A failed query leaves an empty table.
			Data = new String[0][GetCols()];
			Rows = Data.length;
			SelectedRow = 0;
		}
	}
	
}
