/*
 * Checks the month shown at start and moving it with LEFT and RIGHT, and that a store which cannot
 * be read at start ends in an alert.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest extends MidletTestBase
{
	@Test
	public void ShowsTheCurrentMonthAndChangesItWithLeftAndRight() throws Exception
	{
		WalletBalanceTableClass table = (WalletBalanceTableClass)WaitFor(WalletBalanceTableClass.class);
		Calendar today = Calendar.getInstance();

		// The table holds the MIDlet's own Calendar, so key presses change CurrentMonth in place.
		assertSame(Midlet.CurrentMonth, table.GetMonth());
		assertEquals(today.get(Calendar.MONTH), Midlet.CurrentMonth.get(Calendar.MONTH));
		assertEquals(0, table.Rows);
		table.keyPressed(table.getKeyCode(Canvas.RIGHT));
		// Modulo 12 covers the wrap from December to January.
		assertEquals((today.get(Calendar.MONTH) + 1) % 12, Midlet.CurrentMonth.get(Calendar.MONTH));
		table.keyPressed(table.getKeyCode(Canvas.LEFT));
		table.keyPressed(table.getKeyCode(Canvas.LEFT));
		assertEquals((today.get(Calendar.MONTH) + 11) % 12, Midlet.CurrentMonth.get(Calendar.MONTH));

		Midlet.CurrentMonth.set(2026, Calendar.JANUARY, 31);
		// From 31 January, RIGHT lands in February, not March.
		table.keyPressed(table.getKeyCode(Canvas.RIGHT));
		assertEquals(Calendar.FEBRUARY, Midlet.CurrentMonth.get(Calendar.MONTH));
		Midlet.CurrentMonth.set(2026, Calendar.MARCH, 31);
		table.keyPressed(table.getKeyCode(Canvas.LEFT));
		assertEquals(Calendar.FEBRUARY, Midlet.CurrentMonth.get(Calendar.MONTH));
	}

	@Test
	public void AFailureAtStartIsShown() throws Exception
	{
		RecordStore storage = RecordStore.openRecordStore("WALLET_STORAGE", true);
		// One byte is too short to be read as a wallet.
		int bad_record = storage.addRecord(new byte[] { 1 }, 0, 1);
		storage.closeRecordStore();

		try
		{
			Midlet.startApp();
			WaitForMessage("EOFException");
		}
		finally
		{
			// Deleting the bad record keeps later tests working, since they list wallets before
			// each run.
			WalletStorageClass.Delete(bad_record);
		}
	}
}
