/*
 * Keeps a string-keyed byte store in one persistent MIDP record store, shared statically by the
 * whole program. Each entry is two records in a row: the key bytes plus a trailing 0, then the
 * value bytes plus a trailing 1, so the value's record id is the key's id plus one. An in-memory
 * Hashtable maps each key string to its value record id and is rebuilt from the key records when
 * the store opens with an empty index. Save and delete reopen the store on demand and close it
 * when they finish, load closes it after reading a found key, and one shared lock serializes
 * access.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreCache {

    /**
     * Null whenever the store is closed; the operations below reopen it as needed.
     */
    private static RecordStore store = null;
    /**
     * Maps key text to value record id; it survives closes, so reopening rebuilds it only when it
     * is null or empty.
     */
    public static Hashtable index = null;

    public static final Object lock = new Object();
    private static String storeName = "rmsstorage2";

    /**
     * Opens the store, creating it on first use, only when it is closed; any failure, including
     * one while rebuilding the index, closes the store and surfaces as a RecordStoreException.
     */
    public static void openStore() throws RecordStoreException {
        synchronized (lock) {
            if (store == null) {
                try {
                    store = RecordStore.openRecordStore(storeName, true);
                    if (index == null || index.size() == 0) {
                        rebuildIndex();
                    }
                } catch (Throwable e) {
                    closeStore();
                    throw new RecordStoreException(e.getMessage());
                }
            }
        }
    }

    /**
     * Replaces the index by scanning only key records (last byte 0) and storing each one's id plus
     * one, so key "a" in record 5 maps to 6; the store must already be open.
     */
    public static void rebuildIndex() throws RecordStoreException {
        index = new Hashtable();

        RecordEnumeration keyEnum = store.enumerateRecords(new KeyRecordFilter(), null, false);
        try {
            String key;
            byte[] ser, keySer;
            int ix;
            while (keyEnum.hasNextElement()) {
                ix = keyEnum.nextRecordId();
                ser = store.getRecord(ix);
                // Drops the trailing flag byte to get the key text.
                keySer = new byte[ser.length - 1];
                System.arraycopy(ser, 0, keySer, 0, keySer.length);
                key = new String(keySer);
                ser = null;
                keySer = null;
                index.put(key, new Integer(ix + 1));
            }
        } finally {
            keyEnum.destroy();
        }
    }

    /**
     * Errors while closing are ignored; store becomes null either way, so the next call reopens
     * it.
     */
    public static void closeStore() {
        synchronized (lock) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Throwable e) {
            } finally {
                store = null;
            }
        }
    }

    public static void save(String key, byte[] val)
            throws RecordStoreException {

        // Keys become bytes in the platform default encoding, as in load(String), so both find the
        // same entry.
        save(key.getBytes(), val);
    }

    /**
     * Writes a new entry or overwrites an existing one, and closes the store afterwards in every
     * case.
     */
    public static void save(byte[] _key, byte[] val)
            throws RecordStoreException {

        boolean keyWritten = false;
        boolean valueWritten = false;

        int key_ix = -1;
        int val_ix = -1;

        if (store == null) {
            openStore();
        }

        try {
            synchronized (lock) {

                // Gives the value record id, or -1 for a key not yet stored.
                int existing_ix = findRecordId(_key);

                byte[] buf;
                buf = new byte[val.length + 1];
                // copy data; the extra last byte is the value type flag
                System.arraycopy(val, 0, buf, 0, val.length);
                // set last byte to 1 (meaning value is here)
                buf[buf.length - 1] = 1;

                // For an existing key only the value record is rewritten in place; the key record
                // stays as it is.
                if (existing_ix > 0) {
                    store.setRecord(existing_ix, buf, 0, buf.length);
                    keyWritten = true;
                    valueWritten = true;
                    key_ix = existing_ix - 1;
                    val_ix = existing_ix;

                } else {

                    byte[] key = new byte[_key.length + 1];
                    System.arraycopy(_key, 0, key, 0, _key.length);
                    key[key.length - 1] = 0;

                    synchronized (lock) {
                        key_ix = store.addRecord(key, 0, key.length);
                        if (key_ix > 0) {
                            keyWritten = true;
                        }

                        // The value counts as written only if it got the id the store predicted
                        // just before the add; with the key added just before it, that is normally
                        // the key id plus one, which the index relies on.
                        int correct_val_ix = store.getNextRecordID();
                        val_ix = store.addRecord(buf, 0, buf.length);
                        if (val_ix > 0) {
                            if (val_ix == correct_val_ix) {
                                valueWritten = true;
                            }
                        }
                    } // synchronized
                }
            } // synchronized
        } // outer try
        catch (Throwable e) {
            // Every failure surfaces as a RecordStoreException with the original message, after
            // the finally step below has run.
            throw new RecordStoreException(e.getMessage());
        } finally {
            // If the key record was written but the value was not, remove the key record; the
            // index changes only once the value is written
            if (keyWritten && !valueWritten && store != null && key_ix > 0) {
                store.deleteRecord(key_ix);
            } else if (valueWritten) {
                index.put(new String(_key), new Integer(val_ix));
            }
            closeStore();
        }
    }

    /**
     * Removes both records of an entry and its index entry; a missing key changes nothing, every
     * error is swallowed, and the store is closed in all cases.
     */
    public static void delete(byte[] key) {
        try {
            synchronized (lock) {
                int i = findRecordId(key);

                if (i > 0) {
                    openStore();
                    synchronized (lock) {
                        // The key record sits just before the value record whose id the index
                        // holds.
                        store.deleteRecord(i - 1);
                        store.deleteRecord(i);
                        index.remove(new String(key));
                    }
                }
            }
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
        } catch (Throwable e) {
        } finally {
            closeStore();
        }
    }

    /**
     * Answers from the index alone without reading records, opening the store first so that a
     * first call builds the index; returns the value record id, or -1 when the key is absent or
     * the store cannot open.
     */
    public static int findRecordId(byte[] key) {
        if (store == null) {
            try {
                openStore();
            } catch (Throwable e) {
                closeStore();
                return -1;
            }
        }
        Integer found = (Integer) index.get(new String(key));
        if (found != null) {
            return found.intValue();
        }
        return -1;
    }

    public static byte[] load(String key) {
        return load(key.getBytes());
    }

    /**
     * Returns the value without its flag byte, or null when the key is missing, the store cannot
     * open or the read fails.
     */
    public static byte[] load(byte[] key) {
        if (store == null) {
            try {
                openStore();
            } catch (RecordStoreException e) {
                return null;
            }
        }

        // The lookup and the read hold the lock, so a save or delete in another thread cannot
        // close the store between them.
        synchronized (lock) {
            int keyId = findRecordId(key);

            if (keyId > 0) {
                byte[] buf = null;
                try {
                    buf = store.getRecord(keyId);
                    if (buf != null && buf.length >= 1) {
                        byte[] rec = new byte[buf.length - 1];
                        System.arraycopy(buf, 0, rec, 0, rec.length);
                        buf = null;
                        return rec;
                    }
                    return null;
                } catch (Throwable e) {
                    return null;
                } finally {
                    // The store closes only after a found key was read; a miss leaves it open.
                    closeStore();
                }
            }
            return null;
        }
    }
}
