/*
 * A setting record holding an id and boolean, int and string values, converted to and from a byte
 * array with DataOutputStream and DataInputStream. The two methods use the same fixed order: int
 * id, boolean, int, UTF string.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//* Setting record: the setting id is stored inside the record with its boolean, int and string values
public class SettingClass
{
	/**
	 * The id is written into the record itself, so it travels with the values.
	 */
	private int Id;
	private boolean BoolValue;
	private int IntValue;
	private String StringValue;
	
	public SettingClass(int id, boolean bool_value, int int_value, String string_value)
	{
		Id = id;
		BoolValue = bool_value;
		IntValue = int_value;
		StringValue = string_value;
	}
	
	// Reads the fields in the order ToByteArray writes them
	public SettingClass(byte[] record) throws IOException
	{
		DataInputStream data_stream = new DataInputStream(new ByteArrayInputStream(record));
		
		Id = data_stream.readInt();
		BoolValue = data_stream.readBoolean();
		IntValue = data_stream.readInt();
		StringValue = data_stream.readUTF();
	}
	
	public int GetId()
	{
		return Id;
	}
	
	public int GetIntValue()
	{
		return IntValue;
	}
	
	public String GetStringValue()
	{
		return StringValue;
	}
	
	public byte[] ToByteArray() throws IOException
	{
		ByteArrayOutputStream byte_stream = new ByteArrayOutputStream();
		DataOutputStream data_stream = new DataOutputStream(byte_stream);
		
		data_stream.writeInt(Id);
		data_stream.writeBoolean(BoolValue);
		data_stream.writeInt(IntValue);
		// writeUTF writes a two-byte length before the string, which lets readUTF find its end; an
		// encoding over 65535 bytes throws UTFDataFormatException.
		data_stream.writeUTF(StringValue);
		return byte_stream.toByteArray();
	}
}
