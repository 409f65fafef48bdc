/*
 * Prepares one media Player from the sound type in the shared settings and plays it on demand. In
 * load, types above 4 read a stored record through ResourceRegistry, type 0 opens a bundled
 * resource, and any other case leaves player as it was. A failed creation alerts the user and
 * switches the setting to type 1. Both run and stop do nothing when player is null, and run sets
 * the volume from settings before each start.
 */
package unnamed;

import gotalk.GoTalkMobile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable {

	public Player player;
	public VolumeControl volumeControl;

	/**
	 * Constructs a SoundPlayer and loads the sound.
	 */
	public SoundPlayer() {
		load();
	}
	
	/**
	 * Loads the sound player.
	 */
	public void load() {
		final String[] soundNames = ResourceRegistry.getNames(2);
		if (GoTalkMobile.settings.options.soundType > 4 && soundNames.length > 0) {
			// Types from 5 up index the key array offset by 5, so type 5 uses key 0, type 6 uses
			// key 1, and so on.
			final byte[] record = ResourceRegistry.readRecord(ResourceRegistry.getKeys(2)[GoTalkMobile.settings.options.soundType - 5], 2);
			if (record == null) {
				// Unable to read the record.
				player = null;
				return;
			} else {
				SoundEntry entry = null;
				try {
					entry = new SoundEntry(record);
					player = Manager.createPlayer(new ByteArrayInputStream(entry.data), entry.mimeType);
					// Realized and prefetched up front, so start in run has less work left to do.
					player.realize();
					player.prefetch();
				} catch (Throwable t) {
					GoTalkMobile.showAlert("Sorry", "Sorry, cannot load sound. "
							+ "Automatically changed sound type to phone default. "
							+ "Message is: " + t.getMessage(), AlertType.ERROR);
					player = null;
					GoTalkMobile.settings.options.soundType = 1;
				} finally {
					entry = null;
				}
			}
		} else if (GoTalkMobile.settings.options.soundType == 0) {
			final InputStream stream = getClass().getResourceAsStream(GoTalkMobile.settings.soundPath);
			try {
				player = Manager.createPlayer(stream, GoTalkMobile.settings.soundMimeType);
				player.realize();
				player.prefetch();
			} catch (Throwable t) {
				GoTalkMobile.showAlert("Sorry", "Sorry, cannot load sound. "
						+ "Automatically changed sound type to phone default. "
						+ "Message is: " + t.getMessage(), AlertType.ERROR);
				player = null;
				GoTalkMobile.settings.options.soundType = 1;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Throwable t) {}
				}
			}
		}
	}

	/**
	 * Plays the sound. This method sets the volume level
	 * according to user options. It is recommended to use a separate
	 * thread for this method.
	 */
	public void run() {
		try {
			if (player == null) {
				return;
			}
			// The control is looked up on each play and cleared afterwards, so the field holds a
			// value only during run.
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(GoTalkMobile.settings.options.volume);
			player.start();
			volumeControl = null;
		} catch (Throwable t) {
			// Ignored.
		}
	}
	
	/**
	 * Stops the sound.
	 */
	public void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable t) {}
		}
	}

}
