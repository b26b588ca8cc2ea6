/*
 * Checks the wallet and category lists: names kept sorted, empty and duplicate names refused,
 * renaming, and deleting an entry with its transactions after a confirmation form. WalletsListIds
 * and CategoriesListIds follow the list order, which is how the tests add transactions to a named
 * entry.
 */
import java.util.Date;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class WalletsAndCategoriesTest extends MidletTestBase
{
	/**
	 * Presses the list's command, types the name into the form's field 0 and confirms.
	 */
	private static void EnterName(String command_field, List list, String name) throws Exception
	{
		Press(command_field, list);
		Form form = CurrentForm();
		Type(0, name);
		Press("OkCommand", form);
	}

	/**
	 * Waits for a list screen, then joins its entries with spaces.
	 */
	private static String Names(List list) throws Exception
	{
		WaitFor(List.class);
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
		{
			names.append(i > 0 ? " " : "").append(list.getString(i));
		}
		return names.toString();
	}

	@Test
	public void WalletsAreAddedSortedRenamedAndDeletedWithTheirTransactions() throws Exception
	{
		int category_id = AddCategory("Food");

		Press("WalletsCommand");
		EnterName("AddCommand", Midlet.WalletsList, "Savings");
		EnterName("AddCommand", Midlet.WalletsList, "Cash");
		// The wallets were added as Savings then Cash, and are listed by name.
		assertEquals("Cash Savings", Names(Midlet.WalletsList));
		EnterName("AddCommand", Midlet.WalletsList, "");
		WaitForMessage("Wallet name is empty");
		EnterName("AddCommand", Midlet.WalletsList, "Cash");
		WaitForMessage("Duplicate wallet name");
		// Index 1 is Savings; once renamed Bank, it moves ahead of Cash.
		Midlet.WalletsList.setSelectedIndex(1, true);
		EnterName("RenameCommand", Midlet.WalletsList, "Bank");
		assertEquals("Bank Cash", Names(Midlet.WalletsList));

		// After the rename, index 0 is Bank and index 1 is Cash.
		TransactionStorageClass.Add(new TransactionClass(Midlet.WalletsListIds[0], category_id, 500, new Date(), ""));
		TransactionStorageClass.Add(new TransactionClass(Midlet.WalletsListIds[1], category_id, 700, new Date(), ""));
		Press("BackCommand", Midlet.WalletsList);
		assertEquals("Bank=5.00 Cash=7.00", Balances());
		Press("WalletsCommand");
		Midlet.WalletsList.setSelectedIndex(0, true);
		Press("DeleteCommand", Midlet.WalletsList);
		assertEquals("Delete wallet Bank with all its transactions?", Text(0));
		Press("YesCommand", Midlet.DeleteWalletForm);
		WaitFor(List.class);
		assertEquals("Cash", Names(Midlet.WalletsList));
		// Only Cash's transaction remains.
		assertEquals(1, TransactionStorageClass.GetCount());
		Press("BackCommand", Midlet.WalletsList);
		assertEquals("Cash=7.00", Balances());
	}

	@Test
	public void CategoriesAreAddedSortedRenamedAndDeletedWithTheirTransactions() throws Exception
	{
		int wallet_id = AddWallet("Cash");

		Press("CategoriesCommand");
		EnterName("AddCommand", Midlet.CategoriesList, "Salary");
		EnterName("AddCommand", Midlet.CategoriesList, "Food");
		assertEquals("Food Salary", Names(Midlet.CategoriesList));
		EnterName("AddCommand", Midlet.CategoriesList, "");
		WaitForMessage("Category name is empty");
		EnterName("AddCommand", Midlet.CategoriesList, "Food");
		WaitForMessage("Duplicate category name");
		// With no selection set, the first entry, Food, is the one renamed.
		EnterName("RenameCommand", Midlet.CategoriesList, "Meals");
		assertEquals("Meals Salary", Names(Midlet.CategoriesList));

		TransactionStorageClass.Add(new TransactionClass(wallet_id, Midlet.CategoriesListIds[0], -300, new Date(), ""));
		TransactionStorageClass.Add(new TransactionClass(wallet_id, Midlet.CategoriesListIds[1], 1000, new Date(), ""));
		// Deletes Meals, the first entry, together with its -3.00, which leaves Cash at 10.00.
		Press("DeleteCommand", Midlet.CategoriesList);
		assertEquals("Delete category Meals with all its transactions?", Text(0));
		Press("YesCommand", Midlet.DeleteCategoryForm);
		WaitFor(List.class);
		assertEquals("Salary", Names(Midlet.CategoriesList));
		Press("BackCommand", Midlet.CategoriesList);
		assertEquals("Cash=10.00", Balances());
	}

	@Test
	public void CategoryStaysWhenItsTransactionsCannotBeDeleted() throws Exception
	{
		AddCategory("Food");
		// A one-byte record that cannot be read as a transaction makes the deletion of the
		// category's transactions fail.
		RecordStore storage = RecordStore.openRecordStore("TRANSACTION_STORAGE", true);
		int bad_record = storage.addRecord(new byte[] { 1 }, 0, 1);
		storage.closeRecordStore();

		try
		{
			Press("CategoriesCommand");
			Press("DeleteCommand", Midlet.CategoriesList);
			Press("YesCommand", CurrentForm());
			WaitForMessage("EOFException");
			// The category survives, so it is removed only after its transactions are.
			assertNotNull(CategoryStorageClass.SearchByName("Food"));
		}
		finally
		{
			// The bad record is removed here so that later tests can still read the store.
			TransactionStorageClass.Delete(bad_record);
		}
	}
}
