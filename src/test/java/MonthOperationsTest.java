/*
 * Drives month-wide commands from the balance table: transfers between wallets, carrying last
 * month's balance forward, clearing a month and saving settings. The transfer and initial-balance
 * commands refuse to run while the setting for their category is 0. The tests then set that
 * setting and press again on the same screen.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MonthOperationsTest extends MidletTestBase
{
	@Test
	public void TransferMovesTheAmountBetweenWalletsInTheTransferCategories() throws Exception
	{
		int bank_id = AddWallet("Bank");
		int cash_id = AddWallet("Cash");
		SettingStorageClass.SetTransferChargeCategoryId(AddCategory("Transfer out"));
		TransactionStorageClass.Add(new TransactionClass(bank_id, SettingStorageClass.GetTransferChargeCategoryId(), 10000, Day(Midlet.CurrentMonth, 1, 8), ""));
		Midlet.ShowWalletBalanceTable();

		Press("TransferCommand", WaitFor(WalletBalanceTableClass.class));
		Form form = CurrentForm();
		// "20+10" is 3000 hundredths, moved from Bank to Cash.
		Type(0, "20+10");
		Choose(1, "Bank");
		Choose(2, "Cash");
		Press("OkCommand", form);
		WaitForMessage("Invalid category");
		// Only the seeding transaction exists, so a refused transfer writes neither side.
		assertEquals(1, TransactionStorageClass.GetCount());

		SettingStorageClass.SetTransferIncomeCategoryId(AddCategory("Transfer in"));
		Press("OkCommand", form);
		// Bank goes from 100.00 to 70.00 after losing 30.00, and Cash goes from 0 to 30.00.
		assertEquals("Bank=70.00 Cash=30.00", Balances());
		assertEquals(1, TransactionStorageClass.GetListForWalletIdMonthFilteredByCategoryIdDateSortedByDateRev(cash_id, SettingStorageClass.GetTransferIncomeCategoryId(), null, Midlet.CurrentMonth).size());
	}

	@Test
	public void InitialBalanceCarriesLastMonthsBalanceToTheFirstDay() throws Exception
	{
		int bank_id = AddWallet("Bank");
		int cash_id = AddWallet("Cash");
		int food_id = AddCategory("Food");
		// Day 31 means the step back has to land in February, a shorter month.
		Midlet.CurrentMonth.set(2026, Calendar.MARCH, 31);
		Calendar last_month = Calendar.getInstance();
		last_month.set(2026, Calendar.FEBRUARY, 1);
		TransactionStorageClass.Add(new TransactionClass(bank_id, food_id, 5000, Day(last_month, 3, 8), ""));
		TransactionStorageClass.Add(new TransactionClass(bank_id, food_id, -1250, Day(last_month, 28, 8), ""));
		TransactionStorageClass.Add(new TransactionClass(cash_id, food_id, -200, Day(Midlet.CurrentMonth, 2, 8), ""));
		Midlet.ShowWalletBalanceTable();
		WalletBalanceTableClass table = (WalletBalanceTableClass)WaitFor(WalletBalanceTableClass.class);

		Press("InitialBalanceCommand", table);
		WaitForMessage("Invalid category");
		SettingStorageClass.SetInitialBalanceCategoryId(AddCategory("Initial"));
		Press("InitialBalanceCommand", table);
		// February gives Bank +50.00 - 12.50 = 37.50, carried to the first of March. Cash had
		// nothing last month, so it shows only its -2.00.
		assertEquals("Bank=37.50 Cash=-2.00", Balances());
		TransactionClass initial = (TransactionClass)TransactionStorageClass.GetListForWalletIdMonthFilteredByCategoryIdDateSortedByDateRev(bank_id, SettingStorageClass.GetInitialBalanceCategoryId(), null, Midlet.CurrentMonth).elementAt(0);
		Calendar date = Calendar.getInstance();
		date.setTime(initial.GetDate());
		assertEquals(1, date.get(Calendar.DAY_OF_MONTH));
		// There are three seeded transactions plus one initial balance, so Bank gets an initial
		// balance and Cash, which carried 0, gets none.
		assertEquals(4, TransactionStorageClass.GetCount());
	}

	@Test
	public void ClearMonthDeletesOnlyTheCurrentMonth() throws Exception
	{
		int cash_id = AddWallet("Cash");
		int food_id = AddCategory("Food");
		TransactionStorageClass.Add(new TransactionClass(cash_id, food_id, -300, Day(Midlet.CurrentMonth, 2, 8), ""));
		TransactionStorageClass.Add(new TransactionClass(cash_id, food_id, -400, Day(Midlet.CurrentMonth, 3, 8), ""));
		TransactionStorageClass.Add(new TransactionClass(cash_id, food_id, -500, Day(UtilClass.GetPrevMonth(Midlet.CurrentMonth), 3, 8), ""));
		Midlet.ShowWalletBalanceTable();

		Press("ClearMonthCommand", WaitFor(WalletBalanceTableClass.class));
		// The question counts only the two transactions of this month.
		assertEquals("Delete all 2 transactions of " + UtilClass.GetCalendarMonthName(Midlet.CurrentMonth) + " " + Midlet.CurrentMonth.get(Calendar.YEAR) + "?", Text(0));
		Press("YesCommand", Midlet.ClearMonthForm);
		WalletBalanceTableClass table = (WalletBalanceTableClass)WaitFor(WalletBalanceTableClass.class);
		assertEquals("Cash=0.00", Balances());
		// LEFT steps to last month, where the clearing left the -5.00 in place.
		table.keyPressed(table.getKeyCode(Canvas.LEFT));
		assertEquals("Cash=-5.00", Rows(table));
	}

	@Test
	public void SettingsAreSavedInTheStoreAndUsed() throws Exception
	{
		AddCategory("Initial");
		AddCategory("Transfer in");
		int transfer_out_id = AddCategory("Transfer out");
		Press("SettingsCommand", WaitFor(WalletBalanceTableClass.class));
		Form form = CurrentForm();
		// Settings item 0 picks the decimal separator, and item 2 picks the transfer-out category.
		Choose(0, ",");
		Choose(2, "Transfer out");
		Press("OkCommand", form);
		WaitFor(WalletBalanceTableClass.class);
		assertEquals("-1,05", UtilClass.MoneyToString(-105));

		// Reads the settings store directly and expects four records: id 1 holding "," as its
		// string, id 7 holding 0, and id 8 holding the transfer-out category id.
		RecordStore storage = RecordStore.openRecordStore("SETTING_STORAGE", false);
		RecordEnumeration records = storage.enumerateRecords(null, null, false);
		String stored = "";
		while (records.hasNextElement())
		{
			SettingClass setting = new SettingClass(records.nextRecord());
			stored += "|" + setting.GetId() + ":" + setting.GetIntValue() + ":" + setting.GetStringValue();
		}
		storage.closeRecordStore();
		assertEquals(4, records.numRecords());
		assertEquals(true, stored.contains("|1:0:,"));
		assertEquals(true, stored.contains("|7:0:"));
		assertEquals(true, stored.contains("|8:" + transfer_out_id + ":"));

		Press("SettingsCommand", WaitFor(WalletBalanceTableClass.class));
		form = CurrentForm();
		// When reopened, the form selects what was saved and leaves item 1 at "None".
		assertEquals("Transfer out", ((javax.microedition.lcdui.ChoiceGroup)form.get(2)).getString(((javax.microedition.lcdui.ChoiceGroup)form.get(2)).getSelectedIndex()));
		assertEquals("None", ((javax.microedition.lcdui.ChoiceGroup)form.get(1)).getString(((javax.microedition.lcdui.ChoiceGroup)form.get(1)).getSelectedIndex()));
	}
}
