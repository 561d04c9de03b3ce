import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the promotion of other games (screen 14), an ad service that is not rebuilt here.
 * It shows the message it was opened with and a way back; back (action 6) or fire (action 5)
 * leaves. No game is ever picked, so url stays null.
 */
public class GameLoader {

    public static int selectedItem = 0;
    public static String url = null;
    public static boolean exitOnLaunch = false;

    private static String message = "";

    public static void showMessage(String text, int anchor) {
        message = text;
        selectedItem = 0;
        url = null;
    }

    public static boolean update(int keyAction) {
        return keyAction == 5 || keyAction == 6;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(message), 64, 60, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Back", 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
