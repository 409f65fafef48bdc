package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Performs an HTTP request in separate thread.
 * The class stores a static queue with
 * requests, so no more than 1 request is executed at a time.
 */
public class HttpRequestThread extends Thread
{
	// currently processed connection. Only 1 connection is allowed at a time
	private static HttpRequestThread current;
	/**
	 * This lock guards both the queue and current. Every change to the queue goes through it.
	 */
	public static final Object queueLock = new Object();
	public static final Vector queue = new Vector();

	// current url
	private String url;

	// url came from owner
	private String originalUrl;

	// output buffer
	private ByteArrayOutputStream responseBuffer;

	// url connection
	private HttpConnection connection;

	public byte[] postBody = null;

	// request headers
	private Hashtable headers;

	private String httpMethod = HttpConnection.GET;

	// current status
	private int status = 0;

	// if this is a 304 respons - no data must be fetched
	private boolean notModified = false;

	private int redirectCount = 0;
	private int maxRedirects = 2;

	// caller's callback
	private DataHandler callback;
	private final Object callbackLock = new Object();

	public static void enqueue(
		String url, Hashtable requestHeaders, String method, byte[] body, int maxRedirects, DataHandler callback)
	{
		synchronized (queueLock)
		{
			// A request is started here only when it lands in an empty queue. Later ones wait for
			// the running request to finish.
			queue.addElement(new HttpRequestThread(url, requestHeaders, method, maxRedirects, callback, body));

			// if no elements in queue - start this one
			if (queue.size() == 1)
			{
				current = (HttpRequestThread) queue.firstElement();
				current.setPriority(NORM_PRIORITY);
				current.start();
			}
		}
	}

	/**
	 * This is called from the finally block of run, so the queue advances after errors and early
	 * returns too.
	 */
	private static void removeAndStartNext(HttpRequestThread thread)
	{
		synchronized (queueLock)
		{
			queue.removeElement(thread);

			if (queue.size() > 0)
			{
				// the oldest waiting request
				current = (HttpRequestThread) queue.firstElement();
				current.setPriority(NORM_PRIORITY);
				current.start();
			}
		}
	}

	public static void cancelAll()
	{
		HttpRequestThread running = null;
		synchronized (queueLock)
		{
			if (current != null)
			{
				running = current;
				current = null;
			}

			if (queue.size() > 0)
			{
				// The running request stays first in the queue until its thread ends, so a request
				// queued after this one waits for it.
				queue.setSize(1);
			}
		}
		if (running != null)
		{
			// The caller is told -100 outside queueLock, as a callback being delivered holds
			// callbackLock and may enqueue. The running thread carries on, but its later delivery
			// finds no callback.
			running.cancelCallback();
		}
	}

	private HttpRequestThread(
		String url, Hashtable headers, String method, int maxRedirects, DataHandler callback, byte[] body)
	{
		this.postBody = body;
		this.url = url;
		// The callback always receives the URL the caller asked for, because url is overwritten on
		// each redirect.
		this.originalUrl = new String(url);
		this.httpMethod = method;
		this.maxRedirects = maxRedirects;
		this.callback = callback;
		this.headers = headers;
	}

