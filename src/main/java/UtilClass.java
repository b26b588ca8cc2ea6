/*
 * Static helpers used by the screens and storage classes. They percent-encode text through its
 * UTF-8 bytes, convert between amounts held as a long count of hundredths and decimal strings,
 * split text into lines, and format and parse dates as day, three-letter month, year, time and
 * time zone ID. FormatDate and ParseDate use the same field order and the same month-name pair,
 * GetCalendarMonthName and GetCalendarMonthId, so a formatted date parses back. The two constant
 * tables are the only shared state, and every method is static and keeps nothing between calls.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

public class UtilClass {
	
	/**
	 * Indexed by a 4-bit value to give the uppercase hex digit used in percent escapes.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	/**
	 * A byte whose character is in this set is copied as is; every other byte becomes a %XX
	 * escape.
	 */
	private static final String URL_UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~";
	
	public static String URLEncode(String text) {
		byte[] bytes = new byte[0];
		ByteArrayOutputStream stream = null;
		DataOutputStream data_stream = null;
		StringBuffer buf = new StringBuffer();
		// encode to UTF-8
		try {
			stream = new ByteArrayOutputStream();
			data_stream = new DataOutputStream(stream);
			// writeUTF emits a two-byte length followed by modified UTF-8. If it throws, for
			// example on text longer than 65535 encoded bytes, bytes stays empty and the method
			// returns an empty string.
			data_stream.writeUTF(text);
			bytes = stream.toByteArray();
		} catch (Exception ex) {
			// ignore
		} finally {
			if (data_stream != null) {
				try {
					data_stream.close();
				} catch (Exception ex) {
					// ignore
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					// ignore
				}
			}
		}
		// convert to URL-encoding, skipping the two-byte length prefix written by writeUTF
		for (int i = 2; i < bytes.length; i++) {
			// Bytes of 0x80 and above are negative, so indexOf gets a negative char code that
			// never matches, and they are always escaped.
			if (URL_UNRESERVED.indexOf(bytes[i]) >= 0) {
				buf.append((char)(bytes[i]));
			} else {
				// Masking after the shift drops the sign extension. Byte 0xC3 is -61, -61 >> 4 is
				// -4, and -4 & 0x0F is 12, so it is written as %C3; a space becomes %20.
				buf.append('%').append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Formats an amount in hundredths with two fraction digits and the decimal separator from
	 * settings. The sign is added separately because -5 / 100 is 0, so -5 gives -0, separator, 05,
	 * and -1505 gives -15, separator, 05.
	 */
	public static String MoneyToString(long money) {
		String result;
		
		if (money < 0L) {
			result = "-" + Math.abs(money / 100L);
		} else {
			result = String.valueOf(Math.abs(money / 100L));
		}
		if (Math.abs(money % 100L) == 0L) {
			result = result + SettingStorageClass.GetDecimalSeparator() + "00";
		} else if (Math.abs(money % 100L) < 10L) {
			result = result + SettingStorageClass.GetDecimalSeparator() + "0" + Math.abs(money % 100L);
		} else {
			result = result + SettingStorageClass.GetDecimalSeparator() + Math.abs(money % 100L);
		}
		return result;
	}
	
	/**
	 * Parses a decimal string into hundredths, splitting at the first '.' if there is one, else at
	 * the first ','. One fraction digit counts as tenths, and digits past the second are dropped
	 * without rounding, so 3.456 gives 345 and -12,5 gives -1250. Any parse failure is rethrown as
	 * a NumberFormatException carrying the whole text.
	 */
	public static long StringToMoney(String text) {
		String int_str, frac_str;
		
		if (text.indexOf('.') != -1) {
			int delim_pos = text.indexOf('.');
			int_str = text.substring(0, delim_pos);
			frac_str = text.substring(delim_pos + 1, text.length());
		} else if (text.indexOf(',') != -1) {
			int delim_pos = text.indexOf(',');
			int_str = text.substring(0, delim_pos);
			frac_str =text.substring(delim_pos + 1, text.length());
		} else {
			int_str = text;
			// A whole number gets fraction 0, so 12 gives 1200.
			frac_str = "0";
		}
		try {
			// Rejects an empty integer or fraction part, as in .5 or 5., and a fraction that does
			// not start with a digit.
			if (int_str.equals("") || frac_str.equals("") || !Character.isDigit(frac_str.charAt(0))) {
				throw new NumberFormatException(text);
			} else {
				// The magnitude is taken here and the sign is re-applied from the leading '-' of
				// the text. This way -0.50 still becomes -50, even though parseLong of -0 is 0.
				long result = Math.abs(Long.parseLong(int_str) * 100L);
				
				if (frac_str.length() == 1) {
					if (int_str.charAt(0) == '-') {
						result = 0L - result - Long.parseLong(frac_str) * 10L;
					} else {
						result = result + Long.parseLong(frac_str) * 10L;
					}
				} else {
					if (int_str.charAt(0) == '-') {
						// A non-digit in the second fraction place makes parseLong throw, and the
						// catch turns that into the NumberFormatException.
						result = 0L - result - Long.parseLong(frac_str.substring(0, 2));
					} else {
						result = result + Long.parseLong(frac_str.substring(0, 2));
					}
				}
				return result;
			}
		} catch (NumberFormatException ex) {
			throw new NumberFormatException(text);
		}
	}

	/**
	 * Splits on CRLF or LF and drops the separators. Text ending in a line break yields no empty
	 * last line, empty text yields an empty vector, and a, LF, LF, b yields a, an empty string and
	 * b.
	 */
	public static Vector SplitToLines(String text) {
		int next_pos, curr_pos = 0;
		Vector result = new Vector();
		
		while (curr_pos < text.length()) {
			if ((next_pos = text.indexOf("\r\n", curr_pos)) != -1) {
				result.addElement(text.substring(curr_pos, next_pos));
				curr_pos = next_pos + 2;
			} else if ((next_pos = text.indexOf("\n", curr_pos)) != -1) {
				result.addElement(text.substring(curr_pos, next_pos));
				curr_pos = next_pos + 1;
			} else {
				result.addElement(text.substring(curr_pos, text.length()));
				curr_pos = text.length();
			}
		}
		return result;
	}
	
	/**
	 * Pads only values below 10 to two digits, for the day and time fields of FormatDate.
	 */
	public static String ZeroPad(int num) {
		if (num < 10) {
			return "0" + num;
		} else {
			return String.valueOf(num);
		}
	}
	
	/**
	 * Maps a Calendar month to the three-letter name that GetCalendarMonthId reverses; any other
	 * value gives ???.
	 */
	public static String GetCalendarMonthName(Calendar calendar) {
		switch (calendar.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
				return "Jan";
			case Calendar.FEBRUARY:
				return "Feb";
			case Calendar.MARCH:
				return "Mar";
			case Calendar.APRIL:
				return "Apr";
			case Calendar.MAY:
				return "May";
			case Calendar.JUNE:
				return "Jun";
			case Calendar.JULY:
				return "Jul";
			case Calendar.AUGUST:
				return "Aug";
			case Calendar.SEPTEMBER:
				return "Sep";
			case Calendar.OCTOBER:
				return "Oct";
			case Calendar.NOVEMBER:
				return "Nov";
			case Calendar.DECEMBER:
				return "Dec";
			default:
				return "???";
		}
	}
	
	/**
	 * Exact, case-sensitive match on the names GetCalendarMonthName produces; anything else
	 * returns -1.
	 */
	public static int GetCalendarMonthId(String name) {
		if (name.equals("Jan")) {
			return Calendar.JANUARY;
		} else if (name.equals("Feb")) {
			return Calendar.FEBRUARY;
		} else if (name.equals("Mar")) {
			return Calendar.MARCH;
		} else if (name.equals("Apr")) {
			return Calendar.APRIL;
		} else if (name.equals("May")) {
			return Calendar.MAY;
		} else if (name.equals("Jun")) {
			return Calendar.JUNE;
		} else if (name.equals("Jul")) {
			return Calendar.JULY;
		} else if (name.equals("Aug")) {
			return Calendar.AUGUST;
		} else if (name.equals("Sep")) {
			return Calendar.SEPTEMBER;
		} else if (name.equals("Oct")) {
			return Calendar.OCTOBER;
		} else if (name.equals("Nov")) {
			return Calendar.NOVEMBER;
		} else if (name.equals("Dec")) {
			return Calendar.DECEMBER;
		} else {
			return -1;
		}
	}

	/**
	 * Returns a new calendar on the first day of the month before, in the same time zone and
	 * keeping the time of day; the argument is left unchanged.
	 */
	public static Calendar GetPrevMonth(Calendar month) {
		int curr_month = month.get(Calendar.MONTH);
		Calendar prev_month = Calendar.getInstance(month.getTimeZone());
		
		// The first day of the month, so that a day past the end of the earlier month does not
		// roll forward.
		prev_month.setTime(month.getTime());
		prev_month.set(Calendar.DAY_OF_MONTH, 1);
		
		// January steps the year back and sets December, so January of one year gives December of
		// the year before.
		if (curr_month == Calendar.JANUARY) {
			prev_month.set(Calendar.YEAR, prev_month.get(Calendar.YEAR) - 1);
			prev_month.set(Calendar.MONTH, Calendar.DECEMBER);
		} else {
			prev_month.set(Calendar.MONTH, curr_month - 1);
		}
		return prev_month;
	}
	
	/**
	 * Uses the default time zone and appends its ID, with day, hour, minute and second padded to
	 * two digits, giving the form ParseDate reads.
	 */
	public static String FormatDate(Date date) {
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		return ZeroPad(calendar.get(Calendar.DAY_OF_MONTH)) + " " + GetCalendarMonthName(calendar) + " " + calendar.get(Calendar.YEAR) + " " + ZeroPad(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + ZeroPad(calendar.get(Calendar.MINUTE)) + ":" + ZeroPad(calendar.get(Calendar.SECOND)) + " " + calendar.getTimeZone().getID();
	}
	
	/**
	 * Each field ends at the next space or colon. A missing delimiter throws Exception, and a
	 * non-numeric field throws NumberFormatException from parseInt. The seconds must be followed
	 * by a space even when no zone ID follows.
	 */
	public static Date ParseDate(String text) throws Exception { // "dd MMM yyyy HH:mm:ss <time zone id>"
		int curr_pos = 0, next_pos;
		Calendar calendar; 

		calendar = Calendar.getInstance();
		if ((next_pos = text.indexOf(" ", curr_pos)) == -1) {
			throw new Exception("Invalid date format");
		} else {
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(curr_pos, next_pos)));
		}
		curr_pos = next_pos + 1;
		if ((next_pos = text.indexOf(" ", curr_pos)) == -1) {
			throw new Exception("Invalid date format");
		} else {
			calendar.set(Calendar.MONTH, GetCalendarMonthId(text.substring(curr_pos, next_pos)));
		}
		curr_pos = next_pos + 1;
		if ((next_pos = text.indexOf(" ", curr_pos)) == -1) {
			throw new Exception("Invalid date format");
		} else {
			calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(curr_pos, next_pos)));
		}
		curr_pos = next_pos + 1;
		if ((next_pos = text.indexOf(":", curr_pos)) == -1) {
			throw new Exception("Invalid date format");
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(curr_pos, next_pos)));
		}
		curr_pos = next_pos + 1;
		if ((next_pos = text.indexOf(":", curr_pos)) == -1) {
			throw new Exception("Invalid date format");
		} else {
			calendar.set(Calendar.MINUTE, Integer.parseInt(text.substring(curr_pos, next_pos)));
		}
		curr_pos = next_pos + 1;
		if ((next_pos = text.indexOf(" ", curr_pos)) == -1) {
			throw new Exception("Invalid date format");
		} else {
			calendar.set(Calendar.SECOND, Integer.parseInt(text.substring(curr_pos, next_pos)));
		}
		curr_pos = next_pos + 1;
		// With nothing after the space that ends the seconds, the calendar keeps the default time
		// zone.
		if (curr_pos < text.length()) {
			calendar.setTimeZone(TimeZone.getTimeZone(text.substring(curr_pos, text.length())));
		}
		return calendar.getTime();
	}

	/**
	 * A non-null value of this system property signals that the optional FileConnection API is
	 * present.
	 */
	public static boolean ValidateFileConnectionAPI() {
		if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lists the root names from the file system registry; if listing fails, the roots gathered so
	 * far are returned, possibly none.
	 */
	public static Vector GetFileSystemRoots() {
		Vector roots = new Vector();

		try {
			Enumeration root_enum = FileSystemRegistry.listRoots();
			
			while (root_enum.hasMoreElements()) {
				roots.addElement(root_enum.nextElement());
			}
		} catch (Exception ex) {
			// ignore
		}
		return roots;
	}

}
