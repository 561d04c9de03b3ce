/*
 * Reads one packed sprite or font entry into palette chunks, modules, frames and animation groups,
 * then draws frames by placing each part's module image at its offset from the anchor. load must
 * run before anything else, because every drawing, measuring and animation method reads the arrays
 * it fills. Text methods map each character to a frame through validChars, draw that frame and
 * move x on by its width, by maxAdvance or by spaceWidth. setFrameAt and paint share the anim
 * fields. animPlaying is static, so it is shared by every font instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite or bitmap font read from one pack entry. The entry holds, in this order (bytes
 * unsigned unless marked signed):
 * <pre>
 * u8 colours, then colours x (r, g, b); colour 0 is transparent
 * u8 modules, then per module: u8 w, u8 h, w*h palette indexes, top row first
 * u8 frames, then per frame: u8 parts, then per part: u8 module, s8 dx, s8 dy
 * u8 groups, then per group: u8 elements, then per element: u8 frame, u8 duration
 * u8 space width (fonts only)
 * </pre>
 * A part's dx, dy place the module relative to the anchor. For a font, glyph i of validChars is
 * frame i and the frame's width is its advance. Images are built through
 * GameCanvas.createImageFromData, one for each module and flip mode as they are first drawn.
 */
public class BitmapFont {

    /** True while the one-shot animation started by setFrameAt is playing. */
    public static boolean animPlaying = false;

    /**
     * When true, every character, including spaces and characters the font lacks, advances by
     * maxAdvance (the widest glyph frame), so text falls into even columns.
     */
    public boolean fixedWidth = false;

    private final String validChars;
    /**
     * PNG PLTE and tRNS chunks, each laid out as length, type, data and CRC, built once in load
     * and handed to GameCanvas for every module image.
     */
    private byte[] paletteChunks;
    private byte[][] modules;
    private int[] moduleW;
    private int[] moduleH;
    /**
     * Three ints per part: module index, then dx and dy, which keep their sign.
     */
    private int[][] frameParts;
    /**
     * Pairs of ints per element: frame index, then how many paint calls that frame stays on
     * screen.
     */
    private int[][] groups;
    /**
     * Four slots per module, one for each flip mode (flags & 3), each filled the first time it is
     * drawn.
     */
    private Image[] images;
    private int spaceWidth;
    /**
     * The widest glyph frame, found at the end of load; it stays 0 when validChars is null.
     */
    private int maxAdvance;

    /**
     * Playback state for setFrameAt and paint: current group, element within it, ticks spent on
     * that element and the draw position.
     */
    private int animGroup;
    private int animElement;
    private int animTime;
    private int animX;
    private int animY;

    public BitmapFont(String validChars) {
        this.validChars = validChars;
    }

    /** The palette, count and swap arguments are always 0, 1 and false here. */
    public void load(byte[] data, int palette, int palettes, boolean swapOnly) {
        int pos = 0;
        int colours = data[pos++] & 0xFF;
        // Each chunk takes 12 bytes of length, type and CRC, plus 3 data bytes a colour for PLTE
        // and 1 for tRNS; for example, 4 colours need 12 + 12 + 12 + 4 = 40 bytes.
        paletteChunks = new byte[12 + 3 * colours + 12 + colours];
        int o = writeChunkHeader(paletteChunks, 0, 3 * colours, "PLTE");
        System.arraycopy(data, pos, paletteChunks, o, 3 * colours);
        pos += 3 * colours;
        // The CRC starts at offset 4, past the length field, so it covers the type and data; the
        // returned offset is where the tRNS chunk begins.
        o = writeCrc(paletteChunks, 4, 4 + 3 * colours);
        int t = writeChunkHeader(paletteChunks, o, colours, "tRNS");
        for (int i = 0; i < colours; i++) {
            // Palette index 0 is fully transparent and every other index is fully opaque.
            paletteChunks[t + i] = (byte) (i == 0 ? 0 : 0xFF);
        }
        // o + 4 skips the tRNS length field, so this CRC also covers only the type and data.
        writeCrc(paletteChunks, o + 4, 4 + colours);

        int count = data[pos++] & 0xFF;
        modules = new byte[count][];
        moduleW = new int[count];
        moduleH = new int[count];
        for (int i = 0; i < count; i++) {
            moduleW[i] = data[pos++] & 0xFF;
            moduleH[i] = data[pos++] & 0xFF;
            modules[i] = new byte[moduleW[i] * moduleH[i]];
            System.arraycopy(data, pos, modules[i], 0, modules[i].length);
            pos += modules[i].length;
        }
        // Room for each module in all four flip modes; images stay null until image() first builds
        // them.
        images = new Image[count * 4];

        count = data[pos++] & 0xFF;
        frameParts = new int[count][];
        for (int i = 0; i < count; i++) {
            int[] parts = frameParts[i] = new int[3 * (data[pos++] & 0xFF)];
            for (int j = 0; j < parts.length; j += 3) {
                parts[j] = data[pos++] & 0xFF;
                // dx and dy are read without & 0xFF, so byte values above 127 become negative
                // offsets, from -128 up to 127.
                parts[j + 1] = data[pos++];
                parts[j + 2] = data[pos++];
            }
        }

        count = data[pos++] & 0xFF;
        groups = new int[count][];
        for (int i = 0; i < count; i++) {
            groups[i] = new int[2 * (data[pos++] & 0xFF)];
            for (int j = 0; j < groups[i].length; j++) {
                groups[i][j] = data[pos++] & 0xFF;
            }
        }
        // The space-width byte is optional: an entry that ends right after the groups gets a space
        // width of 0.
        spaceWidth = pos < data.length ? data[pos] & 0xFF : 0;
        // Glyph i is frame i, so a font entry needs at least validChars.length() frames.
        if (validChars != null) {
            for (int i = 0; i < validChars.length(); i++) {
                maxAdvance = Math.max(maxAdvance, getFrameWidth(i));
            }
        }
    }

