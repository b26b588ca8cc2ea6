/*
 * Builds the long-lived screens once in startApp, then handles every command in commandAction,
 * which dispatches on the command object and, for OK or Yes, on which form is showing. Each form
 * is refilled each time it opens: ClearForm empties it and the ChoiceIds map, a Show method
 * creates new field objects in shared instance fields, and the matching Save method reads those
 * same fields back. Because of this, only the fields of the form shown last are valid.
 * ReturnScreen and EditId carry a form's context from its Show step to its Save step. Deleting,
 * clearing a month and CSV or spreadsheet transfers run in thread classes that receive this MIDlet
 * and use its package fields and public Show methods, while any exception from a handler is caught
 * in commandAction and shown over the screen that issued the command.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

//* MIDlet that keeps wallets, categories and transactions and shows their balance sheet per month
public class LightWallet extends MIDlet implements CommandListener
{
	// The month shown by every table; the tables change this same object
	Calendar CurrentMonth;
	
	// Screens and ids that the threads read and return to
	List WalletsList;
	List CategoriesList;
	/**
	 * Row ids of WalletsList and CategoriesList, refilled by ShowWalletsList and
	 * ShowCategoriesList; ListCommand reads them to find the id of the row to rename.
	 */
	int[] WalletsListIds;
	int[] CategoriesListIds;
	Form DeleteWalletForm;
	Form DeleteCategoryForm;
	Form ClearMonthForm;
	Form CSVExportForm;
	Form CSVImportForm;
	Form GDocsExportForm;
	Form GDocsImportForm;
	/**
	 * Alerts with a Stop command; commandAction tells the two apart by identity to decide which
	 * operator to stop.
	 */
	Alert CSVProgressAlert;
	Alert GDocsProgressAlert;
	
	/**
	 * Every command is compared by identity in commandAction, so the handlers work only with these
	 * exact instances; the last argument is the menu priority that groups related commands.
	 */
	private Command ExitCommand = new Command("Exit", Command.EXIT, 1);
	private Command BackCommand = new Command("Back", Command.BACK, 1);
	private Command OkCommand = new Command("OK", Command.OK, 1);
	private Command CancelCommand = new Command("Cancel", Command.CANCEL, 1);
	/**
	 * Yes and No are separate objects from OK and Cancel, but commandAction handles each pair
	 * alike; only the label differs.
	 */
	private Command YesCommand = new Command("Yes", Command.OK, 1);
	private Command NoCommand = new Command("No", Command.CANCEL, 1);
	private Command StopCommand = new Command("Stop", Command.STOP, 1);
	private Command OpenCommand = new Command("Open", Command.SCREEN, 1);
	private Command AddTransactionCommand = new Command("Add transaction", Command.SCREEN, 2);
	private Command TotalsPerCategoryCommand = new Command("Totals per category", Command.SCREEN, 3);
	private Command ChargeIncomePerDayCommand = new Command("Charge/income per day", Command.SCREEN, 3);
	private Command TransferCommand = new Command("Transfer", Command.SCREEN, 4);
	private Command InitialBalanceCommand = new Command("Initial balance", Command.SCREEN, 4);
	private Command ClearMonthCommand = new Command("Clear month", Command.SCREEN, 4);
	private Command WalletsCommand = new Command("Wallets", Command.SCREEN, 5);
	private Command CategoriesCommand = new Command("Categories", Command.SCREEN, 5);
	private Command SettingsCommand = new Command("Settings", Command.SCREEN, 6);
	private Command CSVExportCommand = new Command("Export to CSV", Command.SCREEN, 7);
	private Command CSVImportCommand = new Command("Import from CSV", Command.SCREEN, 7);
	private Command GDocsExportCommand = new Command("Export to spreadsheet", Command.SCREEN, 7);
	private Command GDocsImportCommand = new Command("Import from spreadsheet", Command.SCREEN, 7);
	private Command AddCommand = new Command("Add", Command.SCREEN, 1);
	private Command RenameCommand = new Command("Rename", Command.SCREEN, 2);
	private Command EditCommand = new Command("Edit", Command.SCREEN, 2);
	private Command DeleteCommand = new Command("Delete", Command.SCREEN, 3);
	private Command FilterCommand = new Command("Filter", Command.SCREEN, 4);
	private Command SwitchViewCommand = new Command("Category/comment", Command.SCREEN, 4);
	
	/**
	 * BalanceTable is created once and reused, while TransactionsTable is replaced by a new object
	 * every time ShowTransactionsTable runs.
	 */
	private WalletBalanceTableClass BalanceTable;
	private WalletTransactionsTableClass TransactionsTable;
	private Form NameForm;
	private Form TransactionForm;
	private Form FilterForm;
	private Form TransferForm;
	private Form SettingsForm;
	private Alert ProgressAlert;
	
	// Screen that Cancel and No go back to, and that a saved transaction refreshes
	private Displayable ReturnScreen;
	// Id of the wallet, category or transaction being edited; 0 when a new one is added
	private int EditId;
	// Ids of the wallets or categories in each choice group, index for index
	private Hashtable ChoiceIds = new Hashtable();
	
	/**
	 * The fields below are recreated whenever their form opens; AmountField, CategoryChoice,
	 * TransactionDateField and CommentField are shared by the transaction, filter and transfer
	 * forms, so they refer to whichever of these opened last.
	 */
	private TextField NameField;
	private ChoiceGroup TypeChoice;
	private TextField AmountField;
	private ChoiceGroup CategoryChoice;
	private DateField TransactionDateField;
	private TextField CommentField;
	private ChoiceGroup DayFilterChoice;
	private ChoiceGroup FromWalletChoice;
	private ChoiceGroup ToWalletChoice;
	private ChoiceGroup SeparatorChoice;
	private ChoiceGroup InitialBalanceChoice;
	private ChoiceGroup TransferChargeChoice;
	private ChoiceGroup TransferIncomeChoice;
	private ChoiceGroup DiskChoice;
	private TextField FileNameField;
	private TextField DelimiterField;
	private TextField AccountNameField;
	private TextField AccountPassField;
	private TextField SpreadsheetNameField;
	private ChoiceGroup ExportWalletChoice;
	private ChoiceGroup PeriodChoice;
	
	// Loads the storages and shows the balance sheet of the current month
	public void startApp()
	{
		// The storage error is kept rather than returned at once, so the screens are still built
		// and the error alert has BalanceTable to fall back to.
		Exception exception = null;
		
		try
		{
			SettingStorageClass.Initialize();
			WalletStorageClass.Initialize();
			CategoryStorageClass.Initialize();
		}
		catch (Exception ex)
		{
			exception = ex;
		}
		
		// Calendar.getInstance gives the present moment, so the app starts on the present month.
		CurrentMonth = Calendar.getInstance();
		
		BalanceTable = new WalletBalanceTableClass(CurrentMonth);
		AddCommands(BalanceTable, new Command[] { ExitCommand, OpenCommand, AddTransactionCommand, TotalsPerCategoryCommand, ChargeIncomePerDayCommand,
			TransferCommand, InitialBalanceCommand, ClearMonthCommand, WalletsCommand, CategoriesCommand, SettingsCommand,
			CSVExportCommand, CSVImportCommand, GDocsExportCommand, GDocsImportCommand });
		WalletsList = new List("Wallets", List.IMPLICIT);
		AddCommands(WalletsList, new Command[] { BackCommand, AddCommand, RenameCommand, DeleteCommand });
		CategoriesList = new List("Categories", List.IMPLICIT);
		AddCommands(CategoriesList, new Command[] { BackCommand, AddCommand, RenameCommand, DeleteCommand });
		
		NameForm = CreateForm("Name", OkCommand, CancelCommand);
		TransactionForm = CreateForm("Transaction", OkCommand, CancelCommand);
		FilterForm = CreateForm("Filter", OkCommand, CancelCommand);
		TransferForm = CreateForm("Transfer", OkCommand, CancelCommand);
		SettingsForm = CreateForm("Settings", OkCommand, CancelCommand);
		DeleteWalletForm = CreateForm("Delete wallet", YesCommand, NoCommand);
		DeleteCategoryForm = CreateForm("Delete category", YesCommand, NoCommand);
		ClearMonthForm = CreateForm("Clear month", YesCommand, NoCommand);
		CSVExportForm = CreateForm("Export to CSV", OkCommand, CancelCommand);
		CSVImportForm = CreateForm("Import from CSV", OkCommand, CancelCommand);
		GDocsExportForm = CreateForm("Export to spreadsheet", OkCommand, CancelCommand);
		GDocsImportForm = CreateForm("Import from spreadsheet", OkCommand, CancelCommand);
		
		// The empty command array gives this alert no Stop, unlike the CSV and spreadsheet alerts.
		ProgressAlert = CreateProgressAlert("Please wait", new Command[0]);
		CSVProgressAlert = CreateProgressAlert("CSV", new Command[] { StopCommand });
		GDocsProgressAlert = CreateProgressAlert("Spreadsheet", new Command[] { StopCommand });
		
		// On a storage error the alert is shown first and BalanceTable becomes visible only after
		// the user dismisses it.
		if (exception != null)
		{
			ShowErrorMessage(exception.toString(), BalanceTable);
		}
		else
		{
			// The table has just loaded its rows
			Display.getDisplay(this).setCurrent(BalanceTable);
		}
	}
	
	public void pauseApp()
	{
	}
	
	/**
	 * Nothing to release; the Exit command calls this before notifyDestroyed.
	 */
	public void destroyApp(boolean unconditional)
	{
	}
	
	/**
	 * Also registers the MIDlet as listener, so every command of every screen ends up in
	 * commandAction.
	 */
	private void AddCommands(Displayable displayable, Command[] commands)
	{
		for (int i = 0; i < commands.length; i++)
		{
			displayable.addCommand(commands[i]);
		}
		displayable.setCommandListener(this);
	}
	
	private Form CreateForm(String title, Command ok_command, Command cancel_command)
	{
		Form form = new Form(title);
		
		AddCommands(form, new Command[] { ok_command, cancel_command });
		return form;
	}
	
	// An alert that stays until another screen replaces it. MicroEmulator 2.0.4 refuses every gauge
	// in Alert.setIndicator, so there it shows its text without the operators' gauge.
	private Alert CreateProgressAlert(String title, Command[] commands)
	{
		// The anonymous subclass swallows IllegalArgumentException from setIndicator, so an
		// operator that sets a gauge does not fail on a platform that rejects it.
		Alert alert = new Alert(title, "", null, AlertType.INFO)
		{
			public void setIndicator(Gauge indicator)
			{
				try
				{
					super.setIndicator(indicator);
				}
				catch (IllegalArgumentException ex)
				{
				}
			}
		};
		
		// With FOREVER the alert stays until some setCurrent call replaces it.
		alert.setTimeout(Alert.FOREVER);
		AddCommands(alert, commands);
		return alert;
	}
	
	private void ShowMessage(String title, String text, AlertType type, Displayable next)
	{
		Alert alert = new Alert(title, text, null, type);
		
		alert.setTimeout(Alert.FOREVER);
		// The two-argument setCurrent shows next once the user dismisses the alert.
		Display.getDisplay(this).setCurrent(alert, next);
	}
	
	// Shows the alert at once over the current screen, so that no screen the thread shows later is
	// covered by it
	private void ShowAlert(Alert alert, String text)
	{
		alert.setString(text);
		// The current screen is passed as the screen to follow the alert.
		Display.getDisplay(this).setCurrent(alert, Display.getDisplay(this).getCurrent());
	}
	
	// Shows a message while a thread works
	public void ShowProgressMessage(String text)
	{
		ShowAlert(ProgressAlert, text);
	}
	
	// Shows the CSV progress; the operator sets its gauge, Stop stops the operation
	public void ShowCSVProgressMessage(String text)
	{
		ShowAlert(CSVProgressAlert, text);
	}
	
	// Shows the spreadsheet progress; the operator sets its gauge, Stop stops the operation
	public void ShowGDocsProgressMessage(String text)
	{
		ShowAlert(GDocsProgressAlert, text);
	}
	
	// Shows an error until the user dismisses it, then the next screen
	public void ShowErrorMessage(String text, Displayable next)
	{
		ShowMessage("Error", text, AlertType.ERROR, next);
	}
	
	// Shows an information until the user dismisses it, then the next screen
	public void ShowInfoMessage(String text, Displayable next)
	{
		ShowMessage("Info", text, AlertType.INFO, next);
	}
	
	// Reloads the table and shows it with the same row selected where it still exists
	private void ShowTable(CalendarTableClass table)
	{
		// Example: row 5 selected; if the reload leaves 4 rows the table keeps whatever selection
		// RefreshData set, and with 8 rows row 5 is selected again.
		int selected_row = table.SelectedRow;
		
		table.RefreshData();
		if (selected_row < table.Rows)
		{
			table.SelectedRow = selected_row;
		}
		Display.getDisplay(this).setCurrent(table);
	}
	
	// Shows the balance sheet of the current month
	public void ShowWalletBalanceTable()
	{
		ShowTable(BalanceTable);
	}
	
	// Fills the choice with the names of the wallets or categories, after first_item when it is not
	// null, selects selected_id and returns the ids index for index (0 for first_item)
	private int[] FillChoice(Choice choice, String first_item, Vector items, int selected_id)
	{
		// Example: three categories and first item "None" give four ids, with ids[0] left at 0, so
		// choosing "None" yields id 0.
		int[] ids = new int[items.size() + (first_item != null ? 1 : 0)];
		
		choice.deleteAll();
		if (first_item != null)
		{
			choice.append(first_item, null);
		}
		for (int i = 0; i < items.size(); i++)
		{
			Object item = items.elementAt(i);
			int index;
			
			// Anything that is not a WalletClass is cast to CategoryClass, so the vector must hold
			// only these two types.
			if (item instanceof WalletClass)
			{
				index = choice.append(((WalletClass)item).GetName(), null);
				ids[index] = ((WalletClass)item).GetId();
			}
			else
			{
				index = choice.append(((CategoryClass)item).GetName(), null);
				ids[index] = ((CategoryClass)item).GetId();
			}
			// When no item matches, nothing is selected here and the choice keeps its default, the
			// first element, which is also how selected_id 0 lands on first_item.
			if (ids[index] == selected_id)
			{
				choice.setSelectedIndex(index, true);
			}
		}
		return ids;
	}
	
	private ChoiceGroup CreateChoice(String label, String first_item, Vector items, int selected_id)
	{
		ChoiceGroup choice = new ChoiceGroup(label, Choice.POPUP);
		
		// The ids are keyed by the ChoiceGroup object itself; ClearForm clears the map, so
		// CreateChoice must run after ClearForm for the form being built.
		ChoiceIds.put(choice, FillChoice(choice, first_item, items, selected_id));
		return choice;
	}
	
	// Returns the id of the wallet or category selected in the choice group, 0 for none
	private int GetChoiceId(ChoiceGroup choice)
	{
		int index = choice.getSelectedIndex();
		
		// An empty choice, such as a wallet choice with no wallets, returns index -1 and so id 0.
		return (index >= 0) ? ((int[])ChoiceIds.get(choice))[index] : 0;
	}
	
	// Empties the form for the items of the screen that is shown next
	private void ClearForm(Form form)
	{
		form.deleteAll();
		// Clears the ids of all choices, not only this form's, which works only because one form
		// is filled at a time.
		ChoiceIds.clear();
	}
	
	private void ShowForm(Form form, Displayable return_screen)
	{
		// Recorded before showing so Cancel, No and the Save methods know where the form came
		// from.
		ReturnScreen = return_screen;
		Display.getDisplay(this).setCurrent(form);
	}
	
	// Shows the wallets sorted by name
	public void ShowWalletsList()
	{
		// A List is a Choice, so FillChoice fills it like a choice group; id 0 selects no row
		// explicitly.
		WalletsListIds = FillChoice(WalletsList, null, WalletStorageClass.GetListSortedByName(), 0);
		Display.getDisplay(this).setCurrent(WalletsList);
	}
	
	// Shows the categories sorted by name
	public void ShowCategoriesList()
	{
		CategoriesListIds = FillChoice(CategoriesList, null, CategoryStorageClass.GetListSortedByName(), 0);
		Display.getDisplay(this).setCurrent(CategoriesList);
	}
	
	/**
	 * id 0 means a new name is added; otherwise EditId is the id that SaveName replaces.
	 */
	private void ShowNameForm(List list, int id, String name)
	{
		EditId = id;
		NameField = new TextField("Name", name, 50, TextField.ANY);
		ClearForm(NameForm);
		NameForm.append(NameField);
		ShowForm(NameForm, list);
	}
	
	// Adds or renames a wallet or category after the storage has validated the name
	private void SaveName() throws Exception
	{
		// The list the name form was opened from, kept in ReturnScreen, decides whether a wallet
		// or a category is saved.
		if (ReturnScreen == WalletsList)
		{
			WalletClass wallet = new WalletClass(NameField.getString());
			
			if (!WalletStorageClass.Validate(wallet))
			{
				// The alert returns to NameForm with the typed name still in NameField, so the
				// user can correct it.
				ShowErrorMessage(WalletStorageClass.GetValidateErrorMsg(), NameForm);
			}
			else
			{
				if (EditId == 0)
				{
					WalletStorageClass.Add(wallet);
				}
				else
				{
					WalletStorageClass.Replace(EditId, wallet);
				}
				ShowWalletsList();
			}
		}
		else
		{
			CategoryClass category = new CategoryClass(NameField.getString());
			
			if (!CategoryStorageClass.Validate(category))
			{
				ShowErrorMessage(CategoryStorageClass.GetValidateErrorMsg(), NameForm);
			}
			else
			{
				if (EditId == 0)
				{
					CategoryStorageClass.Add(category);
				}
				else
				{
					CategoryStorageClass.Replace(EditId, category);
				}
				ShowCategoriesList();
			}
		}
	}
	
	/**
	 * Yes on this form is handled in Confirm by the form's identity; No returns to return_screen.
	 */
	private void ShowQuestion(Form form, String text, Displayable return_screen)
	{
		ClearForm(form);
		form.append(text);
		ShowForm(form, return_screen);
	}
	
	private int GetSelectedWalletId()
	{
		// Maps the selected row of the balance table to a wallet id; WalletCommand checks for -1
		// before any call here.
		return BalanceTable.GetWalletId(BalanceTable.GetSelectedIndex());
	}
	
	private String GetSelectedWalletName()
	{
		return WalletStorageClass.Get(GetSelectedWalletId()).GetName();
	}
	
	private void ShowTransactionsTable(int category_filter_id, Calendar date_filter, int view_type)
	{
		// The wallet is fixed to the balance table's selection at the time the table is built.
		TransactionsTable = new WalletTransactionsTableClass(CurrentMonth, GetSelectedWalletId(), category_filter_id, date_filter, view_type, GetSelectedWalletName());
		AddCommands(TransactionsTable, new Command[] { BackCommand, AddCommand, EditCommand, DeleteCommand, FilterCommand, SwitchViewCommand });
		Display.getDisplay(this).setCurrent(TransactionsTable);
	}
	
	private void ShowStatisticsTable(CalendarTableClass table)
	{
		AddCommands(table, new Command[] { BackCommand });
		Display.getDisplay(this).setCurrent(table);
	}
	
	// Shows the transaction form for the selected wallet: empty for id 0, else with the stored transaction
	private void ShowTransactionForm(int transaction_id, CalendarTableClass return_table) throws Exception
	{
		// Defaults for a new transaction: wallet 0, category 0, amount 0, current date and time,
		// empty comment.
		TransactionClass transaction = new TransactionClass(0, 0, 0, new Date(), "");
		
		if (transaction_id != 0)
		{
			transaction = TransactionStorageClass.Get(transaction_id);
		}
		ClearForm(TransactionForm);
		EditId = transaction_id;
		TypeChoice = new ChoiceGroup("Type", Choice.EXCLUSIVE, new String[] { "Charge", "Income" }, null);
		// A positive amount selects Income (index 1); zero or negative selects Charge.
		TypeChoice.setSelectedIndex(transaction.GetAmount() > 0 ? 1 : 0, true);
		// Only the magnitude is shown, because the sign is carried by TypeChoice; a new
		// transaction starts with an empty field.
		AmountField = new TextField("Amount", (transaction_id != 0) ? UtilClass.MoneyToString(Math.abs(transaction.GetAmount())) : "", 50, TextField.ANY);
		// The stored category is preselected; for a new transaction id 0 matches nothing, so the
		// first category is selected.
		CategoryChoice = CreateChoice("Category", null, CategoryStorageClass.GetListSortedByName(), transaction.GetCategoryId());
		TransactionDateField = new DateField("Date", DateField.DATE_TIME);
		TransactionDateField.setDate(transaction.GetDate());
		CommentField = new TextField("Comment", transaction.GetComment(), 100, TextField.ANY);
		TransactionForm.append(TypeChoice);
		TransactionForm.append(AmountField);
		TransactionForm.append(CategoryChoice);
		TransactionForm.append(TransactionDateField);
		TransactionForm.append(CommentField);
		ShowForm(TransactionForm, return_table);
	}
	
	// Computes the amount typed as an expression, such as 12.50+3*2
	private long EvaluateAmount() throws Exception
	{
		try
		{
			// Any parse error is replaced by a message with the typed text, which commandAction
			// shows in an error alert.
			return MoneyExpressionEvaluatorClass.Evaluate(AmountField.getString());
		}
		catch (Exception ex)
		{
			throw new Exception("Invalid amount " + AmountField.getString());
		}
	}
	
	// Adds or replaces the transaction; the amount is an expression, and a charge is stored negative
	private void SaveTransaction() throws Exception
	{
		long amount = EvaluateAmount();
		TransactionClass transaction;
		
		// Index 0 is Charge, so a typed 12.50 as a charge is stored as the negated value.
		if (TypeChoice.getSelectedIndex() == 0)
		{
			amount = -amount;
		}
		// The wallet comes from the balance table selection, not from the form; it is the wallet
		// the transactions table was opened for.
		transaction = new TransactionClass(GetSelectedWalletId(), GetChoiceId(CategoryChoice), amount, TransactionDateField.getDate(), CommentField.getString());
		if (!TransactionStorageClass.Validate(transaction))
		{
			ShowErrorMessage(TransactionStorageClass.GetValidateErrorMsg(), TransactionForm);
			return;
		}
		if (EditId == 0)
		{
			TransactionStorageClass.Add(transaction);
		}
		else
		{
			TransactionStorageClass.Replace(EditId, transaction);
		}
		// ReturnScreen is BalanceTable or TransactionsTable here, both CalendarTableClass, so the
		// cast holds; the table is reloaded to show the change.
		ShowTable((CalendarTableClass)ReturnScreen);
	}
	
	private void ShowFilterForm()
	{
		ClearForm(FilterForm);
		// "All" has id 0, the same value Open passes for no category filter.
		CategoryChoice = CreateChoice("Category", "All", CategoryStorageClass.GetListSortedByName(), 0);
		// A MULTIPLE choice with one element acts as a checkbox: unchecked means no day filter.
		DayFilterChoice = new ChoiceGroup("Day", Choice.MULTIPLE, new String[] { "Only this day" }, null);
		TransactionDateField = new DateField(null, DateField.DATE);
		// The date starts on the shown month; the form does not restore the filter currently
		// applied.
		TransactionDateField.setDate(CurrentMonth.getTime());
		FilterForm.append(CategoryChoice);
		FilterForm.append(DayFilterChoice);
		FilterForm.append(TransactionDateField);
		ShowForm(FilterForm, TransactionsTable);
	}
	
	// Shows the wallet's transactions of the chosen category and day
	private void ApplyFilter()
	{
		Calendar date_filter = null;
		
		if (DayFilterChoice.isSelected(0))
		{
			date_filter = Calendar.getInstance();
			date_filter.setTime(TransactionDateField.getDate());
		}
		// The current category/comment view is kept when the filtered table replaces the old one.
		ShowTransactionsTable(GetChoiceId(CategoryChoice), date_filter, TransactionsTable.GetViewType());
	}
	
	private void ShowTransferForm()
	{
		Vector wallets = WalletStorageClass.GetListSortedByName();
		
		ClearForm(TransferForm);
		AmountField = new TextField("Amount", "", 50, TextField.ANY);
		// Both choices come from the same sorted list and start on its first wallet.
		FromWalletChoice = CreateChoice("From wallet", null, wallets, 0);
		ToWalletChoice = CreateChoice("To wallet", null, wallets, 0);
		TransactionDateField = new DateField("Date", DateField.DATE_TIME);
		TransactionDateField.setDate(new Date());
		CommentField = new TextField("Comment", "", 100, TextField.ANY);
		TransferForm.append(AmountField);
		TransferForm.append(FromWalletChoice);
		TransferForm.append(ToWalletChoice);
		TransferForm.append(TransactionDateField);
		TransferForm.append(CommentField);
		ShowForm(TransferForm, BalanceTable);
	}
	
	// Charges the amount to the source wallet and adds it to the target, in the transfer categories
	private void SaveTransfer() throws Exception
	{
		long amount = EvaluateAmount();
		Date date = TransactionDateField.getDate();
		// Example: 100 typed from A to B gives -100 on A in the transfer charge category and +100
		// on B in the transfer income category, at the same date and comment.
		TransactionClass charge = new TransactionClass(GetChoiceId(FromWalletChoice), SettingStorageClass.GetTransferChargeCategoryId(), -amount, date, CommentField.getString());
		TransactionClass income = new TransactionClass(GetChoiceId(ToWalletChoice), SettingStorageClass.GetTransferIncomeCategoryId(), amount, date, CommentField.getString());
		
		// Both transactions are validated before either is added, so a rejected one adds nothing;
		// with || the message is that of the first failure.
		if (!TransactionStorageClass.Validate(charge) || !TransactionStorageClass.Validate(income))
		{
			ShowErrorMessage(TransactionStorageClass.GetValidateErrorMsg(), TransferForm);
			return;
		}
		TransactionStorageClass.Add(charge);
		TransactionStorageClass.Add(income);
		ShowWalletBalanceTable();
	}
	
	// Carries each wallet's balance of the previous month into the first day of the current month
	private void AddInitialBalances() throws Exception
	{
		Calendar first_day = Calendar.getInstance();
		Vector wallets = WalletStorageClass.GetListSortedByName();
		
		// Works on a copy so CurrentMonth is not changed, moved to midnight of day 1.
		first_day.setTime(CurrentMonth.getTime());
		first_day.set(Calendar.DAY_OF_MONTH, 1);
		first_day.set(Calendar.HOUR_OF_DAY, 0);
		first_day.set(Calendar.MINUTE, 0);
		first_day.set(Calendar.SECOND, 0);
		first_day.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < wallets.size(); i++)
		{
			int wallet_id = ((WalletClass)wallets.elementAt(i)).GetId();
			// The balance of the previous month becomes an opening transaction with that amount in
			// the initial balance category.
			long balance = TransactionStorageClass.GetBalanceForWalletIdMonth(wallet_id, UtilClass.GetPrevMonth(CurrentMonth));
			
			// Wallets with zero balance get no transaction.
			if (balance != 0)
			{
				TransactionClass transaction = new TransactionClass(wallet_id, SettingStorageClass.GetInitialBalanceCategoryId(), balance, first_day.getTime(), "");
				
				if (!TransactionStorageClass.Validate(transaction))
				{
					// A failed validation stops the loop; transactions already added for earlier
					// wallets stay stored.
					ShowErrorMessage(TransactionStorageClass.GetValidateErrorMsg(), BalanceTable);
					return;
				}
				TransactionStorageClass.Add(transaction);
			}
		}
		ShowWalletBalanceTable();
	}
	
	private void ShowSettingsForm()
	{
		Vector categories = CategoryStorageClass.GetListSortedByName();
		
		ClearForm(SettingsForm);
		SeparatorChoice = new ChoiceGroup("Decimal separator", Choice.POPUP, new String[] { ".", "," }, null);
		// A stored "," selects index 1; any other value shows ".".
		SeparatorChoice.setSelectedIndex(SettingStorageClass.GetDecimalSeparator().equals(",") ? 1 : 0, true);
		// "None" has id 0, and a stored id that matches no category also ends on "None", the first
		// element.
		InitialBalanceChoice = CreateChoice("Initial balance category", "None", categories, SettingStorageClass.GetInitialBalanceCategoryId());
		TransferChargeChoice = CreateChoice("Transfer charge category", "None", categories, SettingStorageClass.GetTransferChargeCategoryId());
		TransferIncomeChoice = CreateChoice("Transfer income category", "None", categories, SettingStorageClass.GetTransferIncomeCategoryId());
		SettingsForm.append(SeparatorChoice);
		SettingsForm.append(InitialBalanceChoice);
		SettingsForm.append(TransferChargeChoice);
		SettingsForm.append(TransferIncomeChoice);
		ShowForm(SettingsForm, BalanceTable);
	}
	
	private void SaveSettings() throws Exception
	{
		// The separator string itself, "." or ",", is stored.
		SettingStorageClass.SetDecimalSeparator(SeparatorChoice.getString(SeparatorChoice.getSelectedIndex()));
		SettingStorageClass.SetInitialBalanceCategoryId(GetChoiceId(InitialBalanceChoice));
		SettingStorageClass.SetTransferChargeCategoryId(GetChoiceId(TransferChargeChoice));
		SettingStorageClass.SetTransferIncomeCategoryId(GetChoiceId(TransferIncomeChoice));
		ShowWalletBalanceTable();
	}
	
	// Appends the wallet (one or all) and the period (current month or all months) of an export
	private void AppendExportItems(Form form)
	{
		// "All" maps to wallet id 0 through GetChoiceId.
		ExportWalletChoice = CreateChoice("Wallet", "All", WalletStorageClass.GetListSortedByName(), 0);
		PeriodChoice = new ChoiceGroup("Period", Choice.POPUP, new String[] { "Current month", "All months" }, null);
		form.append(ExportWalletChoice);
		form.append(PeriodChoice);
	}
	
	private Calendar GetExportMonth()
	{
		// null means all months; otherwise the shared CurrentMonth object itself is passed on.
		return (PeriodChoice.getSelectedIndex() == 0) ? CurrentMonth : null;
	}
	
	private void ShowCSVForm(Form form)
	{
		Vector roots;
		
		// Checked before GetFileSystemRoots, so the form is not shown without the file connection
		// API.
		if (!UtilClass.ValidateFileConnectionAPI())
		{
			ShowErrorMessage("File connection API is not available", BalanceTable);
			return;
		}
		roots = UtilClass.GetFileSystemRoots();
		ClearForm(form);
		DiskChoice = new ChoiceGroup("Disk", Choice.POPUP);
		for (int i = 0; i < roots.size(); i++)
		{
			DiskChoice.append((String)roots.elementAt(i), null);
			// The disk used last time is preselected; if it is absent, the first root stays
			// selected.
			if (roots.elementAt(i).equals(SettingStorageClass.GetCSVDisk()))
			{
				DiskChoice.setSelectedIndex(i, true);
			}
		}
		FileNameField = new TextField("File name", SettingStorageClass.GetCSVFileName(), 100, TextField.ANY);
		// The delimiter allows one character, starts as a comma each time and is not kept in the
		// settings.
		DelimiterField = new TextField("Delimiter", ",", 1, TextField.ANY);
		form.append(DiskChoice);
		form.append(FileNameField);
		form.append(DelimiterField);
		// Only the export form gets the wallet and period choices, which StartCSVOperation reads
		// only for export.
		if (form == CSVExportForm)
		{
			AppendExportItems(form);
		}
		ShowForm(form, BalanceTable);
	}
	
	// Keeps the disk and file name for the next time, and starts the export or import thread
	private void StartCSVOperation(Form form) throws Exception
	{
		String disk = DiskChoice.getString(DiskChoice.getSelectedIndex());
		
		// The disk and file name are stored before the thread starts, so they are kept even if the
		// operation fails.
		SettingStorageClass.SetCSVDisk(disk);
		SettingStorageClass.SetCSVFileName(FileNameField.getString());
		// StopCommand on the CSV alert later calls StopOperation on this same class.
		CSVOperatorClass.StartOperation();
		if (form == CSVExportForm)
		{
			// All values are read here on the event thread and passed to the thread, so later
			// changes to the form fields do not reach it.
			new ExportCsvThread(this, disk, FileNameField.getString(), GetChoiceId(ExportWalletChoice), GetExportMonth(), DelimiterField.getString()).start();
		}
		else
		{
			new ImportCsvThread(this, disk, FileNameField.getString(), DelimiterField.getString()).start();
		}
	}
	
	private void ShowGDocsForm(Form form)
	{
		ClearForm(form);
		// Account, password and spreadsheet name are prefilled from the saved settings; PASSWORD
		// masks the typed text.
		AccountNameField = new TextField("Account name", SettingStorageClass.GetGoogleAccountName(), 100, TextField.EMAILADDR);
		AccountPassField = new TextField("Password", SettingStorageClass.GetGoogleAccountPass(), 100, TextField.PASSWORD);
		SpreadsheetNameField = new TextField("Spreadsheet name", SettingStorageClass.GetGoogleSpreadsheetName(), 100, TextField.ANY);
		form.append(AccountNameField);
		form.append(AccountPassField);
		form.append(SpreadsheetNameField);
		if (form == GDocsExportForm)
		{
			AppendExportItems(form);
		}
		ShowForm(form, BalanceTable);
	}
	
	// Keeps the account and spreadsheet name for the next time, and starts the export or import thread
	private void StartGDocsOperation(Form form) throws Exception
	{
		SettingStorageClass.SetGoogleAccountName(AccountNameField.getString());
		SettingStorageClass.SetGoogleAccountPass(AccountPassField.getString());
		SettingStorageClass.SetGoogleSpreadsheetName(SpreadsheetNameField.getString());
		// StopCommand on the spreadsheet alert later calls StopOperation on this same class.
		GDocsOperatorClass.StartOperation();
		if (form == GDocsExportForm)
		{
			new ExportGDocsThread(this, AccountNameField.getString(), AccountPassField.getString(), SpreadsheetNameField.getString(), GetChoiceId(ExportWalletChoice), GetExportMonth()).start();
		}
		else
		{
			new ImportGDocsThread(this, AccountNameField.getString(), AccountPassField.getString(), SpreadsheetNameField.getString()).start();
		}
	}
	
	// OK or Yes on a form
	private void Confirm(Displayable displayable) throws Exception
	{
		// Dispatches on form identity; of the twelve forms that have OK or Yes, the final else is
		// reached only by the two spreadsheet forms.
		if (displayable == NameForm)
		{
			SaveName();
		}
		else if (displayable == TransactionForm)
		{
			SaveTransaction();
		}
		else if (displayable == FilterForm)
		{
			ApplyFilter();
		}
		else if (displayable == TransferForm)
		{
			SaveTransfer();
		}
		else if (displayable == SettingsForm)
		{
			SaveSettings();
		}
		else if (displayable == DeleteWalletForm)
		{
			// The delete and clear threads receive only this MIDlet and take what they need from
			// its fields.
			new DeleteWalletThread(this).start();
		}
		else if (displayable == DeleteCategoryForm)
		{
			new DeleteCategoryThread(this).start();
		}
		else if (displayable == ClearMonthForm)
		{
			new ClearMonthThread(this).start();
		}
		else if (displayable == CSVExportForm || displayable == CSVImportForm)
		{
			StartCSVOperation((Form)displayable);
		}
		else
		{
			StartGDocsOperation((Form)displayable);
		}
	}
	
	// Commands of the balance table that work on the selected wallet
	private void WalletCommand(Command command) throws Exception
	{
		// -1 means no row is selected; no wallet command runs then.
		if (BalanceTable.GetSelectedIndex() == -1)
		{
			ShowErrorMessage("No wallet selected", BalanceTable);
		}
		else if (command == OpenCommand)
		{
			ShowTransactionsTable(0, null, WalletTransactionsTableClass.VIEW_CATEGORIES);
		}
		else if (command == AddTransactionCommand)
		{
			ShowTransactionForm(0, BalanceTable);
		}
		else if (command == TotalsPerCategoryCommand)
		{
			ShowStatisticsTable(new WalletTotalsPerCategoryStatisticsTableClass(CurrentMonth, GetSelectedWalletId(), GetSelectedWalletName()));
		}
		else
		{
			// Only the four wallet commands reach here, so this branch is the charge/income per
			// day table.
			ShowStatisticsTable(new WalletChargeIncomePerDayStatisticsTableClass(CurrentMonth, GetSelectedWalletId(), GetSelectedWalletName()));
		}
	}
	
	// Add, Rename, Edit and Delete on the lists and on the transactions table
	private void ListCommand(Command command, Displayable displayable) throws Exception
	{
		// The transactions table has Add, Edit and Delete but no Rename, so the inner else is
		// Delete.
		if (displayable == TransactionsTable)
		{
			if (command == AddCommand)
			{
				ShowTransactionForm(0, TransactionsTable);
			}
			else if (TransactionsTable.GetSelectedIndex() != -1)
			{
				if (command == EditCommand)
				{
					ShowTransactionForm(TransactionsTable.GetTransactionId(TransactionsTable.GetSelectedIndex()), TransactionsTable);
				}
				else
				{
					// A transaction is deleted at once with no question, then the table is
					// reloaded with the same row kept where possible.
					TransactionStorageClass.Delete(TransactionsTable.GetTransactionId(TransactionsTable.GetSelectedIndex()));
					ShowTable(TransactionsTable);
				}
			}
		}
		else
		{
			List list = (List)displayable;
			// Only Rename and Delete reach the branches below, because the lists have no Edit
			// command.
			int[] ids = (list == WalletsList) ? WalletsListIds : CategoriesListIds;
			
			if (command == AddCommand)
			{
				ShowNameForm(list, 0, "");
			}
			else if (list.getSelectedIndex() != -1)
			{
				if (command == RenameCommand)
				{
					// The name form starts with the current name; the id comes from the array
					// filled when the list was last shown.
					ShowNameForm(list, ids[list.getSelectedIndex()], list.getString(list.getSelectedIndex()));
				}
				else if (list == WalletsList)
				{
					ShowQuestion(DeleteWalletForm, "Delete wallet " + list.getString(list.getSelectedIndex()) + " with all its transactions?", WalletsList);
				}
				else
				{
					ShowQuestion(DeleteCategoryForm, "Delete category " + list.getString(list.getSelectedIndex()) + " with all its transactions?", CategoriesList);
				}
			}
		}
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		try
		{
			// Exit calls destroyApp itself before notifyDestroyed, as the MIDP life cycle expects.
			if (command == ExitCommand)
			{
				destroyApp(true);
				notifyDestroyed();
			}
			else if (command == BackCommand)
			{
				// Back from any screen returns to the balance table, reloaded.
				ShowWalletBalanceTable();
			}
			else if (command == OkCommand || command == YesCommand)
			{
				Confirm(displayable);
			}
			else if (command == CancelCommand || command == NoCommand)
			{
				// A table is reloaded, as an import may have changed it
				if (ReturnScreen instanceof CalendarTableClass)
				{
					ShowTable((CalendarTableClass)ReturnScreen);
				}
				else
				{
					// Non-table return screens, the lists, are shown as they are.
					Display.getDisplay(this).setCurrent(ReturnScreen);
				}
			}
			else if (command == StopCommand)
			{
				// Stop on the CSV alert stops the CSV operator; Stop from any other screen stops
				// the spreadsheet operator.
				if (displayable == CSVProgressAlert)
				{
					CSVOperatorClass.StopOperation();
				}
				else
				{
					GDocsOperatorClass.StopOperation();
				}
			}
			else if (command == OpenCommand || command == AddTransactionCommand || command == TotalsPerCategoryCommand || command == ChargeIncomePerDayCommand)
			{
				WalletCommand(command);
			}
			else if (command == AddCommand || command == RenameCommand || command == EditCommand || command == DeleteCommand)
			{
				ListCommand(command, displayable);
			}
			else if (command == FilterCommand)
			{
				ShowFilterForm();
			}
			else if (command == SwitchViewCommand)
			{
				// Switches the view of the table that is current, the only screen carrying this
				// command.
				TransactionsTable.SwitchView();
			}
			else if (command == TransferCommand)
			{
				ShowTransferForm();
			}
			else if (command == InitialBalanceCommand)
			{
				AddInitialBalances();
			}
			else if (command == ClearMonthCommand)
			{
				// The question shows how many transactions of the shown month will be deleted and
				// names that month and year.
				ShowQuestion(ClearMonthForm, "Delete all " + TransactionStorageClass.GetCountForMonth(CurrentMonth) + " transactions of " + 
					UtilClass.GetCalendarMonthName(CurrentMonth) + " " + CurrentMonth.get(Calendar.YEAR) + "?", BalanceTable);
			}
			else if (command == WalletsCommand)
			{
				ShowWalletsList();
			}
			else if (command == CategoriesCommand)
			{
				ShowCategoriesList();
			}
			else if (command == SettingsCommand)
			{
				ShowSettingsForm();
			}
			else if (command == CSVExportCommand || command == CSVImportCommand)
			{
				ShowCSVForm((command == CSVExportCommand) ? CSVExportForm : CSVImportForm);
			}
			else if (command == GDocsExportCommand || command == GDocsImportCommand)
			{
				ShowGDocsForm((command == GDocsExportCommand) ? GDocsExportForm : GDocsImportForm);
			}
		}
		catch (Exception ex)
		{
			// Any exception, including validation or storage errors thrown by Save methods, is
			// shown with the screen that issued the command as the next screen.
			ShowErrorMessage(ex.toString(), displayable);
		}
	}
}
