/*
 * Runs spreadsheet export and import against a local document server that accepts one account and
 * password, reusing the CSV test's wallet fixture.
 */
import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GDocsTest extends MidletTestBase
{
	private DocumentServerStub Server = new DocumentServerStub("me@example.com", "secret");

	@Before
	public void StartServer() throws Exception
	{
		// Port 0 makes the system pick a free port, which is closed and handed to the server; the
		// "gdocs.server" property then points the MIDlet at it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Server.Start(port);
		System.setProperty("gdocs.server", "http://127.0.0.1:" + port);
	}

	@After
	public void StopServer()
	{
		Server.Stop();
	}

	/**
	 * Fills in the account, password and spreadsheet name in fields 0 to 2 and presses OK,
	 * returning the form so a test can cancel it.
	 */
	private static Form EnterAccount(String command_field, String pass, String sheet) throws Exception
	{
		Press(command_field, WaitFor(WalletBalanceTableClass.class));
		Form form = CurrentForm();
		Type(0, "me@example.com");
		Type(1, pass);
		Type(2, sheet);
		Press("OkCommand", form);
		return form;
	}

	@Test
	public void ExportedMonthComesBackFromTheSpreadsheet() throws Exception
	{
		CSVTest.AddWalletsAndTransactions();
		Form form = EnterAccount("GDocsExportCommand", "secret", "Budget");
		WaitForMessage("Export complete, 2 records exported");
		// Export saves the spreadsheet name in the settings.
		assertEquals("Budget", SettingStorageClass.GetGoogleSpreadsheetName());

		CSVTest.DeleteWalletsAndCategories();
		Press("CancelCommand", form);
		form = EnterAccount("GDocsImportCommand", "secret", "Budget");
		WaitForMessage("Import complete, 2 records imported, 0 errors");
		Press("CancelCommand", form);
		assertEquals("Bank=100.00 Cash=-2.50", Balances());
	}

	@Test
	public void WrongPasswordAndUnknownSpreadsheetAreRefused() throws Exception
	{
		Form form = EnterAccount("GDocsExportCommand", "wrong", "Budget");
		WaitForMessage("BadAuthentication");
		Press("CancelCommand", form);
		form = EnterAccount("GDocsImportCommand", "secret", "Nothing");
		WaitForMessage("Spreadsheet does not exist");
		// After a refusal, the password field still holds what was typed.
		assertEquals("secret", ((TextField)form.get(1)).getString());
	}
}
