//* Thread that deletes selected category from categories list with all related transactions 
class DeleteCategoryThread extends Thread
{	
	private LightWallet wallet;
	
	// Creates the thread with all parameters needed for operation
	DeleteCategoryThread(LightWallet wallet)
	{
		this.wallet = wallet;
	}
	
	// Deletes the selected category
	public void run()
	{
		try
		{
			wallet.ShowProgressMessage("Deleting category...");
			
			// Related transactions go first, then the category; both calls index by the current
			// selection, so it must stay fixed while this runs.
			TransactionStorageClass.DeleteForCategoryId(wallet.CategoriesListIds[wallet.CategoriesList.getSelectedIndex()]);
			
			CategoryStorageClass.Delete(wallet.CategoriesListIds[wallet.CategoriesList.getSelectedIndex()]);
			
			wallet.ShowCategoriesList();
		}
		catch (Exception ex)
		{
			// Failures are shown on the delete form; nothing is rolled back if the second delete
			// fails.
			wallet.ShowErrorMessage(ex.toString(), wallet.DeleteCategoryForm);
		}
	}
}
