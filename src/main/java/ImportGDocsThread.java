//* Thread that imports wallet transactions from Google spreadsheet
class ImportGDocsThread extends Thread
{	
	/**
	 * Fields are filled by the constructor and only read by run(), so the account and sheet are
	 * fixed before the thread starts.
	 */
	private LightWallet wallet;
	private String acctName;
	private String acctPass;
	private String sheetName;
	
	// Creates the thread with all parameters needed for operation
	ImportGDocsThread(LightWallet wallet, String acctName, String acctPass, String sheetName)
	{
		this.wallet = wallet;
		this.acctName = acctName;
		this.acctPass = acctPass;
		this.sheetName = sheetName;
	}
	
	// Starts importing from Google spreadsheet
	public void run()
	{
		try
		{
			wallet.ShowGDocsProgressMessage("Importing from Google spreadsheet...");
			
			// Index 0 of the result is the imported record count and index 1 the error count,
			// matching the messages below.
			int import_result[] = GDocsOperatorClass.ImportFromGDocs(acctName, acctPass, sheetName, wallet.GDocsProgressAlert);
			
			// Cancellation is read from GDocsOperatorClass after the import returns, so a stopped
			// run still reports what it reached.
			if (GDocsOperatorClass.OperationStopped())
			{
				wallet.ShowInfoMessage("Import was cancelled by user, " + String.valueOf(import_result[0]) +
						" records imported, " + String.valueOf(import_result[1]) + " errors", wallet.GDocsImportForm);
			}
			else
			{
				wallet.ShowInfoMessage("Import complete, " + String.valueOf(import_result[0]) + 
						" records imported, " + String.valueOf(import_result[1]) + " errors", wallet.GDocsImportForm);
			}
		}
		catch (Exception ex)
		{
			// Any failure, from the import call or from reading the result, ends here and is shown
			// on GDocsImportForm.
			wallet.ShowErrorMessage(ex.toString(), wallet.GDocsImportForm);
		}
	}
}
