import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean active = true;
    public static boolean needsRedraw = true;
    public static boolean debugMode = false;
    public static int keyCode = -1;
    public static final int[] shortFrames = {4};
    public static final int[] longFrames = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] constantsTable;
    public static final int[] offsetsTable;
    private static boolean latched;
    public int inputX = 0;
    public boolean dirty = true;
    public static int[] sharedValues;
    public boolean blinkReverse = false;
    private int stepCounter = 0;
    private boolean keyLocked = false;
    private boolean keyRepeat = false;
    private static String[] aboutLines;
    private static int hudTimer;
    public static final int[] menuIndexA;
    public static final int[] menuIndexB;
    private static int panelCenterX;
    private static int introStep;
    private static int bonusTimer;
    private static int panelHalfH;
    private static final int[] highlightColors;
    private static int bannerTimer;
    public static int arrowOffset;
    public static boolean arrowDown;
    private static boolean selectorPaintFlag;
    private static int menuSelection;
    /**
     * Main-menu row saved by selectItem and restored on return.
     */
    public int cursorX2 = 0;
    /**
     * Previous cursor row, used by drawMenu to erase that row's arrows.
     */
    public int cursorY2 = 0;
    public static final int[] altItems;
    public static final int[] levelSeq;
    public boolean itemSelectedFlag = true;
    public int[] answerPositions;
    public static int hiScoreIndex; // first line shown on the about screen
    public boolean canScrollUp = false;
    public boolean canScrollDown = true;
    public String[] answerTexts2;
    public int firstVisible = 0;
    public static int[] bestScores;
    public int misses = 0;
    public boolean usedB = false;
    public boolean flagL = false;
    public static String inputText;
    public int charCount = 0;
    public int charCursor = 0;
    public int cursorZ = 0;
    public int currentQuestion = -1;
    private boolean usedC = false;
    private boolean usedA = false;
    /**
     * Holds 20 slots as 4 rows of 5, row by row. 0 marks an empty slot.
     */
    private int[] slotValues = new int[20];
    private int encounterFlag = 0;
    private int encounterCount = 0;
    private int encounterStep = 0;
    private int encounterTimer = 0;
    private String defaultName = "XXX";
    public static long balance;
    public static int centsRemainder;
    public BitmapFont adFont = null;
    public static final int[][] layoutTable;
    public static int completedRows;
    public static int currentRow;
    public static int currentCol;
    public static int currentIndex;
    public boolean answerLocked = false;
    public boolean awardsQualify = false;
    public int bonusCount = 0;
    public boolean codeBEntered = false;
    public static String[] strings; // string table
    public static boolean touchEnable;
    private static boolean canPause;
    public static int gameState;
    public static int gameState2;
    public static boolean shouldInterpolateNumbers;
    public static int frameCounter;
    public int cursorRow = 0;
    public static int auxValue;
    public static int auxCount;
    public static BitmapFont font;
    public static final String appVersion;
    private boolean firstVisible2 = true;
    private boolean usedD = false;
    public static final int configValue;
    public static int markX;
    public static int markY;
    public static int markWidth;
    public static int markHeight;
    public static int markState;
    public int tickCount = 0;

    private void drawSelectorFrame(Graphics g) {
        g.setClip(panelCenterX - bonusTimer - 1, introStep - panelHalfH, 2 * bonusTimer + 1 + 1, 2 * panelHalfH + 1);
        clearScreen(g);
        g.setClip(panelCenterX - bonusTimer - 1, introStep - panelHalfH, 2 * bonusTimer + 1 + 1 + 1, 2 * panelHalfH + 1 + 1);
        drawBackground(g);
        g.setColor(-11640626);
        g.drawLine(panelCenterX - bonusTimer - 1, introStep - panelHalfH, 128, introStep - panelHalfH);
        g.drawLine(panelCenterX - bonusTimer - 1, introStep + panelHalfH, 128, introStep + panelHalfH);
        g.setClip(0, 0, 128, 128);
    }

    private void drawMenu(Graphics g, BitmapFont menuFont) {
        if (firstVisible2) {
            answerPositions = altItems;
        } else {
            answerPositions = levelSeq;
        }
        prepareMenu();
        int itemIndex = 0;
        if (dirty) {
            drawBackground(g);
            selectorPaintFlag = true;
            dirty = false;
            itemSelectedFlag = false;
        }
        // Item text is painted only on a frame with selectorPaintFlag set. Other frames of an open
        // panel redraw the selected row's arrows and erase the arrows left on the previous row,
        // whose index is held in cursorY2.
        if (panelHalfH != 52) {
            drawSelectorFrame(g);
        } else if (selectorPaintFlag) {
            drawSelectorFrame(g);
            selectorPaintFlag = false;
            for (; itemIndex < answerPositions.length && panelHalfH == 52; itemIndex++) {
                String label = "";
                int textWidth;
                // item 3 is drawn as a tile instead of text
                if (answerPositions[itemIndex] != 3) {
                    label = itemLabel(answerPositions[itemIndex]);
                    textWidth = font.stringWidth(label);
                } else {
                    textWidth = 64;
                }
                int x = (128 - textWidth) >> 1;
                int y = findSlot(itemIndex);
                if (cursorRow == itemIndex) {
                    if (!blinkReverse) {
                        // bannerTimer ping-pongs between 0 and highlightColors.length - 1. It
                        // steps once per full paint, only on the selected row.
                        bannerTimer++;
                        if (bannerTimer >= highlightColors.length) {
                            bannerTimer = highlightColors.length - 1;
                            blinkReverse = true;
                        }
                    } else {
                        bannerTimer--;
                        if (bannerTimer <= 0) {
                            bannerTimer = 0;
                            blinkReverse = false;
                        }
                    }
                    drawArrowLabel(g, 0, x, y, textWidth, 1);
                }
                if (answerPositions[itemIndex] != 3) {
                    font.drawString(g, label, x, y);
                } else {
                    if (!usedD && firstVisible2) {
                        drawHighlight(g, y);
                    }
                    adFont.drawTile(g, 0, 0, 64, y, 0, 0, 0);
                }
            }
        } else {
            int selectedWidth;
            if (answerPositions[cursorRow] != 3) {
                String label = itemLabel(answerPositions[cursorRow]);
                selectedWidth = font.stringWidth(label);
            } else {
                selectedWidth = 64;
            }
            drawArrowLabel(g, 0, (128 - selectedWidth) >> 1, findSlot(cursorRow), selectedWidth, 1);
            if (cursorY2 != cursorRow) {
                int textWidth2;
                if (answerPositions[cursorY2] != 3) {
                    String label = itemLabel(answerPositions[cursorY2]);
                    textWidth2 = font.stringWidth(label);
                } else {
                    textWidth2 = 64;
                }
                drawArrowLabel(g, 0, (128 - textWidth2) >> 1, findSlot(cursorY2), textWidth2, 0);
                // Once the old row's arrows are erased, cursorY2 catches up so they are not erased
                // again on later frames.
                cursorY2 = cursorRow;
            }
            if (!usedD && firstVisible2) {
                drawHighlight(g, findSlot(2));
            }
        }
        g.setClip(0, 0, 128, 128);
        // The panel opens in two phases. bonusTimer first grows by 10 per frame, clamped at 64,
        // and only then panelHalfH grows by 6, clamped at 52. Reaching 52 sets selectorPaintFlag
        // so the next frame does one full item paint; moveSelection ignores keys until then.
        if (panelHalfH == 52) {
            drawSoftKeys(g, 34, 40);
        } else if (bonusTimer == 64) {
            panelHalfH += 6;
            if (panelHalfH >= 52) {
                panelHalfH = 52;
                selectorPaintFlag = true;
            }
        } else {
            drawSoftKeys(g, 40, 40);
            bonusTimer += 10;
            if (bonusTimer >= 64) {
                bonusTimer = 64;
            }
        }
        needsRedraw = true;
    }

    private int findSlot(int slotIndex) {
        int slotY = 0;
        if (answerPositions.length % 2 != 1) {
            // Rows are 9 pixels apart and centred on y = 64, with the same result as
            // rowY(slotIndex, answerPositions.length). For 5 items the rows sit at 44, 53, 62, 71
            // and 80; for 4 items they sit at 48, 57, 66 and 75.
            slotY = 64 - ((answerPositions.length >> 1) - slotIndex) * 9 + 2;
        } else {
            slotY = 64 - ((answerPositions.length >> 1) - slotIndex) * 9 - 2;
        }
        return slotY;
    }

    private String itemLabel(int itemId) {
        String itemLabel = strings[itemId];
        if (itemId == 9) {
            if (shouldInterpolateNumbers) {
                itemLabel = new StringBuffer().append(itemLabel).append(" ON").toString();
            } else {
                itemLabel = new StringBuffer().append(itemLabel).append(" OFF").toString();
            }
        }
        return itemLabel;
    }

    private void drawHighlight(Graphics g, int screenId) {
        g.setClip(0, screenId, 19, 9);
        clearScreen(g);
        g.setClip(0, screenId, 1 + 19, 9 + 1);
        drawBackground(g);
        // blinks: shown for 5 frames, hidden until the counter passes 10
        if (menuSelection++ < 5) {
            adFont.drawTile(g, 0, 1, 64, screenId, 0, 0, 0);
        } else if (menuSelection > 10) {
            menuSelection = 0;
        }
        g.setClip(0, 0, 128, 128);
    }

    private void drawArrowLabel(Graphics g, int lineHeight, int textX, int textY, int textWidth, int animating) {
        int textWidth2 = textWidth + 2;
        // Arrows only move on every second animated call, because the check compares the old
        // counter value against 0. frameCounter is shared with setSpeedLevel and the other
        // screens' timers.
        if (animating == 1 && frameCounter++ > 0) {
            frameCounter = 0;
            if (arrowDown) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) {
                    arrowDown = false;
                }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) {
                    arrowDown = true;
                }
            }
        }
        // The erase strip grows with the arrow swing. arrowOffset runs 0, 2, 4, 2, 0, so the width
        // is 8 to 24 pixels on each side of the text.
        int width = 6 + arrowOffset * 4 + 2;
        g.setClip(textX - width - 2, textY, width, 9);
        restoreBackground(g);
        // With animating == 0 the strips are only restored to background, which is how arrows are
        // removed from a row that lost the cursor.
        if (animating == 1) {
            font.drawTile(g, 1, lineHeight, (textX - 6) - arrowOffset - 2, textY, 0, 0, 0);
        }
        g.setClip(0, 0, 128, 128);
        g.setClip(textX + textWidth2, textY, width, 9);
        restoreBackground(g);
        if (animating == 1) {
            font.drawTile(g, 1, lineHeight, textX + textWidth2 + 6 + arrowOffset, textY, 1, 0, 0);
        }
        g.setClip(0, 0, 128, 128);
    }

    public final void restoreBackground(Graphics g) {
        // In state 14 the background is not repainted behind the arrow strips.
        if (gameState != 14) {
            drawBackground(g);
        }
    }

    private void moveSelection() {
        if (panelHalfH != 52) {
            return;
        }
        switch (keyCode) {
            case 3:
            case 13:
                cursorY2 = cursorRow;
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = answerPositions.length - 1;
                }
                needsRedraw = true;
                break;
            case 6:
            case 17:
            case 18:
                selectItem();
                needsRedraw = true;
                break;
            case 9:
            case 14:
                cursorY2 = cursorRow;
                cursorRow++;
                if (cursorRow > answerPositions.length - 1) {
                    cursorRow = 0;
                }
                needsRedraw = true;
                break;
        }
    }

    private void resetGame2() {
        persistState(false);
        usedB = usedA;
        misses = 0;
        changeState(18);
        hudTimer = 5;
        // Set to -1 so the first increment in the new state yields 0.
        frameCounter = -1;
        charCount = 0;
        charCursor = 0;
        cursorZ = 0;
        inputX = 0;
        inputText = "";
        currentQuestion = -1;
        flagL = false;
    }

    private void selectItem() {
        touchEnable = false;
        canPause = true;
        itemSelectedFlag = true;
        // This saves the main-menu row, which sub-screens restore into cursorRow when key 19 sends
        // them back to state 8.
        cursorX2 = cursorRow;
        switch (answerPositions[cursorRow]) {
            case 1:
                resetGame2();
                awardsQualify = false;
                playTrack(9);
                return;
            case 2:
                awardsQualify = true;
                resetGame2();
                // find the first empty slot, row by row
                int row = 0;
                while (row < 4) {
                    boolean rowFull = true;
                    int col = 0;
                    while (true) {
                        if (col >= 5) {
                            break;
                        }
                        if (slotValues[col + row * 5] == 0) {
                            currentIndex = col + row * 5;
                            currentRow = row;
                            currentCol = col;
                            rowFull = false;
                            break;
                        }
                        col++;
                    }
                    if (rowFull) {
                        row++;
                    } else {
                        break;
                    }
                }
                // bonusCount counts every non-zero slot, not just whole rows. It is only refreshed
                // while firstVisible2 is set.
                if (firstVisible2) {
                    bonusCount = 0;
                    int i = 0;
                    while (true) {
                        if (i >= 20) {
                            break;
                        }
                        if (slotValues[i] != 0) {
                            bonusCount++;
                        }
                        i++;
                    }
                }
                countFilledRows();
                playTrack(9);
                return;
            case 3:
                touchEnable = false;
                canPause = true;
                itemSelectedFlag = true;
                if (!usedD) {
                    // usedD is set and persisted only once. From then on drawMenu stops blinking
                    // the highlight next to item 3.
                    usedD = true;
                    persistState(true);
                }
                changeState(14);
                GameLoader.showMessage(strings[210], 3);
                playTrack(9);
                return;
            case 4:
                persistState(false);
                changeState(12);
                playTrack(9);
                return;
            case 5:
                changeState(26);
                // State 26 works on cursor rows 9 and 10, so the cursor is placed on row 9.
                cursorRow = 9;
                playTrack(9);
                return;
            case 6:
                cursorRow = 0;
                changeState(23);
                playTrack(9);
                return;
            case 7:
                changeState(15);
                playTrack(9);
                return;
            case 8:
                changeState(16);
                playTrack(9);
                return;
            default:
                return;
        }
    }

    private void countFilledRows() {
        completedRows = 0;
        int row = 0;
        while (row < 4) {
            boolean rowFull = true;
            // Counts leading full rows only. The first row with an empty slot stops the count, so
            // full rows after it are ignored.
            for (int col = 0; col < 5; col++) {
                if (slotValues[col + row * 5] == 0) {
                    rowFull = false;
                    break;
                }
            }
            if (rowFull) {
                completedRows++;
                row++;
            } else {
                break;
            }
        }
        if (codeBEntered) {
            completedRows = 3;
            // Filling skips index 19, so the last slot of the fourth row keeps its value.
            // completedRows is forced to 3 whatever the grid holds.
            for (int i = 0; i < 19; i++) {
                if (slotValues[i] == 0) {
                    slotValues[i] = 250000;
                }
            }
        }
    }

    public final void drawAbout(Graphics g) {
        clearScreen(g);
        drawTitle(g, strings[7], 2);
        int y = 20;
        for (int i = hiScoreIndex; i < hiScoreIndex + 11; i++) {
            String finalText2 = null;

            if (i == 1) {
                finalText2 = new StringBuffer().append(aboutLines[i]).append(appVersion)
                        .toString();
            } else {
                finalText2 = aboutLines[i];
            }
            // "^" marks a blank line
            if (!(finalText2.equals("^"))) {
                font.drawStringInRect(g, finalText2, 0, y, 128, 128, 6, 17);
            }
            y += 8;

            if (i + 1 >= aboutLines.length) {
                break;
            }
        }

        canScrollUp = true;
        canScrollDown = true;

        if (hiScoreIndex <= 0) {
            canScrollUp = false;
        }
        // Example: with 25 lines the pages start at 0, 11 and 22. On the last one, 22 + 11 >= 25,
        // so the down arrow is hidden.
        if (hiScoreIndex + 11 >= aboutLines.length) {
            canScrollDown = false;
        }
        g.setColor(-1);
        if (canScrollUp) {
            font.drawTile(g, 1, 0, 33, 3, 1, 0, 0);
        }
        if (canScrollDown) {
            font.drawTile(g, 1, 0, 95, 3, 0, 0, 0);
        }
        drawSoftKeys(g, 40, 35);
    }

    private void handleScrollKeys() {
        switch (keyCode) {
            case 5:
            case 15:
                if (canScrollUp) {
                    // Paging happens only when the matching arrow is shown, which keeps
                    // hiScoreIndex within aboutLines.
                    hiScoreIndex -= 11;
                    needsRedraw = true;
                }
                break;
            case 7:
            case 16:
                if (canScrollDown) {
                    hiScoreIndex += 11;
                    needsRedraw = true;
                }
                break;
            case 19:
                hiScoreIndex = 0;
                changeState(8);
                break;
        }
        // The key is consumed whatever it was, so one press pages at most once.
        keyCode = -1;
    }

    private void drawMenuA(Graphics g) {
        if (dirty) {
            dirty = false;
            clearScreen(g);
            drawHud(g);
            drawTitle(g, strings[5], 2);
            drawSoftKeys(g, 34, 35);
        }
        int rowY = rowY(0, 2);
        int y = rowY;
        // The clear starts at x = -16 and is 160 wide, so arrows pushed past either screen edge by
        // arrowOffset are also wiped.
        g.setClip(-16, y, 128 + 32, 18);
        clearScreen(g);
        drawHud(g);
        g.setClip(0, 0, 128, 128);
        for (int index = 9; index < 11; index++) {
            String label = null;
            int textW = 0;

            if (index != 9) {
                label = strings[menuIndexA[index - 9]];
                textW = font.stringWidth(strings[menuIndexA[index - 9]]);
            } else {
                // width is measured with "OFF" so the arrows stay put when toggling
                String placeHolder = new StringBuffer().append(strings[menuIndexA[index - 9]]).append("OFF").toString();
                textW = font.stringWidth(placeHolder);
                label = new StringBuffer().append(strings[menuIndexA[index - 9]]).append(shouldInterpolateNumbers ? " ON" : " OFF").toString();
            }
            font.drawString(g, label, 64 - (textW >> 1), y);
            if (cursorRow == index) {
                // In Java, - binds tighter than >>, so this is (128 - textW) >> 1. The arrows sit
                // 12 pixels outside the centred text.
                drawBox(g, 0, (128 - textW >> 1) - 12, y, (128 + textW >> 1) + 12);
            }
            y = rowY(index + 1 - 9, 2);
        }
        setSpeedLevel(5);
        needsRedraw = true;
    }

    private void handleOptionKeys() {
        if (keyCode == 6 || keyCode == 18 || keyCode == 17) {
            if (cursorRow == 9) {
                shouldInterpolateNumbers = !shouldInterpolateNumbers;
                // When the flag is turned on, track 9 plays as feedback. When it is turned off,
                // playback stops.
                if (shouldInterpolateNumbers) {
                    playTrack(9);
                } else {
                    stopTrack();
                }
            } else if (cursorRow == 10) {
                changeState(28);
            }
        } else if (keyCode == 19) {
            changeState(8);
            cursorRow = cursorX2;
        } else if (keyCode == 3 || keyCode == 9 || keyCode == 14 || keyCode == 13) {
            if (cursorRow == 9) {
                cursorRow = 10;
            } else if (cursorRow == 10) {
                cursorRow = 9;
            }
        }
    }

    private void drawClearScores(Graphics g) {
        clearScreen(g);
        drawSoftKeys(g, 40, 40);
        font.drawStringInRect(g, strings[49], 0, 95, 128, 0, 6, 3);
        frameCounter++;
        // frameCounter acts as a frame timer here. The message is shown alone for two frames, and
        // the reset and save run on frames 3 and 4. After that the screen returns to state 26 with
        // the cursor on row 10.
        if (frameCounter <= 2) {
            needsRedraw = true;
            return;
        } else if (frameCounter > 4) {
            changeState(26);
            cursorRow = 10;
        } else if (frameCounter > 2) {
            defaultName = "XXX";
            inputText = "";
            usedA = false;
            encounterFlag = 0;
            encounterCount = 0;
            encounterStep = 0;
            encounterTimer = 0;
            balance = 0L;
            centsRemainder = 0;
            for (int i = 0; i < 10; i++) {
                bestScores[i] = 0;
            }

            for (int i = 0; i < 20; i++) {
                slotValues[i] = 0;
            }

            persistState(true);
            persistData(true);
        }
        needsRedraw = true;
    }

    private void drawMenuC(Graphics g) {
        clearScreen(g);
        drawHud(g);
        String finalText2 = strings[21];
        font.drawString(g, finalText2, (128 - font.stringWidth(finalText2)) >> 1, 61);
        drawSoftKeys(g, 41, 42);
    }

    private void handleOkKey() {
        if (keyCode == 18) {
            changeState(27);
            needsRedraw = true;
        } else if (keyCode == 19) {
            changeState(26);
            cursorRow = 10;
            needsRedraw = true;
        }
    }

    private void drawMenuD(Graphics g) {
        if (dirty) {
            dirty = false;
            clearScreen(g);
            drawHud(g);
            drawTitle(g, strings[6], 2);
            drawSoftKeys(g, 34, 35);
        }
        int rowY = rowY(0, 2);
        int y = rowY;
        g.setClip(-16, y, 128 + 32, 18);
        clearScreen(g);
        drawHud(g);
        g.setClip(0, 0, 128, 128);
        for (int index = 0; index < 2; index++) {
            int textW = font.stringWidth(strings[menuIndexB[index]]);
            font.drawString(g, strings[menuIndexB[index]], 64 - (textW >> 1), y);
            if (cursorRow == index) {
                drawBox(g, 0, (128 - textW >> 1) - 12, y, (128 + textW >> 1) + 12);
            }
            y = rowY(index + 1, 2);
        }

        setSpeedLevel(5);
        needsRedraw = true;
    }

    private int rowY(int rowIndex, int totalRows) {
        if (totalRows % 2 == 1) {
            // For 2 rows this gives y = 57 for row 0 and 66 for row 1. The 18-pixel strip that the
            // option menus clear each frame starts at 57 and so covers both rows.
            return 64 - ((totalRows >> 1) - rowIndex) * 9 - 2;
        }
        return 64 - ((totalRows >> 1) - rowIndex) * 9 + 2;
    }

    private void drawBox(Graphics g, int variant, int leftX, int y, int rightX) {
        font.drawTile(g, 1, variant, leftX - arrowOffset, y, variant == 1 ? 1 : 0, 0, 0);
        font.drawTile(g, 1, variant, rightX + arrowOffset, y, variant == 1 ? 0 : 1, 0, 0);
    }

    private void setSpeedLevel(int speed) {
        // The arrow moves once every speed + 2 calls, since the counter must pass speed before it
        // resets to 0. For speed 5 that is every 7th frame.
        if (frameCounter++ > speed) {
            frameCounter = 0;
            if (arrowDown) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) {
                    arrowDown = false;
                }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) {
                    arrowDown = true;
                }
            }
        }
    }

    private void handleLeftRight() {
        if (keyCode == 3 || keyCode == 9 || keyCode == 13 || keyCode == 14) {
            if (cursorRow == 0) {
                cursorRow = 1;
            } else if (cursorRow == 1) {
                cursorRow = 0;
            }
            return;
        } else if (keyCode == 6 || keyCode == 17 || keyCode == 18) {
            if (cursorRow == 0) {
                // gameState is assigned directly here rather than through changeState.
                // answerTexts2 is cleared so the page view wraps its text again.
                gameState = 24;
                answerTexts2 = null;
            } else {
                gameState = 25;
            }
        } else if (keyCode == 19) {
            // Back leaves to one of three places: state 10 when gameState2 is 5, state 21 when
            // answerLocked is set, and otherwise the main menu with its saved row.
            if (gameState2 == 5) {
                changeState(10);
                cursorRow = 17;
                gameState2 = 5;
            } else if (answerLocked) {
                cursorRow = 17;
                changeState(21);
            } else {
                changeState(8);
                cursorRow = cursorX2;
            }
        }
    }

    private void drawPageView(Graphics g) {
        clearScreen(g);
        drawHud(g);
        drawTitle(g, strings[13], 2);
        String finalText2 = new StringBuffer().append("[").append(cursorRow + 1).
                append("/").append(5).append("]").toString();
        font.drawString(g, finalText2, 64 - (font.stringWidth(finalText2) >> 1), 13);
        drawBox(g, 1, 27, 2, 101);
        setSpeedLevel(5);
        // Wrapped lines are cached. Setting answerTexts2 to null forces a re-wrap of the page
        // string, strings[189 + cursorRow].
        if (answerTexts2 == null) {
            answerTexts2 = font.wrapText(strings[189 + cursorRow], 128);
        }
        int[] area = {0, 14, 128, 104};
        drawWrappedText(g, answerTexts2, area, 6, 2, 10, font, true);
        drawSoftKeys(g, 36, 35);
        needsRedraw = true;
    }

    private void handlePageScroll() {
        if (keyCode != 18 && keyCode != 7 && keyCode != 16 && keyCode != 17 && keyCode != 6) {
            if (keyCode == 5 || keyCode == 15) {
                moveIndex(-1);
                return;
            } else if (keyCode == 19) {
                changeState(23);
                answerTexts2 = null;
                cursorRow = 0;
                firstVisible = 0;
                return;
            } else if (keyCode == 9 || keyCode == 14) {
                // Scrolls only while lines remain below the 10 that drawWrappedText shows. This
                // keeps firstVisible + 10 within the array.
                if (firstVisible + 10 < answerTexts2.length) {
                    firstVisible++;
                }
                return;
            } else if ((keyCode == 3 || keyCode == 13) && firstVisible > 0) {
                firstVisible--;
            }
            return;
        }
        moveIndex(1);
    }

    private void moveIndex(int step) {
        answerTexts2 = null;
        cursorRow += step;
        // Pages wrap within 0 to 4, matching the "/5" counter. Scroll resets to the top on each
        // page change.
        if (cursorRow > 4) {
            cursorRow = 0;
        } else if (cursorRow < 0) {
            cursorRow = 4;
        }
        firstVisible = 0;
    }

    private void drawWrappedText(Graphics g, String[] lines, int[] bounds, int lineHeight, int lineGap, int maxLines, BitmapFont textFont, boolean centered) {
        int x = bounds[0];
        int y = bounds[1];
        int totalLines = lines.length;
        int visibleLines = totalLines > maxLines ? maxLines : totalLines;
        int startY = 0;

        // center the visible block vertically inside the bounds
        if (visibleLines % 2 == 1) {
            startY = y + ((bounds[3] >> 1) - ((visibleLines - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
        } else {
            startY = y + ((bounds[3] >> 1) - ((visibleLines * (lineHeight + lineGap)) >> 1) + (lineGap >> 1));
        }

        // The caller must keep firstVisible + visibleLines at or below lines.length, or lines[i]
        // runs past the end.
        for (int i = firstVisible; i < firstVisible + visibleLines; i++) {
            if (centered) {
                textFont.drawStringInRect(g, lines[i].trim(), x, startY, bounds[2], bounds[3], lineHeight, 17);
            } else {
                textFont.drawStringInRect(g, lines[i].trim(), x, startY, bounds[2], bounds[3], lineHeight, 20);
            }
            if (i + 1 <= lines.length) {
                startY += lineHeight + lineGap;
            } else {
                break;
            }
        }
        // Down indicator when lines remain past the window, up indicator when scrolled from the
        // top.
        if (firstVisible + maxLines < lines.length) {
            font.drawTile(g, 1, 4, 61, 118, 0, 0, 0);
        }
        if (firstVisible > 0) {
            font.drawTile(g, 1, 4, 61, 117, 2, 0, 0);
        }
    }

    public final void drawHelp(Graphics g) {
        clearScreen(g);
        drawHud(g);
        g.setColor(204, 204, 204);
        drawTitle(g, strings[14], 2);
        String finalText2 = strings[58];
        int textW = font.stringWidth(finalText2);
        int xPos = (128 - textW) >> 1;
        font.drawString(g, finalText2, xPos, 14);
        g.drawLine(xPos, 20, xPos + textW, 20);
        // Keys 2, 4, 6 and 8 form a cross. Keys 4 and 6 share a row, so only the return value from
        // key 6 advances y.
        int y = drawKeyBox(g, "2", 59, 24, strings[53]) + 5;
        drawKeyBox(g, "4", 25, y, strings[54]);
        y = drawKeyBox(g, "6", 93, y, strings[55]) + 5;
        y = drawKeyBox(g, "8", 59, y, strings[56]) + 10;
        finalText2 = strings[59];
        textW = font.stringWidth(finalText2);
        xPos = (128 - textW) >> 1;
        font.drawString(g, finalText2, xPos, y);
        y += 5;
        g.drawLine(xPos, y + 1, xPos + textW, y + 1);
        y += 7;
        int width1 = font.stringWidth(strings[60]);
        int width2 = font.stringWidth(strings[61]);
        // The key 5 box and its two text lines are centred by the wider of the two strings.
        xPos = ((118 - (width1 > width2 ? width1 : width2)) >> 1) - 2;
        drawKeyBox(g, "5", xPos, y, null);
        xPos += 12;
        int textY = y + 5 - 5 - 1;
        font.drawString(g, strings[60], xPos, textY);
        textY += 7;
        font.drawString(g, strings[61], xPos, textY);
        drawSoftKeys(g, 40, 35);
    }

    private int drawKeyBox(Graphics g, String label, int x, int y, String caption) {
        g.setColor(136, 136, 136);
        g.drawRect(x - 1, y - 1, 12, 12);
        g.setColor(204, 204, 204);
        g.drawRect(x, y, 10 - 1 + 1, 10 - 1 + 1);
        // The label is centred on the 10-pixel box at x + 5. Returns y moved 15 pixels down when a
        // caption was drawn, and y unchanged otherwise.
        font.drawString(g, label, x + (10 - 1 + 1 >> 1) - (font.stringWidth(label) >> 1), y + (10 - 1 + 1 >> 1) - 2);
        if (caption != null) {
            y += 10 + 1 + 4;
            font.drawString(g, caption, x + (10 - 1 + 1 >> 1) - (font.stringWidth(caption) >> 1), y + 3);
        }
        return y;
    }

    private void handleBackKey2() {
        if (keyCode == 19) {
            changeState(23);
            cursorRow = 1;
        }
    }
}