    /**
     * Writes the chunk's data length as 4 bytes, most significant first, then the four type
     * characters, and returns the offset where the chunk's data begins.
     */
    private static int writeChunkHeader(byte[] b, int o, int length, String type) {
        b[o] = (byte) (length >>> 24);
        b[o + 1] = (byte) (length >>> 16);
        b[o + 2] = (byte) (length >>> 8);
        b[o + 3] = (byte) length;
        for (int i = 0; i < 4; i++) {
            b[o + 4 + i] = (byte) type.charAt(i);
        }
        return o + 8;
    }

    /** Writes the CRC of len bytes from off just after them and returns the offset past it. */
    private static int writeCrc(byte[] b, int off, int len) {
        int crc = GameCanvas.computeCrc(b, off, len, 0);
        int o = off + len;
        // The CRC is stored most significant byte first, as the length is.
        for (int i = 0; i < 4; i++) {
            b[o + i] = (byte) (crc >>> (24 - 8 * i));
        }
        return o + 4;
    }

    private Image image(int module, int flags) {
        // Each module owns four consecutive slots, one per flip mode; for example, module 2
        // flipped horizontally (flags 1) uses slot 2 * 4 + 1 = 9.
        int k = module * 4 + (flags & 3);
        if (images[k] == null) {
            // GameCanvas's shared static fields get this font's palette chunks right before each
            // build.
            GameCanvas.clipData = new byte[][]{paletteChunks};
            GameCanvas.imageDataLength = paletteChunks.length;
            images[k] = GameCanvas.createImageFromData(0, false, modules[module], moduleW[module], moduleH[module], flags);
        }
        return images[k];
    }

