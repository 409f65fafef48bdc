/*
 * Sound entry whose serialize writes the name, loop flag, MIME type, a four-byte data length and
 * the data bytes; the byte-array constructor reads them back in the same order. Other MediaEntry
 * fields are not written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SoundEntry extends MediaEntry {
    public String mimeType;

    public SoundEntry() {
        // Both constructors fix kind at 2, because it is not stored in the bytes.
        kind = 2;
        loop = false;
    }

    /**
     * Reads a sound entry from its serialized form.
     *
     * @param aBytes serialized entry
     */
    public SoundEntry(byte[] aBytes) throws IOException {
        kind = 2;
        ByteArrayInputStream bais = new ByteArrayInputStream(aBytes);
        DataInputStream in = new DataInputStream(bais);
        try {
            name = in.readUTF();
            loop = in.readBoolean();
            mimeType = in.readUTF();
            int size = in.readInt();
            data = new byte[size];
            // readFully throws EOFException when fewer than size bytes remain; any IOException is
            // rethrown with a format message.
            in.readFully(data);
        } catch (IOException ex) {
            throw new IOException("Wrong format: can't read Sound: " + ex.getMessage());
        }
    }

    public byte[] serialize() {
        ByteArrayOutputStream bstr = new ByteArrayOutputStream();
        DataOutputStream str = new DataOutputStream(bstr);
        try {
            str.writeUTF(name);
            str.writeBoolean(loop);
            str.writeUTF(mimeType);
            str.writeInt(data.length);
            str.write(data);
            str.flush();
            bstr.flush();
            return bstr.toByteArray();
        } catch (IOException ex1) {
        } finally {
            try {
                str.close();
            } catch (IOException ex3) {
            }
            try {
                bstr.close();
            } catch (IOException ex2) {
            }
        }
        // Reached only after a write failed.
        return null;
    }
}
