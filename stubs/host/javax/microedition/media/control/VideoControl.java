/*
 * Host API stand-in: the JSR-135 VideoControl interface, which MicroEmulator 2.0.4 does not
 * provide. Only the members CameraCanvas calls are declared; MicroEmulator has no
 * capture://video player, so no implementation of it exists on this host.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Unlike JSR-135, extends Control, not GUIControl, and lacks getDisplayX/Y/Width/Height.
 */
public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
