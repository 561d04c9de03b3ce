import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Most of the game state is static, so every instance of this canvas shares it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean active = true;
    public static boolean needsRedraw = true;
    public static boolean debugMode = false;
    public static int keyCode = -1;
    public static final int[] frameDelays = {1, 1, 10};
    public static final int[] checkpointLevels = {11, 10, 0};
    public static final int[] holdFrames = {4};
    public static final int[] cursorFrames = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] cursorDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] bonusValues2;
    public static final int[] cellOffset;
    private static int elapsedTicks;
    private static boolean drawPending;
    public static final String[] messages;
    public boolean dirty = true;
    private static final int[] offerPercents;
    private int offerRound = 1;
    public static final int[] highlightColors;
    public static int[] entryLabelIds;
    public static final int[] colorTable;
    public static int blinkFrame2;
    public boolean blinkReverse = false;
    public boolean fading = false;
    public boolean confirmReady = false;
    public static boolean inputEnabled;
    public static int animTick;
    private static int animMask;
    private static int animIndex;
    private static int animPhaseC;
    private static int animPhaseD;
    private int timerSeconds = 0;
    public Image overlayImage = null;
    public boolean roundStarted = false;
    public static int idleTicks;
    public int selection = 0;
    private static int bannerX;
    private static int bannerY;
    private static int bannerWidth;
    private static int bannerHeight;
    private boolean hintShown = false;
    private boolean hidden = false;
    public Image tickImage = null;
    private BitmapFont activeMenu = null;
    private static int loadSegments;
    public int cursorX2 = 0;
    public int cursorY2 = 0;
    public int[] answerPositions;
    public String[] answerTexts2;
    public int firstVisible = 0;
    public int displayValue = 0;
    public int misses = 0;
    public char currentChar = ' ';
    public int charCount = 0;
    public int charCursor = 0;
    public int cursorZ = 0;
    public int currentQuestion = -1;
    private RecordStore recordStore = null;
    private int selectedPrize = 0;
    public static int levelIndex;
    public static final int[] columnOffsets;
    public static final int[] rowOffsets;
    public int boardLevel = 0;
    public static int gameState;
    public static String[] strings;
    public int currentTrack = -1;
    public static String[] messageLines;
    public static int frameCounter;
    public static Random random;
    public static int difficulty;
    public static int drawTick;
    public static BitmapFont font;
    private BitmapFont font2 = null;
    private BitmapFont mediumFont = null;
    private BitmapFont labelFont = null;
    private BitmapFont digitSprites = null;
    private BitmapFont backgroundSprite = null;
    private BitmapFont overlaySprite = null;
    private BitmapFont layerA = null;
    private BitmapFont layerI = null;
    private static BitmapFont avatarSprite;
    private int boardPhase = 1;
    private static boolean roundOver;
    private static boolean boxOpening;
    private static boolean finalRound;
    private static int bonusTimer;
    private static int playerBox;
    private static int avatarIndex;
    private static int bonusIndex;
    private static int bonusCount;
    private static String resultText;
    private static String boxesLeftText;
    private int resultTextX = 0;
    private int resultTextWidth = 0;
    private int boxesLeftTextX = 0;
    private int boxesLeftTextWidth = 0;
    public static final boolean[] cellDone;
    public static final boolean[] cellMarked;
    public static final int[] prizeSlots;
    public static final int[][] cellLayout;
    public static final int[] prizeValues;
    private static int selectedRow;
    private static int selectedCol;
    private static int previousRow;
    private static int previousCol;
    private static int firstOpenCell;
    public static int slideOffset;
    private static int blinkCount;
    private static int highlightY;
    private static int pendingIndex;
    private static int offerStage;
    private static int lastCharIndex;
    private static byte ladderMode;
    private static byte dealState;
    public static int bankOffer;
    public static int bestOffer;
    public static boolean canUseLifeline;
    public int charsShown = 0;
    private int stepCounter = 0;

    private void pickRandomSlot() {
        int row = 0;
        int col = 0;

        // This only ends once it finds a cell that is not done, so at least one of the 20 cells
        // must be open. cellLayout holds 1-based indices into cellDone.
        do {
            row = Math.abs(random.nextInt() % cellLayout.length);
            col = Math.abs(random.nextInt() % cellLayout[row].length);
        }
        while (cellDone[cellLayout[row][col] - 1]);

        selectedRow = row;
        selectedCol = col;
    }

    public final int countRemainingBoxes() {
        int count = 0;

        // Counting down means firstOpenCell ends on the lowest unopened index. If every cell is
        // done it keeps its old value and the count is 0.
        for (int i = 19; i >= 0; i--) {
            if (!cellDone[i]) {
                firstOpenCell = i;
                count++;
            }
        }
        return count;
    }

    // The offer is the average of the unopened prizes, scaled by the percentage for this round.
    public final int computePrize() {
        // The player's own box is added to the count of unopened boxes, so the divisor covers
        // every box still closed. For example, 5 unopened cells give a divisor of 6.
        int remaining = countRemainingBoxes() + 1;
        long total = playerBox > 2
                ? (long) (prizeValues[Math.abs(playerBox)] * 100 / remaining)
                : prizeValues[Math.abs(playerBox)] / remaining;

        for (int i = 19; i >= 0; i--) {
            int value;
            if (i < 3) {
                value = prizeValues[i];
            } else {
                // Prizes at indices 3 and up are in pounds, as the ladder labels them, so they are
                // scaled by 100 to match the pence prizes below 3. The whole sum is then in pence.
                value = 100 * prizeValues[i];
            }
            // Each term is divided on its own, so remainders are dropped per prize rather than
            // once on the total.
            total += (long) (value * (cellMarked[i] ? 0 : 1) / remaining);
        }

        // Each call uses up one entry of offerPercents, so calling this twice in one round moves
        // the offer on by two rounds.
        long offer = total * offerPercents[offerRound] / 100L;
        offerRound++;

        // Offers above 100 are rounded down to a whole hundred. For example, 15050 becomes 15000,
        // and an offer of 100 or less keeps its exact value.
        if (offer > 100L) {
            offer -= offer % 100L;
        }

        // An offer is never 0; the lowest offer returned is 1.
        if (offer == 0L) {
            offer = 1L;
        }
        if (bestOffer < offer) {
            bestOffer = (int) offer;
        }

        return (int) offer;
    }

    private void handleBoardKey() {
        // Board keys are ignored while a box is opening, after the round is over, and in board
        // phase 1.
        if (!boxOpening && !roundOver && boardPhase > 1) {
            previousRow = selectedRow;
            previousCol = selectedCol;
            switch (keyCode) {
                // The two codes in each pair trigger the same action.
                case 3:
                case 13:
                    moveCursorRow(-1);
                    return;

                case 5:
                case 15:
                    moveCursorCol(-1);
                    return;

                case 6:
                case 17:
                    // Once the player holds a box, selecting a cell opens it. Before that,
                    // selecting a cell claims it as the player's box.
                    if (playerBox != -1) {
                        boxOpening = true;
                        stepCounter = 0;
                        frameCounter = 0;
                        boardPhase = 3;
                        ladderMode = 1;
                        // cellLayout values are 1-based, so 1 is subtracted before looking up
                        // prizeSlots.
                        pendingIndex = prizeSlots[cellLayout[selectedRow][selectedCol] - 1];
                        playTrack(10);
                    } else {
                        selectCell();
                        animMask |= 0x20;
                        dirty = true;
                        drawPending = true;
                        stopTrack();
                    }
                    previousRow = selectedRow;
                    previousCol = selectedCol;
                    needsRedraw = true;
                    return;

                case 7:
                case 16:
                    moveCursorCol(1);
                    return;

                case 9:
                case 14:
                    moveCursorRow(1);
                    return;

                case 18:
                    onSoftKeyLeft();
                    return;

                case 19:
                    pendingIndex = -1;
                    frameCounter = 0;
                    setScreen(3);
                    ladderMode = 1;
                    pendingIndex = -1;
                    break;

                default:
                    break;
            }
        }
    }

    private void paintLadder(Graphics g) {
        // Mode 1 repaints the whole ladder every frame. Mode 2 repaints it only when dirty and
        // otherwise just redraws the moving entry.
        if (ladderMode == 1) {
            clearScreen(g);
            paintPrizeLadder(g);
        }
        if (ladderMode == 2) {
            if (dirty) {
                clearScreen(g);
                paintPrizeLadder(g);
                drawPending = false;
                dirty = false;
            }
            paintPrizeHighlight(g);
            // Asking for another frame keeps the blink and slide animation running without input.
            needsRedraw = true;
        }
    }

    private void paintPrizeLadder(Graphics g) {
        int baseY = 3;
        drawHud(g);
        for (int row = 0; row < 10; row++) {
            try {
                int x1 = 0;
                // The pending entry is left out here and only its y is saved, so
                // paintPrizeHighlight can draw it sliding.
                if (row != pendingIndex) {
                    // Marked entries, other than the player's box, are pushed 48 pixels off their
                    // column's edge. The right column moves from 128 to 176.
                    if (cellMarked[row] && row != playerBox) {
                        x1 = -48;
                    }
                    String labelLeft;
                    if (row < 3) {
                        labelLeft = prizeValues[row] + "P";
                    } else {
                        labelLeft = "\u00a3" + prizeValues[row];
                    }
                    drawLadderEntry(g, row, row, x1, baseY, x1 + 53 - 2, labelLeft, 0);
                }
                else {
                    highlightY = baseY;
                }
                int x2 = 128;
                if (row + 10 != pendingIndex) {
                    if (cellMarked[row + 10] && row + 10 != playerBox) {
                        x2 = 176;
                    }
                    drawLadderEntry(g, row + 10, row + 10, x2, baseY, x2 - 53 + 2,
                            "\u00a3" + prizeValues[row + 10], 1);
                }
                else {
                    highlightY = baseY;
                }
                // Rows are 11 pixels apart from y 3, so the tenth row sits at y 102.
                baseY += 11;
            }
            catch (Exception ex) {}
        }

        if (boardPhase != 2 && boardPhase != 1) {
            // Once a box has been chosen for opening, the next frame switches to ladder mode 2 and
            // the highlight animation starts.
            if (boardPhase == 3) {
                ladderMode = 2;
                needsRedraw = true;
            }
            return;
        }
        drawBitmapAt(g, 40, 35);
    }

    private void drawFrame(Graphics g, int x, int y, int w, int h, int frameW) {
        g.setColor(16777215);
        for (int i = 0; i < frameW; i++) {
            // Each pass draws one pixel further in, so frameW sets the border thickness.
            g.drawRect(x + i, y + i, w - 2 * i, h - 2 * i);
        }
    }

    private void drawBlink(Graphics g, int x, int y) {
        // The frame shows on counts 0, 2 and 4, so the entry blinks three times before the slide.
        if (blinkCounter() <= 5 && blinkCounter() % 2 == 0) {
            drawFrame(g, x, y, 52, 8, 1);
        }
    }

    private int blinkCounter() {
        return blinkCount;
    }

    private void paintPrizeHighlight(Graphics g) {
        int index = pendingIndex;
        int x1 = slideOffset;
        // The slide stops at 48, the same shift paintPrizeLadder gives to marked entries. Once
        // done, the entry sits exactly where the next full repaint will draw it.
        if (x1 > 48) {
            x1 = 48;
        }
        if (pendingIndex < 10) {
            String labelLeft;
            if (pendingIndex < 3) {
                labelLeft = prizeValues[pendingIndex] + "P";
            } else {
                labelLeft = "\u00a3" + prizeValues[pendingIndex];
            }
            // The clip limits the clear to the 53 by 9 strip of this one entry, so the rest of the
            // ladder stays on screen. The full 128 by 128 clip is restored before drawing.
            g.setClip(0, highlightY, 53, 9);
            clearScreen(g);
            drawHud(g);
            g.setClip(0, 0, 128, 128);
            drawLadderEntry(g, pendingIndex, index, -x1, highlightY, -x1 + 53 - 2, labelLeft, 0);
            drawBlink(g, -x1, highlightY);
            return;
        }
        String labelRight = "\u00a3" + prizeValues[pendingIndex];
        // The right column's strip starts at 75, which is 128 minus the 53-pixel entry width.
        g.setClip(75, highlightY, 53, 9);
        clearScreen(g);
        drawHud(g);
        g.setClip(0, 0, 128, 128);
        drawLadderEntry(g, pendingIndex, index, 128 + x1, highlightY, 128 + x1 - 53 + 2, labelRight, 1);
        drawBlink(g, 75 + x1, highlightY);
    }

    private void drawLadderEntry(Graphics g, int i, int index, int x, int y, int textX, String label, int flip) {
        if (i < 10) {
            layerI.drawSpriteFrame(g, 0, 0, x, y, flip, 0, 0);
        } else {
            // Right-column entries are drawn 53 pixels left of x. Their frame is 1 for indices 10
            // to 14 and 2 for 15 to 19.
            layerI.drawSpriteFrame(g, 0, i < 15 ? 1 : 2, x - 53, y, 0, 0, 0);
        }
        String s = formatNumber(label);
        // Entries with a label id show that string, right-aligned to textX, instead of the prize
        // figure.
        if (entryLabelIds[i] != -1) {
            String txt = strings[entryLabelIds[i]];
            int tx = i < 10 ? textX - font.stringWidth(txt) : textX - font.stringWidth(txt);
            font.drawString(g, txt, tx, y - 1 + 4 - 2);
            return;
        }
        // Prize figures are right-aligned to textX in the left column and start at textX in the
        // right column.
        int tx = i < 10 ? textX - labelFont.stringWidth(s) : textX;
        labelFont.drawString(g, s, tx, y + 4 - 3 + 0);
    }

    private void showBoxesLeft() {
        int remaining = countRemainingBoxes() + 1;
        String msg = strings[89] + strings[90] + "^" + pickHintText();

        // %N is replaced by 20 minus the remaining count. For example, 5 unopened plus the
        // player's box gives 14.
        showMessage(-1, replaceToken(msg, "%N", (20 - remaining) + ""), 120, 2);
        hintShown = false;
        hidden = false;
    }

    private void updateLadder() {
        if (ladderMode == 2) {
            // The entry blinks first. blinkCount rises every fourth frame because frameCounter++ >
            // 2 is true only when the counter is already 3.
            if (blinkCount > 5) {
                // The slide moves 5 pixels a frame, 0, 5 and so on to 50, which takes 10 frames.
                // It then holds for 12 frames before moving on.
                if (slideOffset < 48) {
                    slideOffset += 5;
                    frameCounter = 0;
                }
                else if (frameCounter++ > 10) {
                    slideOffset = 0;
                    frameCounter = 0;
                    highlightY = 0;
                    blinkCount = 0;
                    if (!finalRound) {
                        setScreen(2);
                        resetRound();
                        boardPhase = 1;
                    }
                    else {
                        showBoxesLeft();
                        frameCounter = 0;
                        pendingIndex = -1;
                        setScreen(4);
                        resetRound();
                        dealState = 2;
                        // Computing the offer here also moves offerRound on by one.
                        bankOffer = computePrize();
                    }
                }
            }
            else if (frameCounter++ > 2) {
                blinkCount++;
                frameCounter = 0;
            }
        }
    }

    private void resetRound() {
        stepCounter = 0;
        idleTicks = 0;
        pickRandomSlot();
    }

    private void handleLadderKey() {
        if (ladderMode == 2) {
            if (keyCode == 6 || keyCode == 17) {
                // Setting blinkCount to 6 skips the rest of the blinking and starts the slide at
                // once.
                blinkCount = 6;
            }
        } else if (ladderMode == 1 && keyCode == 19) {
            frameCounter = 0;
            highlightY = 0;
            // Closing the ladder goes back to the deal screen when a deal prompt, state 8 or 10,
            // is open. Otherwise it returns to the board.
            if (dealState == 8 || dealState == 10) {
                setScreen(4);
                return;
            }
            if (boardPhase == 2 || boardPhase == 1) {
                setScreen(2);
                boardPhase = 1;
            }
        }
    }

    private void paintDeal(Graphics g) {
        // The overlay sprite is loaded once on first use and kept.
        if (overlaySprite == null) {
            openResource("/ab");
            overlaySprite = loadSprite(0, 0, null);
            closeResource();
        }
        if (dirty) {
            drawBackdrop(g);
            avatarSprite.drawSprite(g, 8 + (avatarIndex - 1), 94, 100, 0, 0, 0);
            // State 8 clears dirty itself once its own panel is drawn, so the flag stays set until
            // then.
            if (dealState != 8) {
                dirty = false;
            }
            if (dealState == 5 || dealState == 7) {
                animIndex = 0;
            }
            if (dealState != 5) {
                digitSprites.drawSprite(g, 0, 64, 70, 0, 0, 0);
                digitSprites.drawSprite(g, 13, 64, 70, 0, 0, 0);
            }
            if (dealState == 9) {
                drawBitmapAt(g, 38, 37);
            }
        }
        if (dealState == 1 || dealState == 2) {
            confirmReady = false;
            drawStatus(g);
            drawBitmapAt(g, 38, 37);
        }
        else if (dealState == 3) {
            drawStatus(g);
            drawPending = false;
            if (animMask == 64) {
                revealFinalBox();
            }
            needsRedraw = true;
        }
        else if (dealState == 5) {
            confirmReady = true;
            if (animIndex != cursorFrames.length - 1) {
                digitSprites.drawSprite(g, cursorFrames[cursorFrames.length - 1], 64, 70, 0, 0, 0);
                animIndex = cursorFrames.length - 1;
                g.setClip(0, 120, 128, 8);
                restoreBackground(g);
                digitSprites.drawSprite(g, cursorFrames[cursorFrames.length - 1], 64, 70, 0, 0, 0);
                drawBitmapAt(g, 38, 37);
                g.setClip(0, 0, 128, 128);
                drawPending = true;
            }
            drawStatus(g);
            // The arrow animation starts only after difficulty ticks and changes frame every 5
            // frames, looping through 4 frames.
            if (elapsedTicks >= difficulty && frameCounter % 5 == 0) {
                digitSprites.drawSpriteFrame(g, 14, (frameCounter / 5) % 4, 64, 70, 0, 0, 0);
            }
        }
        else if (dealState == 4) {
            drawPending = false;
            if (animIndex == 0) {
                g.setClip(bannerX - 2, 1, bannerWidth + 4, 34);
                restoreBackground(g);
                digitSprites.drawSprite(g, 0, 64, 70, 0, 0, 0);
                g.setClip(0, 0, 128, 128);
                g.setClip(0, 120, 128, 8);
                restoreBackground(g);
                drawBitmapAt(g, 40, 40);
                g.setClip(0, 0, 128, 128);
            }
            drawStatus(g);
            if (animMask == 1) {
                dirty = true;
                if (canUseLifeline) {
                    startSwapOffer();
                }
                else {
                    showMessage(122, "^" + strings[123], 120, -1);
                    dealState = 7;
                }
                animIndex = 0;
                animMask = 1;
            }
            needsRedraw = true;
        }
        else if (dealState == 7) {
            if (animIndex == 0) {
                drawBitmapAt(g, 38, 40);
            }
            drawStatus(g);
            if (offerStage >= 1) {
                // The banner is cleared and its panel redrawn only on the first character or when
                // a redraw is pending, so already revealed characters are not cleared each frame.
                if (lastCharIndex == 0 || drawPending) {
                    drawPending = false;
                    g.setClip(bannerX - 2, -5, bannerWidth + 4, 34);
                    restoreBackground(g);
                    g.setClip(0, 0, 128, 128);
                    drawPanel(g, 4, 0, 120, 30);
                }
                String formatted = formatCurrency(formatNumber(formatScore(bankOffer)));
                int width = font2.stringWidth(formatted);
                lastCharIndex = formatted.length() - 1;
                int x = (128 - width) >> 1;
                // Draw the offer one character at a time, up to the characters revealed so far.
                for (int i = 0; i <= charsShown; i++) {
                    String text = "" + formatted.charAt(i);
                    int charWidth = font2.stringWidth(text);
                    font2.drawString(g, text, x, 10);
                    x += charWidth;
                }
            }
        }
        else if (dealState == 9) {
            drawStatus(g);
            // Pages move on every 31 frames once twice the per-page tick count has passed. The
            // result is shown when no page is left.
            if (elapsedTicks >= 2 * difficulty && frameCounter++ > 30) {
                frameCounter = 0;
                if (!advancePage()) {
                    showResult();
                }
            }
            needsRedraw = true;
        }
        else if (dealState == 8) {
            if (dirty) {
                setInputDelay(3);
                g.setColor(colorTable[10]);
                g.fillRect(4, 2, 117, 25);
                layerA.drawSprite(g, 0, 4, 2, 0, 0, 0);
                String s = formatNumber(formatScore(bankOffer));
                mediumFont.drawString(g, s, 117 - mediumFont.stringWidth(s), 11);
                layerA.drawSprite(g, 7, 51, 82, 0, 0, 0);
                layerA.drawSprite(g, 14, 56, 66, 0, 0, 0);
                drawBitmapAt(g, 38, 39);
                drawPending = false;
                dirty = false;
            }
            drawFooterPair(g);
            blinkFrame2 = cycleBlink(blinkFrame2);
            if (inputEnabled) {
                g.setColor(colorTable[1]);
                g.fillRect(4, 65, 49, 12);
                // With blinkFrame2 between 1 and 5, the selected button uses colorTable 5 to 9 and
                // the other button uses colorTable 0 to 4.
                g.setColor(colorTable[blinkFrame2 + 5 - 1]);
                g.fillRect(75, 65, 49, 12);
                if (!fading) {
                    g.setColor(colorTable[blinkFrame2 + 5 - 1]);
                    g.fillRect(75, 65, 49, 12);
                }
                else {
                    // While fading, the selected button switches between highlightColors 12 and 23
                    // for blink counts 0 to 5. After that the dialog moves to state 9.
                    if (blinkCount <= 5) {
                        int fillClr = 23;
                        if (blinkCount % 2 == 0) {
                            fillClr = 12;
                        }
                        g.setColor(highlightColors[fillClr]);
                        g.fillRect(75, 65, 49, 12);
                    }
                    else {
                        dealState = 9;
                        frameCounter = 0;
                        dirty = true;
                        showMessage(-1, confirmText(), 120, -1);
                    }
                    if (frameCounter++ > 2) {
                        blinkCount++;
                        frameCounter = 0;
                    }
                    animTick = 0;
                    needsRedraw = true;
                }
                layerA.drawSprite(g, 3, 0, 64, 0, 0, 0);
                layerA.drawSprite(g, 5 + animTick, 73, 64, 0, 0, 0);
            }
            else {
                g.setColor(colorTable[7]);
                g.fillRect(75, 65, 49, 12);
                g.setColor(colorTable[blinkFrame2 - 1]);
                g.fillRect(4, 65, 49, 12);
                layerA.drawSprite(g, 1 + animTick, 0, 64, 0, 0, 0);
                layerA.drawSprite(g, 4, 73, 64, 0, 0, 0);
            }
            // Track 2 restarts only if neither it nor track 7 is playing and no fade is in
            // progress.
            if (currentTrack != 2 && !fading && dealState != 10 && currentTrack != 7) {
                playTrack(2);
            }
        }
        else if (dealState == 10) {
            blinkFrame2 = cycleBlink(blinkFrame2);
            drawStatus(g);
            drawFooterPair(g);
            if (inputEnabled) {
                g.setColor(colorTable[1]);
                g.fillRect(4, 65, 42, 12);
                g.setColor(colorTable[blinkFrame2 + 5 - 1]);
                g.fillRect(82, 65, 42, 12);
                layerA.drawSprite(g, 10, 0, 64, 0, 0, 0);
                layerA.drawSprite(g, 12 + animTick, 80, 64, 0, 0, 0);
            }
            else {
                g.setColor(colorTable[7]);
                g.fillRect(82, 65, 42, 12);
                g.setColor(colorTable[blinkFrame2 - 1]);
                g.fillRect(4, 65, 42, 12);
                layerA.drawSprite(g, 8 + animTick, 0, 64, 0, 0, 0);
                layerA.drawSprite(g, 11, 80, 64, 0, 0, 0);
            }
            layerA.drawSprite(g, 14, 56, 66, 0, 0, 0);
            drawBitmapAt(g, 38, 39);
        }
        drawOverlay(g);
    }

    private void drawBackdrop(Graphics g) {
        clearScreen(g);
        backgroundSprite.drawSprite(g, 0, 64, 68, 0, 0, 0);
        overlaySprite.drawSprite(g, 0, 64, 64, 0, 0, 0);
    }

    private void drawFooterPair(Graphics g) {
        int w = 16;
        int h = 10;
        int cx = 91;
        int cy = 78;
        // Only the two 16 by 10 areas at x 23 and 91 are restored, so the rest of the frame is not
        // redrawn.
        g.setClip(cx, cy, w, h);
        restoreBackground(g);
        g.setClip(0, 0, 128, 128);
        cx = 23;
        g.setClip(cx, cy, w, h);
        restoreBackground(g);
        g.setClip(0, 0, 128, 128);
    }

    private void startNextStage() {
        blinkCount = 0;
        fading = false;
        int left = countRemainingBoxes() + 1;
        // A count of 2 here means one other box is left beside the player's, so the final stage
        // starts instead of another round.
        if (left == 2) {
            activeMenu = null;
            dirty = true;
            canUseLifeline = true;
            enterFinalStage();
            animIndex = 0;
            animMask = 8;
            needsRedraw = true;
        }
        else {
            endRound();
        }
    }

    private void enterFinalStage() {
        dealState = 3;
        playTrack(6);
    }

    private void startSwapOffer() {
        animMask = 1;
        frameCounter = 0;
        animPhaseC = 0;
        elapsedTicks = 0;
        animPhaseD = 0;
        dealState = 10;
        dirty = true;
        showMessage(142, "", 120, -1);
    }

    // Steps the blink frame up to 5 and back down to 1.
    private int cycleBlink(int startIndex) {
        int result = startIndex;
        if (!blinkReverse) {
            // A frame that reaches 4 jumps to 5 and turns back, and 2 drops to 1. A frame at 1
            // stays at 1 for one more step, so 1 is shown twice per cycle. A start between 1 and 5
            // keeps the result between 1 and 5, which colorTable[blinkFrame2 - 1] depends on.
            if (result++ > 3) {
                result = 5;
                blinkReverse = true;
            }
        }
        else {
            if (result-- < 2) {
                result = 1;
                blinkReverse = false;
            }
        }

        return result;
    }

    private void nextQuestionPage() {
        frameCounter = 0;
        // drawTick moves forward by difficulty lines per page. For example, 7 lines at 2 per page
        // give starts 0, 2, 4 and 6, and then the round ends because 6 + 2 is not below 7.
        if (drawTick + difficulty < messageLines.length) {
            drawTick += difficulty;
            elapsedTicks = 0;
            drawPending = true;
        }
        else {
            timerSeconds = 0;
            endRound();
        }
        needsRedraw = true;
    }

    private void nextPageOrFinish() {
        frameCounter = 0;
        if (drawTick + difficulty < messageLines.length) {
            elapsedTicks = 0;
            drawTick += difficulty;
            // A 5-line message switches to 3 lines per page. The banner becomes 3 * 8 + 6 = 30
            // high, so bannerY = 31 - 30 - 1 - 2 + 2 = 0.
            if (messageLines.length == 5) {
                difficulty = 3;
                bannerHeight = difficulty * 8 + 6;
                bannerY = 31 - bannerHeight - 1 - 2 + 2;
            }
            drawPending = true;
        }
        else {
            dirty = true;
            enterFinalStage();
            animMask = 8;
        }
        needsRedraw = true;
    }

    private void revealFinalBox() {
        frameCounter = 1;
        // The message id is chosen from 7 ids starting at 113.
        showMessage(113 + Math.abs(random.nextInt()) % 7, "", 120, 1);
        dealState = 5;
        stopTrack();
        animIndex = 0;
        needsRedraw = true;
    }

    private void endRound() {
        timerSeconds = 0;
        animMask = 1;
        animIndex = 0;
        animPhaseD = 0;
        roundOver = true;
        boardPhase = 1;
        setScreen(2);
        // Strings 77 and 78 are the plural and singular forms, chosen by bonusCount. Strings 80
        // and 79 are chosen the same way by bonusIndex.
        boxesLeftText = strings[76] + " " + bonusCount + " " + strings[bonusCount > 1 ? 77 : 78];
        boxesLeftTextWidth = font.stringWidth(boxesLeftText);
        // Starting at 138 puts the text past the 128-pixel screen edge. resultTextX also starts
        // off the left edge: widths 80 and 60 give -10 - 20 - 30 = -60.
        boxesLeftTextX = 138;
        resultText = strings[75];
        resultText = replaceToken(resultText, "%N", bonusIndex + "");
        resultText = replaceToken(resultText, "%S", "" + strings[bonusIndex > 1 ? 80 : 79]);
        resultTextWidth = font.stringWidth(resultText);
        resultTextX = -10 - (boxesLeftTextWidth - resultTextWidth) - resultTextWidth / 2;
        messageLines = null;
        animTick = 0;
        bonusTimer = 0;
        inputEnabled = true;
        dealState = 2;
        BitmapFont.dialogOpen = false;
        needsRedraw = true;
    }

    private void startReveal() {
        if (playerBox > 2) {
            // Like computePrize, prizes from index 3 are in pounds and are turned into pence.
            selectedPrize = prizeValues[playerBox] * 100;
        } else {
            selectedPrize = prizeValues[playerBox];
        }
        canUseLifeline = false;
        finalRound = false;
        stepCounter = 0;
        boxOpening = true;
        animPhaseC = 0;
        elapsedTicks = 0;
        frameCounter = 0;
        setScreen(9);
        roundStarted = true;
        layerA = null;
        dealState = 1;
        frameCounter = 0;
    }
}
