/*
 * A wallet with a record id and a name. Its stored form is only the name written by writeUTF,
 * which the byte-array constructor reads back; the id comes from the record store and is set by
 * WalletStorageClass.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WalletClass {

	private int Id;
	private String Name;
	
	public WalletClass(String name) {
		// Stays 0 until storage assigns a record id.
		Id = 0;
		Name = name;
	}
	
	public WalletClass(int id, byte record[]) throws IOException {
		DataInputStream data_stream = new DataInputStream(new ByteArrayInputStream(record));
		
		Id = id;
		Name = data_stream.readUTF();
	}

	public void SetId(int id) {
		Id = id;
	}
	
	public int GetId() {
		return Id;
	}
	
	public String GetName() {
		return Name;
	}
	
	public byte[] ToByteArray() throws IOException {
		ByteArrayOutputStream byte_stream = new ByteArrayOutputStream();
		DataOutputStream data_stream = new DataOutputStream(byte_stream);
		
		data_stream.writeUTF(Name);
		return byte_stream.toByteArray();
	}
	
}
