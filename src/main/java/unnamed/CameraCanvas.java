/*
 * Shows a live camera viewfinder and turns the user's shot into a ByteBlock. startCapture runs on
 * the caller's thread, starts the player and then blocks on snapshotLock. A worker thread in run
 * blocks on shotLock until the "Shot!" command, takes the snapshot and notifies snapshotLock. The
 * "Back" command and stopCapture also notify snapshotLock, which ends the wait with no snapshot
 * data.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraCanvas extends Canvas implements CommandListener, Runnable {

    private Command captureCommand;

    public Player player;

    public VideoControl videoControl;

    public final Object snapshotLock = new Object();

    public final Object shotLock = new Object();

    private byte[] snapshotData;

    private Command backCommand;

    private String snapshotType;

    private String contentType;

    public boolean needsRepaint = true;

    public String statusMessage = null;

    public CameraCanvas(String snapshotType) {
        setTitle("Viewfinder");
        this.snapshotType = snapshotType;
        captureCommand = new Command("Shot!", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 2);
    }

    /**
     * Returns null if any step throws, after releasing the player through stopCapture; after Back
     * the block comes back with null data.
     */
    public ByteBlock startCapture() {
        ByteBlock data = new ByteBlock();
        try {
            statusMessage = null;
            snapshotData = null;
            repaint();
            // The player is kept between captures and is only created when absent.
            if (player == null) {
                player = Manager.createPlayer("capture://video");
            }
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl == null) {
                throw new Exception("Couldn't init VideoControl.");
            }
            contentType = player.getContentType();
            int screenWidth = getWidth();
            getHeight();
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            // The returned block's length and offset fields carry the source height and width,
            // which the scaling below reads.
            data.length = videoControl.getSourceHeight();
            data.offset = videoControl.getSourceWidth();
            try {
                videoControl.setDisplayLocation(2, 2);
                // Keeps the source aspect ratio inside a 2-pixel margin: a 240-wide screen with a
                // 320x240 source gives 236*240/320 = 177 pixels high.
                int height = (screenWidth - 4) * data.length / data.offset;
                videoControl.setDisplaySize(screenWidth - 4, height);
            } catch (Throwable e) {
                // If placing or sizing the video fails, full-screen display is tried, and its
                // failure is ignored.
                try {
                    videoControl.setDisplayFullScreen(true);
                } catch (MediaException me) { /*ignore*/ }
            }
            videoControl.setVisible(true);
            player.start();
            Thread worker = new Thread(this);
            worker.start();
            addCommand(captureCommand);
            addCommand(backCommand);
            setCommandListener(this);
            // Blocks until Shot, Back or stopCapture notifies.
            synchronized (snapshotLock) {
                try {
                    snapshotLock.wait();
                } catch (InterruptedException e) { /*ignore*/ }
            }
            // a worker still waiting for the capture command ends with this capture
            worker.interrupt();
            removeCommand(captureCommand);
            removeCommand(backCommand);
            data.data = snapshotData;
            data.name = contentType;
            return data;
        } catch (Throwable e) {
            stopCapture();
            return null;
        }
    }

    public void stopCapture() {
        // Wakes a caller blocked in startCapture before the player is torn down.
        synchronized (snapshotLock) {
            snapshotLock.notifyAll();
        }
        if (videoControl != null) {
            try {
                videoControl.setVisible(false);
            } catch (Throwable t) { /*ignore*/ }
        }
        snapshotData = null;
        videoControl = null;
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException mex) { /*ignore*/ }
            player.deallocate();
            player.close();
            player = null;
        }
    }

    public void paint(Graphics g) {
        // Paints the white background with red text only when a repaint is flagged or an error
        // message is set; otherwise the video overlay is left alone.
        if (needsRepaint || statusMessage != null) {
            needsRepaint = false;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFF0000);
            if (statusMessage == null) {
                g.drawString("Initializing...", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
            } else {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(statusMessage, getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
    }

    /**
     * Worker: waits for the capture command, and an interrupt from startCapture means the capture
     * ended without a shot.
     */
    public void run() {
        synchronized (shotLock) {
            try {
                shotLock.wait();
            } catch (InterruptedException ie) {
                // the capture ended without a shot
                return;
            }
        }
        try {
            // The player is stopped before getSnapshot is called with the format given to the
            // constructor.
            player.stop();
            snapshotData = videoControl.getSnapshot(snapshotType);
            synchronized (snapshotLock) {
                snapshotLock.notifyAll();
            }
        } catch (MediaException me) {
            // On failure the message is set for paint to show, and the camera is released through
            // stopCapture.
            statusMessage = "Cannot make shot";
            stopCapture();
        } catch (SecurityException se) {
            statusMessage = "Cannot make shot, no permission";
            stopCapture();
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Each command removes itself, so a second press cannot notify again.
        if (c == backCommand) {
            removeCommand(backCommand);
            synchronized (snapshotLock) {
                snapshotLock.notifyAll();
            }
        }
        if (c == captureCommand) {
            removeCommand(captureCommand);
            synchronized (shotLock) {
                shotLock.notifyAll();
            }
        }
    }

    public String getStatusMessage() {
        return statusMessage;
    }

}
