/*
 * Holds one contact's display name, lowercased key, priority and set of resource strings, plus a
 * data blob and a hash string. The blob and the hash are persisted through RecordStoreCache, the
 * blob under the key and the hash under the key plus "hash". The constructor reloads both stored
 * values, and setData and setHash write through to the store, deleting the entry on null. Name,
 * description, priority and data changes notify the single listener. The dirty flag lets a reader
 * tell whether data changed since its last getData.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class Contact {
	private String name;
	public String key;
	private String description = null;
	private int priority;
	public Vector resources;
	/**
	 * Mirrors resources.size() after every addResource/removeResource; writing resources directly leaves it stale.
	 */
	public int resourceCount = 0;
	
	public EventListener listener = null;
	public boolean dirty = true;
	
	public String hash = null;
	private byte[] data;
	
	public final static String[] statusNames = {
		"Offline", "Idle", "Idle", "Busy", "Available"
	};
	
	public Contact(String aName, String aJid) {
		name = aName;
		key = aJid.toLowerCase();
		priority = 0;
		resources = new Vector();
		
		// Runs while listener is still null, so this load raises no event.
		loadStored();
	}
	
	private synchronized void fireChanged() {
		if (listener != null)
			listener.handle(this, null);
	}
	
	// Properties
	
	public String getName() {
		return name;
	}
	
	public void setName(String val) {
		name = val;
		fireChanged();
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String val) {
		description = val;
		fireChanged();
	}
	
	public int getPriority() {
		return priority;
	}
	public void setPriority(int val) {
		priority = val;
		fireChanged();
	}
	
	private void loadStored() {
		data = RecordStoreCache.load(key.getBytes());
		byte[] b = RecordStoreCache.load((key + "hash").getBytes());
		
		if (b != null) {
			hash = new String(b, 0, b.length);
		}
		
		fireChanged();
	}
	
	/**
	 * Lower priority values come first; on equal priority the contact whose name compares greater
	 * precedes, e.g. "Bob" before "Alice".
	 */
	public boolean precedes(Contact c) {
		if (priority != c.priority) {
			return priority < c.priority;
		}
		
		return name.compareTo(c.name) > 0;
	}
	
	public void addResource(String resource) {
		// Duplicates are ignored, so each resource appears at most once.
		if (resources.contains(resource) == false) {
			resources.addElement(resource);
			resourceCount = resources.size();
		}
	}
	
	public void removeResource(String resource) {
		resources.removeElement(resource);
		resourceCount = resources.size();
	}
	
	/**
	 * A failed save is ignored, so the in-memory data can differ from the stored copy; null
	 * removes the stored record instead.
	 */
	public void setData(byte[] data) {
		this.data = data;
		
		if (data != null) {
			try {
				RecordStoreCache.save(key.getBytes(), data);
			} catch (RecordStoreException ex) { }
		} else {
			RecordStoreCache.delete(key.getBytes());
		}
		
		dirty = true;
		fireChanged();
	}
	
	public void setHash(String hash) {
		this.hash = hash;
		
		if (hash != null) {
			try {
				RecordStoreCache.save((key + "hash").getBytes(), hash.getBytes());
			} catch (RecordStoreException ex) { }
		} else {
			RecordStoreCache.delete((key + "hash").getBytes());
		}
	}
	
	/**
	 * Clears dirty, so hasFreshData stays false until the next setData.
	 */
	public byte[] getData() {
		dirty = false;
		return data;
	}
	
	public boolean hasFreshData() {
		return data != null && dirty;
	}
	
	/**
	 * Drops everything from the first slash and lowercases, e.g. "Bob/phone" becomes "bob", the
	 * same form the constructor uses for key.
	 */
	public static String normalizeName(String who) {
		int slashPos = -1;
		
		if ((slashPos = who.indexOf("/")) != -1) {
			return who.substring(0, slashPos).toLowerCase();
		} else {
			return who.toLowerCase();
		}
	}
	
}
