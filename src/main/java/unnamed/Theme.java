/*
 * Serializes a kind-0 media entry that holds a name, a loop flag and data bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Theme extends MediaEntry {

	public Theme(String name, byte[] data, boolean repeat) {
		this.kind = 0;
		this.loop = repeat;
		this.data = data;
		this.name = name;
	}

	public Theme() {
		this.kind = 0;
		this.loop = false;
	}
	
	/**
	 * Writes source, description, name, loop flag, data length and data, and returns null if
	 * writing fails with an IOException.
	 */
	public byte[] serialize() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bout);
		try {
			dos.writeUTF(source);
			dos.writeUTF(description);
            dos.writeUTF(name);
			dos.writeBoolean(loop);
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			bout.flush();
			return bout.toByteArray();
		} catch (IOException e) {
			return null;
		}
		finally {
			try {dos.close();} catch (IOException e) {}
			try {bout.close();} catch (IOException e) {}
		}
	}

	/**
	 * Reads name, loop flag, a length and that many data bytes; any failure, including a short
	 * buffer, surfaces as an IOException.
	 */
	public Theme(byte[] buffer) throws IOException {
		this.kind = 0;
		ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bin);
		try {
            name = dis.readUTF();
			loop = dis.readBoolean();
			data = new byte[dis.readInt()];
			dis.readFully(data);
		} catch (Throwable t) {
			throw new IOException("Wrong format: can't read Theme");
		}
	}

}
