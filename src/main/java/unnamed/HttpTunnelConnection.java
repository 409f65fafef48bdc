package unnamed;

import gotalk.GoTalkMobile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public class HttpTunnelConnection implements StreamConnection
{

    private String url;
    /**
     * Taken from the address and sent as X-host and X-port, only on requests that open a session.
     */
    private String host;
    private int port;

    // connection marker: set to true after a POST request to the tunnel server succeeds
    private volatile boolean connected = false;
    // session id is created when http tunnel connection is created
    private String sessionId;

    // tunnel address is hardcoded
    public static String tunnelUrl =
            "http://tunnel.example/httptunnel/httpserver";

    private volatile boolean failed = false;
    /**
     * Sent to the server as X-timeout on each GET and also used as the pause after an empty poll;
     * the constructor overwrites this default.
     */
    private long timeoutMs = 30 * 1000;

    /**
     * The poll thread writes received bytes here, and openInputStream hands out the buffer this
     * writer was built over.
     */
    private PipeOutputStream downloadWriter;
    private PipeBuffer downloadBuffer;

    /**
     * Callers write outgoing bytes through openOutputStream; the upload thread reads them back
     * from uploadBuffer.
     */
    private PipeOutputStream uploadWriter;
    private PipeBuffer uploadBuffer;

    public Thread sendThread; // uploads data to HTTP tunnel server
    public Thread pollThread; // downloads data from tunnel
    /**
     * Sent as X-user and X-passwd, only on requests that open a session.
     */
    private String user = "user1";
    private String password = "pwd";

    private static final Object lock = new Object();
    public static int connectionCount = 0;

    /**
     * Parses the address, builds both pipes and a session id, then opens the session; if the
     * opening POST fails, the constructor throws before any thread starts.
     */
    public HttpTunnelConnection (String url, long timeoutMs) throws IOException, SecurityException
    {
        downloadBuffer = new PipeBuffer();
        downloadWriter = new PipeOutputStream (downloadBuffer);

        uploadBuffer = new PipeBuffer();
        uploadWriter = new PipeOutputStream (uploadBuffer);

        this.timeoutMs = timeoutMs;

        // Parse URL here
        if (url.indexOf ("socket://") == -1)
        {
            throw new IOException ("Wrong URL format. You provided: " + url);
        }
        if (url.indexOf (":", 9) == -1)
        {
            throw new IOException ("Wrong URL format. You provided: " + url);
        }
        try
        {
            this.host = url.substring (9, url.indexOf (":", 9));
            this.port = Integer.parseInt (url.substring (url.indexOf (":", 9) + 1));
        }
        catch (Throwable e)
        {
            System.err.println (e.getMessage());
            throw new IOException ("Wrong URL format. You provided: " + url);
        }

        this.url = new String (url);

        // Allocate a new session id for this connection
        sessionId = System.currentTimeMillis() + "" + hashCode();

        // Runs last, so the host, port and session id it sends are already set.
        startSession();
    }

    public HttpTunnelConnection (String url) throws IOException
    {
        this (url, 30 * 1000);
    }

    /**
     * The opening POST runs on the calling thread and throws on failure, so the threads start only
     * after the server accepted the session and connected is true.
     */
    private void startSession() throws IOException, SecurityException
    {
        // Send POST to create new session
        postRequest (null, 0, 0, true);
        // activate continous polling for data from HTTP tunnel server
        startPollThread();
        // activate upload thread for posting data to HTTP tunnel server
        startUploadThread();

    }

    private void startUploadThread()
    {
        // Loops until the upload pipe reports end of stream (-1) and posts each chunk as it is
        // read, so read sizes, not write sizes, set the chunk boundaries; any failure marks the
        // connection failed, which also stops the poll thread at its next check.
        sendThread = new Thread (new Runnable()
        {
            public void run()
            {
                try
                {
                    byte[] buf = new byte[512];
                    int read;
                    while ((read = getUploadBuffer (HttpTunnelConnection.this).read (buf, 0, buf.length)) != -1)
                    {
                        sendDataTo (HttpTunnelConnection.this, buf, 0, read);
                    }
                }
                catch (Throwable e)
                {
                    setConnected (HttpTunnelConnection.this, false);
                    setFailed (HttpTunnelConnection.this, true);
                }
                finally
                {
                    try
                    {
                        // close() skips the upload buffer while this thread is alive and relies on
                        // this step to close it.
                        getUploadBuffer (HttpTunnelConnection.this).close();
                    }
                    catch (IOException e)
                    {
                        ;
                    }
                }
            }
        });
        sendThread.start();
    }

    private void startPollThread()
    {
        pollThread = new Thread (new Runnable()
        {
            public void run()
            {
                try
                {
                    // Polls only after a POST has set connected, checking once per second.
                    while (!isConnected (HttpTunnelConnection.this))
                    {
                        try
                        {
                            // Delay first GET request till some data passes through POST request.
                            Thread.sleep (1000);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.yield();
                        }
                    }

                    IntHolder code = new IntHolder();
                    // Each pass issues one GET, and the code holder decides the handling: -1 for a
                    // dead tunnel, -10 for no data or a timeout, a positive count for that many
                    // bytes in b.
                    while (!isFailed (HttpTunnelConnection.this))
                    {
                        byte[] b;
                        b = pollDownstreamFor (HttpTunnelConnection.this, code);
                        if (code.value == -1)
                        {
                            // Setting failed ends the loop at its next check, and closing the
                            // writer closes the download side for the reader.
                            setFailed (HttpTunnelConnection.this, true);
                            getDownloadWriter (HttpTunnelConnection.this).flush();
                            getDownloadWriter (HttpTunnelConnection.this).close();
                            continue;
                        }
                        else if (code.value == -10)
                        {
                            // no content: wait before polling again
                            try
                            {
                                // A close() during this pause is noticed only when the sleep ends,
                                // up to timeoutMs later.
                                Thread.sleep (getTimeoutMs (HttpTunnelConnection.this));
                                continue;
                            }
                            catch (InterruptedException e)
                            {
                                continue;
                            }
                        }
                        else if (code.value > 0 && b != null)
                        {
                            // normal reply
                            getDownloadWriter (HttpTunnelConnection.this).write (b, 0, code.value);
                            getDownloadWriter (HttpTunnelConnection.this).flush();
                            b = null;
                        }
                        else
                        {
                            // Reached for a count of 0, such as a 200 reply with an empty body and
                            // no Content-length; the catch below then fails the connection.
                            throw new IOException ("Unknown error: code=" + code.value);
                        }
                    }
                }
                catch (Throwable e)
                {
                    // Any exception, including the one thrown above, leaves connected false and
                    // failed true.
                    setConnected (HttpTunnelConnection.this, false);
                    setFailed (HttpTunnelConnection.this, true);
                }
                finally
                {
                    try
                    {
                        getDownloadWriter (HttpTunnelConnection.this).close();
                    }
                    catch (IOException e)
                    {
                        ;
                    }
                }
            }
        });
        pollThread.start();
    }

    /**
     * Issues one GET for this session and returns the reply body, reporting the outcome through
     * code; every error path ends in a code, not a throw.
     */
    private byte[] pollDownstream (IntHolder code)
    {
        HttpConnection conn = null;
        InputStream in = null;
        try
        {
            // The true flag asks the connection framework for timeout exceptions, which arrive as
            // InterruptedIOException and are treated as an empty poll below.
            conn = (HttpConnection) Connector.open (tunnelUrl, Connector.READ, true);
            conn.setRequestMethod (HttpConnection.GET);
            conn.setRequestProperty ("X-id", sessionId);
            conn.setRequestProperty ("X-timeout", timeoutMs + "");
            conn.setRequestProperty ("Connection", "close");

            int codeHTTP = conn.getResponseCode();

            // A 503 maps to -1 without setting failed here; the poll thread sets it when it sees
            // -1.
            if (codeHTTP == HttpConnection.HTTP_UNAVAILABLE)
            {
                code.value = -1;
                // connection down?
                return null;
            }
            if (codeHTTP != HttpConnection.HTTP_NO_CONTENT && codeHTTP != HttpConnection.HTTP_OK)
            {
                // This throw is caught by the Throwable handler below, so any other status also
                // yields -1 and marks the connection failed.
                throw new IOException ("ERROR: HTTP code=" + codeHTTP);
            }
            if (codeHTTP == HttpConnection.HTTP_NO_CONTENT)
            {
                code.value = -10; // code: no doc
                return null;
            }

            // Content-length only sizes the buffer; the body is read until end of stream
            int len = -1;
            try
            {
                // A missing header makes getHeaderField return null and parseInt throw, which
                // leaves len at -1.
                len = Integer.parseInt (conn.getHeaderField ("Content-length"));
            }
            catch (Throwable e)
            {
            }

            // An explicit zero length is handled like a 204 reply.
            if (len == 0)
            {
                code.value = -10;
                return null;
            }

            ByteArrayOutputStream bos;
            if (len != -1)
            {
                bos = new ByteArrayOutputStream (len);
            }
            else
            {
                bos = new ByteArrayOutputStream();
            }

            in = conn.openInputStream();
            byte[] buf = new byte[512];
            int read;

            // Reads until end of stream whatever len says; a 1300-byte body takes reads of 512,
            // 512 and 276.
            while ((read = in.read (buf, 0, buf.length)) != -1)
            {
                bos.write (buf, 0, read);
                bos.flush();
            }
            in.close();
            conn.close();
            in = null;

            bos.close();
            // The count returned in code always equals the length of the returned array.
            code.value = bos.size();
            return bos.toByteArray();

        }
        catch (InterruptedIOException e)
        {
            code.value = -10; // timeout
            return null;
        }
        catch (Throwable e)
        {
            // Unlike the 503 path, this path sets failed and clears connected itself, and keeps
            // the message in the shared state's lastSystemMessage for display.
            code.value = -1;
            if (e.getMessage() != null)
            {
                // Print to last system message
                GoTalkMobile.instance.state.lastSystemMessage = e.getMessage();
            }
            failed = true;
            // break main GET loop here
            connected = false;
            return null;
        }
        finally
        {
            // On the success path both were already closed; this matters for paths that left
            // early, and close errors are ignored.
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (IOException e)
                {
                    ;
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    ;
                }
            }
            in = null;
            conn = null;
        }
    }

    /**
     * Uses connected to decide whether to resend host, port and credentials: after a failed POST
     * cleared it, the next chunk carries them again under the same session id.
     */
    private void sendData (byte[] data, int offset, int length) throws IOException
    {
        // If it is the first post request in a while - include host:port parameters,
        // and start creating new session on server.
        postRequest (data, offset, length, !connected);
    }

    /**
     * Sends one POST and sets connected on 200 or 202; any failure clears connected and is
     * rethrown, a SecurityException with a fixed message and anything else as an IOException with
     * the original message.
     */
    private void postRequest (byte[] data, int offset, int length, boolean shouldIncludeConnInfo) throws IOException, SecurityException
    {
        // A POST that carries data must have a non-empty body; only a session-opening request may
        // have none.
        if (!shouldIncludeConnInfo && (data == null || data.length < 1))
        {
            throw new IOException ("Shouldn't send POST with empty body (will got HTTP 411 code).");
        }
        HttpConnection conn = null;
        try
        {
            conn = (HttpConnection) Connector.open (tunnelUrl, Connector.READ_WRITE, true);
            conn.setRequestMethod (HttpConnection.POST);

            if (shouldIncludeConnInfo)
            {
                // only when this is first POST request (new session) - include connection info
                conn.setRequestProperty ("X-host", host);
                conn.setRequestProperty ("X-port", port + "");
                conn.setRequestProperty ("X-user", user);
                conn.setRequestProperty ("X-passwd", password);
                conn.setRequestProperty ("X-dumb", "request");
                if (data == null || data.length == 0)
                {
                    // An opening request without data gets a one-byte array, which steers it into
                    // the branch below that opens an output stream.
                    data = "s".getBytes();
                }
            }
            conn.setRequestProperty ("X-id", sessionId);
            conn.setRequestProperty ("Connection", "close");

            conn.setRequestProperty ("User-Agent", System.getProperty ("microedition.profiles"));
            conn.setRequestProperty ("Content-Type", "application/octet-stream");

            OutputStream out = null;

            if (data != null && data.length > 0)
            {
                // Content-Length is the caller's length, not the array size, because only the
                // range starting at offset is written.
                conn.setRequestProperty ("Content-Length", length + "");
                out = conn.openOutputStream();
                out.write (data, offset, length);
                out.close();
                out = null;
            }
            else
            {
                conn.setRequestProperty ("Content-Length", "0");
            }

            int codeHTTP = conn.getResponseCode();
            if (codeHTTP != HttpConnection.HTTP_ACCEPTED && codeHTTP != HttpConnection.HTTP_OK)
            {
                throw new IOException ("ERROR: HTTP code=" + codeHTTP);
            }

            connected = true;

        }
        catch (SecurityException e)
        {
            connected = false;
            throw new SecurityException ("Access denied to network connection. Please restart program and give permission to access netowrk when asked for.");
        }
        catch (Throwable e)
        {
            connected = false;
            // Also wraps the status error thrown above, so callers see only its message.
            throw new IOException (e.getMessage());
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (IOException ioes)
                {
                }
            }
        }
    }

    /**
     * Every call returns the same buffer, so all readers share one incoming stream.
     */
    public InputStream openInputStream() throws IOException
    {
        return downloadBuffer;
    }

    /**
     * Each call wraps that same shared buffer in a new DataInputStream.
     */
    public DataInputStream openDataInputStream() throws IOException
    {
        return new DataInputStream (downloadBuffer);
    }

    public OutputStream openOutputStream() throws IOException
    {
        // Every call returns the same writer, so all writers share one outgoing stream.
        return uploadWriter;
    }

    public DataOutputStream openDataOutputStream() throws IOException
    {
        return new DataOutputStream (uploadWriter);
    }

    /**
     * Marks the connection failed, then closes each pipe end, ignoring each error so the remaining
     * ends still close.
     */
    public void close() throws IOException
    {
        // the poll thread ends at its next turn, even while the server answers with no content
        failed = true;
        try
        {
            if (downloadWriter != null)
            {
                downloadWriter.close();
            }
        }
        catch (IOException e)
        {
            ;
        }
        try
        {
            if (downloadBuffer != null)
            {
                downloadBuffer.close();
            }
        }
        catch (IOException e)
        {
            ;
        }
        try
        {
            if (uploadWriter != null)
            {
                uploadWriter.close();
            }
        }
        catch (IOException e)
        {
            ;
        }
        try
        {
            // A running upload thread still sends what was written before close, then closes its
            // end itself; closing it here would drop those bytes (the stream's closing tag).
            if (uploadBuffer != null && !sendThread.isAlive())
            {
                uploadBuffer.close();
            }
        }
        catch (IOException e)
        {
            ;
        }
    }

    /**
     * Mode 0 selects 30 s and mode 1 selects 10 s; any other value keeps the current timeout, and
     * the change applies from the next GET and the next idle pause.
     */
    public void setPollTimeout (int mode)
    {
        if (mode == 0)
        {
            timeoutMs = 30 * 1000;
        }
        else if (mode == 1)
        {
            timeoutMs = 10 * 1000;
        }
    }

    /**
     * Static accessors through which the two worker threads reach this instance's private fields
     * and methods.
     */
    public static PipeBuffer getUploadBuffer(HttpTunnelConnection t) {
        return t.uploadBuffer;
    }

    public static void sendDataTo(HttpTunnelConnection t, byte[] data, int offset, int length) throws IOException {
        t.sendData(data, offset, length);
    }

    /**
     * Returns the value just stored.
     */
    public static boolean setConnected(HttpTunnelConnection t,boolean connected) {
        t.connected = connected;
        return t.connected;
    }

    public static boolean setFailed(HttpTunnelConnection t, boolean failed) {
        t.failed = failed;
        return t.failed;
    }

    public static boolean isConnected(HttpTunnelConnection t) {
        return t.connected;
    }

    public static boolean isFailed(HttpTunnelConnection t) {
        return t.failed;
    }

    public static byte[] pollDownstreamFor(HttpTunnelConnection t, IntHolder code) {
        return t.pollDownstream(code);
    }

    public static PipeOutputStream getDownloadWriter(HttpTunnelConnection t) {
        return t.downloadWriter;
    }

    public static long getTimeoutMs(HttpTunnelConnection t) {
        return t.timeoutMs;
    }
}
