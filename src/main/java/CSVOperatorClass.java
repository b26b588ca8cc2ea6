/*
 * Exports one wallet's transactions for a month to a delimited UTF-8 text file, with every field
 * quoted. It also imports such files back into the wallet, category and transaction storages.
 * Export builds every row in memory from storage lookups, then writes the whole text in one call.
 * Import reads the whole file, splits it into lines, and turns each parsed line into a
 * transaction, creating wallets and categories by name when none match. Both loops poll one shared
 * static stop flag, so StartOperation must be called before a run, and a StopOperation call ends
 * the run early; both also drive a Gauge placed on the caller's Alert.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Gauge;

public class CSVOperatorClass {

    /**
     * Number of chars requested per read call while loading an import file; the whole file is
     * still gathered into one buffer before parsing.
     */
    private static final int BUF_SIZE = 1024 * 100;
	
	private static final String CSV_ENCODING = "utf-8";
	
    /**
     * Shared by export, import and every caller, and only touched through the synchronized methods
     * below, so a stop set from another thread is seen by the running loop.
     */
    private static boolean StopOperation;
	 

    /**
     * Doubles every double quote so a value can sit inside a quoted field, e.g. a"b becomes a""b;
     * ParseCSVLine turns each doubled pair back into one quote.
     */
    private static String EscapeQuotes(String s) {
	    String  result;
		int     i;
		char    ch;

        result = new String("");
		for (i = 0; i < s.length(); i++) {
		    ch = s.charAt(i);
			if (ch == '\"') {
                result += ch;		
			}
			result += ch;
		}

		return result; 
	}


    /**
     * Splits one line into cells with a small state machine: in_cell is false only between a
     * closing quote and the next delimiter, and cell_quoted is true inside a field that began with
     * a quote. Example: "x","y""z" gives [x, y"z]; a,b gives [a, b]; an empty line gives one empty
     * cell.
     */
    private static Vector ParseCSVLine(String s, char delimeter) {
	    int     i;
		char    ch;
		boolean in_cell;
		boolean cell_quoted;
		String  cell;
		Vector  result;

        in_cell     = true;
		cell_quoted = false;
		cell        = new String("");
		result      = new Vector();
		for (i = 0; i < s.length(); i++) {
		    ch = s.charAt(i);
            if (ch == '\"') {
                if (in_cell) {
                    if (cell_quoted) {
                        // Inside a quoted field a doubled quote is one literal quote; the
                        // post-increment appends the first one and the loop step skips the second.
                        if (i + 1 < s.length()) {
                            if (s.charAt(i + 1) == '\"') {
                                cell += s.charAt(i++);
                            }
                            else {
                                // Any other quote closes the quoted field, and the cell is stored
                                // at once rather than at the next delimiter.
                                result.addElement(cell);
                                cell        = new String("");
                                in_cell     = false;
                                cell_quoted = false;
                            }
                        }
                        else {
                            // A quote as the last char of the line also closes the field.
                            result.addElement(cell);
                            cell        = new String("");
                            in_cell     = false;
                            cell_quoted = false;
                        }
                    }
                    else {
                        // A quote opens quoting only as the first char of a cell; later in an
                        // unquoted cell it is kept as text, so a"b stays a"b.
                        if (cell.length() == 0) {
                            cell_quoted = true;
                        }
                        else {
                            cell += s.charAt(i);
                        }
                    }
                }
            }
            else
            if (ch == delimeter) {
                if (in_cell) {
                    if (cell_quoted) {
                        cell += s.charAt(i);
                    }
                    else {
                        result.addElement(cell);    
				        cell = new String("");
                    }
                }
                else {
                    // After a closed quoted field the delimiter only starts the next cell, because
                    // that field was already stored.
                    in_cell = true;
                }
            }
            else {
                cell += s.charAt(i);
            }
		}
		
		// check if in cell at the end of the string and add cell to collection
		if (in_cell) {
            result.addElement(cell);
		}
		
		return result; 
	}
	
	
	/**
	 * Must run before each export or import; otherwise a stop left over from an earlier run makes
	 * the next loop exit at once.
	 */
	public static synchronized void StartOperation() {
	    StopOperation = false;
	}


	public static synchronized void StopOperation() {
		StopOperation = true;
	}


	public static synchronized boolean OperationStopped() {
		return StopOperation;
	}

	
	/**
	 * Writes five quoted fields per row (date, wallet, category, amount, comment), each row ending
	 * in CRLF, and returns how many rows were written. A transaction whose wallet or category is
	 * not found is skipped and not counted. Stopping early still writes the rows built so far. Any
	 * failure is rethrown only after the stream and connection are closed.
	 */
	public static int ExportToCSV(String root_name, String file_name, int wallet_id, Calendar month, char delimiter, Alert progress_alert) throws Exception {
	    int                 exported_records;
		Exception           exception; 
		FileConnection      file;
        OutputStream        stream;
		Vector              transactions;
		TransactionClass    transaction;
        WalletClass         wallet;
        CategoryClass       category;
		String              date;
		String              wallet_name;
		String              category_name;
		String              amount;
		String              comment;
		String              csv;
		Gauge               progress;
		int                 i;
        
        exported_records = 0;
		exception        = null;
        file             = null;
        stream           = null;
        try {
            transactions = TransactionStorageClass.GetListFilteredByWalletIdMonthSortedByDate(wallet_id, month);
            // Gauge range is the transaction count plus one; the loop sets it to the current row
            // index.
            progress     = new Gauge(null, false, transactions.size() + 1, 0);
			progress_alert.setIndicator(progress);
			csv = new String("");
            for (i = 0; i < transactions.size() && !OperationStopped(); i++) {
                transaction = (TransactionClass) transactions.elementAt(i);
                wallet      = WalletStorageClass.Get(transaction.GetWalletId());
                category    = CategoryStorageClass.Get(transaction.GetCategoryId());
                if (wallet != null &&  category != null) {
				    date          = EscapeQuotes(UtilClass.FormatDate(transaction.GetDate()));
					wallet_name   = EscapeQuotes(wallet.GetName());
					category_name = EscapeQuotes(category.GetName());
					amount        = EscapeQuotes(UtilClass.MoneyToString(transaction.GetAmount()));
					comment       = EscapeQuotes(transaction.GetComment());
					csv          += "\"" + date + "\"" + delimiter + "\"" + wallet_name + "\"" + delimiter + "\"" + category_name + "\"" + delimiter + "\"" + amount + "\"" + delimiter + "\"" + comment + "\"\r\n";
					
					exported_records++;
                }
				progress.setValue(i);
            }
			
			// The .csv suffix is added unless the name already ends with it in any letter case:
			// data.CSV is kept, data becomes data.csv. root_name is joined to the name with no
			// separator added.
			if (file_name.toLowerCase().endsWith(".csv")) {
				file = (FileConnection) Connector.open("file:///" + root_name + file_name, Connector.READ_WRITE);
			}
			else {
				file = (FileConnection) Connector.open("file:///" + root_name + file_name + ".csv", Connector.READ_WRITE);
			}
            // An existing file is cut to zero length first, so shorter output leaves no old bytes
            // at its end.
            if (file.exists()) {
                file.truncate(0);
            }
            else {
                file.create();
            }
            stream = file.openDataOutputStream();
            stream.write(csv.getBytes(CSV_ENCODING));
        }
        catch (Exception ex) {
            exception = ex;
		}
		finally {
            // Close errors are swallowed so they cannot replace the first exception, which is
            // rethrown below.
            if (stream != null) {
                try {
					stream.close();
				}
				catch (Exception ex) {
				}
			}
			if (file != null) {
                try {
                    file.close();
                }
                catch (Exception ex) {
                }
			}
        }
		
		if (exception != null) {
            throw exception;
		}
		
		return exported_records;
	}
	
	
	/**
	 * Returns {imported, errors}. A line with other than four or five cells adds one error, as
	 * does a line whose parsing or storage step throws, and the loop moves on. Failures outside
	 * the per-line handling, such as opening or reading the file, abort the import. A four-cell
	 * line gets an empty comment; rows written by ExportToCSV have five cells.
	 */
	public static int[] ImportFromCSV(String root_name, String file_name, char delimiter, Alert progress_alert) throws Exception {
	    int                 imported_records;
		int                 import_errors;
		Exception           exception; 
		FileConnection      file;
		InputStream         stream;
		InputStreamReader   stream_reader;
		StringBuffer        buffer;
		char[]              buf;
		int                 chars_readed;
		Vector              csv;
		Vector              csv_row;
		WalletClass         wallet;
        CategoryClass       category;
		String              date_string;
		Date                date;
		String              wallet_name;
		String              category_name;
		String              amount_string;
		long                amount;
		String              comment;
		int                 wallet_id;
		int                 category_id;
        Gauge               progress;
		
		int[]               result;
		int                 i;
        
        imported_records = 0;
        import_errors    = 0;
		exception        = null;
        file             = null;
        stream           = null;
		stream_reader    = null;
		wallet           = null;
        category         = null;
        try {
			if (file_name.toLowerCase().endsWith(".csv")) {
				file = (FileConnection) Connector.open("file:///" + root_name + file_name, Connector.READ);
			}
			else {
				file = (FileConnection) Connector.open("file:///" + root_name + file_name + ".csv", Connector.READ);
			}
            stream        = file.openDataInputStream();
			stream_reader = new InputStreamReader(stream, CSV_ENCODING);
			
			// read CSV file
			buffer = new StringBuffer();
			buf = new char[BUF_SIZE];
			// read returns -1 at end of stream, and a chunk may be shorter than BUF_SIZE, so only
			// chars_readed chars are appended.
			while ((chars_readed = stream_reader.read(buf, 0, BUF_SIZE)) != -1) {
			    buffer.append(buf, 0, chars_readed);
			}
			
			csv          = UtilClass.SplitToLines(buffer.toString());
            progress     = new Gauge(null, false, csv.size() + 1, 0);
			progress_alert.setIndicator(progress);
			
			// add readed records to storages
            for (i = 0; i < csv.size() && !OperationStopped(); i++) {
			    csv_row = ParseCSVLine((String) csv.elementAt(i), delimiter);
				if (csv_row.size() == 4 || csv_row.size() == 5) {
				    try {
					    date_string     = (String) csv_row.elementAt(0);
					    // Date and amount are parsed before any wallet or category lookup, so if
					    // either parse throws, nothing is added to storage for that line.
					    date            = UtilClass.ParseDate(date_string);
					    wallet_name     = (String) csv_row.elementAt(1);
					    category_name   = (String) csv_row.elementAt(2);
					    amount_string   = (String) csv_row.elementAt(3);
					    amount          = UtilClass.StringToMoney(amount_string);
					    if (csv_row.size() == 5) {
					        comment     = (String) csv_row.elementAt(4);
					    }
						else {
						    comment = "";
						}
						
						// get or add wallet
						wallet = WalletStorageClass.SearchByName(wallet_name);
						if (wallet == null) {
						    WalletStorageClass.Add(new WalletClass(wallet_name));
							wallet = WalletStorageClass.SearchByName(wallet_name);
							if (wallet != null) {
							    wallet_id = wallet.GetId();
							}
							else {
							    throw new Exception("Error adding wallet");
							}
						}
						else {
						    wallet_id = wallet.GetId();
						}
						
						// get or add category
						category = CategoryStorageClass.SearchByName(category_name);
						if (category == null) {
						    CategoryStorageClass.Add(new CategoryClass(category_name));
							category = CategoryStorageClass.SearchByName(category_name);
							if (category != null) {
							    category_id = category.GetId();
							}
							else {
							    throw new Exception("Error adding category");
							}
						}
						else {
						    category_id = category.GetId();
						}
						
						TransactionStorageClass.Add(new TransactionClass(wallet_id, category_id, amount, date, comment));
						
						imported_records++;
                    }
                    catch (Exception ex) {
					    import_errors++;
					}
                }
                else {
				    import_errors++;
				}
				progress.setValue(i);
            }
        }
        catch (Exception ex) {
            exception = ex;
		}
		finally {
            if (stream_reader != null) {
                try {
				    stream_reader.close();
				}
				catch (Exception ex) {
				}
			}
            if (stream != null) {
                try {
				    stream.close();
				}
				catch (Exception ex) {
				}
			}
			if (file != null) {
                try {
                    file.close();
                }
                catch (Exception ex) {
                }
			}
        }
		
		// Rethrown only after the reader, stream and connection were all closed.
		if (exception != null) {
            throw exception;
		}
		
		result    = new int[2];
		result[0] = imported_records;
		result[1] = import_errors;
		return result;
	}
		
}
