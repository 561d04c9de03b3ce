import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It is set as midlet before GameCanvas is first used, because GameCanvas reads
 * MIDlet-Version through it while its class is initialised.
 */
public class GloftDOND extends MIDlet {

    public static GloftDOND midlet;

    private GameCanvas canvas;

    public GloftDOND() {
        midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /** GameCanvas calls this itself when the player exits. */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
