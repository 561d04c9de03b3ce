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

    /**
     * The display is fetched before the canvas is made, because the canvas starts its loop at once
     * and that loop must find this same display.
     */
    protected void startApp() {
        Display display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /** GameCanvas calls this itself when the player exits. */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
