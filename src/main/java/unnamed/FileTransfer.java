/*
 * Uploads a byte array to an HTTP server in fixed-size chunks, or downloads one, on a background
 * thread, and reports progress and results to an ErrorListener through numeric event codes.
 * sendAsync and downloadAsync store their arguments and set state to 0 or 1, but only when it is
 * 100. run then dispatches on state to sendChunks or fetchFile, both built on httpPost, and
 * afterwards resets state to 100 and clears the cancel flag. cancel sets a flag that httpPost and
 * the chunk loop check between steps. The endpoint URLs are static, so each constructor call
 * changes them for every instance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Utility to send files to the server in chunks and retrieve files from it.
 */
public class FileTransfer implements Runnable {
	// Receives progress and completion events.
	private ErrorListener listener;
	
	/**
	 * 100 means idle, 0 an upload in progress and 1 a download; a new transfer is accepted only at
	 * 100.
	 */
	private int state;
	private String sender;
	private String receiver;
	private String encoding;
	/**
	 * Sent in each chunk's XML header on upload; on download it is replaced by the response's
	 * content type.
	 */
	private String contentType;
	private String fileName;
	private String description;
	
	public static String baseUrl = "http://203.0.113.19/filetransfer";
		
	private static String registerPath = "/registerfile";
	private static String registerUrl = registerPath;
	
	private static String uploadPath = "/uploadfile";
	private static String uploadUrl = uploadPath;
	
	private static String existPath = "/existfile";
	private static String existUrl = existPath;
	
	private static String downloadPath = "/downloadfile";
	private static String downloadUrl = downloadPath;
	
	private byte[] fileData;
	private String fileId;
	
	/**
	 * Holds the response headers of the last download plus the "data" and "Content-Type" entries
	 * added by run; run sets it back to null after notifying.
	 */
	public Hashtable result;
	/**
	 * Last failure message, taken from an exception in httpPost or set by the send and fetch
	 * paths; run passes it to the listener and then clears it.
	 */
	private String error;
	private boolean cancelled = false;
	
	private Hashtable extraHeaders = null;
	
	public FileTransfer(ErrorListener aListener) {
		this(aListener, baseUrl);
	}
	
	/**
	 * Rewrites the shared static URLs before checking the listener, so even a rejected
	 * construction changes them.
	 */
	public FileTransfer(ErrorListener aListener, String aBaseUrl) {
		registerUrl = aBaseUrl + registerPath;
		uploadUrl = aBaseUrl + uploadPath;
		existUrl = aBaseUrl + existPath;
		downloadUrl = aBaseUrl + downloadPath;
		
		if (aListener == null) {
			throw new IllegalArgumentException("Listener cannot be null.");
		}
		
		listener = aListener;
		state = 100;
	}
		
	public void downloadAsync(String fileId, String receiver)
	throws IllegalStateException {
		if (state != 100) {
			throw new IllegalStateException("FT.downloadAsync(): The FileTransfer is busy(" + state + "). Try again later.");
		}
		
		this.fileId = fileId;
		this.receiver = receiver;
		
		state = 1;
		
		Thread th = new Thread(this);
		th.setPriority(Thread.NORM_PRIORITY);
		th.start();
	}
	
	/**
	 * Uploads the given data to the server in a background thread.
	 */
	public void sendAsync(String fileId, byte[] data,
	String sender, String receiver, String encoding,  String contentType, String fileName, String description) throws IllegalStateException {
		if (state != 100) {
			throw new IllegalStateException("FT.sendAsync(): The FileTransfer is busy(" + state + "). Try again later.");
		}
		
		this.fileId = fileId;
		
		this.sender = sender;
		this.receiver = receiver;
		this.encoding = encoding;
		this.contentType = contentType;
		this.fileName = fileName;
		this.description = description;
		
		state = 0;
		
		fileData = data;
		
		Thread th = new Thread(this);
		th.setPriority(Thread.NORM_PRIORITY);
		th.start();
	}
	
