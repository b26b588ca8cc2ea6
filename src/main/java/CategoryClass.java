/*
 * Holds a category name and its storage record id, and converts the name to and from the record's
 * bytes, a single string written with DataOutputStream.writeUTF.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CategoryClass {
    
    private int Id;
	
	private String Name;
	
	
	/**
	 * Id stays 0 until SetId gives it the id the storage assigned.
	 */
	public CategoryClass(String name) {
		Id   = 0;
		Name = name;
	}
	
	
	/**
	 * Reads back what ToByteArray wrote; the id is not in the bytes but comes from the record.
	 */
	public CategoryClass(int record_id, byte[] byte_array) throws IOException {
		DataInputStream data_stream;

		data_stream = new DataInputStream(new ByteArrayInputStream(byte_array));
		Id          = record_id;
		Name        = data_stream.readUTF();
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
        ByteArrayOutputStream byte_stream;
		DataOutputStream data_stream; 

		byte_stream = new ByteArrayOutputStream();
		data_stream = new DataOutputStream(byte_stream);
		data_stream.writeUTF(Name);
		return byte_stream.toByteArray();
	}

}