	public void run()
	{
		// input stream
		InputStream input = null;

		try
		{
			status = 0; // start as ok

			// do...while loop for redirects
			boolean hasRedirect = false;

			// There is one pass per redirect. The connection is closed and nulled in finally
			// before the next pass begins.
			do
			{
				hasRedirect = false;

				try
				{
					// first, check for connection
					if (connection != null)
					{
						throw new Exception("Zhopa!!! Con != null!");
					}

					connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
					connection.setRequestMethod(httpMethod);

					// add headers, if any
					if (headers != null)
					{
						// enumerates user-specified headers
						Enumeration headerNames = headers.keys();

						while (headerNames.hasMoreElements())
						{
							String key = (String) headerNames.nextElement();
							connection.setRequestProperty(key, (String) headers.get(key));
						}

						// headers no more needed - clear.
						headers.clear();
						// Caller headers are sent only on the first pass. On a 200 the field is
						// reused to hold the response headers.
						headers = null;
					}

					connection.setRequestProperty("Connection", "close");

					// if this is POST, write some data
					if (httpMethod.equals(HttpConnection.POST))
					{
						if (postBody != null && postBody.length > 0)
						{
							// set the length
							connection.setRequestProperty("Content-Length", postBody.length + "");

							// write the body to output stream
							OutputStream output = connection.openOutputStream();

							try
							{
								output.write(postBody);
							} finally
							{
								output.close();
							}
						} else
						{
							connection.setRequestProperty("Content-Length", "0");
						}
					}

					// open stream and perform request
					input = connection.openInputStream();

					// do connection - get the status
					int code = connection.getResponseCode();

					// process the status codes
					if (code == HttpConnection.HTTP_OK)
					{
						// ok, fill the headers hashtable
						headers = new Hashtable();
						String headerKey;

						// enumerate headers (non-standard, but working...)
						for (int i = 0; (headerKey = connection.getHeaderFieldKey(i)) != null; i++)
						{
							headers.put(headerKey, connection.getHeaderField(i));
						}

						// reset output buffer
						try
						{
							byte[] buf = new byte[1024];

							// A declared length larger than the total heap sets -6, but the body
							// is still read.
							if (connection.getLength() > Runtime.getRuntime().totalMemory())
							{
								status = -6;
							}

							// no data has been read. Read now
							responseBuffer = new ByteArrayOutputStream();
							int read;

							while ((read = input.read(buf, 0, buf.length)) != -1)
							{
								responseBuffer.write(buf, 0, read);
							}

							// important
							responseBuffer.flush();
						} finally
						{
							input.close();
						}
					} else if (code == HttpConnection.HTTP_NOT_MODIFIED)
					{
						// server response of 304 code - the same result as with OK, but no data has been fetched.
						notModified = true;
						status = 1;
					} else if (code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP)
					{
						// With maxRedirects 2, the third redirect ends the request with -7.
						redirectCount++;

						// check if this url has been redirected multiple times
						if (redirectCount > maxRedirects)
						{
							status = -7;

							try
							{
								connection.close();
							} catch (Throwable e)
							{
							}

							// Returning here still runs the finally blocks, so the result is
							// delivered and the queue advances.
							return;
						}

						// try to get another location
						url = connection.getHeaderField("Location");

						if (url == null)
						{
							// The lowercase header name is tried as a second lookup.
							url = connection.getHeaderField("location");
						}

						// can the new location be found?
						if (url == null)
						{
							status = -8;
						} else
						{
							hasRedirect = true;
						}
					} else if (code == HttpConnection.HTTP_NOT_FOUND)
					{
						status = -10;
					} else
					{
						status = -100;
					}
				} catch (IOException e)
				{
					status = -9;
				} catch (SecurityException e)
				{
					status = -5;
				} catch (OutOfMemoryError e)
				{
					// cannot allocate memory for the request
					status = -6;
				} catch (Throwable e)
				{
					// when a throwable occurs, status = fatal
					status = -100;
				} finally
				{
					// closing the objects...
					try
					{
						if (input != null)
						{
							input.close();
						}
					} catch (Throwable e)
					{
					}

					try
					{
						if (connection != null)
						{
							connection.close();
							connection = null;
						}
					} catch (Throwable e)
					{
					}

					// Only the last pass delivers a result. Redirect passes deliver nothing.
					if (!hasRedirect)
					{
						deliverResult();
					}
				}
			} while (hasRedirect);
		} finally
		{
			removeAndStartNext(this);
		}
	}

	/**
	 * Delivers the result to caller.
	 */
	private void deliverResult()
	{
		synchronized (callbackLock)
		{
			try
			{
				if (callback == null)
				{
					return;
				}

				if (notModified && status == 1)
				{
					callback.process(null, headers, originalUrl, status);
					return;
				}

				if (status == 0 && responseBuffer != null)
				{
					callback.process(responseBuffer.toByteArray(), headers, originalUrl, status);
				} else
				{
					if (status == 0)
					{
						// An apparently successful request with no body is reported as -100.
						status = -100;
					}

					callback.process(null, headers, originalUrl, status);
				}
			} finally
			{
				try
				{
					responseBuffer.close();
				} catch (Throwable e)
				{
				}

				responseBuffer = null;
				// Clearing the callback makes a later cancelCallback do nothing, so the caller
				// hears back once.
				callback = null;
				connection = null;
			}
		}
	}

	/**
	 * Cancels out the response callback.
	 */
	public void cancelCallback()
	{
		synchronized (callbackLock)
		{
			if (callback != null)
			{
				try
				{
					// only report that error has occured
					callback.process(null, headers, originalUrl, -100);
				} catch (Exception e)
				{
				}

				callback = null;
			}
		}
	}

	public static int queueSize()
	{
		return queue.size();
	}
}
