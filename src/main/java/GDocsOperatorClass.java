/*
 * Sends one wallet's transactions for a month to an online spreadsheet as CSV, and reads a
 * spreadsheet back into local wallets, categories and transactions. Both directions first sign in
 * through a form POST that returns an authorization token, then send it in a GoogleLogin header on
 * later HTTP calls. The import also looks up the spreadsheet's resource id by exact title before
 * downloading it as CSV. A shared stop flag, set through synchronized methods and checked by each
 * row loop, lets another thread cut an operation short, and each operation drives a Gauge placed
 * on the caller's alert. Every network method closes its streams and connection in finally and
 * rethrows the captured failure afterwards.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Gauge;

public class GDocsOperatorClass
{
	/**
	 * Size in chars of each read into the response buffer. Longer responses are just read in more
	 * passes.
	 */
	private static final int BUF_SIZE = 100 * 1024;
	private static final String CLIENT_LOGIN_URL = "https://www.social.example/member.profile";
	private static final String CLIENT_LOGIN_ACCOUNT_TYPE = "HOSTED_OR_GOOGLE";
	private static final String CLIENT_LOGIN_SERVICE_DOCLIST = "writely";
	private static final String CLIENT_LOGIN_SERVICE_SSHEETS = "wise";
	private static final String CLIENT_LOGIN_SOURCE = "LightWallet";
	private static final String GDOCS_URL = "https://docs.google.com/feeds/default/private/full";
	private static final String GDOCS_SEARCH_URL = "https://docs.google.com/feeds/default/private/full/-/spreadsheet";
	private static final String GDOCS_SEARCH_TITLE_EXACT = "true";
	private static final String GDOCS_EXPORT_URL = "https://spreadsheets.google.com/feeds/download/spreadsheets/Export";
	private static final String GDOCS_EXPORT_FORMAT = "csv";
	private static final String GDATA_VERSION = "3.0";
	private static final String USER_AGENT = "My Money Budgeter";
	private static final String CSV_ENCODING = "utf-8";
	
	/**
	 * Checked by the export and import row loops. It is read and written only through the
	 * synchronized methods below, so a change made by another thread is seen.
	 */
	private static boolean StopOperation;
	
	/**
	 * When the system property gdocs.server is set, e.g. to http://127.0.0.1:8080, it takes the
	 * place of the scheme and host of the URL.
	 */
	private static String GetServerUrl(String url)
	{
		String server = System.getProperty("gdocs.server");
		if (server == null)
			return url;
		return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}
	
	private static String EscapeQuotes(String str)
	{
		// Doubles every double quote so the text can sit inside a quoted CSV field, e.g. say "hi"
		// becomes say ""hi"".
		String result = new String("");
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '\"')
				result = result + '\"';
			result = result + ch;
		}
		return result;
	}
	
  // Splits one CSV line into cells; quoted cells may contain delimiters and doubled quotes
  private static Vector ParseCSVLine(String line, char delimiter)
  {
    // in_cell is false between a closing quote and the next delimiter, so that delimiter does not
    // end a second cell. cell_quoted marks a cell that began with a quote.
    boolean in_cell = true;
    boolean cell_quoted = false;
    String cell = new String("");
    Vector result = new Vector();
    for (int i = 0; i < line.length(); i++)
    {
      if (line.charAt(i) == '\"') {
        if (in_cell)
        {
          if (cell_quoted)
          {
            // Inside a quoted cell, a quote followed by another quote is one literal quote, and
            // i++ skips the second one. Any other quote closes the cell and stores it at once.
            if (i + 1 < line.length())
            {
              if (line.charAt(i + 1) == '\"')
                cell = cell + line.charAt(i++);
              else
              {
                result.addElement(cell);
                cell = new String("");
                in_cell = false;
                cell_quoted = false;
              }
            }
            else
            {
              result.addElement(cell);
              cell = new String("");
              in_cell = false;
              cell_quoted = false;
            }
          }
          else if (cell.length() == 0)
            cell_quoted = true;
          else
            cell = cell + line.charAt(i);
        }
      }
      else if (line.charAt(i) == delimiter)
      {
        // An unquoted cell ends at the delimiter, while a quoted cell keeps the delimiter as text.
        if (in_cell)
        {
          if (cell_quoted)
            cell = cell + line.charAt(i);
          else
          {
            result.addElement(cell);
            cell = new String("");
          }
        }
        else
        {
          // This delimiter follows a closing quote whose cell is already stored, so it only opens
          // the next cell.
          in_cell = true;
        }
      }
      else
        cell = cell + line.charAt(i);
    }
    // Stores the last cell unless the line ended with a closing quote. For example, a,"b,c",d
    // gives a | b,c | d, and an empty line gives one empty cell.
    if (in_cell)
      result.addElement(cell);
    return result;
  }
	
	/**
	 * Returns the text after Auth= up to the end of its line, or an empty string if the reply has
	 * no Auth= line. A non-200 reply throws with the text after Error= as the message.
	 */
	private static String GetClientLoginToken(String acct_name, String acct_pass, String service) throws Exception
	{
		String result = null;
		Exception exception = null;
		HttpConnection connection = null;
		OutputStream output_stream = null;
		InputStream input_stream = null;
		InputStreamReader stream_reader = null;
		try
		{
			connection = (HttpConnection) Connector.open(GetServerUrl(CLIENT_LOGIN_URL));
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			output_stream = connection.openDataOutputStream();
			// Only the account name, password and service are URL-encoded, and the other two
			// values are fixed constants.
			String request = "accountType=" + CLIENT_LOGIN_ACCOUNT_TYPE +
				"&Email=" + UtilClass.URLEncode(acct_name) + 
				"&Passwd=" + UtilClass.URLEncode(acct_pass) + 
				"&service=" + UtilClass.URLEncode(service) + 
				"&source=" + CLIENT_LOGIN_SOURCE;
			output_stream.write(request.getBytes());
			input_stream = connection.openDataInputStream();
			stream_reader = new InputStreamReader(input_stream);
			StringBuffer buffer = new StringBuffer();
			char buf[] = new char[BUF_SIZE];
			int chars_read;
			// The whole body is read before the status check, so the error text in the body is
			// available when the status is not 200.
			while ((chars_read = stream_reader.read(buf, 0, BUF_SIZE)) != -1)
				buffer.append(buf, 0, chars_read);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				String error;
				String response = buffer.toString();
				int begin = response.indexOf("Error=");
				if (begin != -1)
				{
					// 6 skips the six characters of Error=. The end of the message falls back from
					// CRLF to LF to the end of the body.
					int end = response.indexOf("\r\n", begin + 6);
					if (end == -1) end = response.indexOf("\n", begin + 6);
					if (end == -1) end = response.length();
					error = response.substring(begin + 6, end);
				}
				else
					error = "Unknown ClientLogin error";
				throw new Exception(error);
			}
			String response = buffer.toString();
			int begin = response.indexOf("Auth=");
			if (begin != -1)
			{
				// 5 is the length of Auth=. For a body with a line Auth=abc followed by CRLF, the
				// token is abc.
				int end = response.indexOf("\r\n", begin + 5);
				if (end == -1) end = response.indexOf("\n", begin + 5);
				if (end == -1) end = response.length();
				result = response.substring(begin + 5, end);
			}
			else
				result = "";
		}
		catch (Exception ex)
		{
			exception = ex;
		}
		finally
		{
			// Closed in reverse order of opening. Close failures are ignored, so the exception
			// rethrown below is the one from the request.
			if (stream_reader != null)
			{
				try
				{
					stream_reader.close();
				}
				catch (Exception ex) {}
			}
			if (input_stream != null)
			{
				try
				{
					input_stream.close();
				}
				catch (Exception ex) {}
			}
			if (output_stream != null)
			{
				try
				{
					output_stream.close();
				}
				catch (Exception ex) {}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex) {}
			}
		}
		if (exception != null)
			throw exception;
		return result;
	}
	
	private static String GetSpreadsheetResourceId(String token, String sheet_name) throws Exception
	{
		String result = null;
		Exception exception = null;
		HttpConnection connection = null;
		InputStream stream = null;
		InputStreamReader stream_reader = null;
		try
		{
			// Asks the document list for spreadsheets whose title equals sheet_name exactly.
			connection = (HttpConnection) Connector.open(GetServerUrl(GDOCS_SEARCH_URL) + "?title=" + UtilClass.URLEncode(sheet_name) + "&title-exact=" + GDOCS_SEARCH_TITLE_EXACT);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("GData-Version", GDATA_VERSION);
			connection.setRequestProperty("Authorization", "GoogleLogin auth=" + token);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			stream = connection.openDataInputStream();
			stream_reader = new InputStreamReader(stream);
			StringBuffer buffer = new StringBuffer();
			char buf[] = new char[BUF_SIZE];
			int chars_read;
			while ((chars_read = stream_reader.read(buf, 0, BUF_SIZE)) != -1)
				buffer.append(buf, 0, chars_read);
			// Any status but 200 becomes an exception that carries the code and message.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception(connection.getResponseCode() + " " + connection.getResponseMessage());
			String response = buffer.toString();
			int begin = response.indexOf("<gd:resourceId>spreadsheet:");
			if (begin != -1)
			{
				// 27 is the length of the matched prefix up to and including spreadsheet:, so the
				// result is the bare id. Only the first match in the feed is used, and a missing
				// prefix or closing tag gives an empty string.
				int end = response.indexOf("</gd:resourceId>", begin + 27);
				if (end != -1)
					result = response.substring(begin + 27, end);
				else
					result = "";
			}
			else
				result = "";
		}
		catch (Exception ex)
		{
			exception = ex;
		}
		finally
		{
			if (stream_reader != null)
			{
				try
				{
					stream_reader.close();
				}
				catch (Exception ex) {}
			}
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception ex) {}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex) {}
			}
		}
		if (exception != null)
			throw exception;
		return result;
	}
	
	/**
	 * Must be called before an export or import. A stop left over from an earlier run would make
	 * their row loops run zero times.
	 */
	public static synchronized void StartOperation()
	{
		StopOperation = false;
	}
	
	public static synchronized void StopOperation()
	{
		StopOperation = true;
	}
	
	public static synchronized boolean OperationStopped()
	{
		return StopOperation;
	}
	
	/**
	 * Builds the whole CSV in memory before signing in, so the row loop does no network work.
	 * Stopping ends only that loop, and the rows gathered so far are still uploaded. Returns the
	 * number of rows written into the CSV.
	 */
	public static int ExportToGDocs(String acct_name, String acct_pass, String sheet_name, 
		int wallet_id, Calendar month, Alert progress_alert) throws Exception
	{
		int exported_records = 0;
		Exception exception = null;
		HttpConnection connection = null;
    OutputStream output_stream = null;
		InputStream input_stream = null;
		try
		{
			Vector transactions =
				TransactionStorageClass.GetListFilteredByWalletIdMonthSortedByDate(wallet_id, month);
			// The gauge maximum is the row count plus one, and each row sets the gauge to its
			// index, so 3 rows move it through 0, 1 and 2 against a maximum of 4.
			Gauge progress = new Gauge(null, false, transactions.size() + 1, 0);
			progress_alert.setIndicator(progress);
			String csv = new String("");
			for (int i = 0; i < transactions.size() && !OperationStopped(); i++)
			{
				TransactionClass transaction = (TransactionClass) transactions.elementAt(i);
				WalletClass wallet =
					WalletStorageClass.Get(transaction.GetWalletId());
				CategoryClass category =
					CategoryStorageClass.Get(transaction.GetCategoryId());
				// A transaction whose wallet or category is not in storage is left out and not
				// counted.
				if (wallet != null && category != null)
				{
					String date = EscapeQuotes(UtilClass.FormatDate(transaction.GetDate()));
					String wallet_name = EscapeQuotes(wallet.GetName());
					String category_name = EscapeQuotes(category.GetName());
					String amount = EscapeQuotes(UtilClass.MoneyToString(transaction.GetAmount()));
					String comment = EscapeQuotes(transaction.GetComment());
					// Each field is quoted with its inner quotes doubled, so commas in names or
					// comments stay inside their field, and each row ends in CRLF.
					csv = csv +
						"\"" + date + "\"," +
						"\"" + wallet_name + "\"," +
						"\"" + category_name + "\"," +
						"\"" + amount + "\"," +
						"\"" + comment + "\"\r\n";
					exported_records++;
				}
				progress.setValue(i);
			}
			String token = GetClientLoginToken(acct_name, acct_pass, CLIENT_LOGIN_SERVICE_DOCLIST);
			connection = (HttpConnection) Connector.open(GetServerUrl(GDOCS_URL));
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("GData-Version", GDATA_VERSION);
			connection.setRequestProperty("Authorization", "GoogleLogin auth=" + token);
			// Slug carries the URL-encoded sheet name as the new document's title.
			connection.setRequestProperty("Slug", UtilClass.URLEncode(sheet_name));
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setRequestProperty("Content-Type", "text/csv");
			output_stream = connection.openDataOutputStream();
			output_stream.write(csv.getBytes(CSV_ENCODING));
			input_stream = connection.openDataInputStream();
			// Creating the document must return 201. Any other status becomes an exception with
			// the code and message.
			if (connection.getResponseCode() != HttpConnection.HTTP_CREATED)
				throw new Exception(connection.getResponseCode() + " " + connection.getResponseMessage());
		}
		catch (Exception ex)
		{
			exception = ex;
		}
		finally
		{
			if (input_stream != null)
			{
				try
				{
					input_stream.close();
				}
				catch (Exception ex) {}
			}
			if (output_stream != null)
			{
				try
				{
					output_stream.close();
				}
				catch (Exception ex) {}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex) {}
			}
		}
		if (exception != null)
			throw exception;
		return exported_records;
	}
	
	/**
	 * Returns a two-element array holding the imported count, then the error count. It signs in
	 * twice because the title search and the CSV download use tokens for different services.
	 */
	public static int[] ImportFromGDocs(String acct_name, String acct_pass, String sheet_name, Alert progress_alert) throws Exception
	{
		int imported_records = 0;
		int import_errors = 0;
		Exception exception = null;
		HttpConnection connection = null;
		InputStream stream = null;
		InputStreamReader stream_reader = null;
		try
		{
			String doclist_token = GetClientLoginToken(acct_name, acct_pass, CLIENT_LOGIN_SERVICE_DOCLIST);
			String ssheets_token = GetClientLoginToken(acct_name, acct_pass, CLIENT_LOGIN_SERVICE_SSHEETS);
			String resource_id = GetSpreadsheetResourceId(doclist_token, sheet_name);
			// An empty id from the search means no spreadsheet has that exact title.
			if (resource_id.equals(""))
				throw new Exception("Spreadsheet does not exist");
			connection = (HttpConnection) Connector.open(GetServerUrl(GDOCS_EXPORT_URL) + "?key=" + UtilClass.URLEncode(resource_id) + "&exportFormat=" + GDOCS_EXPORT_FORMAT);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("GData-Version", GDATA_VERSION);
			connection.setRequestProperty("Authorization", "GoogleLogin auth=" + ssheets_token);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			stream = connection.openDataInputStream();
			// The body is decoded as UTF-8, the same encoding the export writes.
			stream_reader = new InputStreamReader(stream, CSV_ENCODING);
			StringBuffer buffer = new StringBuffer();
			char buf[] = new char[BUF_SIZE];
			int chars_read;
			while ((chars_read = stream_reader.read(buf, 0, BUF_SIZE)) != -1)
				buffer.append(buf, 0, chars_read);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception(connection.getResponseCode() + " " + connection.getResponseMessage());
			Vector csv = UtilClass.SplitToLines(buffer.toString());
			Gauge progress = new Gauge(null, false, csv.size() + 1, 0);
			progress_alert.setIndicator(progress);
			for (int i = 0; i < csv.size() && !OperationStopped(); i++)
			{
				Vector csv_row = ParseCSVLine((String) csv.elementAt(i), ',');
				// A row must have 4 or 5 cells: date, wallet, category, amount and an optional
				// comment, in the order the export writes them. Any other size, such as the single
				// empty cell of a blank line, counts as an error.
				if (csv_row.size() != 4 && csv_row.size() != 5)
					import_errors++;
				else
				{
					try
					{
						Date date = UtilClass.ParseDate((String) csv_row.elementAt(0));
						String wallet_name = (String) csv_row.elementAt(1);
						String category_name = (String) csv_row.elementAt(2);
						long amount = UtilClass.StringToMoney((String) csv_row.elementAt(3));
						String comment;
						if (csv_row.size() == 5)
							comment = (String) csv_row.elementAt(4);
						else
							comment = "";
						int wallet_id;
						// A wallet or category name not yet stored is added, then looked up again
						// by name to get its id.
						WalletClass wallet = WalletStorageClass.SearchByName(wallet_name);
						if (wallet == null)
						{
							WalletStorageClass.Add(new WalletClass(wallet_name));
							wallet = WalletStorageClass.SearchByName(wallet_name);
							if (wallet == null)
								throw new Exception("Error adding wallet");
							wallet_id = wallet.GetId();
						}
						else
							wallet_id = wallet.GetId();
						int category_id;
						CategoryClass category = CategoryStorageClass.SearchByName(category_name);
						if (category == null)
						{
							CategoryStorageClass.Add(new CategoryClass(category_name));
							category = CategoryStorageClass.SearchByName(category_name);
							if (category == null)
								throw new Exception("Error adding category");
							category_id = category.GetId();
						}
						else
							category_id = category.GetId();
						TransactionStorageClass.Add(new TransactionClass(wallet_id, category_id, amount, date, comment));
						imported_records++;
					}
					catch (Exception ex)
					{
						// A row that fails to parse or store is counted as an error and the loop
						// goes on. Only failures outside the loop abort the import.
						import_errors++;
					}
				}
				progress.setValue(i);
			}
		}
		catch (Exception ex)
		{
			exception = ex;
		}
		finally
		{
			if (stream_reader != null)
			{
				try
				{
					stream_reader.close();
				}
				catch (Exception ex) {}
			}
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception ex) {}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex) {}
			}
		}
		if (exception != null)
			throw exception;
		// Counts are returned only when nothing outside the row loop failed.
		int[] result = new int[2];
		result[0] = imported_records;
		result[1] = import_errors;
		return result;
	}
}
