/*
 * Runs an export of one wallet's transactions for a given month to a Google spreadsheet off the
 * calling thread. The constructor stores the account, sheet and selection. run() shows a progress
 * message, calls GDocsOperatorClass.ExportToGDocs with the progress alert, then reports the count
 * or the exception text on GDocsExportForm.
 */
import java.util.Calendar;

//* Thread that exports wallet transactions into Google spreadsheet 
class ExportGDocsThread extends Thread
{
	private LightWallet wallet;
	private String acctName;
	private String acctPass;
	private String sheetName;
	private int walletId;
	private Calendar month;

	// Creates the thread with all parameters needed for operation
	ExportGDocsThread(LightWallet wallet, String acctName, String acctPass, String sheetName, int walletId, Calendar month)
	{
		this.wallet = wallet;
		this.acctName = acctName;
		this.acctPass = acctPass;
		this.sheetName = sheetName;
		this.walletId = walletId;
		this.month = month;
	}
	
	// Starts exporting to Google spreadsheet
	public void run()
	{
		try
		{
			wallet.ShowGDocsProgressMessage("Exporting to Google spreadsheet...");
			
			// Account name and password are passed through exactly as stored in the fields.
			int exported_records = GDocsOperatorClass.ExportToGDocs(acctName, acctPass, sheetName, walletId, month, wallet.GDocsProgressAlert);
			
			// Cancellation is read from GDocsOperatorClass after ExportToGDocs returns, so both
			// branches report the same count with different wording.
			if (GDocsOperatorClass.OperationStopped())
			{
				wallet.ShowInfoMessage("Export was cancelled by user, " + String.valueOf(exported_records) + " records exported", wallet.GDocsExportForm);
			}
			else
			{
				wallet.ShowInfoMessage("Export complete, " + String.valueOf(exported_records) + " records exported", wallet.GDocsExportForm);
			}
		}
		catch (Exception ex)
		{
			wallet.ShowErrorMessage(ex.toString(), wallet.GDocsExportForm);
		}
	}
}