	/**
	 * Posts to url with headers as request properties, writing header then data as an octet stream
	 * when writeData is set. Afterwards headers holds the response headers, and with readData the
	 * body is copied to out. Returns the HTTP status, or -1 when cancelled before the response or
	 * when anything throws, with the message kept in error.
	 */
	private int httpPost(String url, Hashtable headers, byte[] header,
	byte[] data, boolean writeData, OutputStream out, boolean readData) {
		
		HttpConnection con = null;
		InputStream in = null;
		int len;
		                
                long dataLen = -1;
		int ret = -1;
		
		long total = 0;
				
		try {
			con = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
			con.setRequestMethod(HttpConnection.POST);
			
			// Set the extra headers
			Enumeration keys = headers.keys();
			String key;
			
			while(keys.hasMoreElements()) {
				key = (String)keys.nextElement();
				con.setRequestProperty(key, (String)headers.get(key));
			}
			
			if (cancelled == false && writeData == true && data != null) {
                                // Set the Content-type to be an octet stream.
				con.setRequestProperty("Content-type", "application/octet-stream");
                                
				// Write the file
				OutputStream os = con.openOutputStream();
				
				os.write(header);
				os.write(data);
				
				os.close();
			}
			
			if (cancelled == false) {
				ret = con.getResponseCode();
				
				// Save the length to show the percentages.
				if (ret == HttpConnection.HTTP_OK)
                                    dataLen = con.getLength();
                                
                                // Replace the contents of the headers Hashtable
                                // with the response headers.
                                int i = 0;
                                
                                headers.clear();
                                String headerName;
                                
                                while ((headerName = con.getHeaderFieldKey(i)) != null) {
                                    headers.put(headerName, con.getHeaderField(i));
                                    i++;
                                }
			} else {
				dataLen = -1;
			}
			
			// The body is read only on HTTP_OK; without a length it is read to its end.
			if (readData == true && ret == HttpConnection.HTTP_OK && cancelled == false) {
				in = con.openInputStream();
				
                                // Save the content-type.
				contentType = con.getType();
                                
				byte buf[] = new byte[2048];
				
				// Cancel stops the download between reads.
				while (cancelled == false && (len = in.read(buf)) != -1) {
					// Write the output stream
					out.write(buf, 0, len);
					out.flush();
					total += len;
					
					// Show some progress
					if (dataLen != -1) {
						// Percentage of the advertised length, e.g. 4096 of 16384 bytes gives
						// event 20 with 25; nothing is sent when the server gives no length.
						notifyListener(20, new Long((total * 100) / dataLen));
					}
				}
			}
			
			return ret;
		} catch(Throwable ex) {
			error = ex.getMessage();
			
			return -1;
		} finally {
			// Closes the connection and stream whatever the outcome, ignoring close errors.
			if (con != null) {
				try {
					con.close();
				} catch(IOException ex) { }
			}
			con = null;
			
			if (in != null) {
				try {
					in.close();
				} catch(IOException ex) { }
			}
			in = null;
		}
	}
	
	/**
	 * Exceptions from the handler are swallowed so they cannot stop the transfer thread.
	 */
	private void notifyListener(int code, Object result) {
		try {
			listener.onEvent(code, result);
		} catch (Throwable ex) { }
	}
	
	// Sends all the chunks and focuses on the error recovery.
	private boolean sendChunks(String sender, String fileId) {
		// Returns true only when every chunk got HTTP_OK and no cancel happened; on failure, error
		// describes the chunk that failed.
		int chunkSize = 8192; // use 8 KB chunks.
		
		// Event 1000 carries the total size in whole kilobytes, e.g. 20000 bytes gives 19.
		notifyListener(1000, new Integer(fileData.length / 1024));
		
		// One more than the number of full chunks, e.g. 20000 bytes gives 3 chunks: two of 8192
		// bytes and a last one of 20000 % 8192 = 3616.
		int chunks = fileData.length / chunkSize + 1;
		int errTries = 0;
		
		byte[] chunkData;
		Hashtable headers = new Hashtable();
		
		// Small files, or a failed buffer allocation, send the whole array as one chunk; chunkData
		// equal to fileData then marks that no copying is needed.
		if (fileData.length <= chunkSize) {
			chunkData = fileData;
			chunks = 1;
		} else {
			try {
				chunkData = new byte[chunkSize];
			} catch (OutOfMemoryError ex) {
				chunkData = null;
				chunks = 1;
				chunkData = fileData;
			}
		}
		
		for (int i = 0; i < chunks && cancelled == false; i++) {
			// Prepare the parameters
			StringBuffer head = new StringBuffer("<file>\n");
			// Each chunk is preceded by an XML header with the file's metadata, this chunk's index
			// and the total chunk count.
			head.append("  <description>").append(description).append("</description>\n");
			head.append("  <filename>").append(fileName).append("</filename>\n");
			head.append("  <encoding>").append(encoding).append("</encoding>\n");
			head.append("  <content-type>").append(contentType).
			append("</content-type>\n");
			head.append("  <chunk>").append(i).append("</chunk>\n");
			head.append("  <chunksNumber>").append(chunks).append("</chunksNumber>\n");
			head.append("</file>");
			
			byte[] xmlHeader;
			
			try {
				// UTF-8 is preferred; the platform default encoding is used if it is unavailable.
				xmlHeader = head.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				xmlHeader = head.toString().getBytes();
			}
			
			head = null;
			
			if (chunkData == null) {
				chunkData = fileData;
			}
			
			// Avoid copying the data if possible.
			else if (chunkData != fileData) {
				int len = chunkSize;
				
				// The last chunk gets a new buffer sized to the remainder; the copy takes len
				// bytes starting at i times chunkSize.
				if (i == chunks -1) {
					len = fileData.length%chunkSize;
					chunkData = null;
					
					chunkData = new byte[len];
				}
				
				if (chunkData != fileData) {
					System.arraycopy(fileData, i*chunkSize, chunkData, 0, len);
				}
			}
			
			headers.clear();
			// Headers are rebuilt for each chunk because httpPost overwrites them with the
			// response headers.
			headers.put("X-sender", sender);
			headers.put("X-id", fileId);
			
			int code = httpPost(uploadUrl, headers, xmlHeader,
			chunkData, true, null, false);
			
			headers.clear();
			xmlHeader = null;
			
			// Stop if the operation was cancelled.
			if (cancelled) {
				chunkData = null;
				fileData = null;
				error = "User cancelled operation.";
				return false;
			}
			
			// NOTE: if an error occurs, retry the chunk, giving up after three failures in a row.
			if (code != HttpConnection.HTTP_OK) {
				errTries++;
				
				if (errTries > 2) {
					if (error != null) {
						error = "Error (" + code + ") while sending chunk: " + i + ", full data size=" +
						fileData.length + "\nError was:" + error;
					} else {
						error = "Error (" + code + ") while sending chunk: " + i + ", full data size=" +
						fileData.length;
					}
					
					fileData = null;
					return false;
				} else {
					// Decrementing i makes the loop resend the same chunk.
					i--;
				}
			} else {
					// A success resets the failure count, so only consecutive failures count
					// toward the limit; event 10 carries the share of chunks sent, e.g. 2 of 3
					// gives 66.
					errTries = 0;
				notifyListener(10, new Long((100*(i+1))/chunks));
			}
		}
		
		fileData = null;
		// A cancel before the first chunk sent nothing.
		return cancelled == false;
	}
	
