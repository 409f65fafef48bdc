/*
 * Kind-1 media entry that carries separate image bytes beside its data bytes and is stored as a
 * byte array; its two static helpers read bytes from the application's wallpaper store.
 */
package unnamed;

import gotalk.GoTalkMobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Wallpaper extends MediaEntry {

	public byte[] imageBytes;

	/**
	 * Layout: source, category, description, name and loop flag, then the image bytes and the data
	 * bytes, each after its int length; the byte[] constructor reads the same order. Any throwable
	 * is printed and null is returned.
	 */
	public byte[] serialize() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bout);
		byte[] buffer = null;
		try {
			dos.writeUTF(source);
			dos.writeUTF(category);
			dos.writeUTF(description);
			dos.writeUTF(name);
			dos.writeBoolean(loop);
			dos.writeInt(imageBytes.length);
			dos.write(imageBytes, 0, imageBytes.length);
			dos.writeInt(data.length);
			dos.write(data, 0, data.length);
			dos.flush();
			dos.close();
			buffer = bout.toByteArray();
			bout.close();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			dos = null;
			bout = null;
		}
		return buffer;
	}

	public Wallpaper() {
		this.kind = 1;
	}

	/**
	 * Any read failure, such as a truncated buffer or a negative length, becomes an IOException.
	 */
	public Wallpaper(byte[] buffer) throws IOException {
		this.kind = 1;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(buffer));

			source = dis.readUTF();
			category = dis.readUTF();
			description = dis.readUTF();
			name = dis.readUTF();

			loop = dis.readBoolean();

			this.imageBytes = new byte[dis.readInt()];
			dis.readFully(imageBytes);

			data = new byte[dis.readInt()];
			dis.readFully(data);
			dis.close();
		} catch (Throwable t) {
			throw new IOException("Wrong format: can't read Wallpaper");
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Throwable t) {
				}
				dis = null;
			}
		}
	}

	/**
	 * The default and alternate helpers differ only in the flag passed to readBytes.
	 */
	public static byte[] getDefaultBytes() {
		return GoTalkMobile.instance.wallpaperStore.readBytes(true);
	}

	public static byte[] getAlternateBytes() {
		return GoTalkMobile.instance.wallpaperStore.readBytes(false);
	}

}
