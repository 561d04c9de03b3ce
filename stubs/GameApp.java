/**
 * Stand-in for the start-up side of the promotion module (see GameLoader). It holds no list of
 * games to read; it reports the promotion screen as available.
 */
public class GameApp {

    public static boolean audioAvailable = false;

    public static void applyStrings() {
    }

    public static void initAudio() {
        audioAvailable = true;
    }
}
