/*
 * Checks that saved data survives a restart, using two separate JVMs that share a temporary
 * user.home where RMS records are kept as files. The first run, "play", sets three grid slots,
 * plays a game with a deal and prints a STATE line. The second run, "load", only starts up and
 * prints the same line. It also reports whether the name entry asks for a new name.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Job 12: the saved data (name, balance, prizes, quiz grid, offer history) survives a restart. */
public class RestartTest {

    /** One start of the phone in a fresh JVM, with RMS in files under user.home. */
    public static void main(String[] args) {
        try {
            // args[0] selects the run, either "play" or "load".
            startAndReport(args[0]);
        } catch (Throwable e) {
            // Failures are printed to standard output, because that is the stream the parent
            // copies to its file.
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    static void startAndReport(String part) throws Exception {
        Phone.start("file");
        Phone.waitForScreen(6, 30000);
        // The right soft key answers the sound question, and FIRE then moves on to the menu.
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        if (part.equals("play")) {
            // Set directly: filling quiz-grid cells by keys means winning quiz levels; the game's
            // own save (after the game below) writes them.
            int[] grid = (int[]) Phone.get("slotValues");
            grid[0] = 100;
            grid[1] = 2500;
            grid[7] = 75000;
            Play.playGame(true);
        }
        System.out.println("STATE " + state());
        if (part.equals("load")) {
            Play.openMenuItem(1);
            Phone.waitForScreen(18, 5000);
            System.out.println("NAME ASKED AGAIN " + !Phone.is("confirmingName"));
        }
        System.out.flush();
        // The exit code tells the parent whether the run ended normally.
        System.exit(0);
    }

    static String state() throws Exception {
        // Every field that is saved goes into one line, so a single comparison checks the whole
        // state.
        return "name=" + Phone.get("defaultName") + " saved=" + Phone.is("nameSaved") + " balance=" + Phone.get("balance")
                + "," + Phone.get("centsRemainder") + " prizes=" + Phone.get("bestNoDealPrize") + "/" + Phone.get("worstNoDealPrize")
                + "/" + Phone.get("bestDealPrize") + "/" + Phone.get("worstDealPrize")
                + " grid=" + Arrays.toString((int[]) Phone.get("slotValues")) + " history=" + Arrays.toString((int[]) Phone.get("bestScores"));
    }

    static String run(File home, String part) throws Exception {
        File out = new File(home, part + ".txt");
        // A very high inflation threshold keeps reflection from generating accessor classes. The
        // child uses the same Java and class path as the test.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Djava.awt.headless=true", "-Dsun.reflect.inflationThreshold=2147483647", "-cp", System.getProperty("java.class.path"), "RestartTest", part)
                .redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        // The process is killed even if it is still running after 120 seconds. The ended flag then
        // fails the assertion below.
        p.destroyForcibly();
        // ISO-8859-1 maps every byte to a character, so no output can fail to decode.
        String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(part + " ends\n" + output, ended && p.exitValue() == 0);
        return output;
    }

    static String line(String output, String prefix) {
        for (String l : output.split("\n")) {
            if (l.startsWith(prefix)) {
                return l.trim();
            }
        }
        throw new AssertionError("no " + prefix + " in\n" + output);
    }

    @Test
    public void savedDataIsReadBackOnTheNextStart() throws Exception {
        File home = Files.createTempDirectory("restart").toFile();
        try {
            String played = line(run(home, "play"), "STATE ");
            // The regex requires: no-deal prizes of 0, equal best and worst deal prizes, whole
            // pounds with no pence, exactly the three grid values set, and a nonzero last history
            // entry.
            assertTrue(played, played.matches("STATE name=\\w{3,9} saved=true balance=[1-9]\\d*,0 prizes=0/0/(\\d+)/\\1"
                    + " grid=\\[100, 2500, 0, 0, 0, 0, 0, 75000, [0, ]+\\] history=\\[[0, ]+[1-9]\\d*\\]"));
            String loadOutput = run(home, "load");
            assertEquals(played, line(loadOutput, "STATE "));
            assertEquals("NAME ASKED AGAIN false", line(loadOutput, "NAME ASKED"));
        } finally {
            // Reverse order deletes files before the directories that hold them.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
