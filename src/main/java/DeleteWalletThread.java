//* Thread that deletes the selected wallet from wallets list with all related transactions 
class DeleteWalletThread extends Thread
{	
	private LightWallet wallet;
	
	// Creates the thread with all parameters needed for operation
	DeleteWalletThread(LightWallet wallet)
	{
		this.wallet = wallet;
	}
	
	// Deletes the selected wallet
	public void run()
	{
		try
		{
			wallet.ShowProgressMessage("Deleting wallet...");
			
			// Transactions are deleted before the wallet so a failure here leaves the wallet
			// record in place; the selected index is read twice and must not change in between.
			TransactionStorageClass.DeleteForWalletId(wallet.WalletsListIds[wallet.WalletsList.getSelectedIndex()]);
			
			WalletStorageClass.Delete(wallet.WalletsListIds[wallet.WalletsList.getSelectedIndex()]);
			
			wallet.ShowWalletsList();
		}
		catch (Exception ex)
		{
			// Any failure is reported on the delete form instead of escaping the thread.
			wallet.ShowErrorMessage(ex.toString(), wallet.DeleteWalletForm);
		}
	}
}
