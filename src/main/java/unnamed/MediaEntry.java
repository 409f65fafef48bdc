package unnamed;

/**
 * Base class of a serializable media entry.
 */
public abstract class MediaEntry {
    /**
     * Raw media payload; subclasses write it after their own header fields.
     */
    public byte[] data;
    public String name;
    public String category;
    public boolean loop;
    public int kind;
    public String source;
    public String description;

    public MediaEntry() {
    }

    /**
     * Returns the entry as bytes, or null if writing fails.
     */
    public abstract byte[] serialize();
}
