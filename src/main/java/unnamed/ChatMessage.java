/*
 * Holds one chat message: its sender, text and creation time, plus optional attachment bytes, MIME
 * type, recipient, subject and file details. The constructor stamps the current time and
 * precomputes a search key from the sender through Contact.normalizeName. getTypeLabel and
 * decodeThumbnail turn the attachment fields into a display label and an image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ChatMessage {
	private String source;
	private String text;
	private boolean enabled = true;
	public int priority = 0;
	private long timestamp;
	public int type = 0;
	public byte[] imageData = null;
	public String mimeType;
	private String recipient = null;
	private int flags = 0;
	private String subject = null;
	public Image thumbnail = null;
	/**
	 * Set once from the sender in the constructor; source has no setter, so the two stay
	 * consistent.
	 */
	private String searchKey;
	public int size = 0;
	private boolean fileMessage = false;
	private String fileId;
	private String fileName;

	public ChatMessage(String source) {
		this.source = new String(source);
		this.searchKey = Contact.normalizeName(source);
		// Text starts empty rather than null, so equals can call text.equals without a null check.
		this.text = "";
		this.timestamp = System.currentTimeMillis();
	}

	public void setText(String text) {
		this.text = new String(text);
	}

	public String getSource() {
		return source;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public String getText() {
		return text;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Prefixes are checked in order, and a null or unmatched MIME type gives "unknown"; e.g.
	 * "audio/amr" gives "Audio message".
	 */
	public String getTypeLabel() {
		if (mimeType == null) {
			return "unknown";
		} else {
			if (mimeType.startsWith("image/")) {
				return "Photo";
			} else if (mimeType.startsWith("audio/")) {
				return "Audio message";
			} else if (mimeType.startsWith("binary/postcard")) {
				return "Postcard";
			}
			return "unknown";
		}
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public Image decodeThumbnail() {
		// Only type 1 messages with non-empty data are decoded, and any decoding failure yields
		// null instead of propagating.
		if (imageData != null && imageData.length != 0 && type == 1) {
			try {
				return Image.createImage(imageData, 0, imageData.length);
			} catch (Throwable e) {
				return null;
			}
		}
		return null;
	}

	public void setFileMessage(boolean fileMessage) {
		this.fileMessage = fileMessage;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean equals(Object obj) {
		if (obj != null && (obj instanceof ChatMessage)) {
			ChatMessage other = (ChatMessage) obj;
			// Because && binds tighter than ||, this is true for the same object, or when text,
			// timestamp, sender and priority match and both hold the very same imageData array
			// (not merely equal contents).
			return super.equals(obj) || this.text.equals(other.text)
					&& this.timestamp == other.timestamp
					&& this.source.equals(other.source)
					&& this.priority == other.priority
					&& this.imageData == other.imageData;
		} else {
			return false;
		}
	}

	public String toString() {
		return new StringBuffer().append("MSG: txt=").append(text).toString();
	}
}
