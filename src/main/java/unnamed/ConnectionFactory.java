/*
 * Opens a stream connection to the server and returns it together with its output and input
 * streams. Direct sockets are tried first and HTTP tunnels second. The host and tunnel lists, the
 * socket failure count and the HTTP-only switch live in the shared application settings, which
 * openConnection reads and updates. It also sets the static tunnel URL on HttpTunnelConnection
 * before each tunnel attempt.
 */
package unnamed;

import gotalk.GoTalkMobile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public class ConnectionFactory {

	private int mode = 1;
	private int attempts = 0;
	private String address;
	
	/**
	 * Bits 1, 2 and 4 of type are the modes: a value with none of them is rejected, and so is one
	 * with both 2 and 4.
	 */
	public ConnectionFactory(String address, int type) {
		this.address = address;
		if ((type & 7) == 0)
			throw new IllegalArgumentException("Invalid mode");
		if ((type & 6) == 6) 
			throw new IllegalArgumentException("Not yet supported");
		this.mode = type;
		setMode(type);
	}
	
	public Object[] openConnection() throws IOException {
		Object conn = null;
		
		String host;
		boolean sio = false;
		
		// Bit 4 selects SIO, which decides which hosts in the list are usable.
		if ((this.mode & 4) == 4) sio = true;
		
		// An empty host list is seeded with two socket hosts and two matching tunnel URLs.
		if (GoTalkMobile.instance.settings.socketHosts.size() == 0) {
			GoTalkMobile.instance.settings.socketHosts.addElement("203.0.113.10:5224");
			GoTalkMobile.instance.settings.socketHosts.addElement("203.0.113.20:5224");
			GoTalkMobile.instance.settings.tunnelUrls.addElement("http://203.0.113.10/httptunnel/httpserver");
			GoTalkMobile.instance.settings.tunnelUrls.addElement("http://203.0.113.20/httptunnel/httpserver");
		}
        
		if (GoTalkMobile.instance.settings.httpOnly == false) {
			// Stops at the first socket that opens, or when the failure count kept in settings
			// passes 2. That count is only reset on success, so it carries over between calls:
			// once it has passed 2, each later call gives up after its first failed host.
			for (int i = 0; i < GoTalkMobile.instance.settings.socketHosts.size(); i++) {
				if (conn != null) break;
				host = (String) GoTalkMobile.instance.settings.socketHosts.elementAt(i);
				
				//sio:// hosts are only used in SIO mode, the others only without it.
				if (host.startsWith("sio://")) {
					if (!sio) continue; //we need TCP
					else host = host.substring(6); //skips "sio://"
				} else {
					if (sio) continue; //we need SIO
				}   
	
				StringBuffer s = new StringBuffer("socket://");
	
				s.append(host);
	
				try {
					conn = (SocketConnection) Connector.open(s.toString());
					GoTalkMobile.instance.settings.socketFailures = 0;
					break;
				} catch (Throwable e) {
					System.err.println("Error using socket: " + e.getMessage());
					
					GoTalkMobile.instance.settings.socketFailures++;
					if (GoTalkMobile.instance.settings.socketFailures > 2) break;
				}
			}
		}
			
		// Socket options are applied one at a time, and any option the device rejects is skipped.
		if (conn != null) {
			
			try {
				((SocketConnection)conn).setSocketOption(SocketConnection.DELAY, 0);
			} catch (Throwable t) {}
			try {
				((SocketConnection)conn).setSocketOption(SocketConnection.KEEPALIVE, 1);
			} catch (Throwable t) {}
			try {
				((SocketConnection)conn).setSocketOption(SocketConnection.LINGER, 5);
			} catch (Throwable t) {}
			try {
				((SocketConnection)conn).setSocketOption(SocketConnection.RCVBUF, 256);
			} catch (Throwable t) {}
			try {
				((SocketConnection)conn).setSocketOption(SocketConnection.SNDBUF, 256);
			} catch (Throwable t) {}
					
		}
		
		//will only get executed if above fails
		if (conn == null)
		{
			// Tunnel URL i is paired with socket host i, so the host list needs at least as many
			// entries as the URL list.
			for (int i = 0; i < GoTalkMobile.instance.settings.tunnelUrls.size(); i++) 
			{   
				if (conn != null) break;
				HttpTunnelConnection.tunnelUrl = (String) GoTalkMobile.instance.settings.tunnelUrls.elementAt(i);
				
				host = (String) GoTalkMobile.instance.settings.socketHosts.elementAt(i);
				StringBuffer s = new StringBuffer("socket://");
				
				s.append(host);
	
				try {
	
					conn = new HttpTunnelConnection(s.toString());
					((HttpTunnelConnection)conn).setPollTimeout(1);
					break;
				} catch (IOException e) {
					System.err.println("Error using HTTPsocket: " + e.getMessage());
					
					// When a tunnel fails, the same tunnel URL is retried with each other host in
					// turn.
					for (int j = 0; j < GoTalkMobile.instance.settings.socketHosts.size(); j++) {
						if (conn != null) break;
						
						if (i==j) //was already tried
							continue;
						
						host = (String) GoTalkMobile.instance.settings.socketHosts.elementAt(j);
						StringBuffer s2 = new StringBuffer("socket://");
						
						s2.append(host);
						try {
							conn = new HttpTunnelConnection(s2.toString());
							((HttpTunnelConnection)conn).setPollTimeout(1);
							break;
						} catch (IOException e1) {
							System.err.println("Error using socket: " + e1.getMessage());
						}
					}
				}
			}
		}
		
		// Every attempt failed: the caller hears it as an IOException.
		if (conn == null) throw new IOException();
		// The result holds the connection, the data output stream and the input stream, in that
		// order.
		DataOutputStream dos = ((StreamConnection)conn).openDataOutputStream();
		InputStream dis = ((StreamConnection)conn).openInputStream();

		return new Object[]{conn, dos, dis};
		
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
}
