/*
 * Records an event for a normalized JID with its creation time, optionally carrying the message it
 * came from.
 */
package unnamed;

public class ChatEvent {

	public String jid;
	
	public long timestamp;
	
	public boolean armed = false;
	public long timeout = Long.MAX_VALUE;
	public ChatMessage message;
	
	public ChatEvent(ChatMessage m) {
		this(m.getSource());
		this.message = m;
	}
	
	public ChatEvent(String from) {
		this.jid = Contact.normalizeName(from);
		this.timestamp = System.currentTimeMillis();
	}
	
	/**
	 * Two events are equal when both JID and armed flag match; hashCode flips the sign of the JID
	 * hash for armed events to stay consistent with this.
	 */
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null) return false;
		if (!(o instanceof ChatEvent)) return false;
		
		return jid.equals(((ChatEvent)o).jid) && this.armed == ((ChatEvent)o).armed;
	}
	
	public int hashCode() {
		return (armed ? -1 : 1)*jid.hashCode();
	}
	
	/**
	 * Only armed events expire: with timestamp t and timeout 5000 this turns true at t+5000, and
	 * the default Long.MAX_VALUE timeout keeps it false.
	 */
	public boolean isExpired() {
		return armed && (System.currentTimeMillis() - timestamp) >= timeout;
	}
	
	public String toString() {
		return "Event: JID="+jid+(message==null? "msg=null" : message.toString());
	}
	
}
