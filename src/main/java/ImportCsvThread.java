//* Thread that imports wallet transactions from CSV file 
class ImportCsvThread extends Thread
{	
	/**
	 * Set once in the constructor and only read by run(), so all inputs are fixed before the
	 * thread starts.
	 */
	private LightWallet wallet;
	private String rootName;
	private String fileName;
	private String delimiter;
	
	// Creates the thread with all parameters needed for operation
	ImportCsvThread(LightWallet wallet, String rootName, String fileName, String delimiter)
	{
		this.wallet = wallet;
		this.rootName = rootName;
		this.fileName = fileName;
		this.delimiter = delimiter;
	}
	
	// Starts CSV import operation
	public void run()
	{
		try
		{
			wallet.ShowCSVProgressMessage("Importing from CSV file...");
			
			// import_result holds two counts: index 0 is records imported and index 1 is errors,
			// as the messages below show. Only the first delimiter character is used; an empty
			// delimiter throws into the catch.
			int import_result[] = CSVOperatorClass.ImportFromCSV(rootName, fileName, delimiter.charAt(0), wallet.CSVProgressAlert);
			
			// Checked after ImportFromCSV returns; both branches report the same two counts.
			if (CSVOperatorClass.OperationStopped())
			{
				wallet.ShowInfoMessage("Import was cancelled by user, " + String.valueOf(import_result[0]) +
						" records imported, " + String.valueOf(import_result[1]) + " errors", wallet.CSVImportForm);
			}
			else
			{
				wallet.ShowInfoMessage("Import complete, " + String.valueOf(import_result[0]) + 
						" records imported, " + String.valueOf(import_result[1]) + " errors", wallet.CSVImportForm);
			}
		}
		catch (Exception ex)
		{
			// Any exception from the import or from building the message is shown as its
			// toString() text on CSVImportForm.
			wallet.ShowErrorMessage(ex.toString(), wallet.CSVImportForm);
		}
	}
}
