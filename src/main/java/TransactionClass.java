import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * A transaction is stored as wallet id, category id, amount in hundredths, date in milliseconds
 * and comment. The id is the record-store id, and 0 marks one not yet stored.
 */
public class TransactionClass {

	private int Id;
	private int WalletId;
	private int CategoryId;
	private long Amount;
	private Date TransactionDate;
	private String Comment;
	
	public TransactionClass(int wallet_id, int category_id, long amount, Date date, String comment) {
		Id = 0;
		WalletId = wallet_id;
		CategoryId = category_id;
		Amount = amount;
		TransactionDate = date;
		Comment = comment;
	}
	
	/**
	 * Reads the fields in the order ToByteArray writes them: two ints, two longs, then a UTF
	 * string. A record that is too short throws EOFException.
	 */
	public TransactionClass(int record_id, byte record[]) throws IOException {
		DataInputStream data_stream = new DataInputStream(new ByteArrayInputStream(record));
		
		Id = record_id;
		WalletId = data_stream.readInt();
		CategoryId = data_stream.readInt();
		Amount = data_stream.readLong();
		// The date is stored as epoch milliseconds.
		TransactionDate = new Date(data_stream.readLong());
		Comment = data_stream.readUTF();
	}
	
	public int GetId() {
		return Id;
	}
	
	public int GetWalletId() {
		return WalletId;
	}
	
	public int GetCategoryId() {
		return CategoryId;
	}
	
	public long GetAmount() {
		return Amount;
	}
	
	public Date GetDate() {
		return TransactionDate;
	}
	
	public String GetComment() {
		return Comment;
	}
	
	/**
	 * The byte layout must match the record constructor.
	 */
	public byte[] ToByteArray() throws IOException {
		ByteArrayOutputStream byte_stream = new ByteArrayOutputStream();
		DataOutputStream data_stream = new DataOutputStream(byte_stream);
		
		data_stream.writeInt(WalletId);
		data_stream.writeInt(CategoryId);
		data_stream.writeLong(Amount);
		data_stream.writeLong(TransactionDate.getTime());
		// writeUTF throws UTFDataFormatException when the comment encodes to more than 65535
		// bytes.
		data_stream.writeUTF(Comment);
		return byte_stream.toByteArray();
	}
	
}
