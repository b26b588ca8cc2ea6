/*
 * Checks the helpers on their own: money expressions, money text, dates, line splitting, URL
 * encoding and the month before January. Amounts are in hundredths.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class RulesTest extends MidletTestBase
{
	@Test
	public void ExpressionsFollowPrecedenceAndParentheses() throws Exception
	{
		// 3*2 is taken first, so 12.50 + 6.00 = 18.50, giving 1850.
		assertEquals(1850, MoneyExpressionEvaluatorClass.Evaluate("12.50+3*2"));
		assertEquals(1400, MoneyExpressionEvaluatorClass.Evaluate("2*(3+4)"));
		// Evaluation runs left to right: (7-2)-1 = 4, where right to left would give 6.
		assertEquals(400, MoneyExpressionEvaluatorClass.Evaluate("7-2-1"));
		assertEquals(250, MoneyExpressionEvaluatorClass.Evaluate("10/4"));
		// A comma is accepted as the decimal point: 1.5*2 = 3.00.
		assertEquals(300, MoneyExpressionEvaluatorClass.Evaluate("1,5*2"));
		// Each of these has to throw; any exception counts as a refusal.
		String[] bad = { "5+", "(1+2", "2(3)", "1+2)", "1+a", "1/0" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				MoneyExpressionEvaluatorClass.Evaluate(bad[i]);
				fail(bad[i]);
			}
			catch (Exception ex)
			{
				// refused
			}
		}
	}

	@Test
	public void MoneyTextKeepsSignAndHundredths()
	{
		assertEquals(-50, UtilClass.StringToMoney("-0.50"));
		assertEquals(-105, UtilClass.StringToMoney("-1,05"));
		// Digits past hundredths are dropped, not rounded, so 12.399 gives 1239 and not 1240.
		assertEquals(1239, UtilClass.StringToMoney("12.399"));
		assertEquals(700, UtilClass.StringToMoney("7"));
		assertEquals("-0.05", UtilClass.MoneyToString(-5));
		assertEquals("123.40", UtilClass.MoneyToString(12340));
		String[] bad = { ".5", "5.", "1.x" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				UtilClass.StringToMoney(bad[i]);
				fail(bad[i]);
			}
			catch (NumberFormatException ex)
			{
				// The exception message is the refused text itself.
				assertEquals(bad[i], ex.getMessage());
			}
		}
	}

	@Test
	public void DatesLinesAndURLsConvert() throws Exception
	{
		Date date = new Date(1767225599000L);
		// Dividing by 1000 compares whole seconds only.
		assertEquals(date.getTime() / 1000, UtilClass.ParseDate(UtilClass.FormatDate(date)).getTime() / 1000);
		try
		{
			UtilClass.ParseDate("31 Dec 2025 23:59");
			fail();
		}
		catch (Exception ex)
		{
			assertEquals("Invalid date format", ex.getMessage());
		}
		// A final line end adds no empty line.
		Vector lines = UtilClass.SplitToLines("a\r\nb\nc\n");
		assertEquals(3, lines.size());
		assertEquals("b", lines.elementAt(1));
		// Space, slash and é become percent escapes, with é written as its two UTF-8 bytes, while
		// ~ stays as it is.
		assertEquals("a%20b%2F%C3%A9~", UtilClass.URLEncode("a b/\u00e9~"));
		Calendar january = Calendar.getInstance();
		january.set(2026, Calendar.JANUARY, 1);
		Calendar december = UtilClass.GetPrevMonth(january);
		assertEquals(2025, december.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, december.get(Calendar.MONTH));
	}
}