    public void drawSprite(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        int[] parts = frameParts[frame];
        for (int j = 0; j < parts.length; j += 3) {
            int m = parts[j];
            // A horizontal flip mirrors the part about the anchor, so its left edge moves to -dx -
            // width; for example, dx 2 and width 5 span 2..7 unflipped and -7..-2 flipped.
            int dx = (flags & 1) == 0 ? parts[j + 1] : -parts[j + 1] - moduleW[m];
            int dy = (flags & 2) == 0 ? parts[j + 2] : -parts[j + 2] - moduleH[m];
            Image img = image(m, flags);
            if (img != null) {
                g.drawImage(img, x + ox + dx, y + oy + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void drawTile(Graphics g, int group, int index, int x, int y, int flags, int ox, int oy) {
        // index picks the frame stored at element 2 * index of the group; the element's duration
        // is not used here.
        drawSprite(g, groups[group][2 * index], x, y, flags, ox, oy);
    }

    public int getFrameWidth(int frame) {
        return extent(frame, 1, moduleW);
    }

    public int getFrameHeight(int frame) {
        return extent(frame, 2, moduleH);
    }

    /**
     * Measures the span along one axis (1 reads dx, 2 reads dy) from the lowest part offset to the
     * farthest part edge. Because min and max both start at 0, the anchor always lies inside the
     * span; for example, parts at dx -1 width 4 and dx 5 width 3 give max 8 and min -1, so the
     * width is 9. A frame with no parts measures 0.
     */
    private int extent(int frame, int axis, int[] sizes) {
        int[] parts = frameParts[frame];
        int min = 0;
        int max = 0;
        for (int j = 0; j < parts.length; j += 3) {
            min = Math.min(min, parts[j + axis]);
            max = Math.max(max, parts[j + axis] + sizes[parts[j]]);
        }
        return max - min;
    }

    /** Glyph index of c, or -1 for a space or a character that the font does not hold. */
    private int glyph(char c) {
        // Tries the character as given, then its upper-case form, so a font with only capitals
        // still draws lower-case text; a character in neither form gives -1.
        int i = validChars.indexOf(c);
        return i >= 0 ? i : validChars.indexOf(Character.toUpperCase(c));
    }

    private int advance(int glyph) {
        if (glyph < 0) {
            // A glyph of -1 draws nothing but still moves x on, by spaceWidth or, in fixed width,
            // by maxAdvance.
            return fixedWidth ? maxAdvance : spaceWidth;
        }
        return fixedWidth ? maxAdvance : getFrameWidth(glyph);
    }

    public void drawString(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyph(s.charAt(i));
            if (glyph >= 0) {
                drawSprite(g, glyph, x, y, 0, 0, 0);
            }
            x += advance(glyph);
        }
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += advance(glyph(s.charAt(i)));
        }
        return width;
    }

    /** Draws s in the box (x, y, w, h) by the MIDP anchor bits; '^' starts a new line. */
    public void drawStringInRect(Graphics g, String s, int x, int y, int w, int h, int lineH, int anchor) {
        // The block of lines is placed as a whole. VCENTER splits the spare height evenly, BOTTOM
        // puts the last line's bottom at y + h, and any other anchor starts at y; for example, h
        // 40 with two lines of lineH 12 gives top = y + 8.
        String[] lines = split(s);
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + (h - lines.length * lineH) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - lines.length * lineH;
        }
        for (int i = 0; i < lines.length; i++) {
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Each line is centred or right-aligned on its own width, so lines of different
                // lengths line up by the anchor.
                lx = x + (w - stringWidth(lines[i])) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx = x + w - stringWidth(lines[i]);
            }
            drawString(g, lines[i], lx, top + i * lineH);
        }
    }

    private static String[] split(String s) {
        Vector parts = new Vector();
        int start = 0;
        // Each '^' closes one piece. A trailing '^' adds a final empty string, and a string
        // without '^' comes back as one piece.
        for (int i = s.indexOf('^'); i >= 0; i = s.indexOf('^', start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Breaks text at spaces into lines no wider than maxWidth; '^' forces a break. */
    public String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        String[] paragraphs = split(text);
        for (int p = 0; p < paragraphs.length; p++) {
            String line = "";
            String rest = paragraphs[p];
            while (true) {
                // Words are cut at single spaces, so two spaces in a row give an empty word.
                int space = rest.indexOf(' ');
                String word = space < 0 ? rest : rest.substring(0, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A break only happens once the line already holds text, so a word wider than
                // maxWidth still gets a line to itself rather than an empty line before it.
                if (line.length() > 0 && stringWidth(joined) > maxWidth) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                if (space < 0) {
                    break;
                }
                rest = rest.substring(space + 1);
            }
            // Each paragraph adds its last line, even an empty one, so '^^' keeps a blank line.
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Starts animation (group) anim at (x, y); paint plays it once. */
    public void setFrameAt(int anim, int x, int y) {
        // Every start begins at the group's first element with a fresh tick count.
        animGroup = anim;
        animElement = 0;
        animTime = 0;
        animX = x;
        animY = y;
        animPlaying = true;
    }

    public void paint(Graphics g, int dx, int dy) {
        int[] group = groups[animGroup];
        drawSprite(g, group[2 * animElement], animX + dx, animY + dy, 0, 0, 0);
        // Each paint call is one tick, and the element's duration counts ticks; a duration of 0 or
        // 1 lasts a single call.
        if (++animTime >= group[2 * animElement + 1]) {
            animTime = 0;
            if (++animElement >= group.length / 2) {
                // After the last element the index stays on it, so later paint calls keep drawing
                // the final frame while animPlaying reports the end.
                animElement = group.length / 2 - 1;
                animPlaying = false;
            }
        }
    }
}
