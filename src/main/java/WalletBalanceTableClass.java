/*
 * Table of every stored wallet, sorted by name, with its balance for the shown month. WalletIds
 * holds the record id of each row in the same order as Data, so GetWalletId turns a selected row
 * index into a wallet id.
 */
import java.util.Calendar;
import java.util.Vector;

public class WalletBalanceTableClass extends CalendarTableClass {
	
	private static final String TITLE[] = { "Wallet", "Balance" };
	private static final int ALIGN[] = { ITEM_ALIGN_LEFT, ITEM_ALIGN_RIGHT };
	private static final int FLOAT_COL_NUM = 0;
	
	private int WalletIds[];
	
	public WalletBalanceTableClass(Calendar month) {
		super("Wallets", "", month, TITLE, ALIGN, FLOAT_COL_NUM);
		RefreshData();
	}
	
	protected void RefreshData() {
		SetLabel(UtilClass.GetCalendarMonthName(Month) + " " + Month.get(Calendar.YEAR));
		try {
			Vector wallets = WalletStorageClass.GetListSortedByName();
			
			// Rebuilt together with Data so that index i always names the wallet of row i.
			WalletIds = new int[wallets.size()];
			Data = new String[wallets.size()][GetCols()];
			Rows = Data.length;
			SelectedRow = 0;
			for (int i = 0; i < wallets.size(); i++) {
				WalletClass wallet = (WalletClass)wallets.elementAt(i);
				
				WalletIds[i] = wallet.GetId();
				Data[i][0] = wallet.GetName();
				Data[i][1] = UtilClass.MoneyToString(TransactionStorageClass.GetBalanceForWalletIdMonth(wallet.GetId(), Month));
			}
		} catch (Exception ex) {
			// Any storage failure leaves an empty table and an empty id array rather than partial
			// rows.
			WalletIds = new int[0];
			Data = new String[0][GetCols()];
			Rows = Data.length;
			SelectedRow = 0;
		}
	}
	
	public int GetWalletId(int selected_index) {
		return WalletIds[selected_index];
	}
	
}
