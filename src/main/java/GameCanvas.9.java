import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Quiz, result and ending screens, resource tables, PNG image assembly and MIDI playback.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public boolean active = true;

    public static boolean repaintNeeded = true;
    public static boolean suspended = false;

    public static int keyCode = -1;

    public static final int[] lookupTable;
    public static final int[] valueTable;

    public boolean refreshGame = true;

    public static final int[] indexTable;
    public static int[] stateTable;

    public static final int[] highlightColors;

    public static int highlightIndex;

    public static int animTick;

    public static int animFrame;

    public static final int[] sparkleColors;

    public Image cachedImage = null;

    private boolean loaded = false;

    public Image overlayImage = null;

    private static int loadStep;
    private static int stateDelay;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuTimer;

    public int counter = 0;

    private RecordStore recordStore = null;

    public static long startTime;

    public BitmapFont titleFont = null;

    public static final int[][] layoutTable;

    public static final int[] prizeAmounts;
    public static final int[] markerX;
    public static final int[] optionY;
    public static final int[] optionX;

    private static int quizState;

    public static int level;

    public BitmapFont iconFont = null;
    public BitmapFont textFont = null;

    public boolean waiting = false;
    public boolean showIntro = false;
    public boolean showAnswer = false;

    public int questionIndex = 0;
    public int questionCount = 0;
    public int correctCount = 0;

    public String[][] questionTexts;
    public String[][] answerTexts;
    public int[] correctAnswers;

    public int selectedOption = 1;

    public boolean awaitingAnswer = true;
    public boolean answerCorrect = false;

    public Image backgroundImage = null;

    public boolean introOpening = false;

    public int bannerCenterY = 64;
    public int bannerHalfHeight = 0;

    public int markerFrame = 0;

    public boolean gameWon = false;

    public int scrollLine = 0;

    public static final int[] correctFlashColors;
    public static final int[] wrongFlashColors;

    /**
     * Points at correctFlashColors or wrongFlashColors, chosen when an answer is given.
     */
    private static int[] flashColors;

    private static int wrongCount;

    public String winText = null;
    public String loseText = null;

    public static int entryCount;

    public static int[] wds;

    public static byte[][] soundBuffers;

    public static InputStream sis;

    public static String[] texts;

    public static String[] extraTexts;

    public static byte[] wdata;

    public static byte[] mbuf;

    public static int datalen;

    public static int pos;

    public static int ix;

    public static int[] crc;

    public static byte[][] paletteChunks;

    public static int paletteLength;

    public static final int[] MIDILen;

    private Player MIDIP = null;

    public int MIDINo = -1;

    public static long MIDIS;

    public static boolean MIDIL;

    public static int gameState;

    public static boolean soundEnabled;

    public static String[] messageLines;

    public static int flashDelay;

    public int menuDelay = 0;

    public static Random rnd;

    public static int frameCount;

    public static BitmapFont mainFont;

    private boolean saved = false;

    private BitmapFont extraFont = null;

    private static BitmapFont endingFont;

    public static final int maxLevel;

    public static int bestScore;

    public static int lastScore;

    private static int flashStep;

    public static int tickCount;

    /**
     * Picks count distinct values in 0..range-1, none among the first excludedCount entries of
     * excluded. range must be positive, and at least count values must remain after the
     * exclusions, since the loop ends only once count values are accepted.
     */
    private int[] getRandomEntries(int count, int range, int[] excluded, int excludedCount) {
        int[] result = new int[count];
        int found = 0;
        boolean done = false;
        for (; !done;) {
            boolean accepted = true;
            // abs of the remainder keeps the value in 0..range-1 even when nextInt is negative.
            int value = Math.abs(rnd.nextInt() % range);
            if (found != 0) {
                for (int k = 0; k < found; k++) {
                    if (result[k] == value) {
                        accepted = false;
                        break;
                    }
                    for (int m = 0; m < excludedCount; m++) {
                        if (excluded[m] == value) {
                            accepted = false;
                            break;
                        }
                    }
                }
            } else {
                for (int m = 0; m < excludedCount; m++) {
                    if (excluded[m] == value) {
                        accepted = false;
                        break;
                    }
                }
            }
            if (accepted) {
                result[found] = value;
                found++;
                if (found > count - 1) {
                    done = true;
                }
            }
        }

        return result;
    }

  /**
   * Draws one frame of either the question box with four answer rows or the banner that opens
   * before each question. It always requests another repaint so the animations keep running.
   */
  private void paintQuestionScreen(Graphics g1) {
        clearScreen(g1);

        if (backgroundImage != null) {
            g1.drawImage(backgroundImage, 0, 0, 20);
        } else {
            drawCoins(g1);
        }

        if (!showIntro) {
            g1.setColor(196, 33, 0);
            g1.fillRect(0, 2, 128, 52);

            iconFont.drawFrame(g1, 0, 0, 2, 0, 0, 0);
            drawTextBlock(g1, questionTexts[questionIndex], 2, 4);

            if (showAnswer) {
                g1.setColor(-1);
                g1.drawString(correctAnswers[questionIndex] + "", 1, 1, 20);
            }

            int row = selectedOption;
            int question = questionIndex;

            if (awaitingAnswer) {
                // highlightIndex is used 1-based, so cycleOption must return at least 1.
                highlightIndex = cycleOption(highlightIndex);

                g1.setColor(highlightColors[highlightIndex - 1]);
                // selectedOption runs 1..4 while the layout arrays are 0-based, hence row - 1.
                g1.fillRect(optionX[row - 1], optionY[row - 1], 126, 12);

            } else {
                g1.setColor(0x0044C4);
                g1.fillRect(optionX[row - 1], optionY[row - 1], 126, 12);

                // drawFeedback may reset selectedOption, but this frame still uses the row
                // captured above.
                drawFeedback(g1);
            }

            for (int slot = 0; slot < 4; slot++) {
                if (row - 1 != slot) {
                    g1.setColor(0x0044C4);
                    g1.fillRect(optionX[slot], optionY[slot], 126, 12);
                }

                g1.setColor(-6062011);
                g1.drawRect(optionX[slot], optionY[slot], 126, 12);

                textFont.drawString(g1, answerTexts[question][slot].trim(), 4, optionY[slot] + 3);
            }

            // markerFrame cycles 0..3, so the marker shows frames 2 to 5.
            markerFrame++;
            if (2 + markerFrame > 5) {
                markerFrame = 0;
            }

            iconFont.drawFrame(g1, 2 + markerFrame, markerX[row - 1], optionY[row - 1], 0, 0, 0);
            drawBitmapAt(g1, 34, 38);

            drawSoundIcon();
        } else {
            g1.setColor(0);
            g1.fillRect(0, bannerCenterY - bannerHalfHeight, 128, bannerHalfHeight * 2);

            g1.setColor(-867764);
            g1.drawLine(0, bannerCenterY - bannerHalfHeight, 128, bannerCenterY - bannerHalfHeight);
            g1.drawLine(0, bannerCenterY + bannerHalfHeight, 128, bannerCenterY + bannerHalfHeight);

            if (!introOpening) {
                String title = texts[208] + (questionIndex + 1);
                // The shift binds looser than the minus, so x is (128 - width) / 2.
                mainFont.drawString(g1, title,
                    128 - mainFont.stringWidth("QUESTION " + questionIndex) >> 1, 61);

                drawBitmapAt(g1, 36, 38);
            } else {
                // The banner grows until it is fully open
                if (bannerHalfHeight < 13) {
                    // bannerHalfHeight goes 0, 2, ..., 14 and stops there, giving a 28-pixel band
                    // around bannerCenterY.
                    bannerHalfHeight += 2;
                } else {
                    introOpening = false;
                }
            }
        }

        repaintNeeded = true;
    }

    private void drawTextBlock(Graphics g, String[] lines, int x, int y) {
        drawWrappedLines(g, lines, new int[]{x, y, 126, 50}, 6, 3, textFont);
    }

    /**
     * Keys are ignored while the answer flash runs or the banner is still opening.
     */
    private void handleFireKey() {
        if (!awaitingAnswer || introOpening) {
            return;
        }

        if (showIntro && !introOpening) {
            switch (keyCode) {
                case 6:
                case 17:
                case 18:
                    showIntro = false;
                    break;

                case 19:
                    menuDelay = 15;
                    gameState = 21;
                    break;
            }
            return;
        }

        switch (keyCode) {
            case 3:
            case 13: {
                moveSelection(-1);
                break;
            }

            case 4: {
                if (scrollLine > 0) scrollLine--;
                break;
            }

            case 6:
            case 17:
            case 18: {
                // The answer is judged at once. Scoring and the next question follow when the
                // flash in drawFeedback ends.
                int correctAnswer = correctAnswers[questionIndex];

                awaitingAnswer = false;
                flashDelay = 0;

                if (correctAnswer == selectedOption) {
                    answerCorrect = true;
                    flashColors = correctFlashColors;
                    playTrack(4);
                } else {
                    flashColors = wrongFlashColors;
                    playTrack(5);
                    answerCorrect = false;
                }
                break;
            }

            case 9:
            case 14: {
                moveSelection(1);
                break;
            }

            case 10: {
                // Scrolls only while lines remain below the three visible ones, which keeps
                // drawWrappedLines inside the array.
                if (scrollLine + 3 < questionTexts[questionIndex].length) scrollLine++;
                break;
            }

            case 19: {
                menuDelay = 15;
                gameState = 21;
                break;
            }
        }

        repaintNeeded = true;
    }

    private void moveSelection(int direction) {
        selectedOption += direction;
        if (selectedOption > 4) {
            selectedOption = 1;
        } else if (selectedOption < 1) {
            selectedOption = 4;
        }
    }

    /**
     * Draws up to three lines from scrollLine on, centred in r (x, y, width, height). With 3
     * lines, height 6, spacing 3 and box height 50, y moves down by 25 - 9 - 3 = 13. With 2 lines
     * it moves down by 25 - 9 + 1 = 17.
     */
    private void drawWrappedLines(Graphics g, String[] lines, int[] r, int lineHeight, int spacing, BitmapFont font) {
        int x = r[0];
        int y = r[1];
        int count = lines.length;
        int visible = count > 3 ? 3 : count;

        // Centre the visible lines vertically in the box
        if ((visible % 2) == 1) {
            y += (r[3] >> 1) - ((visible - 1) * (lineHeight + spacing) >> 1) - (lineHeight >> 1);
        } else {
            y += (r[3] >> 1) - ((visible * (lineHeight + spacing)) >> 1) + (spacing >> 1);
        }

        for (int i = scrollLine; i < scrollLine + visible; i++) {
            // In state 14 the text is not drawn; only the arrows can appear.
            if (gameState != 14) {
                font.drawTextBox(g, lines[i], x, y, r[2], r[3], lineHeight, 17);
            }
            y += lineHeight + spacing;
        }

        // Scroll arrows
        if (scrollLine + 3 < lines.length) {
            textFont.drawTile(g, 0x1, 0, 109, 42, 0, 0, 0);
        }
        if (scrollLine > 0) {
            textFont.drawTile(g, 0x1, 0x1, 109, 3, 0, 0, 0);
        }
    }

    /**
     * Flashes the chosen row for flashStep 0..5, then settles the result. flashStep advances every
     * fourth call, so the flash lasts about 24 frames.
     */
    private void drawFeedback(Graphics g) {
        if (flashStep <= 5) {
            int color = flashColors[0];

            if (flashStep % 2 == 0) {
                // Even steps use the second colour, odd steps the first.
                color = flashColors[1];
            }

            g.setColor(color);
            g.fillRect(optionX[selectedOption - 1], optionY[selectedOption - 1], 126, 12);
        } else {
            selectedOption = 1;
            flashStep = 0;

            awaitingAnswer = true;
            scrollLine = 0;

            if (answerCorrect) {
                correctCount++;

                // Winning needs one fewer correct answer than questionCount: with 10 questions, 9
                // correct wins.
                if (correctCount >= questionCount - 1) {
                    gameWon = true;
                    quizState = 6;
                } else if (questionIndex >= questionCount - 1) {
                    gameWon = false;
                    quizState = 6;
                } else {
                    questionIndex++;
                    showIntro = true;
                    introOpening = true;
                    bannerHalfHeight = 0;
                }
            } else {
                wrongCount++;

                // A second wrong answer, or a wrong answer on the last question, ends the game.
                // wrongCount is not reset here.
                if (questionIndex < questionCount - 1 && wrongCount < 2) {
                    questionIndex++;
                    showIntro = true;
                    introOpening = true;
                    bannerHalfHeight = 0;
                } else {
                    gameWon = false;
                    quizState = 6;
                }
            }

            answerCorrect = false;
        }

        if (flashDelay++ > 2) {
            flashStep++;
            flashDelay = 0;
        }

        animTick = 0;
    }

  /**
   * The win or lose text is wrapped once and kept in messageLines until handleBackKey clears it.
   */
  private void paintStoryScreen(Graphics g) {
        if (messageLines == null) {
            String string;

            if (gameWon) {
                string = this.winText;
                // On a win the quiz assets are dropped, and the /c table lives only until
                // endingFont is built.
                releaseResources();
                loadResource("/c");

                endingFont = createFont(0, 0, null);
                clearTable();
            } else {
                string = loseText;
            }

            messageLines = mainFont.wrapText(string, 128);
        }

        clearScreen(g);
        drawHud(g);

        if (gameWon) {
            // Draws 100 random 3-pixel dots per frame, with x and y in -3..124. sparkleColors
            // needs at least 10 entries.
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 10; col++) {
                    g.setColor(sparkleColors[col]);
                    g.fillArc(Math.abs(rnd.nextInt()) % 128 - 3,
                              Math.abs(rnd.nextInt()) % 128 - 3,
                              3, 3, 0, 360);
                }
            }

            if (animFrame++ > 10) animFrame = 0;
        }

        drawTextLines(g, messageLines, 6, 2, mainFont, false);
        drawBitmapAt(g, 36, 38);

        repaintNeeded = true;
    }

    private void handleBackKey() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18: {
                // Clearing messageLines makes the next story or score screen wrap its text again.
                messageLines = null;
                if (gameWon) {
                    quizState = 7;
                    endingFont = null;
                    releaseResources();
                } else {
                    quizState = 1;
                    refreshGame = true;

                    endingFont = null;
                    extraFont = null;
                    releaseResources();
                }

                break;
            }

            case 19: {
                menuDelay = 15;
                gameState = 21;
                break;
            }
        }

        repaintNeeded = true;
    }

    private void releaseResources() {
        backgroundImage = null;
        iconFont = null;
        extraTexts = null;
        textFont = null;
    }

  private void paintScoreScreen(Graphics g) {
        if (messageLines == null) {
            StringBuffer sb = new StringBuffer();
            sb.append(texts[206]);
            // level is 1-based.
            sb.append(formatCurrency(formatNumber("\u00a3" + prizeAmounts[level - 1])));
            sb.append(texts[207]);

            messageLines = mainFont.wrapText(sb.toString(), 128);
        }

        clearScreen(g);
        drawHud(g);
        drawTextLines(g, messageLines, 6, 2, mainFont, false);
        drawBitmapAt(g, 36, 38);
    }

    private void handleMenuKey() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18: {
                stateDelay = 0;

                backgroundImage = null;
                iconFont = null;
                extraTexts = null;
                textFont = null;

                changeState(17);
                // stateDelay is 0 while changeState runs and 10 afterwards.
                stateDelay = 10;
                waiting = false;
                break;
            }

            case 19: {
                menuDelay = 15;
                gameState = 21;
                break;
            }
        }

        repaintNeeded = true;
    }

    private void paintEndingScreen(Graphics g) {
        clearScreen(g);

        String st = texts[196];
        int carat = st.lastIndexOf('^');

        // A '^' splits the first message into two lines
        if (carat >= 0) {
            String first = st.substring(0, carat);
            String second = st.substring(carat + 1);
            mainFont.drawString(g, first,
                     128 - mainFont.stringWidth(first) >> 1, 41);
            mainFont.drawString(g, second,
                     128 - mainFont.stringWidth(second) >> 1, 51);
        } else {
            mainFont.drawString(g, st,
                     128 - mainFont.stringWidth(st) >> 1, 51);
        }

        mainFont.drawString(g, texts[197], 128 - mainFont.stringWidth(texts[197]) >> 1, 61);
        mainFont.drawString(g, texts[198], 128 - mainFont.stringWidth(texts[198]) >> 1, 71);

        // Five seconds after MIDIS, the state is saved and the game moves to state 14.
        long endTime = System.currentTimeMillis() - MIDIS;

        if (endTime > 5000L) {
            // saved limits persistState to one call, since this screen keeps repainting.
            if (!saved) {
                saved = true;
                persistState(true);
            }

            changeState(14);
            GameLoader.showMessage(texts[210], 3);
        }

        repaintNeeded = true;
    }

    /**
     * Reads a 16-bit little-endian count, that many 32-bit little-endian offsets, then the data.
     * Entry i runs from offset i to offset i+1, so with offsets 4, 10, 10 entry 0 gets 6 bytes and
     * entry 1 stays null. The last entry is always null. Read errors are ignored and leave the
     * table as far as it got.
     */
    public static final void loadResource(String filename) {
        try {
            sis = "".getClass().getResourceAsStream(filename);
            entryCount = sis.read() & 0xff;
            entryCount += (sis.read() & 0xff) << 8;
            wds = new int[entryCount];

            for (int i = 0; i < entryCount; i++) {
                wds[i] = sis.read() & 0xff;
                wds[i] += (sis.read() & 0xff) << 8;
                wds[i] += (sis.read() & 0xff) << 16;
                wds[i] += (sis.read() & 0xff) << 24;
            }

            soundBuffers = new byte[entryCount][];

            for (int i = 0; i < entryCount - 1; i++) {
                int len = wds[i + 1] - wds[i];
                if (len > 0) {
                    soundBuffers[i] = new byte[len];
                    sis.read(soundBuffers[i]);
                }
            }

            sis.close();
            sis = null;
        } catch (Exception e) {
        }
    }

    public static final void clearTable() {
        wds = null;
        soundBuffers = null;
        entryCount = 0;
    }

    /**
     * Returns the stored array itself.
     */
    public static final byte[] getTableEntry(int index) {
        return soundBuffers[index];
    }

    /**
     * Each string is a 16-bit little-endian length followed by that many bytes, one char per byte
     * (0..255). A failure before the array exists returns null; a later failure leaves the
     * remaining entries null.
     */
    public static final String[] readStringTable(String file) {
        String[] t = null;
        byte[] w8 = null;
        int len = 0;
        try {
            InputStream sis = file.getClass().getResourceAsStream(file);
            byte[] ww = new byte[2];
            sis.read(ww);
            int count = readShortLE(ww);

            t = new String[count];
            for (int i = 0; i < count; i++) {
                ww = new byte[2];
                sis.read(ww);
                len = readShortAt(ww, 0);
                w8 = new byte[len];
                sis.read(w8);
                StringBuffer sb = new StringBuffer();
                sb.setLength(len);
                for (int j = 0; j < len; j++) {
                    sb.setCharAt(j, (char)(w8[j] & 0xff));
                }
                t[i] = sb.toString();
            }

            sis.close();
        } catch (Exception e) {}

        return t;
    }

    /**
     * Bytes 0x34, 0x12 give 0x1234.
     */
    public static final int readShortLE(byte[] b) {
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8);
    }

    public static final int readShortAt(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    /**
     * Writes w big-endian at pos, as PNG requires. pos advances by 4.
     */
    public static final void writeInt(int w) {
        mbuf[pos++] = (byte)((w >> 24) & 0xff);
        mbuf[pos++] = (byte)((w >> 16) & 0xff);
        mbuf[pos++] = (byte)((w >> 8) & 0xff);
        mbuf[pos++] = (byte)(w & 0xff);
    }

    /**
     * Writes a chunk's length and then four type bytes from wdata at o. ix marks the type so the
     * CRC can start there.
     */
    public static final void writeChunk(int o, int l) {
        writeInt(l);
        ix = pos;
        System.arraycopy(wdata, o, mbuf, pos, 4);
        pos += 4;
    }

    /**
     * Rebuilds the header chunk after the 8-byte signature: width, height and 5 more bytes from
     * wdata, then the CRC over type and data. It ends at 8 + 4 + 4 + 13 + 4 = 33, where the
     * palette begins.
     */
    public static final void writeHeader(int w, int h) {
        pos = 8;
        writeChunk(0, 13);
        writeInt(w);
        writeInt(h);
        System.arraycopy(wdata, 20, mbuf, pos, 5);
        pos += 5;
        writeInt(computeCrc(mbuf, ix, pos - ix, 0));
    }

    /**
     * Starts the data chunk for w x h pixels. Each row adds a filter byte, so 10 x 4 gives 44. The
     * chunk length adds 2 zlib header bytes, 5 stored-block header bytes and the 4-byte Adler-32.
     * datalen must stay within 65535, the largest stored block.
     */
    public static final void writeDataHeader(int w, int h) {
        datalen = w * h + h;
        writeChunk(12, datalen + 11);
        // zlib header followed by a single stored block
        mbuf[pos++] = 0x78;
        mbuf[pos++] = (byte)0xda;
        // 1 marks the final block, stored without compression. LEN and its complement NLEN follow,
        // low byte first.
        mbuf[pos++] = 1;
        mbuf[pos++] = (byte)datalen;
        mbuf[pos++] = (byte)(datalen >>> 8);
        mbuf[pos++] = (byte)(~datalen);
        mbuf[pos++] = (byte)(~datalen >>> 8);
    }

    /**
     * Builds a PNG in mbuf from p, one palette index per pixel and w bytes per row, using palette
     * idx. With t set, only the palette is swapped and the bytes already in mbuf up to pos are
     * reused, so a full build must come first. Returns null when w or h is 0.
     */
    public static final Image createImageFromData(int idx, boolean t, byte[] p, int w, int h, int m) {
        Image ph = null;
        long a1 = 1;
        long a2 = 0;

        if (w == 0 || h == 0) return ph;

        // The palette starts at 33 and must keep the length the last full build used, or it would
        // overwrite the data chunk that follows.
        System.arraycopy(paletteChunks[idx], 0, mbuf, 33, paletteLength);
        if (t) {
            ph = Image.createImage(mbuf, 0, pos);
        } else {
            pos = 33 + paletteLength;
            int p1 = pos;

            // The signature goes first and writeHeader fills bytes 8..32. pos is then set back to
            // just past the palette for the data chunk.
            System.arraycopy(wdata, 25, mbuf, 0, 8);
            writeHeader(w, h);

            pos = p1;
            writeDataHeader(w, h);
            p1 = pos;

            int f, w2;
            // Each row starts with filter byte 0; the mode selects horizontal and vertical flips
            switch (m & 0x03) {
                case 0:
                    for (f = 0; f < h; f++) {
                        mbuf[pos++] = 0;
                        System.arraycopy(p, f * w, mbuf, pos, w);
                        pos += w;
                    }

                    break;
                // Mode 1 mirrors each row: w2 starts at the end of row f and counts down.
                case 1:
                    for (f = 0; f < h; f++) {
                        w2 = (f + 1) * w;
                        mbuf[pos++] = 0;

                        for (int s = 0; s < w; s++)
                            mbuf[pos++] = p[--w2];
                    }

                    break;
                // Mode 2 takes the rows bottom up.
                case 2:
                    for (f = 0; f < h; f++) {
                        mbuf[pos++] = 0;
                        System.arraycopy(p, (h - f - 1) * w, mbuf, pos, w);
                        pos += w;
                    }

                    break;
                // Mode 3 does both, reading row h-f-1 from its end.
                case 3:
                    for (f = 0; f < h; f++) {
                        w2 = (h - f) * w;
                        mbuf[pos++] = 0;

                        for (int s = 0; s < w; s++)
                            mbuf[pos++] = p[--w2];
                    }
                    break;
            }

            // Adler-32 checksum of the image data
            while (datalen > 0) {
                // 5552 is the Adler-32 block size that keeps the sums within 32 bits between
                // modulo steps, and 65521 is the largest prime below 65536. The sum covers filter
                // bytes and pixels from p1 and uses up datalen, so writeDataHeader must run before
                // each build.
                int s = datalen < 5552 ? datalen : 5552;
                datalen -= s;
                while (s-- > 0) {
                    a1 += mbuf[p1++] & 0xff;
                    a2 += a1;
                }
                a1 %= 65521;
                a2 %= 65521;
            }
            // a2 goes in the high half and a1 in the low half, big-endian as zlib stores it.
            writeInt((int)((a2 << 16) | a1));
            // The CRC from ix covers the data chunk's type and contents, including the Adler-32.
            writeInt(computeCrc(mbuf, ix, pos - ix, 0));
            System.arraycopy(wdata, 33, mbuf, pos, 12);
            pos += 12;

            ph = Image.createImage(mbuf, 0, pos);
        }

        return ph;
    }

    /**
     * Table-driven CRC-32 over len bytes from off. Seed 0 starts a new CRC, and a previous result
     * continues one. crc must hold 256 entries.
     */
    public static final int computeCrc(byte[] b, int off, int len, int seed) {
        int c = ~seed;
        while (len-- != 0) c = crc[(c ^ b[off++]) & 0xFF] ^ (c >>> 8);
        return ~c;
    }

    /**
     * Plays resource "/" + jj as MIDI at full volume after stopping any current track. It does
     * nothing with sound off, and any failure stops playback.
     */
    private void playTrack(int jj) {
        if (!soundEnabled)
            return;
        stopTrack();

        InputStream is;
        try {
            if ((is = "a".getClass().getResourceAsStream("/" + jj)) != null) {
                if (MIDILen[jj] == 0) {
                    MIDIP = Manager.createPlayer(is, "audio/midi");
                }

                MIDIP.addPlayerListener(this);

                if (MIDIP != null) {
                    MIDIP.realize();
                    MIDIP.prefetch();
                }
            }

            if (MIDIP != null) {
                ((VolumeControl)((Controllable)MIDIP).getControl("VolumeControl")).setLevel(100);
                MIDIP.start();
                // MIDINo lets playerUpdate tell which track ended.
                MIDINo = jj;
            }
        } catch (Exception e) {
            stopTrack();
        }
    }

    /**
     * Stops, frees and closes the player in that order. MIDIP is cleared even if one of these
     * throws.
     */
    private void stopTrack() {
        if (MIDIP != null && MIDIP.getState() != Player.CLOSED) {
            try {
                MIDIP.stop();
                MIDIP.deallocate();
                MIDIP.close();
                MIDINo = -1;
                MIDIP = null;
            } catch (Exception e) {
            }
            MIDIP = null;
        }
    }

  /**
   * Only the end of track 3 sets MIDIL; nothing here clears it.
   */
  public final void playerUpdate(Player p, String si, Object o) {
        if(si == PlayerListener.END_OF_MEDIA && MIDINo == 3) MIDIL = true;
  }
}
