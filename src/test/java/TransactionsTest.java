/*
 * Checks entering, editing, deleting, filtering and summing transactions through the balance
 * table, a wallet's transaction table and the statistics tables. Amounts are typed as expressions
 * and shown signed by type, negative for a charge. The wallet table lists its rows newest first as
 * "day time=amount".
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TransactionsTest extends MidletTestBase
{
	// Fills the transaction form opened by the command on the table and saves it
	private static Form EnterTransaction(String command_field, Displayable table, String type, String amount, String category, Date date, String comment) throws Exception
	{
		Press(command_field, table);
		// The form's items are 0 type, 1 amount expression, 2 category, 3 date and 4 comment.
		Form form = CurrentForm();
		Choose(0, type);
		Type(1, amount);
		Choose(2, category);
		((DateField)form.get(3)).setDate(date);
		Type(4, comment);
		Press("OkCommand", form);
		return form;
	}

	/**
	 * Opens the wallet that is selected on the balance table.
	 */
	private static WalletTransactionsTableClass OpenWallet() throws Exception
	{
		Press("OpenCommand", WaitFor(WalletBalanceTableClass.class));
		return (WalletTransactionsTableClass)WaitFor(WalletTransactionsTableClass.class);
	}

	@Test
	public void TransactionsAreAddedFromExpressionsToTheSelectedWallet() throws Exception
	{
		AddWallet("Bank");
		AddWallet("Cash");
		AddCategory("Food");
		AddCategory("Salary");
		Midlet.ShowWalletBalanceTable();
		WalletBalanceTableClass table = (WalletBalanceTableClass)WaitFor(WalletBalanceTableClass.class);
		// DOWN selects the second row, which is Cash because wallets are sorted by name.
		table.keyPressed(table.getKeyCode(Canvas.DOWN));

		EnterTransaction("AddTransactionCommand", table, "Income", "100+25.50", "Salary", Day(Midlet.CurrentMonth, 2, 10), "pay");
		EnterTransaction("AddTransactionCommand", table, "Charge", "3*4", "Food", Day(Midlet.CurrentMonth, 3, 12), "lunch");
		// The 100+25.50 income and the 3*4 charge give Cash 125.50 - 12.00 = 113.50, and Bank is
		// untouched.
		assertEquals("Bank=0.00 Cash=113.50", Balances());
		Form form = EnterTransaction("AddTransactionCommand", table, "Charge", "5+", "Food", new Date(), "");
		WaitForMessage("Invalid amount 5+");
		// The refused entry stores nothing.
		assertEquals(2, TransactionStorageClass.GetCount());
		Press("CancelCommand", form);

		WalletTransactionsTableClass transactions = OpenWallet();
		assertEquals("03 12:00=-12.00 02 10:00=+125.50", Rows(transactions));
		// Column 1 shows the category by default.
		assertEquals("Food", transactions.Data[0][1]);
	}

	@Test
	public void NoCategoryIsRefused() throws Exception
	{
		AddWallet("Cash");
		Midlet.ShowWalletBalanceTable();
		Press("AddTransactionCommand", WaitFor(WalletBalanceTableClass.class));
		Form form = CurrentForm();
		Type(1, "1");
		Press("OkCommand", form);
		WaitForMessage("Invalid category");
	}

	@Test
	public void WalletTransactionsAreEditedDeletedFilteredAndSwitched() throws Exception
	{
		int wallet_id = AddWallet("Cash");
		int food_id = AddCategory("Food");
		int salary_id = AddCategory("Salary");
		TransactionStorageClass.Add(new TransactionClass(wallet_id, salary_id, 10000, Day(Midlet.CurrentMonth, 1, 9), "pay"));
		TransactionStorageClass.Add(new TransactionClass(wallet_id, food_id, -500, Day(Midlet.CurrentMonth, 5, 9), "bread"));
		Midlet.ShowWalletBalanceTable();
		WalletTransactionsTableClass table = OpenWallet();
		EnterTransaction("AddCommand", table, "Charge", "7", "Food", Day(Midlet.CurrentMonth, 7, 9), "milk");
		WaitFor(WalletTransactionsTableClass.class);
		// Rows run newest first, whatever order they were added in.
		assertEquals("07 09:00=-7.00 05 09:00=-5.00 01 09:00=+100.00", Rows(table));

		table.keyPressed(table.getKeyCode(Canvas.DOWN));
		Press("EditCommand", table);
		// The edit form shows the charge's amount without its sign.
		assertEquals("5.00", ((javax.microedition.lcdui.TextField)CurrentForm().get(1)).getString());
		Type(1, "6");
		// Typing 6 keeps the type, so the row becomes -6.00.
		Press("OkCommand", CurrentForm());
		WaitFor(WalletTransactionsTableClass.class);
		assertEquals("07 09:00=-7.00 05 09:00=-6.00 01 09:00=+100.00", Rows(table));
		// Delete removes the selected row, which is still the 5th.
		Press("DeleteCommand", table);
		assertEquals("07 09:00=-7.00 01 09:00=+100.00", Rows(table));

		Press("FilterCommand", table);
		Choose(0, "Food");
		Press("OkCommand", CurrentForm());
		table = (WalletTransactionsTableClass)WaitFor(WalletTransactionsTableClass.class);
		assertEquals("07 09:00=-7.00", Rows(table));
		Press("FilterCommand", table);
		Form form = CurrentForm();
		((javax.microedition.lcdui.ChoiceGroup)form.get(1)).setSelectedIndex(0, true);
		((DateField)form.get(2)).setDate(Day(Midlet.CurrentMonth, 1, 0));
		Press("OkCommand", form);
		// A new table replaces the old one, and WaitFor would accept the old one because it is of
		// the same class, so this loop first waits for the screen to change.
		for (int i = 0; i < 500 && Current() == table; i++)
		{
			Thread.sleep(10);
		}
		table = (WalletTransactionsTableClass)WaitFor(WalletTransactionsTableClass.class);
		assertEquals("01 09:00=+100.00", Rows(table));

		// The star key puts the comment into column 1, and the switch-view command brings the
		// category back.
		table.keyPressed(Canvas.KEY_STAR);
		assertEquals("pay", table.Data[0][1]);
		Press("SwitchViewCommand", table);
		assertEquals("Salary", table.Data[0][1]);
		Press("BackCommand", table);
		// 100.00 - 7.00 = 93.00 once the edited row has been deleted.
		assertEquals("Cash=93.00", Balances());
	}

	@Test
	public void StatisticsSumTheSelectedWalletsMonth() throws Exception
	{
		int wallet_id = AddWallet("Cash");
		int food_id = AddCategory("Food");
		int salary_id = AddCategory("Salary");
		TransactionStorageClass.Add(new TransactionClass(wallet_id, salary_id, 10000, Day(Midlet.CurrentMonth, 1, 9), ""));
		TransactionStorageClass.Add(new TransactionClass(wallet_id, food_id, -500, Day(Midlet.CurrentMonth, 1, 12), ""));
		TransactionStorageClass.Add(new TransactionClass(wallet_id, food_id, -700, Day(Midlet.CurrentMonth, 2, 9), ""));
		// Last month's -9.00 is left out of both statistics.
		TransactionStorageClass.Add(new TransactionClass(wallet_id, food_id, -900, Day(UtilClass.GetPrevMonth(Midlet.CurrentMonth), 2, 9), ""));
		Midlet.ShowWalletBalanceTable();

		Press("TotalsPerCategoryCommand", WaitFor(WalletBalanceTableClass.class));
		// Food sums -5.00 and -7.00, and income is shown with a plus sign.
		assertEquals("Food=-12.00 Salary=+100.00", Rows((CalendarTableClass)WaitFor(WalletTotalsPerCategoryStatisticsTableClass.class)));
		Press("BackCommand");
		Press("ChargeIncomePerDayCommand", WaitFor(WalletBalanceTableClass.class));
		CalendarTableClass table = (CalendarTableClass)WaitFor(WalletChargeIncomePerDayStatisticsTableClass.class);
		String month = UtilClass.GetCalendarMonthName(Midlet.CurrentMonth);
		// A Total row comes first, then the days newest first, with charges and income in separate
		// columns; day 2 has no income, shown as 0.00.
		assertEquals("Total -12.00 +100.00|02 " + month + " -7.00 0.00|01 " + month + " -5.00 +100.00|", Cells(table));
	}

	/**
	 * Joins the first three cells of each row, ending every row with "|".
	 */
	private static String Cells(CalendarTableClass table)
	{
		StringBuffer cells = new StringBuffer();
		for (int i = 0; i < table.Rows; i++)
		{
			cells.append(table.Data[i][0]).append(" ").append(table.Data[i][1]).append(" ").append(table.Data[i][2]).append("|");
		}
		return cells.toString();
	}
}
