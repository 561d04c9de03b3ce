import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

// Main game canvas: record storage, intro and menu screens, and the level-select grid with its key codes.
public final class GameCanvas
        extends Canvas
        implements Runnable, PlayerListener {

    public boolean enabled = true;

    public static boolean needsRedraw = true;

    public static boolean started = false;

    public static int keyCode =
            -1;

    public static final int[] lookupTable;

    public static final int[] indexTable;

    public boolean dirty = true;

    private static final int[] constTable;

    public static int[] values;

    public static int blinkFrame2;

    private static int loadStep;

    public static int animFrame;

    private static int waitTicks;

    private static int offsetX;

    private static int offsetY;

    private static int stepCount;

    private int pageX = 0;

    private int pageY = 0;

    public Image tickImage = null;

    private static int colorA;

    private static int hudTimer;

    private static int colorB;

    private static int introStep;

    private static final int[] frameTable;

    public boolean pauseArmed = true;

    public int firstVisible = 0;

    public static int[] bestScores;

    public static final char[][] fontChars;

    private RecordStore recordStore = null;

    /**
     * One value per grid cell, 4 rows of 5, indexed by cellIndex - 1.
     */
    private int[] slotValues = new int[20];

    public static long timestamp;

    public BitmapFont iconFont = null;

    public static final int[][] levelLayouts;

    public static final int[] colorsA;

    public static final int[] colorsB;

    public static final int[][] edgeOffsets;

    private static int subState;

    public String[] dialogLines = new String[1];

    public static final int[] recentCodesA;

    public static final int[] angleBuffer;

    public static final int[] diagValues;

    public int recentCountA = 0;

    public int recentCountB = 0;

    public int boardLevel = 0;

    public static int completedRows;

    public static int currentRow;

    public static int currentCol;

    public static int currentIndex;

    public BitmapFont heroSprite = null;

    public BitmapFont bigFont = null;

    public boolean answerLocked = false;

    public boolean bonusActive = false;

    private int cycleTick = 0;

    private int blinkPhase = 0;

    public boolean codeAEntered = false;

    public boolean codeBEntered = false;

    public int[] codeSequenceA = {2, 2, 10, 8, 4, 12};

    public int[] codeSequenceB = {2, 10, 8, 4, 12, 4};

    public int codeIndexA = 0;

    public int codeIndexB = 0;

    public int completedCount = 0;

    public int pageCount = 0;

    public int correctCount = 0;

    public String[][] answerTexts;

    public String[][] cellDetails;

    public int[] cellTextIndex;

    public int[] cellLabelIndex;

    public int[] cellValues;

    public int menuLevel = 1;

    public int[] cellCodes;

    public boolean flagU = true;

    public boolean flagV = false;

    public boolean flagW = false;

    public int roundIndex = 0;

    public boolean flagX = false;

    public int combo = 0;

    private static int[] scratchBuffer;

    private static int scratchIndex;

    public String endText = null;

    public String hintSubText = null;

    public static String[] strings;

    public static String[] extraTexts;

    public static byte[] bufferA;

    public static int[] crcTable;

    public static int imageDataLength;

    public int currentTrack = -1;

    public static long gameStartMillis;

    public static boolean flagZ;

    private static boolean canPause;

    public static int gameState;

    public static int previousState;

    public static String[] messageLines;

    public static String countdownText;

    public static int frameCounter;

    public int menuIndex = 0;

    public static int tickCount;

    public static int levelCount;

    public static BitmapFont font;

    private BitmapFont frameSprite = null;

    private Image backBuffer2 = null;

    private BitmapFont abilitySprite = null;

    private static BitmapFont cachedSpriteZ;

    public static int drawTick;

    public static int scrollOffset;

    public static int lastKey;


    /**
     * Writes 8 bytes, low byte first, and returns the position after them; buf needs 8 free bytes
     * from pos.
     */
    public static final int writeLong(byte[] buf, int pos, int val) {
        buf[pos++] = (byte) (val & 0xFF);
        buf[pos++] = (byte) (val >>> 8 & 0xFF);
        buf[pos++] = (byte) (val >>> 16 & 0xFF);
        buf[pos++] = (byte) (val >>> 24 & 0xFF);
        buf[pos++] = (byte) (val >>> 32 & 0xFF);
        buf[pos++] = (byte) (val >>> 40 & 0xFF);
        buf[pos++] = (byte) (val >>> 48 & 0xFF);
        buf[pos++] = (byte) (val >>> 56 & 0xFF);
        return pos;
    }

    /**
     * Writes two bytes, low first, and returns pos + 2.
     */
    public static final int writeShort(byte[] buf, int pos, int val) {
        buf[pos++] = (byte) (val & 0xFF);
        buf[pos++] = (byte) (val >>> 8 & 0xFF);
        return pos;
    }

    /**
     * Reads 8 bytes from pos, low byte first; the caller advances pos.
     */
    public static final int readLong(byte[] buf, int pos) {
        return (buf[pos++] & 0xFF) |
                (buf[pos++] & 0xFF) << 8 |
                (buf[pos++] & 0xFF) << 16 |
                (buf[pos++] & 0xFF) << 24 |
                (buf[pos++] & 0xFF) << 32 |
                (buf[pos++] & 0xFF) << 40 |
                (buf[pos++] & 0xFF) << 48 |
                (buf[pos] & 0xFF) << 56;
    }

    public static final int readShort(byte[] buf, int pos) {
        return ((int) buf[pos++] & 0xFF) | (((int) buf[pos] & 0xFF) << 8);
    }

    /**
     * Copies str.length() bytes of str.getBytes() and returns the next position; buf must have
     * room for them.
     */
    public static final int writeString(byte[] buf, int pos, String str) {
        byte[] str_arr = str.getBytes();
        for (int i = 0; i < str.length(); i++) {
            buf[pos++] = str_arr[i];
        }
        return pos;
    }

    public static final String bytesToString(byte[] buf, int pos, int len) {
        return new String(buf, pos, len);
    }

    /**
     * Opens the "AMT" store, creating it if absent. If opening fails, recordStore stays null and
     * the save or load throws inside its own try, so nothing happens.
     */
    private void persistData(boolean write) {
        try {
            recordStore = RecordStore.openRecordStore("AMT", true);
        } catch (Exception ex) {

        }


        if (write) {
            saveData();
        } else {
            loadData();
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception e) {

        }
    }

    private void saveData() {
        try {
            // Ten scores of 8 bytes each fill the 80-byte record.
            byte[] out_bytes = new byte[80];
            int pos = 0;
            for (int i = 0; i < 10; i++) {
                pos = writeLong(out_bytes, pos, bestScores[i]);
            }
            // The first record added to a store gets ID 1, so later saves overwrite record 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(out_bytes, 0, out_bytes.length);
            } else {
                recordStore.setRecord(1, out_bytes, 0, out_bytes.length);
            }
        } catch (Exception ex) {
        }
    }

    private void loadData() {

        try {
            // An empty store leaves bestScores as it was.
            if (recordStore.getNumRecords() == 0) {
                return;
            }
            byte[] in_bytes = recordStore.getRecord(1);
            int pos = 0;
            for (int i = 0; i < 10; i++) {
                bestScores[i] = readLong(in_bytes, pos);
                // readLong does not return a new position, so the loop steps by 8 itself.
                pos += 8;
            }
        } catch (Exception ex) {
        }


    }

    private void paintInit(Graphics g) {
        clearScreen(g);
        // frameSprite is set at the end, so the table build and resource loads run only once.
        if (frameSprite == null) {
            // Build the CRC-32 lookup table
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 8; k > 0; k--) {
                    if ((c & 1) == 1) {
                        // The reflected CRC-32 polynomial; each entry is one byte's remainder
                        // after eight shift steps.
                        c = c >>> 1 ^ 0xEDB88320;
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[i] = c;
            }
            loadResource("/p");
            // Entry 0 of "/p" is kept before the table is cleared for the next load.
            bufferA = getTableEntry(0);
            clearTable();
            loadResource("/gl");
            frameSprite = createFont(0, 0, null);
            clearTable();
        }
        frameSprite.drawFrame(g, 0, 64, 64, 0, 0, 0);
    }

    private void paintLogo(Graphics g) {
        clearScreen(g);

        if (backBuffer2 != null) {
            g.drawImage(backBuffer2, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    private void drawResult(Graphics g) {
        clearScreen(g);

        if (backBuffer2 != null) {
            g.drawImage(backBuffer2, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }


    }

    private void paintMessage(Graphics g) {
        clearScreen(g);

        // A null messageLines means the text must be wrapped again; the start time is taken only
        // on that rebuild.
        if (messageLines == null) {
            messageLines = font.wrapText(strings[51], 128);
            gameStartMillis = System.currentTimeMillis();
        }

        drawTextLines(g, messageLines, 6, 2, font, false);

    }

    private void drawTextLines(Graphics g, String[] lines, int spacing, int vert_spacing, BitmapFont font, boolean center_v) {
        int x = 0;
        int y = 0;

        if (lines.length % 2 == 1) {
            // Centers the block on y = 64. Three lines with spacing 6 and vert_spacing 2 start at
            // 64 - 8 - 3 = 53; two lines start at 64 - 8 = 56.
            y = 64 - ((lines.length - 1) * (spacing + vert_spacing) >> 1) - (spacing >> 1);
        } else {
            y = 64 - (lines.length * (spacing + vert_spacing) >> 1);
        }

        for (int i = 0; i < lines.length; i++) {
            // In state 14 nothing is drawn but y still advances.
            if (gameState != 14) {
                if (gameState == 9 && subState == 6 && flagX && i == 0) {
                    if (animFrame < 5) {
                        cachedSpriteZ.drawFrame(g, 0, 64, y - 2, 0, 0, 0);
                    } else {
                        cachedSpriteZ.drawFrame(g, 1, 64, y - 2, 0, 0, 0);
                    }
                } else {
                    // center_v true draws left-aligned at x 4; false centers each line across the
                    // 128-pixel width.
                    font.drawText(g, lines[i], center_v ? 0 + 4 : 0, y, 128, 128, spacing, center_v ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER);
                }
            }
            // Lines advance by a fixed 6-pixel height plus vert_spacing, not by spacing.
            y += 6 + vert_spacing;
        }
    }

    private void paintCredits(Graphics g) {
        clearScreen(g);

        if (messageLines == null) {
            messageLines = font.wrapText(strings[50], 128);
            gameStartMillis = System.currentTimeMillis();
        }


        drawTextLines(g, messageLines, 6, 2, font, false);

    }

    private void paintHelp(Graphics g) {
        clearScreen(g);
        String text = strings[22];

        font.drawText(g, text, 0, 0, 128, 128, 6, 3);


        drawBitmapAt(g, 41, 42);
    }

    private void paintWait(Graphics g) {
        g.drawImage(backBuffer2, 64, 128, Graphics.HCENTER | Graphics.BOTTOM);

        // The text shows while the counter is 0..4 and stays hidden until it passes 10, then the
        // cycle restarts.
        if (frameCounter++ < 5) {
            if (countdownText == null) {
                countdownText = strings[48];
            }
            font.drawString(g, countdownText, 64 - (font.stringWidth(countdownText) >> 1), 103);
        } else if (frameCounter > 10) {
            frameCounter = 0;
        }
        drawBitmapAt(g, 40, 40);
        checkPause();
        needsRedraw = true;
    }

    private void checkPause() {
        if ((gameState == 8 || gameState == 7) && currentTrack != 3 && canPause) {
            // pauseArmed flips on every qualifying call, so playTrack(3) runs only on alternate
            // calls while track 3 is not current.
            if (pauseArmed) {
                flagZ = false;
                pauseArmed = false;
                playTrack(3);
            } else {
                pauseArmed = true;
            }
        }
    }

    private void paintByState(Graphics g) {
        switch (subState) {
            case 1:
                paintGrid(g);
                break;

            case 2:
                paintMenu(g);
                break;
            case 3:
                paintLevelInfo(g);
                break;

            case 4:
                paintIntro(g);
                break;

            case 5:
                paintQuestion(g);
                break;

            case 6:
                paintStory(g);
                break;

            case 7:
                paintScore(g);
                break;

            case 8:
                paintEnding(g);
                break;
        }
    }

    /**
     * subState 4 and 8 have no key handler; subState 4 advances itself from paintIntro.
     */
    private void updateByState() {
        switch (subState) {
            case 1:
                updateGrid();
                break;

            case 2:
                updateMenu();
                break;
            case 3:
                updateLevelInfo();
                break;

            case 5:
                handleFireKey();
                break;

            case 6:
                handleBackKey();
                break;

            case 7:
                handleMenuKey();
                break;
        }
    }

    private void paintMenu(Graphics g) {
        clearScreen(g);
        drawHud(g);

        if (messageLines == null) {
            messageLines = font.wrapText(dialogLines[0], 128);
        }

        drawTextLines(g, messageLines, 6, 2, font, false);

        drawBitmapAt(g, 36, 35);
    }

    private void updateMenu() {

        if (keyCode == 18 || keyCode == 17 || keyCode == 6) {
            subState = 1;
            needsRedraw = true;
            dialogLines = null;
            firstVisible = 0;
        } else if (keyCode == 19) {
            changeState(8);
            needsRedraw = true;
            dialogLines = null;
            firstVisible = 0;
        } else if (keyCode == 9 || keyCode == 14) {
            // Scrolling down stops once the last 11 lines are in view.
            if (firstVisible + 11 < messageLines.length) {
                firstVisible++;
            }

            needsRedraw = true;
        } else if (keyCode == 3 || keyCode == 13) {
            if (firstVisible > 0) {
                firstVisible--;
            }

            needsRedraw = true;
        }
    }


    private void paintLevelInfo(Graphics g) {
        if (messageLines == null) {
            // currentIndex is used 1-based as the level, so it must lie in 1..levelLayouts.length.
            int count = levelLayouts[currentIndex - 1].length;
            messageLines = font.wrapText(strings[199] + " " + (count - 1) + " " + strings[200] + " " + count + " " + strings[201], 128);
        }

        clearScreen(g);
        drawHud(g);
        drawTextLines(g, messageLines, 6, 2, font, false);

        drawBitmapAt(g, 36, 35);
    }

    private void updateLevelInfo() {

        if (keyCode == 18 || keyCode == 17 || keyCode == 6) {
            messageLines = null;
            subState = 4;
            needsRedraw = true;
        } else if (keyCode == 19) {
            subState = 1;
            needsRedraw = true;
        }
    }

    private void paintIntro(Graphics g) {
        int length = 0;
        int i = 0;


        clearScreen(g);

        font.drawText(g, strings[210], 0, 128 - 33, 128, 0, 6, 3);
        // Keeps repaints coming so the steps advance without key input.
        needsRedraw = true;

        // Loading is spread over successive repaints, one step per frame, and steps 0 and 1 do
        // nothing. The order matters: extraTexts is read in step 2 and used in steps 3 and 4. Step
        // 4 wraps text with the bigFont made in step 3, and extraTexts is dropped in step 5 only
        // after that.
        switch (frameCounter++) {
            case 2:
                messageLines = null;
                colorB = 40;
                releaseFonts();
                extraTexts = readStringTable("/minigame_3.str");
                break;

            case 3:

                colorB = 50;
                loadResource("/mf");
                bigFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c0\u00c8\u00d9\u00cc\u00d2\"");
                clearTable();
                // Entry 1200 and the one at 1201 + level index are read, so the table must reach
                // past 1200 by the number of levels.
                endText = extraTexts[1200];
                hintSubText = extraTexts[1201 + (currentIndex - 1)];
                break;

            case 4:
                colorB = 60;


                flagU = true;
                flagV = false;

                int level = currentIndex - 1;
                length = levelLayouts[level].length;

                cellCodes = new int[length];
                pageCount = length;
                completedCount = 0;
                correctCount = 0;
                scratchIndex = 0;
                menuLevel = 1;
                answerTexts = new String[pageCount][];
                cellDetails = new String[pageCount][4];

                int[] cellAVals = null;
                int[] cellBVals = null;
                int[] cellCVals = null;

                // Each call gets the stored values of its type with their count; boardLevel serves
                // as the count for diagValues.
                cellAVals = pickDistinct(length, 80, recentCodesA, recentCountA);
                cellBVals = pickDistinct(length, 64, angleBuffer, recentCountB);
                cellCVals = pickDistinct(length, 56, diagValues, boardLevel);
                int idxA = 0;
                int idxB = 0;
                int idxC = 0;

                for (i = 0; i < length; i++) {
                    if (levelLayouts[level][i] == 1) {
                        // Type-1 values map to columns 0..9 of group v/10, e.g. 37 becomes 3*150 +
                        // 7 = 457.
                        cellCodes[i] = cellAVals[idxA] / 10 * 150 + cellAVals[idxA] % 10;
                        // The last 40 values of each type are kept. Once 40 are stored, the oldest
                        // is shifted out and the new one is written at index 39, so these arrays
                        // need at least 40 slots.
                        if (recentCountA < 40) {
                            recentCodesA[recentCountA] = cellAVals[idxA];
                            recentCountA++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                recentCodesA[j] = recentCodesA[j + 1];
                            }
                            recentCodesA[39] = cellAVals[idxA];
                        }
                        idxA++;
                    } else if (levelLayouts[level][i] == 2) {
                        // Type-2 values land on columns 10..17, e.g. 21 becomes 2*150 + 5 + 10 =
                        // 315.
                        cellCodes[i] = cellBVals[idxB] / 8 * 150 + cellBVals[idxB] % 8 + 10;
                        if (recentCountB < 40) {
                            angleBuffer[recentCountB] = cellBVals[idxB];
                            recentCountB++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                angleBuffer[j] = angleBuffer[j + 1];
                            }
                            angleBuffer[39] = cellBVals[idxB];
                        }
                        idxB++;
                    } else if (levelLayouts[level][i] == 3) {
                        // Type-3 values land on columns 18..24, e.g. 15 becomes 2*150 + 1 + 18 =
                        // 319. The three column ranges never overlap.
                        cellCodes[i] = cellCVals[idxC] / 7 * 150 + cellCVals[idxC] % 7 + 10 + 8;
                        if (boardLevel < 40) {
                            diagValues[boardLevel] = cellCVals[idxC];
                            boardLevel++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                diagValues[j] = diagValues[j + 1];
                            }
                            diagValues[39] = cellCVals[idxC];
                        }
                        idxC++;
                    }
                }

                cellTextIndex = new int[length];
                cellLabelIndex = new int[length];
                cellValues = new int[length];

                for (i = 0; i < length; i++) {
                    cellTextIndex[i] = 0 + cellCodes[i];
                    int column = cellCodes[i] % 150;
                    // Each cell code packs a group of 150 strings. The first 25 are texts, and
                    // cellTextIndex points straight at one. From 25 on, each of the 25 columns
                    // owns five entries, so the block starts at group*150 + 25 + column*5. For
                    // code 457 (column 7) that is 450 + 25 + 35 = 510, and entries 510..514
                    // follow. Column 24 ends at 149, still inside its group.
                    cellLabelIndex[i] = 25 + cellCodes[i] - column + column * 5;
                    // The fifth entry of the column's block must be an integer string; parseInt
                    // throws on anything else and nothing here catches it.
                    cellValues[i] = Integer.parseInt(extraTexts[cellLabelIndex[i] + 4].trim());


                    answerTexts[i] = bigFont.wrapText(extraTexts[cellTextIndex[i]], 126);


                    cellDetails[i][0] = extraTexts[cellLabelIndex[i]];
                    cellDetails[i][1] = extraTexts[cellLabelIndex[i] + 1];
                    cellDetails[i][2] = extraTexts[cellLabelIndex[i] + 2];
                    cellDetails[i][3] = extraTexts[cellLabelIndex[i] + 3];
                }

                break;
            case 5:
                colorB = 70;
                extraTexts = null;
                loadResource("/qu");
                heroSprite = createFont(0, 0, null);
                clearTable();
                break;

            case 6:
                colorB = 80;
                messageLines = null;
                break;

            case 7:
                colorB = 100;
                loadResource("/ab");
                abilitySprite = createFont(0, 0, null);
                clearTable();
                break;

            case 8:
                colorB = 100;
                // Leaving subState 4 ends these steps; subState 5 has its own paint and key
                // handlers.
                subState = 5;
                answerLocked = true;
                bonusActive = true;
                flagW = true;
                roundIndex = 0;
                break;
        }

        drawProgressBar(g);
        drawBitmapAt(g, 40, 40);
    }


    private void paintGrid(Graphics g) {
        int x = 0;
        int y = 0;

        // If tick.png fails to load, tickImage stays null and loading is tried again on the next
        // paint.
        if (tickImage == null) {
            try {
                tickImage = Image.createImage("/tick.png");
            } catch (Exception e) {
            }
        }

        clearScreen(g);
        drawHud(g);

        String text = strings[194];

        font.drawString(g, text, 64 - (font.stringWidth(text) >> 1), 7);

        // slotValues is 0-based, hence cellIndex - 1. A non-zero value marks the cell and is shown
        // as an amount.
        if (slotValues[cellIndex(currentRow, currentCol) - 1] != 0) {
            text = strings[195];
            font.drawString(g, text, 64 - font.stringWidth(text), 114);
            text = formatNumber("\u00a3" + slotValues[cellIndex(currentRow, currentCol) - 1]);
            font.drawString(g, text, 66, 114);
        }

        dirty = false;

        // Rows up to completedRows are drawn as five 20-pixel cells at a 23-pixel pitch from (8,
        // 21), each row 22 pixels below the last. Later rows become one locked bar.
        for (int r = 0; r < 4; r++) {
            if (completedRows >= r) {
                for (int c = 0; c < 5; c++) {
                    if (slotValues[c + r * 5] != 0) {
                        g.setColor(colorsB[0]);
                        g.fillRect(8 + x + 2, 21 + y + 2, 17, 17);
                        g.drawImage(tickImage, 8 + x + 20 - 10, 21 + y + 20 - 7, 0);
                    } else {
                        g.setColor(0xFF33134B);
                        g.fillRect(8 + x, 21 + y, 20, 20);
                    }

                    g.setColor(0xFF874EB5);
                    g.drawRect(8 + x, 21 + y, 20, 20);
                    text = "" + cellIndex(r, c);
                    font.drawString(g, text, 8 + x + (20 - font.stringWidth(text) >> 1), 21 + y + 7 + 1);
                    x += 20 + 3;
                }
            } else {
                g.setColor(0xFF34134C);
                g.fillRect(8 - 1, 21 + y, 128 - 14, 20);

                g.setColor(0xFF874EB5);
                g.drawRect(8 - 1, 21 + y, 128 - 14, 20);

                text = strings[209];

                font.drawString(g, text, 128 - font.stringWidth(text) >> 1, 21 + y + 1 + 7);
            }

            x = 0;
            y += 20 + 2;
        }

        if (cellIndex(currentRow, currentCol) - 1 <= (completedRows + 1) * 5) {
            drawBitmapAt(g, 34, 35);
        } else {
            drawBitmapAt(g, 40, 35);
        }

        x = currentCol * 23;
        y = currentRow * 22;
        // blinkPhase indexes edgeOffsets, which needs rows for phases 0..2.
        blinkPhase = advanceIndex(0, 2, blinkPhase);
        blinkFrame2 = cycleOption(blinkFrame2);

        if (slotValues[cellIndex(currentRow, currentCol) - 1] != 0) {
            // blinkFrame2 is used 1-based here.
            g.setColor(colorsB[blinkFrame2 - 1]);
            g.fillRect(8 + x + 2, 21 + y + 2, 17, 17);
            g.drawImage(tickImage, 8 + x + 20 - 10, 21 + y + 20 - 7, 0);
        } else {
            g.setColor(colorsA[blinkFrame2 - 1]);
            g.fillRect(8 + x + 2, 21 + y + 2, 17, 17);
        }
        g.setColor(0xFFF9B512);
        g.drawRect(8 + x, 21 + y, 20, 20);
        g.setColor(0xFFFFC540);
        g.drawRect(8 + x + 1, 21 + y + 1, 18, 18);
        g.setColor(0xFFFCF6DE);
        g.fillRect(8 + x + edgeOffsets[blinkPhase][0], 21 + y, 6, 2);
        g.setColor(0xFFFCF6DE);
        g.fillRect(8 + x + edgeOffsets[blinkPhase][1], 21 + y + 20 - 1, 6, 2);
        g.setColor(0xFFFCF6DE);
        g.fillRect(8 + x + 20 - 1, 21 + y + edgeOffsets[blinkPhase][0], 2, 6);
        g.setColor(0xFFFCF6DE);
        g.fillRect(8 + x, 21 + y + edgeOffsets[blinkPhase][1], 2, 6);
        text = "" + cellIndex(currentRow, currentCol);
        font.drawString(g, text, 8 + x + (20 - font.stringWidth(text) >> 1), 21 + y + 7 + 1);

        needsRedraw = true;
    }

    private int advanceIndex(int min, int max, int val) {
        // val advances only on every third call (cycleTick 0, 1, 2) and goes back to 0 once min +
        // val passes max. With 0..2, each phase lasts three frames. cycleTick is one field shared
        // by every caller.
        if (cycleTick++ > 1) {
            cycleTick = 0;
            val++;
            if (min + val > max) {
                val = 0;
            }
        }
        return val;
    }

    /**
     * Numbers cells 1..20 row by row: row*5 + col + 1, so row 2, col 3 gives 14.
     */
    private int cellIndex(int row, int col) {
        // Rows outside 0..3 wrap, so callers may pass currentRow ± 1; col is not wrapped.
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 3;
        }
        return 20 - (4 - row) * 5 + col + 1;
    }


    private void updateGrid() {
        switch (keyCode) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:

                if (!codeAEntered) {
                    // A wrong key restarts the match at 0 without being tested as a new first key.
                    if (codeSequenceA[codeIndexA] == keyCode) {
                        codeIndexA++;
                        if (codeIndexA >= codeSequenceA.length) {
                            codeAEntered = true;
                        }
                    } else {
                        codeIndexA = 0;
                    }
                }
                if (!codeBEntered) {
                    if (codeSequenceB[codeIndexB] == keyCode) {
                        codeIndexB++;
                        if (codeIndexB >= codeSequenceB.length) {
                            codeBEntered = true;
                            // Finishing sequence B unlocks every row, since (3+1)*5 covers all 20
                            // cells; sequence A only sets its flag.
                            completedRows = 3;
                        }
                    } else {
                        codeIndexB = 0;
                    }
                }
                break;

            case 5:
            case 15:
                // Left and right wrap within the row with no unlock check; the row itself was
                // already reachable.
                currentCol--;
                if (currentCol < 0) {
                    currentCol = 4;
                }
                // Any cursor move, selection or exit breaks both sequences.
                codeIndexA = 0;
                codeIndexB = 0;
                break;
            case 3:
            case 13:
                currentIndex = cellIndex(currentRow - 1, currentCol);
                // A cell is reachable only if unlocked. With completedRows 1, cells up to (1+1)*5
                // = 10 count, i.e. rows 0 and 1. currentIndex keeps the probed value even when the
                // move is refused.
                if (currentIndex <= (completedRows + 1) * 5) {
                    currentRow--;
                    if (currentRow < 0) {
                        currentRow = 3;
                    }
                    codeIndexA = 0;
                    codeIndexB = 0;
                }

                break;
            case 6:
            case 17:
            case 18:
                currentIndex = cellIndex(currentRow, currentCol);
                if (currentIndex <= (completedRows + 1) * 5) {
                    // paintIntro, reached from here via subState 3 and 4, uses frameCounter as its
                    // step counter, so it restarts at 0. colorB starts over too, and clearing
                    // messageLines makes the level info text rebuild.
                    frameCounter = 0;
                    colorB = 0;
                    messageLines = null;
                    subState = 3;
                    codeIndexA = 0;
                    codeIndexB = 0;
                }
                break;
            case 7:
            case 16:
                currentCol++;
                if (currentCol > 4) {
                    currentCol = 0;
                }
                codeIndexA = 0;
                codeIndexB = 0;
                break;
            case 9:
            case 14:
                currentIndex = cellIndex(currentRow + 1, currentCol);
                if (currentIndex <= (completedRows + 1) * 5) {
                    currentRow++;
                    if (currentRow > 3) {
                        currentRow = 0;
                    }
                    codeIndexA = 0;
                    codeIndexB = 0;
                }

                break;

            case 19:
                currentRow = 0;
                currentCol = 0;
                changeState(8);
                codeIndexA = 0;
                codeIndexB = 0;
                break;

        }
    }


}
