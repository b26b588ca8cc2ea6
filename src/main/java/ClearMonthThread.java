//* Thread that clears selected wallet balance sheet 
class ClearMonthThread extends Thread
{	
	private LightWallet wallet;
	
	// Creates the thread with all parameters needed for operation
	ClearMonthThread(LightWallet wallet)
	{
		this.wallet = wallet;
	}
	
	// Clears selected month
	public void run()
	{
		try
		{
			wallet.ShowProgressMessage("Clearing month...");
			
			// Only transactions for the current month are removed; the table is redrawn afterwards
			// to show the emptied sheet.
			TransactionStorageClass.DeleteForMonth(wallet.CurrentMonth);
			
			wallet.ShowWalletBalanceTable();
		}
		catch (Exception ex)
		{
			wallet.ShowErrorMessage(ex.toString(), wallet.ClearMonthForm);
		}
	}
}
