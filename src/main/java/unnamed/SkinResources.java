package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public class SkinResources
extends AppResources
{
    public TarReader store;
    public String label;
    public boolean enabled = true;
    
    public static boolean loaded = false;

    /**
     * Write the values of a given Theme to RMS.
     * @param r A Theme instance to store to the RMS.
     * @return A reference to the Tar archive represented by the given Theme, for use with SkinResources.
     * @throws RuntimeException
     * @throws OutOfMemoryError
     * @throws IOException
     */
    public static TarReader saveSettings(Theme r) throws RuntimeException, OutOfMemoryError, IOException
    {
        // The archive is wrapped before anything is written, so a TarReader that fails to parse
        // leaves the stored records untouched.
        TarReader tr = new TarReader(r.data);
        try
        {
            // The archive, enabled flag and label are saved in three separate writes; a failure
            // partway leaves earlier records written and later ones stale.
            RecordStoreCache.save("ic$i09", r.data);
            RecordStoreCache.save("&kcw1q", (r.loop ? "1" : "0").getBytes());
            RecordStoreCache.save("oxew98", r.name.getBytes("UTF-8"));
        }
        catch (RecordStoreException e)
        {
            // Store failures are rethrown as an unchecked RuntimeException with no message or
            // cause.
            throw new RuntimeException();
        }
        return tr;
    }

    /**
     * Whether the stored theme is to be used from the next start.
     */
    public static boolean isEnabled()
    {
        byte[] enabledBytes = RecordStoreCache.load("&kcw1q");
        return enabledBytes != null && enabledBytes.length > 0 && enabledBytes[0] == "1".getBytes()[0];
    }

    public static void setEnabled(boolean enabled)
    {
        try
        {
            RecordStoreCache.save("&kcw1q", (enabled ? "1" : "0").getBytes());
        }
        catch (RecordStoreException e)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Retrieve a String representation of the human readable skin name from the RMS.
     * @return A String representation of the human readable skin name if it exists in the RMS, otherwise null.
     */
    public static String readLabel()
    {
        try
        {
            // Decoded as UTF-8, the charset saveSettings writes it in.
            return new String(RecordStoreCache.load("oxew98"), "UTF-8");
        }
        catch (Throwable e)
        {
            // Ignore!
        }
        // Any failure, including a missing record, yields null rather than an exception.
        return null;
    }

    /**
     * Initialize a new SkinResources instance from values previously stored to the RMS.
     * @throws RuntimeException Thrown when reading the stored entries fails.
     */
    public SkinResources() throws RuntimeException
    {
        super();
        try
        {
            byte[] labelBytes = RecordStoreCache.load("oxew98");
            try
            {
                label = new String(labelBytes, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // The platform default charset is the fallback when UTF-8 is unsupported.
                label = new String(labelBytes);
            }
            store = new TarReader(RecordStoreCache.load("ic$i09"));
            byte[] enabledBytes = RecordStoreCache.load("&kcw1q");
            // Only the first byte is compared with '1'; an empty record throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            enabled = enabledBytes[0] == "1".getBytes()[0];
        }
        catch (IOException e)
        {
            // Only IOException is converted; other failures from loading propagate unchanged.
            throw new RuntimeException();
        }
    }

    public InputStream openStream()
    {
        return open("joker.properties");
    }

    public InputStream open(String filename)
    {
        try
        {
            // Any lookup failure for the entry, including a null store, falls back to the base
            // class resource.
            return new ByteArrayInputStream(store.getArchive(), store.getOffset(filename), store.getSize(filename));
        }
        catch (Exception e)
        {
            return super.open(filename);
        }
    }

    public InputStream openBuffer()
    {
        try
        {
            return new ByteArrayInputStream(store.getArchive(), store.getOffset("styles.xml"), store.getSize("styles.xml"));
        }
        catch (Exception e)
        {
            // Clearing store makes every later lookup on this instance fail and fall back to the
            // base class.
            store = null;
            return super.openBuffer();
        }
    }

    public byte[] readBytes(boolean thumbnail)
    {
        try
        {
            // With thumbnail true the thumbnail entry is read, otherwise the full-size image.
            return readEntry(store, thumbnail ? "background_thumb.jpg" : "background.jpg");
        }
        catch (IOException e)
        {
            // A missing or unreadable entry falls back to the base class bytes; an empty entry
            // returns null instead.
            return super.readBytes(thumbnail);
        }
    }

    public Image loadImage(String filename) throws IllegalArgumentException, IOException
    {
        try
        {
            return Image.createImage(store.getArchive(), store.getOffset(filename), store.getSize(filename));
        }
        catch (Exception e)
        {
            return super.loadImage(filename);
        }
    }

    /**
     * Copies one archive entry into its own array, returning null when the entry size is zero or
     * negative.
     */
    private static byte[] readEntry(TarReader store, String filename) throws IOException
    {
        try
        {
            int offset = store.getOffset(filename);
            int size = store.getSize(filename);
            if (size <= 0)
            {
                return null;
            }
            else
            {
                byte[] bytes = new byte[size];
                System.arraycopy(store.getArchive(), offset, bytes, 0, size);
                return bytes;
            }
        }
        catch (Throwable e)
        {
            // Any failure, including out-of-range offsets or a null store, is reported as
            // IOException.
            throw new IOException();
        }
    }
}
