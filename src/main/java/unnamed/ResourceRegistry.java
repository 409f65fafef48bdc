package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class ResourceRegistry {
    /**
     * Each of the six byte arrays names the stored record for one list, and each keys store name
     * is the matching names store name with one trailing character added.
     */
    private static final byte[] typeOneNamesStore = "Seroife11".getBytes();
    private static final byte[] typeTwoNamesStore = "Seroife12".getBytes();
    private static final byte[] typeZeroNamesStore = "Seroife10".getBytes();
    private static final byte[] typeOneKeysStore = "Seroife11i".getBytes();
    private static final byte[] typeTwoKeysStore = "Seroife12i".getBytes();
    private static final byte[] typeZeroKeysStore = "Seroife10i".getBytes();
    /**
     * These lists are read and changed from several methods. readList and writeList do their bulk
     * copy inside lock, while the single contains and addElement calls rely on Vector's own
     * per-call synchronization.
     */
    private static Vector typeOneNames = new Vector();
    private static Vector typeTwoNames = new Vector();
    private static Vector typeZeroNames = new Vector();
    private static Vector typeOneKeys = new Vector();
    private static Vector typeTwoKeys = new Vector();
    private static Vector typeZeroKeys = new Vector();
    private static final Object lock = new Object();
    /**
     * The array is indexed by kind, so any index outside 0..2 throws. readRecord and addResource
     * put the entry for a kind in front of the resource key to form the key of its stored body
     * record.
     */
    private static String[] keyPrefixes = new String[3];

    /**
     * A kind other than 0, 1 or 2 matches no branch, so nothing is written.
     */
    private static void persistNames(int k) {
        if (k == 2) {
            writeList(typeTwoNamesStore, typeTwoNames);
        } else {
            if (k == 1) {
                writeList(typeOneNamesStore, typeOneNames);
            } else {
                if (k == 0) {
                    writeList(typeZeroNamesStore, typeZeroNames);
                }
            }
        }
    }

    private static void persistKeys(int k) {
        if (k == 2) {
            writeList(typeTwoKeysStore, typeTwoKeys);
        } else {
            if (k == 1) {
                writeList(typeOneKeysStore, typeOneKeys);
            } else {
                if (k == 0) {
                    writeList(typeZeroKeysStore, typeZeroKeys);
                }
            }
        }
    }

    // Loads a stored list of strings (count followed by UTF entries) into the given vector.
    private static void readList(byte[] storeName, Vector vector) {
        // Entries go into a temporary vector first, so a truncated or corrupt record, which throws
        // and is swallowed below, leaves the target list unchanged.
        Vector loaded = new Vector();
        // A missing record returns null, which also leaves the list as it was.
        byte[] stored = RecordStoreCache.load(storeName);
        if (stored != null) {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(stored));
            try {
                int readInt = dataInputStream.readInt();
                for (int i = 0; i < readInt; i++) {
                    loaded.addElement(dataInputStream.readUTF());
                }
                // The contents are swapped under lock, so writeList never serializes a half-filled
                // list.
                synchronized (lock) {
                    vector.removeAllElements();
                    for (int j = 0; j < loaded.size(); j++) {
                        vector.addElement(loaded.elementAt(j));
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * This writes the format readList expects: an int count, then each string in modified UTF-8.
     * For example, ["a","bc"] becomes 4 count bytes, then 2+1 bytes, then 2+2 bytes. Any failure,
     * such as a non-String element, is swallowed and nothing is saved.
     */
    private static void writeList(byte[] storeName, Vector vector) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // The count and the elements are taken under the same lock, so the count matches the
            // entries written.
            synchronized (lock) {
                dataOutputStream.writeInt(vector.size());
                Enumeration elements = vector.elements();
                while (elements.hasMoreElements()) {
                    dataOutputStream.writeUTF((String) elements.nextElement());
                }
            }
            dataOutputStream.flush();
            dataOutputStream.close();
            RecordStoreCache.save(storeName, byteArrayOutputStream.toByteArray());
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
            }
        } catch (Throwable t) {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The method returns a copy, so changing the array leaves the registry untouched. An unknown
     * type gives an empty array, not null.
     */
    public static String[] getNames(int type) {
        Vector vector = namesVector(type);
        if (vector == null) {
            return new String[0];
        }
        String[] names = new String[vector.size()];
        vector.copyInto(names);
        Object released = null;
        return names;
    }

    public static String[] getKeys(int type) {
        Vector vector = keysVector(type);
        if (vector == null) {
            return new String[0];
        }
        String[] keys = new String[vector.size()];
        vector.copyInto(keys);
        Object released = null;
        return keys;
    }

    private static Vector namesVector(int type) {
        if (type == 2) {
            return typeTwoNames;
        }
        if (type == 0) {
            return typeZeroNames;
        }
        if (type == 1) {
            return typeOneNames;
        }
        return null;
    }

    private static Vector keysVector(int type) {
        if (type == 2) {
            return typeTwoKeys;
        }
        if (type == 0) {
            return typeZeroKeys;
        }
        if (type == 1) {
            return typeOneKeys;
        }
        return null;
    }

    /**
     * The serialized body is saved first, then the name and key are added to the kind's lists. A
     * list is persisted only when it actually grew, so adding the same resource again rewrites
     * just the body. The store is closed in finally whether or not a step throws.
     */
    public static void addResource(MediaEntry resource) throws RecordStoreException {
        try {
            RecordStoreCache.save(new StringBuffer().append(keyPrefixes[resource.kind]).append(resource.source).toString().getBytes(), resource.serialize());
            Vector vector = namesVector(resource.kind);
            if (!vector.contains(resource.name)) {
                vector.addElement(resource.name);
                persistNames(resource.kind);
            }
            Vector sources = keysVector(resource.kind);
            if (!sources.contains(resource.source)) {
                sources.addElement(resource.source);
                persistKeys(resource.kind);
            }
        } finally {
            RecordStoreCache.closeStore();
        }
    }

    /**
     * type must be 0..2, because a -1 from typeOf makes keyPrefixes[-1] throw
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] readRecord(String s, int type) {
        return RecordStoreCache.load(new StringBuffer().append(keyPrefixes[type]).append(s).toString().getBytes());
    }

    /**
     * name is resolved against the key lists, so it must be a known key. The body is then loaded,
     * parsed, decrypted with key, flagged through loop and stored back with addResource. The
     * method returns false for an unknown name or any failure. A null parse result fails when
     * decrypt dereferences it, and activate catches that.
     */
    public static boolean activate(String name, String key) {
        int type = typeOf(name);
        if (type == -1) {
            System.out.println("* type=-1");
            return false;
        }
        MediaEntry resource = null;
        try {
            resource = createResource(readRecord(name, type), type);
            Object released = null;
            decrypt(resource, key);
            // Setting loop after decrypting makes a later decrypt of the same entry skip its work.
            resource.loop = true;
            System.out.println(new StringBuffer().append("Activated resource: ").append(name).append(" using key: ").append("***").toString());
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        try {
            addResource(resource);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The key bytes are hashed to form the cipher key, and data is replaced only when process
     * returns non-null. Any error, including a null result, is rethrown as a RuntimeException
     * carrying the cause's message, which activate catches.
     */
    private static void decrypt(MediaEntry resource, String key) {
        System.out.println(new StringBuffer().append("Decrypting resource (").append(resource.name).append(") using key: ").append("***").toString());
        try {
            if (!resource.loop) {
                ByteData cipherKey = CipherUtil.computeHash(key.getBytes());
                byte[] decrypted = CipherUtil.process(resource.data, cipherKey);
                if (decrypted == null) {
                    throw new RuntimeException(new StringBuffer().append("Cannot decrypt, check key: ").append("***").toString());
                }
                resource.data = decrypted;
            }
        } catch (Throwable e) {
            throw new RuntimeException(new StringBuffer().append("Sorry, we cannot activate resource, error type CR occured. Details: ").append(e.getMessage()).toString());
        }
    }

    static {
        // The prefixes must be set before any record key is built.
        keyPrefixes[0] = "";
        keyPrefixes[1] = "";
        keyPrefixes[2] = "";
        // This runs once when the class loads, so the lists hold the stored state before any
        // public method reads them.
        readList(typeOneNamesStore, typeOneNames);
        readList(typeTwoNamesStore, typeTwoNames);
        readList(typeZeroNamesStore, typeZeroNames);
        readList(typeOneKeysStore, typeOneKeys);
        readList(typeTwoKeysStore, typeTwoKeys);
        readList(typeZeroKeysStore, typeZeroKeys);
    }

    /**
     * The kind chooses which entry class parses the bytes. An unknown kind, or an IOException
     * while parsing, gives null.
     */
    private static MediaEntry createResource(byte[] data, int type) {
        try {
            switch (type) {
                case 0:
                    return new Theme(data);
                case 1:
                    return new Wallpaper(data);
                case 2:
                    return new SoundEntry(data);
                default:
                    return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The lists are checked in the order 2, 1, 0, so a key found in several lists reports the
     * first match. -1 means the key is in none of them.
     */
    public static int typeOf(String key) {
        if (typeTwoKeys.contains(key)) {
            return 2;
        }
        if (typeOneKeys.contains(key)) {
            return 1;
        }
        if (typeZeroKeys.contains(key)) {
            return 0;
        }
        return -1;
    }

    /**
     * An unknown key gives -1, which readRecord rejects with an exception caught here, so the
     * method returns null. It also returns null when parsing fails.
     */
    public static MediaEntry findResource(String key) {
        try {
            int type = typeOf(key);
            return createResource(readRecord(key, type), type);
        } catch (Exception e) {
            return null;
        }
    }
}
