package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SoundPlayer;

/**
 * The MIDlet: startApp creates the game canvas once and shows it.
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static CGame canvas;

    protected void startApp() {
        // startApp runs again on every resume after pauseApp. The null check keeps the existing
        // canvas and game state instead of building a second one.
        if (canvas == null) {
            instance = this;
            canvas = new CGame();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /** The host pauses the MIDlet when its window is hidden: the game pauses as on hideNotify. */
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        // The sound is stopped before notifyDestroyed, while the MIDlet is still running.
        SoundPlayer.stop();
        notifyDestroyed();
    }
}
