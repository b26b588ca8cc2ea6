/*
 * Checks CSV export and import through the MIDlet's screens, using files under the emulator's file
 * system root "c/". The fixture from AddWalletsAndTransactions is exported, then removed by
 * DeleteWalletsAndCategories, then brought back by import, so an import has to recreate its
 * wallets and categories by name. The spreadsheet tests reuse both helpers.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import static org.junit.Assert.assertEquals;

public class CSVTest extends MidletTestBase
{
	/**
	 * Removes the fixture's wallets, its categories and this month's transactions, then asserts
	 * that the balance table is empty, so a later import cannot pass on leftovers.
	 */
	static void DeleteWalletsAndCategories() throws Exception
	{
		WalletStorageClass.Delete(WalletStorageClass.SearchByName("Bank").GetId());
		WalletStorageClass.Delete(WalletStorageClass.SearchByName("Cash").GetId());
		CategoryStorageClass.Delete(CategoryStorageClass.SearchByName("Food").GetId());
		CategoryStorageClass.Delete(CategoryStorageClass.SearchByName("Salary").GetId());
		TransactionStorageClass.DeleteForMonth(Midlet.CurrentMonth);
		Midlet.ShowWalletBalanceTable();
		assertEquals("", Balances());
	}

	// Two wallets with a transaction each this month, and one last month that an export of this month leaves out
	static void AddWalletsAndTransactions() throws Exception
	{
		int bank_id = AddWallet("Bank");
		int cash_id = AddWallet("Cash");
		int food_id = AddCategory("Food");
		TransactionStorageClass.Add(new TransactionClass(bank_id, AddCategory("Salary"), 10000, Day(Midlet.CurrentMonth, 1, 9), "say \"hi\", ok"));
		TransactionStorageClass.Add(new TransactionClass(cash_id, food_id, -250, Day(Midlet.CurrentMonth, 2, 9), ""));
		TransactionStorageClass.Add(new TransactionClass(cash_id, food_id, -100, Day(UtilClass.GetPrevMonth(Midlet.CurrentMonth), 2, 9), ""));
		Midlet.ShowWalletBalanceTable();
	}

	/**
	 * Maps a name under the emulator root "c/" to the host file below the user's home directory,
	 * so a test can read what an export wrote or put a file in place for import.
	 */
	static File CSVFile(String name)
	{
		return new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + name);
	}

	@Test
	public void ExportedMonthComesBackByImport() throws Exception
	{
		AddWalletsAndTransactions();
		Press("CSVExportCommand", WaitFor(WalletBalanceTableClass.class));
		Form form = CurrentForm();
		Choose(0, "c/");
		Type(1, "money");
		Press("OkCommand", form);
		WaitForMessage("Export complete, 2 records exported");
		String csv = new String(Files.readAllBytes(CSVFile("money.csv").toPath()), StandardCharsets.UTF_8);
		// Splitting on CRLF gives two lines, so there are two rows and no header, and last month's
		// transaction is not written.
		assertEquals(2, csv.split("\r\n").length);
		// The comment's quotes are doubled and the whole field is quoted, so its comma stays
		// inside the field; 10000 hundredths is written as "100.00".
		assertEquals(true, csv.contains("\",\"Bank\",\"Salary\",\"100.00\",\"say \"\"hi\"\", ok\"\r\n"));
		assertEquals(true, csv.contains("\",\"Cash\",\"Food\",\"-2.50\",\"\"\r\n"));

		DeleteWalletsAndCategories();
		Press("CSVImportCommand", form);
		form = CurrentForm();
		// The import form offers the file name that was typed for the export.
		assertEquals("money", ((TextField)form.get(1)).getString());
		Press("OkCommand", form);
		WaitForMessage("Import complete, 2 records imported, 0 errors");
		Press("CancelCommand", form);
		assertEquals("Bank=100.00 Cash=-2.50", Balances());
		assertEquals("say \"hi\", ok", ((TransactionClass)TransactionStorageClass.GetListFilteredByWalletIdMonthSortedByDate(WalletStorageClass.SearchByName("Bank").GetId(), null).elementAt(0)).GetComment());
	}

	@Test
	public void ImportCountsBadRowsAndAnEmptyDelimiterIsRefused() throws Exception
	{
		// Creates the emulator's c/ directory, since no export has to run before this test.
		CSVFile("").mkdirs();
		// Of the five rows, the first lacks only its comment, and the last has no quotes, a comma
		// decimal and a lone LF ending; both of these are imported. The three errors are the row
		// with three fields, the bad date and the amount "abc".
		Files.write(CSVFile("bad.csv").toPath(), ("\"01 Jan 2026 10:00:00 UTC\";\"Cash\";\"Food\";\"-1.50\"\r\n"
			+ "\"01 Jan 2026 10:00:00 UTC\";\"Cash\";\"Food\"\r\n"
			+ "\"1 2026\";\"Cash\";\"Food\";\"-1.50\";\"\"\r\n"
			+ "\"02 Jan 2026 10:00:00 UTC\";\"Cash\";\"Food\";\"abc\";\"\"\n"
			+ "03 Jan 2026 10:00:00 UTC;Cash;Food;2,25;a \"quote\"\n").getBytes(StandardCharsets.UTF_8));
		Press("CSVImportCommand", WaitFor(WalletBalanceTableClass.class));
		Form form = CurrentForm();
		Choose(0, "c/");
		Type(1, "bad.csv");
		Type(2, ";");
		Press("OkCommand", form);
		WaitForMessage("Import complete, 2 records imported, 3 errors");
		// -1.50 plus 2.25 gives 75 hundredths for January 2026.
		assertEquals(75, TransactionStorageClass.GetBalanceForWalletIdMonth(WalletStorageClass.SearchByName("Cash").GetId(), CalendarOf(2026, 0)));
		// Index 1 is the 3 January row, and its quotes are kept as they stand.
		assertEquals("a \"quote\"", ((TransactionClass)TransactionStorageClass.GetListFilteredByWalletIdMonthSortedByDate(0, CalendarOf(2026, 0)).elementAt(1)).GetComment());

		((TextField)form.get(2)).setString("");
		Press("OkCommand", form);
		// An empty delimiter ends in an alert naming StringIndexOutOfBoundsException instead of an
		// import count.
		WaitForMessage("StringIndexOutOfBoundsException");
	}

	static java.util.Calendar CalendarOf(int year, int month)
	{
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.set(year, month, 1);
		return calendar;
	}

	@Test
	public void WithoutTheFileApiCSVIsRefused() throws Exception
	{
		// clearProperty returns the old value, which is put back in finally because the base class
		// sets it only once, when the MIDlet starts.
		String version = System.clearProperty(FileSystem.detectionProperty);
		try
		{
			Press("CSVExportCommand", WaitFor(WalletBalanceTableClass.class));
			WaitForMessage("File connection API is not available");
		}
		finally
		{
			System.setProperty(FileSystem.detectionProperty, version);
		}
	}
}
