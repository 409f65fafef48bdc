/*
 * Plays a MIDI byte array through a MIDP media Player. start first stops any earlier player, then
 * builds one from the bytes with type audio/midi and takes it through realize, prefetch and start.
 * The player field is shared by start, stop and playerUpdate, which releases it when playback
 * stops or reaches the end of the media.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays midiData from memory. setData must be called before start.
 */
public class MidiPlayer implements PlayerListener {
    public Player player;
    public byte[] midiData;

    public void setData(byte[] data) {
        // Logs the length, so a null array throws here before anything is stored.
        System.out.println(new StringBuffer().append("setData(").append(data.length).append(")").toString());
        this.midiData = data;
    }

    public void start() throws Exception {
        stop();
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.midiData), "audio/midi");
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();
            this.player.start();
        } catch (Throwable t) {
            stop();
            // Any failure is rethrown as a plain Exception carrying only the message of the
            // original.
            throw new Exception(t.getMessage());
        }
    }

    public void stop() {
        // 400, 300, 200 and 100 are STARTED, PREFETCHED, REALIZED and UNREALIZED. The field is
        // cleared in finally even if close fails.
        if ((this.player != null && this.player.getState() == Player.STARTED) || (this.player != null && (this.player.getState() == Player.PREFETCHED || this.player.getState() == Player.REALIZED || this.player.getState() == Player.UNREALIZED))) {
            try {
                this.player.removePlayerListener(this);
                this.player.deallocate();
                this.player.close();
            } catch (Exception e) {
                return;
            } finally {
                this.player = null;
            }
        }
    }

    public void playerUpdate(Player source, String event, Object eventData) {
        // "stopped" and "endOfMedia" are the values of PlayerListener.STOPPED and END_OF_MEDIA;
        // other events are ignored.
        if (event.equals("stopped") || event.equals("endOfMedia")) {
            try {
                source.removePlayerListener(this);
                if (this.player != null) {
                    this.player.close();
                }
            } catch (Exception e) {
                return;
            } finally {
                this.player = null;
            }
        }
    }
}
