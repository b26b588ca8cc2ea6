/*
 * Runs a CSV export of one wallet's transactions for a given month off the calling thread: the
 * constructor stores the inputs, and run() shows a progress message, calls
 * CSVOperatorClass.ExportToCSV with the progress alert, then reports the record count on
 * CSVExportForm as finished or cancelled, or shows the exception text there.
 */
import java.util.Calendar;

//* Thread that exports wallet transactions into CSV file 
class ExportCsvThread extends Thread
{	
	private LightWallet wallet;
	private String rootName;
	private String fileName;
	private int walletId;
	private Calendar month;
	private String delimiter;
	
	// Creates the thread with all parameters needed for operation
	ExportCsvThread(LightWallet wallet, String rootName, String fileName, int walletId, Calendar month, String delimiter)
	{
		this.wallet = wallet;
		this.rootName = rootName;
		this.fileName = fileName;
		this.walletId = walletId;
		this.month = month;
		this.delimiter = delimiter;
	}
	
	// Starts CSV export operation
	public void run()
	{
		try
		{
			wallet.ShowCSVProgressMessage("Exporting to CSV file...");
			
			// Only the first character of delimiter is passed on; an empty delimiter throws
			// StringIndexOutOfBoundsException, which the catch below shows on CSVExportForm.
			int exported_records = CSVOperatorClass.ExportToCSV(rootName, fileName, walletId, month, delimiter.charAt(0), wallet.CSVProgressAlert);
			
			if (CSVOperatorClass.OperationStopped())
			{
				wallet.ShowInfoMessage("Export was cancelled by user, " + String.valueOf(exported_records) + " records exported", wallet.CSVExportForm);
			}
			else
			{
				wallet.ShowInfoMessage("Export complete, " + String.valueOf(exported_records) + " records exported", wallet.CSVExportForm);
			}
		}
		catch (Exception ex)
		{
			wallet.ShowErrorMessage(ex.toString(), wallet.CSVExportForm);
		}
	}
}
