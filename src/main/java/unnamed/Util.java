/*
 * Static helpers: reading a whole classpath resource into a byte array, formatting milliseconds as
 * a zero-padded HH:MM:SS string, and finding an object in a Vector by equals.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Util {

	public static byte[] readResource(String resourcePath) {
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		byte[] buffer;
		byte[] content;
		
		try {
			inputStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			if (inputStream == null) {
				return null;
			}
			outputStream = new ByteArrayOutputStream(1024);
			buffer = new byte[1024];
			
			int bytesRead;
			// Copies in 1024-byte chunks until read signals end of stream with -1.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
			
			content = outputStream.toByteArray();
			outputStream.close();
			inputStream.close();
			// Nulled so nothing later in this method closes the streams a second time.
			outputStream = null;
			inputStream = null;
			return content;
		} catch (Throwable t) {
			// Ignored, returns null
			try {
				// Any failure, including one during reading, closes whatever is still open and
				// yields null, so callers cannot tell a read error from a missing resource.
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {}
			inputStream = null;
			outputStream = null;
			return null;
		}
	}
	
	public static String formatTime(long milliseconds) {
		// Uses the default Calendar time zone, so the same milliseconds can format differently on
		// devices set to other zones. For example, 3723000 ms gives 01:02:03 in UTC.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(milliseconds));
		StringBuffer buffer = new StringBuffer();
		
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		if (hours < 10) {
			buffer.append("0");
		}
		buffer.append(hours).append(':');
		int minutes = calendar.get(Calendar.MINUTE);
		if (minutes < 10) {
			buffer.append("0");
		}
		buffer.append(minutes).append(':');
		int seconds = calendar.get(Calendar.SECOND);
		if (seconds < 10) {
			buffer.append("0");
		}
		buffer.append(seconds);
		calendar = null;
		return buffer.toString();
	}
	
	public static int indexOf(Vector array, Object sample) throws IllegalArgumentException {
		// Matches with sample.equals, so a null sample is rejected rather than searched for, and
		// -1 means not found.
		if (sample != null) {
			int i = 0;
			while (i < array.size()) {
				if (sample.equals(array.elementAt(i))) {
					return i;
				}
				i++;
			}
			return -1;
		}
		throw new IllegalArgumentException("Sample object cannot be null");
	}
	
}