	/**
	 * Runs on the thread started by sendAsync or downloadAsync. Event 0 reports a sent file, -2 a
	 * failed send, 1 a download with result, and -3 a failed download; both failure events carry
	 * error.
	 */
	public void run(){
		try{
		// Perform the operation selected by the state.
		switch(state) {
			case 0:
				// Send fileData to the server.
				if (fileId != null && sendChunks(sender, fileId)) {
					notifyListener(0, null); // files successfully sent.
				} else {
					notifyListener(-2, // files not sent.
					error);
					error = null;
				}
				
				cancelled = false;
				state = 100;
				break;
			case 1: // download
				fileData = fetchFile(fileId, receiver);
				
				if (fileData == null) {
					notifyListener(-3, // failed to fetch the files.
					error);
					error = null;
				} else {
					// File downloaded.
					if (result == null) {
						result = new Hashtable();
					}
					
					if (fileData != null) {
						result.put("data", fileData);
					}
					
					if (contentType != null) {
						result.put("Content-Type", contentType);
					}
					
					notifyListener(1, result);
				}
				
				fileData = null;
				result = null;
				
				cancelled = false;
				state = 100;
				break;
			default:
				// Idle: nothing to do.
				break;
		}
		} catch(Exception ex){}
	}
	
	// Downloads a file from the server.
	private byte[] fetchFile(String fileId, String receiver) {
		Hashtable headers = new Hashtable();
		
		headers.put("X-id", fileId);
		headers.put("X-receiver", receiver);
		
		if (extraHeaders != null && extraHeaders.size() > 0) {
			Enumeration e = null;
			String key, value;
			
			e = extraHeaders.keys();
			
			while(e.hasMoreElements()) {
				key = (String)e.nextElement();
				
				if (key == null || key.startsWith("X-") == false) {
					continue;
				}
				
				value = (String)extraHeaders.get(key);
				
				if (value == null) {
					continue;
				}
				
				headers.put(key, value);
			}
			
			// Cleanup.
			e = null;
			
			this.extraHeaders.clear();
			this.extraHeaders = null;
		}
                
                ByteArrayOutputStream data = new ByteArrayOutputStream();
		
		// A cancel makes the fetch fail even when the status was HTTP_OK.
		if (httpPost(downloadUrl, headers, null,
                             null, false, data, true) != HttpConnection.HTTP_OK || cancelled) {
			if (cancelled) error = "User cancelled operation.";
			if (error == null) { // HTTP error, notify user.
				error = "Error while connecting to the server.";
			}
			
			headers = null;
			
			return null;
		}
                
                // After httpPost, headers holds the response headers, which become the result map
                // that run then fills with the data.
                result = headers;    
                return data.toByteArray();                        
	}
	
	/**
	 * Only sets a flag; the working thread sees it at its next check, and run clears it when the
	 * operation ends.
	 */
	public void cancel() {
		cancelled = true;
	}
}
