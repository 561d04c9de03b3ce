/*
 * Calls the game's storage, image and resource methods directly and checks them against
 * independent decoders. All calls run on the device thread through onDevice, and methods are
 * reached through method handles. le and be read integers from bytes, and eight reads the game's
 * 8-byte values. The tests cover three things: the DOND and AMT record layouts through a save
 * followed by a load, the PNG chunks with their CRCs and zlib data, and the pack and string-table
 * readers against the resource files.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under jobs 7, 8, 12 and the drawing: the RMS records, the PNG builder, the pack and string-table readers. */
public class StorageRulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("memory");
        // The first start-up reaches screen 6, where the sound question waits, so resources are
        // loaded by then.
        Phone.waitForScreen(6, 30000); // all loaded; the game waits for the sound answer
    }

    interface Job {
        Object run() throws Throwable;
    }

    /** Runs job on the device's thread, which owns the game's static buffers. */
    static Object onDevice(Job job) throws Exception {
        // Slot 0 holds the result, slot 1 a thrown error and slot 2 the done flag, which the test
        // thread polls.
        Object[] result = new Object[3];
        Display.getDisplay(Phone.midlet).callSerially(() -> {
            try {
                result[0] = job.run();
            } catch (Throwable t) {
                result[1] = t;
            }
            result[2] = true;
        });
        Phone.waitFor("the device thread", () -> result[2] != null, 10000);
        if (result[1] != null) {
            // An error from the device thread is raised again here, so the test fails on it.
            throw new AssertionError(result[1]);
        }
        return result[0];
    }

    /** A game method, static or bound to the canvas (method handles: no generated accessor classes). */
    static MethodHandle method(String name, Class<?> returns, Class<?>... params) throws Exception {
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(Phone.game, MethodHandles.lookup());
        MethodType type = MethodType.methodType(returns, params);
        try {
            // findStatic rejects an instance method with IllegalAccessException, so that method is
            // then looked up as virtual and bound to the canvas.
            return lookup.findStatic(Phone.game, name, type);
        } catch (IllegalAccessException e) {
            return lookup.findVirtual(Phone.game, name, type).bindTo(Phone.canvas);
        }
    }

    static int le(byte[] b, int at, int bytes) {
        int v = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            // Bytes are read from the highest down, so the first byte ends lowest. For example,
            // bytes 0x34, 0x12 give 0x1234.
            v = v << 8 | b[at + i] & 0xFF;
        }
        return v;
    }

    static int be(byte[] b, int at) {
        // Reversing the little-endian value gives the big-endian reading that PNG uses.
        return Integer.reverseBytes(le(b, at, 4));
    }

    /** The "8-byte" value at: an int, low byte first, and bytes 4-7 repeat bytes 0-3. */
    static int eight(byte[] b, int at) {
        assertEquals(le(b, at, 4), le(b, at + 4, 4));
        return le(b, at, 4);
    }

    @Test
    public void recordsWrittenAndReadBackInTheirLayout() throws Throwable {
        MethodHandle writeLong = method("writeLong", int.class, byte[].class, int.class, int.class);
        MethodHandle readLong = method("readLong", int.class, byte[].class, int.class);
        MethodHandle writeShort = method("writeShort", int.class, byte[].class, int.class, int.class);
        MethodHandle readShort = method("readShort", int.class, byte[].class, int.class);
        byte[] buf = new byte[12];
        for (int v : new int[]{-1, Integer.MIN_VALUE, 0x12345678}) {
            // writeLong returns the offset after its 8 bytes, 3 + 8 = 11.
            assertEquals(11, (int) writeLong.invoke(buf, 3, v));
            assertEquals(v, eight(buf, 3));
            assertEquals(v, (int) readLong.invoke(buf, 3));
        }
        // writeShort returns 5 + 2 = 7 and stores only the low 16 bits of 0x1FEDC.
        assertEquals(7, (int) writeShort.invoke(buf, 5, 0x1FEDC));
        assertEquals("16 bits kept", 0xFEDC, (int) readShort.invoke(buf, 5));

        // fields set directly, then the game's own save, checked byte by byte, and load
        int[] grid = (int[]) Phone.get("slotValues");
        for (int i = 0; i < 20; i++) {
            grid[i] = i * 1000 - 7;
        }
        String[] prizes = {"bestNoDealPrize", "worstNoDealPrize", "bestDealPrize", "worstDealPrize"};
        for (int i = 0; i < 4; i++) {
            Phone.set(prizes[i], 50000000 + i);
        }
        Phone.set("nameSaved", true);
        Phone.set("centsRemainder", 99);
        Phone.set("inputText", "PLAYER");
        Phone.set("balance", 9876543210L);
        MethodHandle persistState = method("persistState", void.class, boolean.class);
        onDevice(() -> persistState.invoke(true));
        byte[] r = Play.record("DOND");
        // The record has 200 fixed bytes plus 19 of text. The layout is: version byte 1, 20 grid
        // values from offset 2, 4 prizes from offset 162, then three 2-byte values and the text.
        assertEquals(209 + 10, r.length);
        assertEquals(1, r[0]);
        for (int i = 0; i < 20; i++) {
            assertEquals(i * 1000 - 7, eight(r, 2 + 8 * i));
        }
        for (int i = 0; i < 4; i++) {
            assertEquals(50000000 + i, eight(r, 162 + 8 * i));
        }
        // Besides the cents, the values here match the lengths of "PLAYER" (6) and of "9876543210"
        // (10).
        assertArrayEquals(new int[]{99, 6, 10}, new int[]{le(r, 194, 2), le(r, 196, 2), le(r, 198, 2)});
        assertEquals("PLAYER\0\0\09876543210", new String(r, 200, 19, StandardCharsets.ISO_8859_1));
        Arrays.fill(grid, 0);
        Phone.set("worstDealPrize", 0);
        Phone.set("nameSaved", false);
        Phone.set("inputText", "");
        Phone.set("balance", 0L);
        // Every field is cleared first, so each value checked after the load must come from the
        // record.
        onDevice(() -> persistState.invoke(false));
        assertTrue(Phone.is("nameSaved"));
        // Slot 19 was saved as 19 * 1000 - 7 = 18993.
        assertEquals(18993, grid[19]);
        assertEquals(50000003, Phone.getInt("worstDealPrize"));
        assertEquals("PLAYER", Phone.get("inputText"));
        assertEquals(9876543210L, Phone.get("balance"));

        int[] history = (int[]) Phone.get("bestScores");
        int[] values = {0, 1, 99, 5000, 250000, 0, 7, 65536, 3, -5};
        System.arraycopy(values, 0, history, 0, 10);
        MethodHandle persistData = method("persistData", void.class, boolean.class);
        onDevice(() -> persistData.invoke(true));
        byte[] amt = Play.record("AMT");
        // AMT holds only the ten history values, 8 bytes each.
        assertEquals(80, amt.length);
        for (int i = 0; i < 10; i++) {
            assertEquals(values[i], eight(amt, 8 * i));
        }
        Arrays.fill(history, 0);
        onDevice(() -> persistData.invoke(false));
        assertArrayEquals(values, history);
    }

    @Test
    public void pngBuiltWithItsCrcsAndAdler32() throws Throwable {
        // the palette chunks (PLTE, tRNS) the game's sprites last used; 5 x 3 pixels, a diagonal of its last colour
        byte[] palette = ((byte[][]) Phone.get("clipData"))[0];
        int w = 5, h = 3;
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            // The palette starts with the PLTE length. A third of it is the colour count, so the
            // diagonal uses the last index.
            pixels[y * w + y] = (byte) (be(palette, 0) / 3 - 1);
        }
        MethodHandle create = method("createImageFromData", javax.microedition.lcdui.Image.class,
                int.class, boolean.class, byte[].class, int.class, int.class, int.class);
        for (int flip = 0; flip < 4; flip++) {
            int mode = flip;
            byte[] png = (byte[]) onDevice(() -> {
                // The palette is set and the image built in the same device call, so no other work
                // on that thread can change the buffers in between.
                Phone.set("clipData", new byte[][]{palette});
                Phone.set("imageDataLength", palette.length);
                assertNotNull(create.invoke(0, false, pixels, w, h, mode));
                return Arrays.copyOf((byte[]) Phone.get("pngBuffer"), Phone.getInt("pngWritePos"));
            });
            assertEquals(0x89504E47, be(png, 0));
            String types = "";
            byte[] raw = new byte[(w + 1) * h];
            // Each chunk takes 12 bytes plus its data: the length, the type, the data and a CRC
            // taken over the type and data.
            for (int at = 8; at < png.length; at += 12 + be(png, at)) {
                int length = be(png, at);
                types += new String(png, at + 4, 4, StandardCharsets.ISO_8859_1) + " ";
                CRC32 crc = new CRC32();
                crc.update(png, at + 4, 4 + length);
                assertEquals(types + "CRC", (int) crc.getValue(), be(png, at + 8 + length));
                if (types.endsWith("IDAT ")) {
                    Inflater inflater = new Inflater(); // checks the Adler-32 too
                    inflater.setInput(png, at + 8, length);
                    assertEquals(raw.length, inflater.inflate(raw));
                    Adler32 adler = new Adler32();
                    adler.update(raw);
                    // The Adler-32 fills the last 4 bytes of the IDAT data, after the deflate
                    // stream.
                    assertEquals((int) adler.getValue(), be(png, at + 4 + length));
                }
            }
            assertEquals("IHDR PLTE tRNS IDAT IEND ", types);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            assertEquals(w + "x" + h, image.getWidth() + "x" + image.getHeight());
            for (int y = 0; y < h; y++) { // filter byte 0, then the row, mirrored (mode 1), bottom up (2)
                byte[] row = new byte[w + 1];
                for (int x = 0; x < w; x++) {
                    // Bit 0 of the mode mirrors each row and bit 1 reverses the row order. Mode 3
                    // does both.
                    row[1 + x] = pixels[((mode & 2) == 0 ? y : h - 1 - y) * w + ((mode & 1) == 0 ? x : w - 1 - x)];
                }
                assertArrayEquals("mode " + mode + " row " + y, row, Arrays.copyOfRange(raw, y * (w + 1), (y + 1) * (w + 1)));
            }
        }
    }

    @Test
    public void packAndStringTableReadersMatchTheResourceFiles() throws Throwable {
        MethodHandle loadResource = method("loadResource", void.class, String.class);
        MethodHandle getTableEntry = method("getTableEntry", byte[].class, int.class);
        MethodHandle clearTable = method("clearTable", void.class);
        for (String pack : "ab b bo c cb cf d f gl igms igp mf na p pt qu s sb sf w".split(" ")) {
            byte[] file = Files.readAllBytes(Paths.get("src/main/resources", pack));
            // A pack starts with a 2-byte entry count, then 4-byte offsets. Entry i runs from
            // offset i to offset i + 1.
            int count = le(file, 0, 2);
            byte[][] entries = (byte[][]) onDevice(() -> {
                loadResource.invoke("/" + pack);
                byte[][] read = new byte[count][];
                for (int i = 0; i < count; i++) {
                    read[i] = (byte[]) getTableEntry.invoke(i);
                }
                // The table is cleared in the same device call, so it is not left loaded for the
                // next pack.
                clearTable.invoke();
                return read;
            });
            for (int i = 0; i < count - 1; i++) {
                assertArrayEquals(pack + " " + i, Arrays.copyOfRange(file, le(file, 2 + 4 * i, 4), le(file, 6 + 4 * i, 4)), entries[i]);
            }
            // The last entry has no following offset to end it, and the reader returns null for
            // it.
            assertNull(pack + ": the last entry stays empty", entries[count - 1]);
        }
        MethodHandle readStringTable = method("readStringTable", String[].class, String.class);
        for (String table : new String[]{"strings_3", "aboutmaster_3", "aboutport_3", "introminigame_3"}) {
            String[] read = (String[]) onDevice(() -> readStringTable.invoke("/" + table + ".str"));
            // Each string table must match its UTF-8 text file line for line.
            assertArrayEquals(table, Files.readAllLines(Paths.get("res", table + ".txt"), StandardCharsets.UTF_8).toArray(), read);
        }
    }
}
