import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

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

		assertSame(Midlet.CurrentMonth, table.GetMonth());
		assertEquals(today.get(Calendar.MONTH), Midlet.CurrentMonth.get(Calendar.MONTH));
		assertEquals(0, table.Rows);
		table.keyPressed(table.getKeyCode(Canvas.RIGHT));
		assertEquals((today.get(Calendar.MONTH) + 1) % 12, Midlet.CurrentMonth.get(Calendar.MONTH));
		table.keyPressed(table.getKeyCode(Canvas.LEFT));
		table.keyPressed(table.getKeyCode(Canvas.LEFT));
		assertEquals((today.get(Calendar.MONTH) + 11) % 12, Midlet.CurrentMonth.get(Calendar.MONTH));
	}
}
