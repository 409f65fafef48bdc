package unnamed;

import javax.microedition.lcdui.Displayable;

/*
 * Callback receiving a displayable
 */
public interface DisplayListener {
    void onDisplay(Displayable d);
}
