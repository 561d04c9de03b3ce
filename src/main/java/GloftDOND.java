/*
 * The MIDlet lifecycle: the first start makes the one GameCanvas and shows it, and later pauses
 * and starts reach that canvas as hide and show notices on the display thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It is set as midlet before GameCanvas is first used, because GameCanvas reads
 * MIDlet-Version through it while its class is initialised.
 */
public class GloftDOND extends MIDlet {

    /**
     * Set in the constructor, so it is ready before startApp makes the canvas.
     */
    public static GloftDOND midlet;

    private GameCanvas canvas;

    public GloftDOND() {
        midlet = this;
    }

    /**
     * The display is fetched before the canvas is made, because the canvas starts its loop at once
     * and that loop must find this same display. A later start resumes the canvas that is still
     * current: setting it current again would show it and then hide it.
     */
    protected void startApp() {
        Display display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
        } else {
            notifyCanvas(true);
        }
    }

    protected void pauseApp() {
        notifyCanvas(false);
    }

    /** The canvas hears of a pause or a start on the display's thread, as of its own hide and show. */
    private void notifyCanvas(final boolean show) {
        // callSerially runs the notice on the display's event thread in turn with other events, so
        // it does not run alongside the canvas's own paint or key handling.
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                if (show) {
                    canvas.showNotify();
                } else {
                    canvas.hideNotify();
                }
            }
        });
    }

    /** GameCanvas calls this itself when the player exits. */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
