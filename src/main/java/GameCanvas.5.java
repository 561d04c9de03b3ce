import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public boolean active = true;
    public static boolean needsRedraw = true;
    public static boolean debugMode = false;
    public static int keyCode = -1;
    public static final int[] arrowFrameDelays = {0, 10, 11};
    public static final int[] frameDelays = {1, 1, 10};
    public static final int[] checkpointLevels = {11, 10, 0};
    public static final int[] pulseDelays = {2, 2, 2};
    public static final int[] holdFrames = {4};
    public static final int[] bonusValues2;
    public static final int[] cellOffset;
    public static int dialogOpen;
    public static int resumeScreen;
    public static int lastMessageId;
    private static int pageTimer;
    private static boolean drawPending;
    public boolean dirty = true;
    public static int[] prizeLabels;
    public static final int[] palette;
    private static int animMask;
    private static int animIndex;
    private static int animPhase;
    public int lineHeight = 12;
    public Graphics backGraphics = null;
    public boolean finished = false;
    public static int elapsedTicks;
    public static int gridSize;
    public int delayTicks = 0;
    private static int bannerX;
    private static int bannerY;
    private static int bannerWidth;
    private static int bannerHeight;
    private boolean hintShown = false;
    private boolean hidden = false;
    private int pageX = 0;
    private int pageY = 0;
    private static String[] aboutLines;
    public Image tickImage = null;
    private SpriteFont activeMenu = null;
    private static int colorA;
    private static int colorB;
    private static int hudTimer;
    private static int bonusTimer;
    public static int arrowOffset;
    public int cursorX2 = 0;
    public int cursorY2 = 0;
    public String[] answerTexts2;
    public char currentChar = ' ';
    private RecordStore recordStore = null;
    private boolean alternateTrack = false;
    public static long balance;
    public SpriteFont iconFont = null;
    private static int gameState;
    public String[] introLines = new String[1];
    public static final int[] diagValues;
    public int boardLevel = 0;
    public static int completedRows;
    public static int currentRow;
    public static int currentCol;
    public static int currentIndex;
    public boolean answerLocked = false;
    public boolean answerFlag = false;
    public static String[] strings;
    public static int extraState;
    public int currentTrack = -1;
    private static boolean boardLoaded;
    public static int nextScreen;
    public static int gameState2;
    public static boolean soundEnabled;
    public static String[] messageLines;
    public static int frameCounter;
    public int cursorRow = 0;
    public static Random random;
    public static int difficulty;
    public static int firstVisibleLine;
    public static SpriteFont font;
    private boolean audioAvailable = true;
    private SpriteFont frameSprite = null;
    private Image backBuffer2 = null;
    private SpriteFont navFont = null;
    private SpriteFont letterFont = null;
    private SpriteFont bodyFont = null;
    private SpriteFont menuLayerA = null;
    private SpriteFont labelFont = null;
    private SpriteFont digitSprites = null;
    private SpriteFont backSprite = null;
    private SpriteFont backgroundSprite = null;
    private SpriteFont abilitySprite = null;
    private SpriteFont buttonFrameSprites = null;
    private SpriteFont buttonSprites = null;
    private SpriteFont priceLayer = null;
    private static SpriteFont bigButtonFont;
    private static SpriteFont bannerSprite;
    public static SpriteFont digitFont;
    public static SpriteFont digitFontAlt;
    private static boolean exiting;
    private static int bonusPrizeIndex;
    private static int avatarIndex;
    public static final boolean[] cellMarked;
    public static final int[] bonusValues;
    public static final int[][] cellLayout;
    public static final int[] cellPoints;
    private static int randRow;
    private static int randCol;
    private static int cursorRow2;
    private static int cursorCol;
    private static int pendingIndex;
    private int answerCount = 0;

    private void drawPriceBox(Graphics g2d) {
        int boxX = 0;
        int boxY = 0;

        g2d.setColor(-1188417);
        g2d.drawRect(12, 20, 103, 87);
        g2d.setColor(-7178423);
        g2d.drawRect(13, 21, 101, 85);
        g2d.setColor(0);
        g2d.fillRect(14, 22, 100, 84);
        bannerSprite.drawSprite(g2d, answerCount, boxX + 53 + gridSize, boxY + 56 + lineHeight, 0, 0, 0);
        if (gameState2 == 9) {
            bannerSprite.drawSprite(g2d, (boxX + 16 + elapsedTicks + avatarIndex) - 1, boxX + 53 + gridSize, boxY + 56 + lineHeight, 0, 0, 0);
        } else {
            bannerSprite.drawSprite(g2d, (boxX + 16 + elapsedTicks + cellLayout[randRow][randCol]) - 1, boxX + 53 + gridSize, boxY + 56 + lineHeight, 0, 0, 0);
        }
        if (answerCount == 10) {
            String price = currentPriceText();
            int cellIdx;
            if (gameState2 != 9) {
                drawCell(g2d, bonusValues[cellLayout[randRow][randCol] - 1], 0);
                cellIdx = pendingIndex;
            } else {
                drawCell(g2d, bonusPrizeIndex, 0);
                cellIdx = bonusPrizeIndex;
            }
            int textX;
            int textY;
            if (prizeLabels[cellIdx] != -1) {
                price = strings[prizeLabels[cellIdx]];
                textX = 68 - (font.stringWidth(price) >> 1) - 6;
                textY = 37 + lineHeight;
                font.drawString(g2d, price, boxX + textX + 1, boxY + textY - 1);
            } else {
                textX = 68 - (labelFont.stringWidth(price) >> 1) - 6;
                textY = 37 + lineHeight;
                labelFont.drawString(g2d, price, boxX + textX + 1, boxY + textY);
            }
            // Redraw the top rows of the text unshifted for a highlight effect
            g2d.setClip(boxX, boxY + textY, 128, 3);
            if (prizeLabels[cellIdx] != -1) {
                font.drawString(g2d, price, boxX + textX, boxY + textY - 1);
            } else {
                labelFont.drawString(g2d, price, boxX + textX, boxY + textY);
            }
            g2d.setClip(0, 0, 128, 128);
        } else if (answerCount > 10) {
            String price = currentPriceText();
            int cellIdx;
            if (gameState2 != 9) {
                drawCell(g2d, bonusValues[cellLayout[randRow][randCol] - 1], 1);
                cellIdx = pendingIndex;
            } else {
                drawCell(g2d, bonusPrizeIndex, 1);
                cellIdx = bonusPrizeIndex;
            }
            if (prizeLabels[cellIdx] != -1) {
                String priceLabel = strings[prizeLabels[cellIdx]];
                int textX = 68 - (font.stringWidth(priceLabel) >> 1) + gridSize;
                int textY = 31 + lineHeight;
                font.drawString(g2d, priceLabel, boxX + textX, boxY + textY - 3);
            } else {
                int textX = 68 - (labelFont.stringWidth(price) >> 1) + gridSize;
                int textY = 31 + lineHeight;
                labelFont.drawString(g2d, price, boxX + textX, boxY + textY - 3 + 1);
            }
        }
        if (answerCount < 11) {
            // frameCounter is reset to 0 each time, so while answerCount is below 11 this test
            // holds every frame and the reveal moves one frame per tick.
            if (frameCounter++ >= 0) {
                frameCounter = 0;
                answerCount++;
                // elapsedTicks steps 0, 20, 40, 60 and then stops, because it only grows while
                // below 60. It is added to the sprite frame index, so with cell value 3 and
                // elapsedTicks 20 the drawn frame is 16 + 20 + 3 - 1 = 38.
                if (elapsedTicks < 60) {
                    elapsedTicks += 20;
                    return;
                }
            }
        } else if (gameState2 == 9) {
            if (frameCounter++ > 1) {
                exiting = false;
                return;
            }
        } else if (frameCounter++ > 14) {
            if (gameState2 == 2) {
                answerCount = 0;
                elapsedTicks = 0;
                exiting = false;
                selectCell();
                return;
            }
        } else if (frameCounter++ > 1 && gameState2 != 9) {
            // Chooses the reveal track from the prize at cursorRow2/cursorCol. The currentTrack
            // check keeps the track from restarting every frame. hintShown and hidden are set here
            // and later steer pickRevealLine.
            if (bonusValues[cellLayout[cursorRow2][cursorCol] - 1] < 10) {
                if (currentTrack != 4) {
                    playTrack(4);
                    hintShown = true;
                    return;
                }
            } else if (currentTrack != 5) {
                playTrack(5);
                hidden = true;
            }
        }
    }

    private String priceText(int row, int col) {
        // cellLayout entries are 1-based, hence the - 1. Prize indices below 3 print in pence with
        // a "P" suffix and all others in pounds with a "£" prefix.
        String amount = "" + cellPoints[bonusValues[cellLayout[row][col] - 1]];
        String label;
        if (bonusValues[cellLayout[row][col] - 1] < 3) {
            label = amount + "P";
        } else {
            label = "\u00a3" + amount;
        }
        return formatNumber(label);
    }

    private String currentPriceText() {
        String label;
        if (gameState2 != 9) {
            label = priceText(randRow, randCol);
        } else {
            String text;
            if (bonusPrizeIndex > 2) {
                int total;
                // The value is scaled by 100 before the pence test, so only a cellPoints value
                // below 1 is shown in pence. A value of 250 gives 25000 and prints as "£250".
                if ((total = cellPoints[Math.abs(bonusPrizeIndex)] * 100) < 100) {
                    text = total + "P";
                } else {
                    text = "\u00a3" + (total / 100);
                }
            } else {
                int pts = cellPoints[Math.abs(bonusPrizeIndex)];
                text = pts + "P";
            }
            label = formatNumber(text);
        }
        return label;
    }

    /**
     * y is not a coordinate. It is added to the frame index to pick between the two variants, 0
     * while the text is shown and 1 after. Values below 10 use frame 14, 10 to 14 use frame 12,
     * and 15 and up use frame 96.
     */
    private void drawCell(Graphics g2d, int n, int y) {
        if (n < 10) {
            bannerSprite.drawSprite(g2d, 14 + y, 53 + gridSize, 56 + lineHeight, 0, 0, 0);
            return;
        }
        bannerSprite.drawSprite(g2d, (n < 15 ? 12 : 96) + y, 53 + gridSize, 56 + lineHeight, 0, 0, 0);
    }

    /**
     * Loads letterFont on demand when the menu is drawn before startup step 5 has loaded it. It
     * follows the same load, create, clear order.
     */
    private void loadIconSet() {
        loadResource("/igms");
        letterFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c0\u00c8\u00d9\u00cc\u00d2");
        clearTable();
        System.currentTimeMillis();
    }

    private void drawMenuList(Graphics g2d) {
        g2d.setClip(0, 0, 128, 128);
        if (letterFont == null) {
            loadIconSet();
        }
        clearScreen(g2d);
        drawBackground(g2d);
        String option;
        // i is both the string id of each option and the cursorRow value that selects it, so the
        // range 15..19 must match handleNavigationKey.
        for (int i = 15, j = 0; i <= 19; i++, j++) {
            option = strings[i];
            if (i == 16) {
                if (soundEnabled) {
                    option += " ON";
                } else {
                    option += " OFF";
                }
            }
            int w = font.stringWidth(option);
            int optX = 64 - (w >> 1);
            // Rows are 13 px apart and centred on row 2. j = 0 lands at y 34 and j = 4 at y 86.
            int textY = 64 - (2 - j) * 13 - 4;
            font.drawString(g2d, option, optX, textY);
            if (cursorRow == i) {
                font.drawPiece(g2d, 1, 0, optX - 6 - arrowOffset - 3, textY, 0, 0, 0);
                font.drawPiece(g2d, 1, 0, optX + w + 6 + arrowOffset + 3, textY, 1, 0, 0);
                setSpeedLevel(5);
            }
        }
        drawBitmapAt(g2d, 34, 40);
        needsRedraw = true;
    }

    private void handleNavigationKey() {
        switch (keyCode) {
            case 3:
            case 13:
                cursorRow--;
                // Moving the cursor wraps around inside rows 15..19.
                if (cursorRow < 15) {
                    cursorRow = 19;
                }
                needsRedraw = true;
                return;
            case 6:
            case 17:
            case 18:
                activateMenuItem();
                needsRedraw = true;
                break;
            case 9:
            case 14:
                cursorRow++;
                if (cursorRow > 19) {
                    cursorRow = 15;
                }
                needsRedraw = true;
                return;
            default:
                break;
        }
    }

    private void activateMenuItem() {
        switch (cursorRow) {
            case 15:
                dirty = true;
                // While answerLocked is set, menu choices only record nextScreen and play track 9
                // instead of switching right away.
                if (answerLocked) {
                    nextScreen = 9;
                    playTrack(9);
                    break;
                }
                if (dialogOpen != 2) {
                    drawPending = true;
                }
                setScreen(resumeScreen);
                break;
            case 16:
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopTrack();
                }
                if (answerLocked) {
                    playTrack(9);
                }
                break;
            case 17:
                dirty = true;
                cursorRow = 0;
                nextScreen = 23;
                if (answerLocked) {
                    playTrack(9);
                }
                break;
            case 18:
                if (answerLocked) {
                    nextScreen = 22;
                    playTrack(9);
                    break;
                }
                gameState2 = 6;
                break;
            case 19:
                nextScreen = 16;
                if (answerLocked) {
                    playTrack(9);
                }
                break;
            default:
                break;
        }
        // Any state above 1 left by the chosen item plays track 9. This includes state 6, set by
        // item 18.
        if (gameState2 > 1) {
            playTrack(9);
        }
    }

    private void drawMessageScreen(Graphics g2d) {
        clearScreen(g2d);
        String s = strings[21];
        font.drawString(g2d, s, 64 - (font.stringWidth(s) >> 1), 62);
        drawBitmapAt(g2d, 41, 42);
    }

    private void handleResumeKey() {
        if (keyCode == 18) {
            dialogOpen = -1;
            gameState2 = 0;
            // Restores the cursor saved in cursorX2 and clears the answer flags before changing
            // state.
            cursorRow = cursorX2;
            delayTicks = -10;
            changeState(20);
            answerLocked = false;
            answerFlag = false;
            gameState = 1;
            clearResources();
            needsRedraw = true;
            return;
        }
        if (keyCode == 19) {
            if (answerLocked) {
                nextScreen = 21;
            } else {
                gameState2 = 5;
            }
            needsRedraw = true;
        }
    }

    public final boolean advancePage() {
        // Pages forward by difficulty lines and returns false once the next page would start past
        // the end. For 5 lines at 3 per page, the first line goes 0, then 3, then false.
        if (firstVisibleLine + difficulty < messageLines.length) {
            pageTimer = 0;
            firstVisibleLine += difficulty;
            drawPending = true;
            frameCounter = 0;
            return true;
        }
        return false;
    }

    private void setMessage(int prefixId, String text, int width, int visibleLines) {
        messageLines = null;
        if (prefixId != -1) {
            messageLines = bodyFont.wrapText(strings[prefixId] + text, width);
        } else {
            messageLines = bodyFont.wrapText(text, width);
        }
        // With -1, messages longer than 3 lines are split into pages of half the lines, rounded
        // up. For example, 5 lines show 3 per page and 3 lines show all 3.
        if (visibleLines == -1) {
            if (messageLines.length > 3) {
                difficulty = (messageLines.length + 1) / 2;
            } else {
                difficulty = messageLines.length;
            }
        } else {
            difficulty = visibleLines;
        }
        firstVisibleLine = 0;
        // Adds 10 px of padding. A wrap width of 110 gives a 120 px banner at bannerX 4.
        width += 10;
        // Uses 8 px per line, matching the pitch in drawTextLines, plus 6 px of border.
        int height = difficulty * 8 + 6;
        bannerX = 64 - (width >> 1);
        // This reduces to 30 - height. A 3-line page (height 30) sits at y 0. Four or more lines
        // give a negative y, which drawFramedPanel clamps to 1.
        bannerY = 31 - height - 1 - 2 + 2;
        bannerWidth = width;
        bannerHeight = height;
        pageTimer = 0;
        drawPending = true;
    }

    private void drawFramedPanel(Graphics g2d, int x, int y, int width, int height) {
        // Repaints the scene in a strip 30 px tall above the panel, which wipes a previous, larger
        // banner before the frame is drawn.
        g2d.setClip(x - 2, -5, width + 4, 30);
        drawScene(g2d);
        g2d.setClip(0, 0, 128, 128);
        if (y < 0) {
            y = 1;
        }
        drawFrame(g2d, x, y, width, height);
        drawTextLines(g2d, messageLines, x, y, width, height);
    }

    private void drawFramedText(Graphics g2d, String[] lines, int x, int y, int width, int height) {
        drawFrame(g2d, x, y, width, height);
        drawTextLines(g2d, lines, x, y, width, height);
    }

    private void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        buttonFrameSprites.getFrameHeight(0);
        int tileW = buttonFrameSprites.getFrameWidth(0);
        int tileH = buttonFrameSprites.getFrameHeight(1);
        int sideY = y + buttonFrameSprites.getFrameHeight(0);
        int topX = x;
        int midW = buttonFrameSprites.getFrameWidth(1);
        // Edge tiles are clipped 6 px in from each side so they do not paint over the corner
        // pieces drawn afterwards.
        g.setClip(x + 6, y, w - 12, h);
        int end = topX + w;
        for (; topX < end; topX += tileW) {
            buttonFrameSprites.drawPiece(g, 0, 0, topX, y, 0, 0, 0);
        }
        int bottom = sideY + h;
        // Side tiles stop 6 px short of the bottom, where the lower corners go.
        g.setClip(x, y, w, h - 6);
        for (; sideY < bottom; sideY += tileH) {
            buttonFrameSprites.drawPiece(g, 0, 1, x, sideY, 0, 0, 0);
            g.setColor(-1);
            g.fillRect(x + midW, sideY, w - midW, tileH);
            // Draws the right side as the left piece with transform 1. The corners below use
            // transforms 0 to 3 for the same reuse.
            buttonFrameSprites.drawPiece(g, 0, 1, x + w, sideY, 1, 0, 0);
        }
        g.setClip(x, y, w, h);
        buttonFrameSprites.drawPiece(g, 0, 2, x, y, 0, 0, 0);
        buttonFrameSprites.drawPiece(g, 0, 2, x + w, y, 1, 0, 0);
        buttonFrameSprites.drawPiece(g, 0, 2, x, y + h, 2, 0, 0);
        buttonFrameSprites.drawPiece(g, 0, 2, x + w, y + h, 3, 0, 0);
        g.setClip(x + 6, y, w - 12, h);
        int right = x + w;
        for (int bottomX = x; bottomX < right; bottomX += tileW) {
            buttonFrameSprites.drawPiece(g, 0, 0, bottomX, y + h, 2, 0, 0);
        }
        g.setClip(0, 0, 128, 128);
        // The button piece is drawn only in states 0, 4 and 7, and state 9 draws a different
        // piece. All other states draw none.
        if (gameState2 != 0 && gameState2 != 4 && gameState2 != 7) {
            if (gameState2 == 9) {
                buttonSprites.drawPiece(g, 0, 0, 29, y + h - 2, 1, 0, 0);
            }
            return;
        }
        buttonSprites.drawPiece(g, 0, 0, 39, y + h - 2, 0, 0, 0);
    }

    /**
     * maxWidth and lineSpacing are not used. Each line is centred on x 64 at an 8 px pitch, and
     * indices past the end are skipped on the last page.
     */
    private void drawTextLines(Graphics g2d, String[] lines, int x, int y, int maxWidth, int lineSpacing) {
        y += 4;
        for (int i = firstVisibleLine; i < firstVisibleLine + difficulty; i++) {
            if (i < lines.length) {
                bodyFont.drawString(g2d, lines[i], 64 - (bodyFont.stringWidth(lines[i]) >> 1), y);
                y += 8;
            }
        }
    }

    private String pickRevealLine() {
        if (hintShown && !hidden) {
            // Taking Math.abs of the remainder keeps the offset in 0..3 even when nextInt is
            // negative.
            return strings[91 + Math.abs(random.nextInt() % 4)];
        }
        if (hidden && !hintShown) {
            return strings[96 + Math.abs(random.nextInt() % 4)];
        }
        if (!cellMarked[19] && bonusPrizeIndex != 19 || bonusPrizeIndex == 19 && cellMarked[19]) {
            return strings[100 + Math.abs(random.nextInt() % 4)];
        }
        if (cellMarked[19] && bonusPrizeIndex != 19 || cellMarked[18] || cellMarked[17] || cellMarked[16]
                || cellMarked[15]) {
            if (!cellMarked[19] && bonusPrizeIndex != 19 || !cellMarked[18] || !cellMarked[17] || !cellMarked[16]
                    || !cellMarked[15]) {
                // Pick a line other than the one shown last time
                int pick;
                // Rerolls until the pick differs from the one stored in pageX, so the same line
                // never appears twice in a row. pageX starts at 0, so the first pick is 1 or 2.
                while ((pick = Math.abs(random.nextInt()) % 3) == pageX) {}
                pageX = pick;
                return strings[110 + pageX];
            }
            return strings[107 + Math.abs(random.nextInt() % 3)];
        }
        return strings[104 + Math.abs(random.nextInt() % 3)];
    }

    private String pickEndLine() {
        if (!alternateTrack) {
            int opened;
            if ((opened = countOpened() + 1) == 2) {
                return strings[129 + Math.abs(random.nextInt() % 3)];
            }
            if (!cellMarked[19]) {
                return strings[135 + Math.abs(random.nextInt() % 3)];
            }
            if (opened == 5 && oneTopPrizeLeft()) {
                return strings[132 + Math.abs(random.nextInt() % 3)];
            }
            // Pick a line other than the one shown last time
            int pick;
            // Same no-repeat reroll as in pickRevealLine, tracked separately in pageY.
            while ((pick = Math.abs(random.nextInt()) % 3) == pageY) {}
            pageY = pick;
            return strings[138 + pageY];
        }
        if (!cellMarked[19] && bonusPrizeIndex != 19 || bonusPrizeIndex == 19 && cellMarked[19]) {
            return strings[127 + Math.abs(random.nextInt() % 2)];
        }
        return strings[124 + Math.abs(random.nextInt() % 3)];
    }

    private boolean oneTopPrizeLeft() {
        int remaining = 0;
        // Only indices 15 to 17 are counted. Indices 18 and 19 are not part of this test.
        for (int i = 15; i < 18; i++) {
            if (!cellMarked[i]) {
                remaining++;
            }
        }
        if (remaining == 1) {
            return true;
        }
        return false;
    }

    private void drawStartupLoading(Graphics g2d) {
        if (dirty) {
            clearScreen(g2d);
            drawProgressBar(g2d);
            frameSprite.drawSprite(g2d, 0, 64, 64, 0, 0, 0);
        }
        try {
            // Each repaint runs one loading step and advances frameCounter, so the work is spread
            // over ten frames. hudTimer gives the progress bar's percentage for each step.
            switch (frameCounter++) {
                case 1:
                    {
                        hudTimer = 10;
                        Vector vector = new Vector();
                        // strings is used only as a scratch table here. Entries 1 to 33 of both
                        // about tables are joined into aboutLines before the main table replaces
                        // it.
                        strings = readStringTable("/aboutmaster_3.str");
                        for (int i = 1; i < 34; i++) {
                            vector.addElement(strings[i]);
                        }
                        strings = readStringTable("/aboutport_3.str");
                        for (int i = 1; i < 34; i++) {
                            vector.addElement(strings[i]);
                        }
                        aboutLines = new String[vector.size()];
                        vector.copyInto(aboutLines);
                        introLines = readStringTable("/introminigame_3.str");
                        strings = readStringTable("/strings_3.str");
                        // Runs after the main table is loaded, so it sees strings_3 and not an
                        // about table.
                        GameApp.applyStrings();
                        break;
                    }
                case 2:
                    hudTimer = 20;
                    prepareSettings(false);
                    prepareSounds(false);
                    backBuffer2 = loadImage("/endemol.png");
                    break;
                case 3:
                    hudTimer = 35;
                    initAudio();
                    audioAvailable = GameApp.audioAvailable;
                    break;
                case 4:
                    hudTimer = 50;
                    loadResource("/f");
                    bodyFont = createFont(1, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c0\u00c8\u00d9\u00cc\u00d2\"");
                    font = createFont(0, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c0\u00c8\u00d9\u00cc\u00d2\"");
                    // createFont reads the loaded table entries, so the table must be cleared only
                    // after every font from this resource has been built.
                    clearTable();
                    break;
                case 5:
                    hudTimer = 65;
                    loadResource("/igms");
                    letterFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c0\u00c8\u00d9\u00cc\u00d2");
                    clearTable();
                    break;
                case 6:
                    hudTimer = 75;
                    loadResource("/ab");
                    abilitySprite = createFont(0, 0, null);
                    clearTable();
                    break;
                case 7:
                    hudTimer = 75;
                    loadResource("/igp");
                    iconFont = createFont(0, 0, null);
                    clearTable();
                    break;
                case 8:
                    hudTimer = 100;
                    // The tick image is optional. If it cannot be loaded, tickImage stays null and
                    // loading continues.
                    try {
                        tickImage = Image.createImage("/tick.png");
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 9:
                    hudTimer = 100;
                    loadResource("/sf");
                    digitFont = createFont(0, 0, "\u00a30123456789,P.");
                    digitFontAlt = createFont(1, 0, "\u00a30123456789,P.");
                    clearTable();
                    break;
                case 10:
                    hudTimer = 100;
                    frameSprite = null;
                    changeState(3);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        drawProgressBar(g2d);
        needsRedraw = true;
    }

    private void drawGameLoading(Graphics g2d) {
        clearScreen(g2d);
        drawProgressBar(g2d);
        if (frameCounter >= 0) {
            // Shows a prize amount while the board loads. Steps 0 to 8 use indices 3, 5, ... 19.
            font.drawStringInBox(g2d, formatNumber("\u00a3" + cellPoints[frameCounter * 2 + 3]), 0, 95, 128, 0, 6, 3);
        } else {
            font.drawStringInBox(g2d, formatNumber("\u00a3" + cellPoints[3]), 0, 95, 128, 0, 6, 3);
        }
        drawProgressBar(g2d);
        try {
            switch (frameCounter++) {
                case 1:
                    boardLoaded = true;
                    tickImage = null;
                    loadResource("/w");
                    digitSprites = createFont(2, 0, null);
                    backSprite = createFont(1, 0, null);
                    backgroundSprite = createFont(0, 0, null);
                    clearTable();
                    break;
                case 2:
                    hudTimer = 30;
                    loadResource("/b");
                    bigButtonFont = createFont(0, 0, null);
                    clearTable();
                    break;
                case 3:
                    hudTimer = 40;
                    loadResource("/cb");
                    bannerSprite = createFont(0, 0, null);
                    clearTable();
                    break;
                case 4:
                    hudTimer = 50;
                    loadResource("/pt");
                    menuLayerA = createFont(0, 0, "\u00a30123456789,P.");
                    priceLayer = createFont(1, 0, null);
                    labelFont = createFont(2, 0, "\u00a30123456789,P.");
                    clearTable();
                    // Set after the font is built, and applies only to labelFont.
                    labelFont.fixedWidth = true;
                    break;
                case 5:
                    hudTimer = 70;
                    loadResource("/d");
                    buttonFrameSprites = createFont(0, 0, null);
                    buttonSprites = createFont(1, 0, null);
                    clearTable();
                    break;
                case 6:
                    hudTimer = 90;
                    loadResource("/na");
                    navFont = createFont(0, 0, null);
                    clearTable();
                    break;
                case 7:
                    hudTimer = 100;
                    loadBoardData();
                    break;
                case 8:
                    animPhase = 0;
                    loadResource("/s");
                    activeMenu = createFont(0, 0, null);
                    clearTable();
                    hudTimer = 100;
                    gameState2 = -1;
                    lastMessageId = 62;
                    animIndex = 0;
                    setScreen(0);
                    animMask = 128;
                    changeState(10);
                    setMessage(62, "", 110, -1);
                    // case 8 resets frameCounter to 0 after the switch has already incremented it,
                    // so the next screen starts counting from zero.
                    frameCounter = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        drawBitmapAt(g2d, 40, 40);
        needsRedraw = true;
    }

    public static final void drawProgressBar(Graphics g2d) {
        g2d.setClip(0, 0, 128, 128);
        g2d.setColor(colorA);
        g2d.drawRoundRect(33, 102, 61, 3, 2, 2);
        g2d.setColor(colorB);
        // hudTimer is a percentage of the 60 px fill, so 50 fills 30 px inside the 61 px outline.
        g2d.fillRect(34, 103, hudTimer * 60 / 100, 2);
    }

    private SpriteFont createFont(int pos, int type, String validChars) {
        try {
            SpriteFont loaded;
            (loaded = new SpriteFont(validChars)).load(getTableEntry(pos), type, 1, false);
            return loaded;
        } catch (Exception e) {
            return null;
        }
    }

    private void drawAboutSplash(Graphics g2d) {
        clearScreen(g2d);
        abilitySprite.drawSprite(g2d, 0, 64, 64, 0, 0, 0);
    }
}
