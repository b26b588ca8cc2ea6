import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystem;

import static org.junit.Assert.assertTrue;

/**
 * Starts LightWallet once in MicroEmulator's in-memory emulator, set up as Headless does, and
 * empties its storages before each test. The tests press the MIDlet's commands on its screens.
 */
public abstract class MidletTestBase
{
	/**
	 * Static, so one MIDlet serves every test class in the JVM. Each test starts by emptying its
	 * storages.
	 */
	static LightWallet Midlet;

	@Before
	public void StartAndClear() throws Exception
	{
		if (Midlet == null)
		{
			// Using the system class loader lets the tests call the storages and cast to
			// LightWallet.
			Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "--usesystemclassloader", "LightWallet" });
			Midlet = (LightWallet)MIDletBridge.getCurrentMIDlet();
			// The MIDlet class loader answers this from the emulator's properties; the system one asks the JVM
			System.setProperty(FileSystem.detectionProperty, MIDletSystemProperties.getProperty(FileSystem.detectionProperty));
		}
		// Each wallet's transactions are deleted before the wallet.
		Vector wallets = WalletStorageClass.GetListSortedByName();
		for (int i = 0; i < wallets.size(); i++)
		{
			int id = ((WalletClass)wallets.elementAt(i)).GetId();
			TransactionStorageClass.DeleteForWalletId(id);
			WalletStorageClass.Delete(id);
		}
		Vector categories = CategoryStorageClass.GetListSortedByName();
		for (int i = 0; i < categories.size(); i++)
		{
			CategoryStorageClass.Delete(((CategoryClass)categories.elementAt(i)).GetId());
		}
		// Settings return to defaults, so money text uses "." and no special categories are set.
		SettingStorageClass.SetDecimalSeparator(".");
		SettingStorageClass.SetInitialBalanceCategoryId(0);
		SettingStorageClass.SetTransferChargeCategoryId(0);
		SettingStorageClass.SetTransferIncomeCategoryId(0);
		// setTime keeps the same Calendar object, which the balance table also holds.
		Midlet.CurrentMonth.setTime(FirstOfThisMonth().getTime());
		Midlet.ShowWalletBalanceTable();
		WaitFor(WalletBalanceTableClass.class);
	}

	static Calendar FirstOfThisMonth()
	{
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		return month;
	}

	static Displayable Current()
	{
		return Display.getDisplay(Midlet).getCurrent();
	}

	// Waits until the screens already asked for have been shown on the event thread
	static void Settle() throws Exception
	{
		final boolean[] done = { false };
		// callSerially runs after the events already queued. The wait gives up silently after 500
		// × 5 ms = 2.5 s.
		Display.getDisplay(Midlet).callSerially(() -> done[0] = true);
		for (int i = 0; i < 500 && !done[0]; i++)
		{
			Thread.sleep(5);
		}
	}

	// Waits until the screen shown is of the class, as screens change on the event thread
	static Displayable WaitFor(Class screen_class) throws Exception
	{
		Settle();
		// Waits up to 500 × 10 ms = 5 s. On failure the message shows the screen or alert text.
		for (int i = 0; i < 500 && !screen_class.isInstance(Current()); i++)
		{
			Thread.sleep(10);
		}
		assertTrue("shown: " + Describe(Current()), screen_class.isInstance(Current()));
		return Current();
	}

	static String Describe(Displayable screen)
	{
		return (screen instanceof Alert) ? ((Alert)screen).getString() : String.valueOf(screen);
	}

	// Waits for an error or information alert whose text holds the expected text
	static void WaitForMessage(String expected) throws Exception
	{
		// Also gives up after 5 s, failing with what is shown.
		for (int i = 0; i < 500 && !(Current() instanceof Alert && ((Alert)Current()).getString().indexOf(expected) != -1); i++)
		{
			Thread.sleep(10);
		}
		assertTrue("shown: " + Describe(Current()), Current() instanceof Alert && ((Alert)Current()).getString().indexOf(expected) != -1);
	}

	static int AddWallet(String name) throws Exception
	{
		WalletClass wallet = new WalletClass(name);
		WalletStorageClass.Add(wallet);
		// The id is read after Add, since a record not yet stored has id 0.
		return wallet.GetId();
	}

	static int AddCategory(String name) throws Exception
	{
		CategoryClass category = new CategoryClass(name);
		CategoryStorageClass.Add(category);
		return category.GetId();
	}

	/**
	 * Year and month come from the month given, the minute is 0, and seconds stay as now.
	 * Day(March, 2, 9) gives 2 March 09:00.
	 */
	static Date Day(Calendar month, int day, int hour)
	{
		Calendar date = Calendar.getInstance();
		date.setTime(month.getTime());
		date.set(Calendar.DAY_OF_MONTH, day);
		date.set(Calendar.HOUR_OF_DAY, hour);
		date.set(Calendar.MINUTE, 0);
		return date.getTime();
	}

	// The balance table's rows as "wallet=balance"
	static String Balances() throws Exception
	{
		return Rows((CalendarTableClass)WaitFor(WalletBalanceTableClass.class));
	}

	static String Rows(CalendarTableClass table)
	{
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < table.Rows; i++)
		{
			// The first column holds the name and the last the balance.
			rows.append(i > 0 ? " " : "").append(table.Data[i][0]).append("=").append(table.Data[i][table.GetCols() - 1]);
		}
		return rows.toString();
	}

	// Presses the command held in the MIDlet's field of that name on the screen
	static void Press(String command_field, Displayable screen) throws Exception
	{
		// Commands are private fields of LightWallet. A wrong name throws NoSuchFieldException.
		Field field = LightWallet.class.getDeclaredField(command_field);
		field.setAccessible(true);
		// Runs on the test thread, and the screens change later on the event thread. Hence the
		// WaitFor calls after Press.
		Midlet.commandAction((Command)field.get(Midlet), screen);
	}

	static void Press(String command_field) throws Exception
	{
		Press(command_field, Current());
	}

	static Form CurrentForm() throws Exception
	{
		return (Form)WaitFor(Form.class);
	}

	static String Text(int item) throws Exception
	{
		return ((StringItem)CurrentForm().get(item)).getText();
	}

	static void Type(int item, String text) throws Exception
	{
		((TextField)CurrentForm().get(item)).setString(text);
	}

	static void Choose(int item, String text) throws Exception
	{
		ChoiceGroup choice = (ChoiceGroup)CurrentForm().get(item);
		for (int i = 0; i < choice.size(); i++)
		{
			if (choice.getString(i).equals(text))
			{
				choice.setSelectedIndex(i, true);
				return;
			}
		}
		// Fails when no entry has exactly this text.
		throw new AssertionError(text + " is not offered");
	}
}
