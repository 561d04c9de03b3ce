import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The game canvas. These members draw the results, history chart, title and name-entry screens,
// handle their keys, load the fonts and save and load the game record.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public boolean active = true;
    public static boolean needsRedraw = true;
    public static boolean debugMode = false;
    public static int keyCode = -1;
    public static final int[] cursorDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] bonusValues2;
    public static final int[] cellOffset;
    private static int tickCounter;
    private int blinkCounter = 0;
    public static final String[] messages;
    public boolean dirty = true;
    private int delayCounter = 1;
    private static int animMask;
    private static int animIndex;
    private static int animPhaseC;
    private static int animPhaseD;
    private int idleTicks = 0;
    public static int animFrame;
    private int blinkCounter2 = 0;
    public boolean finished = false;
    public int delayTicks = 0;
    public Image tickImage = null;
    public static final int[] levelIds;
    public static int arrowOffset;
    public int cursorY2 = 0;
    public boolean fullRedraw = true;
    public int menuLevel = 0;
    public static int[] bestScores;
    public int choiceIndex = 0;
    public boolean confirmingName = false;
    public boolean nameFull = false;
    public char currentChar = ' ';
    public static String inputText;
    public static final char[][] fontChars;
    public int charCount = 0;
    public int charCursor = 0;
    public int cursorZ = 0;
    public int currentQuestion = -1;
    private RecordStore recordStore = null;
    private int pendingPrize = 0;
    private boolean alternateTrack = false;
    private boolean nameSaved = false;
    private int[] slotValues = new int[20];
    private int encounterCount = 0;
    private int encounterStep = 0;
    private int encounterTimer = 0;
    private int encounterFlag = 0;
    private String defaultName = "XXX";
    private static int nameLength;
    public static long balance;
    public static int centsRemainder;
    public BitmapFont iconFont = null;
    public static final int[] moneyThresholds;
    private static int subState;
    public boolean slotsInitialized = false;
    public String[] dialogLines = new String[1];
    public static final int[] recentCodesA;
    public static final int[] angleBuffer;
    public static final int[] diagValues;
    public static int currentRow;
    public static int currentCol;
    public static int currentIndex;
    public BitmapFont bigFont = null;
    public boolean answerLocked = false;
    public boolean challengeMode = false;
    public int bonusCount = 0;
    public int pageNumber = 1;
    public int barWidth = 64;
    public int barGap = 0;
    public int barMax = 0;
    public static String[] strings;
    public static long gameStartMillis;
    public static boolean loadPending;
    private static boolean canPause;
    public static int gameState2;
    public static String[] messageLines;
    public static int frameCounter;
    public static BitmapFont font;
    private boolean storedFlag = false;
    private boolean allSlotsFilled = false;
    private BitmapFont bgSprite = null;
    private Image backBuffer2 = null;
    private BitmapFont letterFont = null;
    private BitmapFont abilitySprite = null;
    public static BitmapFont digitFont;
    public static BitmapFont digitFontAlt;
    public static final int rowCount;

    /**
     * Draws the results screen: the balance, then the high and low prize of each track. It sets
     * needsRedraw on every call, which keeps the blinking prompt animated.
     */
    private void drawResults(Graphics screen) {
        clearScreen(screen);

        // Draw the HUD
        drawHud(screen);

        String title = strings[4];

        // Draw the header box and the title
        drawBox(screen, 1, 22, 2, 106);
        setSpeedLevel(5);
        drawCenteredText(screen, title, 2);

        String str = strings[24] + " " + strings[25] + " " + strings[32];
        int len = font.stringWidth(str);
        // (128 - width) >> 1 centres text on the 128-pixel screen; e.g. a 40-pixel string starts
        // at x 44.
        font.drawString(screen, str, (128 - len) >> 1, 17);

        // Print out the money text
        String moneyText = formatNumber("\u00a3" + balance);
        String cents;
        // Cents below 10 get a leading zero, so 5 shows as ",05" and not ",5".
        if (centsRemainder <= 9) {
            cents = moneyText + ",0" + centsRemainder;
        } else {
            cents = moneyText + "," + centsRemainder;
        }
        int moneyWidth = digitFont.stringWidth(cents);
        digitFont.drawString(screen, cents, (128 - moneyWidth) >> 1, 26);

        // Fill the "%S" and "%N" placeholders of the template
        String template = strings[26];
        template = joinStrings(template, "%S", strings[24]);
        template = joinStrings(template, "%N", strings[33]);
        int templateWidth = font.stringWidth(template);
        font.drawString(screen, template, (128 - templateWidth) >> 1, 37);

        String val0 = formatScore(encounterCount);
        int val0Width = digitFontAlt.stringWidth(val0);
        digitFontAlt.drawString(screen, formatNumber(val0), (128 - val0Width) >> 1, 46);

        template = strings[27];
        template = joinStrings(template, "%S", strings[24]);
        template = joinStrings(template, "%N", strings[33]);
        templateWidth = font.stringWidth(template);
        font.drawString(screen, template, (128 - templateWidth) >> 1, 57);

        String val1 = formatScore(encounterStep);
        int val1Width = digitFontAlt.stringWidth(val1);
        digitFontAlt.drawString(screen, formatNumber(val1), (128 - val1Width) >> 1, 66);

        String str2 = strings[28] + ": " + strings[31];
        int str2Width = font.stringWidth(str2);
        font.drawString(screen, str2, (128 - str2Width) >> 1, 78);
        String val2 = formatScore(encounterTimer);
        int val2Width = digitFontAlt.stringWidth(val2);
        digitFontAlt.drawString(screen, formatNumber(val2), (128 - val2Width) >> 1, 87);

        String str3 = strings[28] + ": " + strings[30];
        int str3Width = font.stringWidth(str3);
        font.drawString(screen, str3, (128 - str3Width) >> 1, 99);
        String val3 = formatScore(encounterFlag);
        int val3Width = digitFontAlt.stringWidth(val3);
        digitFontAlt.drawString(screen, formatNumber(val3), (128 - val3Width) >> 1, 108);

        // Draw the bottom part: softkey icons, or a blinking prompt
        if (gameState2 == 0) {
            drawBitmapAt(screen, 40, 35);
        } else {
            // The prompt shows while animFrame is 0 to 4 and hides for 5 to 10. At 11 it resets,
            // giving an 11-frame cycle with 5 frames on.
            if (animFrame++ < 5) {
                String presspx = strings[162];
                font.drawString(screen, presspx, (128 - font.stringWidth(presspx)) >> 1, 121);
            } else {
                if (animFrame > 10) {
                    animFrame = 0;
                }
            }
        }

        // Mark the screen as needing redraw.
        needsRedraw = true;
    }

    /**
     * Key 19 leaves to state 8 only when gameState2 is 0. Keys 5, 15, 7 and 16 toggle menuLevel
     * between 0 and 1 in either case. Keys 6 and 17 act only when gameState2 is not 0; they clear
     * it before entering state 20.
     */
    private void handleMenuKeys() {
        if (gameState2 == 0) {
            if (keyCode == 19) {
                changeState(8);
                menuLevel = 0;
                return;
            }
            if (keyCode == 5 || keyCode == 15 || keyCode == 7 || keyCode == 16) {
                if (menuLevel == 0) {
                    menuLevel = 1;
                } else {
                    menuLevel = 0;
                }
                needsRedraw = true;
                return;
            }
        } else {
            if (keyCode == 5 || keyCode == 15 || keyCode == 7 || keyCode == 16) {
                if (menuLevel == 0) {
                    menuLevel = 1;
                } else {
                    menuLevel = 0;
                }
                needsRedraw = true;
                return;
            }
            if (keyCode == 6 || keyCode == 17) {
                frameCounter = 0;
                gameState2 = 0;
                changeState(20);
                menuLevel = 0;
                needsRedraw = true;
            }
        }
    }

    /**
     * Draws up to ten history entries as left-aligned bars, with a y-axis from 0 to 500k and the
     * currency sign at the top.
     */
    private void drawHistoryChart(Graphics screen)
    {
        // 1. Clear the screen to black.
        screen.setColor(0);
        screen.fillRect(0, 0, 128, 128);

        // 2. Draw the HUD.
        drawHud(screen);

        // 3. Draw the chart border.
        screen.setColor(15589055);
        screen.drawRect(33, 26, 78, 81);   // outer rectangle
        screen.setColor(9402185);
        screen.drawRect(34, 27, 76, 79);   // inner rectangle (offset by 1 pixel)

        // 4a. Find the first of the trailing non-zero history entries.
        int nTick = 10;
        // Stops at the first zero found from the end, so nTick is where the trailing run of
        // non-zero entries starts. E.g. entries ending 0, 5, 8, 3 give nTick 7 and three bars;
        // nothing before that zero is drawn.
        for (int i = 9; i >= 0 && bestScores[i] != 0; i--)
        {
            nTick--;
        }

        // 4b. Draw the vertical bars, one per entry, 7 pixels apart.
        int barIndex = 0;
        for (int i = nTick; i < 10; i++)
        {
            if (bestScores[i] != 0)
            {
                // The latest entry (index 9) is drawn in different colours.
                screen.setColor(i != 9 ? 13400576 : 13374464);
                // Bar height is value / 7142 pixels: the axis puts 100k every 14 pixels, and
                // 100000 / 14 is about 7142. Each bar is three pixels wide, two dark and one
                // light, at x 40 to 42 plus 7 per column.
                screen.drawLine(39 + (barIndex * 7 + 1), 105 - bestScores[i] / 7142, 39 + (barIndex * 7 + 1), 105);
                screen.drawLine(39 + (barIndex * 7 + 2), 105 - bestScores[i] / 7142, 39 + (barIndex * 7 + 2), 105);
                screen.setColor(i != 9 ? 16759895 : 16738135);
                screen.drawLine(39 + (barIndex * 7 + 3), 105 - bestScores[i] / 7142, 39 + (barIndex * 7 + 3), 105);
            }
            barIndex++;
        }

        // 4c. If the latest entry is nonzero, draw a bobbing marker above its bar.
        if (bestScores[9] != 0)
        {
            // arrowOffset / 2 makes the marker bob. nTick lets the marker find the column of the
            // latest bar.
            drawChartMarker(screen, 105 - bestScores[9] / 7142 + arrowOffset / 2, nTick);
        }

        // 4d. Draw the y-axis labels and the currency sign at the top.
        for (int k = 0; k <= 6; k++)
        {
            // k 0 to 5 are labelled 0 to 500k in 14-pixel steps up from y 105; k 6 draws the
            // currency sign in place of a number.
            if (k == 0)
            {
                font.drawAligned(screen,
                        new StringBuffer().append(k * 100).append(" k").toString(),
                        0, 105 - k * 14 - 3, 35, 0, 6, 17);
            }
            else if (k != 6)
            {
                font.drawAligned(screen,
                        new StringBuffer().append(k * 100).append("k").toString(),
                        0, 105 - k * 14 - 3, 35, 0, 6, 17);
            }
            else
            {
                font.drawAligned(screen, "\u00a3", 0, 25, 35, 0, 6, 17);
            }
        }

        // 5. Draw the chart title at the top.
        String titleText = strings[174];
        int titleWidth = letterFont.stringWidth(titleText);
        drawBox(screen, 1, 11, 2, 117);
        setSpeedLevel(5);
        letterFont.drawString(screen, titleText, (128 - titleWidth) >> 1, 2);
        String subheader = strings[173];
        int subWidth = letterFont.stringWidth(subheader);
        letterFont.drawString(screen, subheader, (128 - subWidth) >> 1, 13);

        // 6. Draw the caption under the chart.
        String caption = new StringBuffer().append("10 ").append(strings[175]).append(" ").append(strings[176]).toString();
        int captionWidth = font.stringWidth(caption);
        // The shift applies after the subtraction, so the caption is centred within a 74-pixel
        // span starting at x 35.
        font.drawString(screen, caption, (74 - captionWidth >> 1) + 35, 109);

        // 7. Draw the softkey icons, or a blinking prompt.
        if (gameState2 == 0)
        {
            drawBitmapAt(screen, 40, 35);
        }
        else
        {
            // Same 11-frame blink as the results screen: shown while animFrame is 0 to 4.
            if (animFrame++ < 5)
            {
                String presspx = strings[162];
                font.drawString(screen, presspx, (128 - font.stringWidth(presspx)) >> 1, 120);
            }
            else
            {
                // Reset animFrame after a threshold to restart the blink cycle.
                if (animFrame > 10)
                {
                    animFrame = 0;
                }
            }
        }

        // 8. Signal that the screen needs to be redrawn.
        needsRedraw = true;
    }

    // Draws a small downward triangle with its tip 4 pixels above y, over the latest bar.
    private void drawChartMarker(Graphics screen, int y, int firstBar)
    {
        // Bars start in column 0 at index nTick, so the latest entry (index 9) sits in column 9 -
        // nTick; e.g. nTick 7 puts it in column 2.
        int column = 9 - firstBar;
        int top = y - 6;
        // Rows of 5, 3 and 1 pixels, centred on x + 2, the middle line of the bar.
        screen.drawLine(39 + column * 7, top, 39 + column * 7 + 4, top);
        screen.drawLine(39 + column * 7 + 1, top + 1, 39 + column * 7 + 3, top + 1);
        screen.drawLine(39 + column * 7 + 2, top + 2, 39 + column * 7 + 2, top + 2);
    }

    /**
     * Drops the oldest entry (index 0), appends the latest prize at index 9, then saves.
     */
    private void pushHistorySample()
    {
        // Shift the history left by one and append the latest prize.
        int[] historyTable = new int[bestScores.length];
        System.arraycopy(bestScores, 1, historyTable, 0, historyTable.length - 1);
        // Prizes of 100 or more are stored divided by 100 and smaller ones unchanged; e.g. 25000
        // is stored as 250 while 50 stays 50.
        if (pendingPrize >= 100)
            historyTable[historyTable.length - 1] = pendingPrize / 100;
        else
            historyTable[historyTable.length - 1] = pendingPrize;
        System.arraycopy(historyTable, 0, bestScores, 0, bestScores.length);
        persistData(true);
    }

    public final void drawTitle(Graphics screen)
    {
        clearScreen(screen);
        drawTextLines(screen, font.wrapText(strings[20], 128), 6, 2, font, false);
        drawBitmapAt(screen, 41, 42);
    }

    private void handleResultKeys()
    {
        // Key 18 only sets debugMode. Key 19 goes to state 21 when an answer is locked. Otherwise
        // it goes to state 10 when gameState2 is 5, setting it back to 5 after changeState, and to
        // state 8 in all other cases.
        if (keyCode == 18) {
            debugMode = true;
            needsRedraw = true;
        } else if (keyCode == 19) {
            if (answerLocked) {
                changeState(21);
            } else {
                if (gameState2 == 5) {
                    changeState(10);
                    gameState2 = 5;
                    needsRedraw = true;
                } else {
                    changeState(8);
                    needsRedraw = true;
                }
            }
        }
    }

    /**
     * With dirty set, the whole screen is redrawn. Otherwise only the input line and the bottom
     * softkey strip are repainted under clip rectangles; the header and instructions stay as
     * drawn.
     */
    private void drawNameEntry(Graphics graphics) {

        if (dirty) {
            clearScreen(graphics);
            drawHud(graphics);

            // Header text depends on whether a saved name is being confirmed.
            String headerText = strings[confirmingName ? 46 : 43];
            font.drawString(graphics, headerText, 64 - (font.stringWidth(headerText) >> 1), 52);

            String subtitle = strings[confirmingName ? 47 : 44];
            int subtitleWidth = font.stringWidth(subtitle);
            font.drawString(graphics, subtitle, 64 - (subtitleWidth >> 1), 59);
        }

        if (!confirmingName) {
            // --------------------------
            // Draw the text input area.
            // --------------------------
            int textWidth = font.stringWidth(inputText);
            int cursorX = 64 - (textWidth >> 1);  // Center the text.

            if (!dirty) {
                // Clear the input line.
                graphics.setClip(0, 70, 128, 10);
                clearScreen(graphics);
                drawHud(graphics);

                // Reset clipping and then clear the bottom area.
                graphics.setClip(0, 0, 128, 128);
                graphics.setClip(0, 120, 128, 8);
                clearScreen(graphics);
                drawHud(graphics);

                // The icon changes once more than two characters are committed, matching the
                // minimum that key 18 accepts.
                drawBitmapAt(graphics, (cursorZ > 2) ? 34 : 40, 35);

                // Reset clipping for subsequent drawing.
                graphics.setClip(0, 0, 128, 128);
            }

            graphics.setColor(255, 255, 255);

            // Draw the current input text if available.
            if (inputText.length() > 0) {
                font.drawString(graphics, inputText, cursorX, 70);
            }

            // Draw the pending character with an underline unless the name is full.
            if (!nameFull) {
                // The pending character sits just after the committed text and is underlined
                // because it is not yet accepted.
                font.drawString(graphics, new StringBuffer().append("").append(currentChar).toString(), cursorX + textWidth, 70);
                graphics.drawLine(cursorX + textWidth, 77,
                        cursorX + textWidth + font.stringWidth(new StringBuffer().append("").append(currentChar).toString()),
                        77);
            }
        } else {
            // ------------------------------------
            // Confirmation mode: a two-item choice.
            // ------------------------------------
            int textY = 84;

            // Clear the area where the menu items are drawn.
            graphics.setClip(4, 84, 120, 18);
            clearScreen(graphics);
            drawHud(graphics);

            // Reset clipping.
            graphics.setClip(0, 0, 128, 128);

            for (int menuIndex = 0; menuIndex < 2; menuIndex++) {
                int itemWidth = font.stringWidth(strings[levelIds[menuIndex]]);
                font.drawString(graphics, strings[levelIds[menuIndex]], 64 - (itemWidth >> 1), textY);
                // Highlight the selected item.
                if (choiceIndex == menuIndex) {
                    // The highlight spans the centred item plus 12 pixels on each side; e.g. a
                    // 30-pixel item gives x 37 to 91.
                    drawBox(graphics, 0,
                            (128 - itemWidth >> 1) - 12, textY,
                            (128 + itemWidth >> 1) + 12);
                }
                textY += 9;
            }
            setSpeedLevel(5);
        }

        // ----------------------------------
        // Draw the instructions after a full redraw.
        // ----------------------------------
        if (dirty) {
            String instruction;
            if (!confirmingName) {
                instruction = new StringBuffer().append("3-9 ").append(strings[45]).toString();
                int instrWidth = font.stringWidth(instruction);
                graphics.drawLine(64 - (instrWidth >> 1), 100,
                        64 + (instrWidth >> 1), 100);

                // Split the instruction at the last comma into two lines.
                int commaPos = instruction.lastIndexOf(44);
                String part = instruction.substring(0, commaPos + 1);
                font.drawString(graphics, part, 64 - (font.stringWidth(part) >> 1), 102);

                part = instruction.substring(commaPos + 2, instruction.length());
                font.drawString(graphics, part, 64 - (font.stringWidth(part) >> 1), 109);

                drawBitmapAt(graphics, (cursorZ > 2) ? 34 : 40, 35);
            } else {
                // Ensure the saved name is valid.
                if (defaultName.length() < 3) {
                    defaultName = "XZY";
                }
                font.drawString(graphics, new StringBuffer().append("''").append(defaultName).append("''").toString(),
                        64 - (font.stringWidth(new StringBuffer().append("''").append(defaultName).append("''").toString()) >> 1), 70);

                drawBitmapAt(graphics, 34, 35);
            }
            // Cleared only after the full redraw, so later frames take the partial path.
            dirty = false;
        }

        needsRedraw = true;
    }

    /**
     * Called every frame. It does nothing while no key is pending (currentQuestion -1) or while
     * the text already holds 9 characters.
     */
    private void commitPendingChar(){
        // Accept the pending character once its key has not been pressed again for a second.
        if (currentQuestion > -1) {
            if (System.currentTimeMillis() - gameStartMillis > 1000L) {
                // Only while the text isn't at its maximum length (9 characters).
                if (inputText.length() != 9) {
                    // Reset counters for character selection.
                    charCursor = 0;
                    charCount = 0;
                    inputText = new StringBuffer().append(inputText).append(currentChar).toString();
                    currentChar = ' ';
                    // Increment the number of characters entered.
                    cursorZ++;
                    currentQuestion = -1;
                    // More than 8 characters: the name is full.
                    if (cursorZ > 8) {
                        nameFull = true;
                    }
                    // -1 means no key press is being timed.
                    gameStartMillis = -1L;
                    needsRedraw = true;
                }
            }
        }
    }

    /**
     * While typing: 12 deletes, 18 accepts, 19 cancels, and every other key goes to typeCharacter.
     * While confirming: 18, 17 or 6 select the choice, 19 leaves, and 13, 14, 3 or 9 toggle it.
     */
    private void handleNameKeys() {

        needsRedraw = true;

        if (!confirmingName) {

            // Key 12 deletes.
            if (keyCode == 12) {
                if (inputText.length() > 0) {
                    nameFull = false;
                    // Without a pending character, remove the last character from inputText.
                    if (currentQuestion == -1) {
                        inputText = inputText.substring(0, inputText.length() - 1);
                        cursorZ--;
                    }
                    // With a character pending, only that character is dropped and the committed
                    // text stays.
                    currentQuestion = -1;
                    currentChar = ' ';
                    charCursor = 0;
                }
            } else if (keyCode == 18) {
                // Key 18 accepts the name if it has at least 3 characters.
                if (inputText.length() > 2) {
                    // Append a pending character.
                    if (currentQuestion != -1) {
                        charCursor = 0;
                        charCount = 0;
                        inputText = new StringBuffer().append(inputText).append(currentChar).toString();
                    }
                    currentChar = ' ';

                    // Set before persistState so the saved record carries it; persistState also
                    // copies inputText into defaultName.
                    nameSaved = true;

                    persistState(true);

                    if (challengeMode) {
                        resetSlots();
                    } else {
                        releaseFonts();
                        changeState(17);
                    }
                }
            } else {
                if (keyCode == 19) {
                    // Key 19 cancels the input.
                    setInputDelay(3);
                    // Cancelling restores the last saved name and clears all multi-tap state.
                    inputText = defaultName;
                    charCursor = 0;
                    charCount = 0;
                    currentChar = ' ';
                    cursorZ = 0;
                    currentQuestion = -1;
                    nameFull = false;

                    // With a saved name, offer to confirm it.
                    if (nameSaved) {
                        confirmingName = true;
                        dirty = true;
                    } else {
                        changeState(8);
                    }
                    return;
                }

                // Any other key types a character.
                typeCharacter(keyCode);
            }

        } else {
            // ----------------------------------------------------------
            // Confirming the saved name.
            // ----------------------------------------------------------
            if (keyCode == 18 || keyCode == 17 || keyCode == 6) {
                // The first choice keeps the saved name.
                if (choiceIndex == 0) {
                    nameSaved = true;
                    inputText = defaultName;

                    // nameSaved and inputText are set first because persistState writes both.
                    persistState(true);

                    if (challengeMode) {
                        resetSlots();
                    } else {
                        releaseFonts();
                        changeState(17);
                    }
                } else {
                    // The second choice starts entering a new name.
                    setInputDelay(3);
                    inputText = "";
                    confirmingName = false;
                    nameFull = false;
                    dirty = true;
                }
            } else if (keyCode == 19) {
                changeState(8);
            } else {
                // Direction keys toggle the selected choice.
                if (keyCode == 13 || keyCode == 14 || keyCode == 3 || keyCode == 9) {
                    if (choiceIndex == 0) {
                        choiceIndex = 1;
                    } else {
                        choiceIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Multi-tap input. Keys 1 to 10 pick from fontChars[key - 1]. Repeated presses of one key
     * cycle through its characters, and a different key commits the pending character first.
     */
    public final void typeCharacter(int key){
        // Nothing more can be typed once the name is full.
        if (nameFull) {
            return;
        }

        // A different character key commits the pending character.
        if ((currentQuestion != key) && (currentQuestion > -1) && (key >= 1 && key <= 10)) {
            // Clearing charCount makes the new key load its own character count below, and
            // clearing charCursor starts its cycle at the first character.
            charCount = 0;
            inputText = new StringBuffer().append(inputText).append(currentChar).toString();
            cursorZ++;
            charCursor = 0;
            gameStartMillis = -1L;
        }

        // At the maximum length (9 characters) the name is full.
        if (inputText.length() >= 9) {
            currentQuestion = -1;
            nameFull = true;
        } else if (key >= 1 && key <= 10) {
            currentQuestion = key;
            // Record the time of the key press.
            gameStartMillis = System.currentTimeMillis();

            if (charCount == 0) {
                // fontChars holds the characters of each key.
                charCount = fontChars[key - 1].length;
                frameCounter = 0;
            }
            // charCount can still hold another key's count, because delete resets charCursor but
            // not charCount. The index may then run past this key's row, and the first character
            // is used instead.
            try {
                currentChar = fontChars[key - 1][charCursor];
            } catch (Exception e) {
                currentChar = fontChars[key - 1][0];
            }
            // Cycle through the characters of the same key.
            charCursor++;
            if (charCursor >= charCount) {
                charCursor = 0;
            }
        }
    }

    /**
     * Nulling digitFont makes loadFonts rebuild its whole group, letterFont and iconFont included,
     * on the next load.
     */
    private void releaseFonts()
    {
        backBuffer2 = null;
        digitFont = null;
        digitFontAlt = null;
        abilitySprite = null;
    }

    /**
     * The first call fills the 40-entry buffers with -1 and uses subState 2; later calls keep them
     * and use subState 1. Both end in state 9.
     */
    private void resetSlots() {
        if (slotsInitialized) {
            subState = 1;
        } else {
            subState = 2;
            for (int i = 0; i < 40; i++) {
                recentCodesA[i] = -1;
                angleBuffer[i] = -1;
                diagValues[i] = -1;
            }
            slotsInitialized = true;
            messageLines = null;
        }
        changeState(9);
    }

    /**
     * Loads in steps across frames so the loading text is already on screen. Nothing happens while
     * delayTicks is negative. Fonts load on frame 2, and the tick image and next state come on
     * frame 4.
     */
    private void drawLoadingScreen2(Graphics screen) {
        clearScreen(screen);
        font.drawAligned(screen, strings[49], 0, 95, 128, 0, 6, 3);
        drawBitmapAt(screen, 40, 40);

        if (delayTicks++ < 0) {
            needsRedraw = true;
            return;
        }
        frameCounter++;
        if (frameCounter < 2) {
            needsRedraw = true;
            return;
        }
        if (frameCounter == 2) {
            loadFonts();
        } else if (frameCounter == 4) {
            // A missing tick image is ignored and tickImage stays null.
            try {
                tickImage = Image.createImage("/tick.png");
            } catch (Exception ignored) {
            }

            if (challengeMode) {
                // Count the filled slots.
                int markerCount = 0;
                for (int j = 0; j < 20; j++) {
                    if (slotValues[j] != 0) {
                        markerCount++;
                    }
                }

                // Setting bonusCount to 20 means the full-slots bonus (subState 8) is awarded only
                // once.
                if (markerCount == 20 && bonusCount != 20) {
                    bonusCount = markerCount;
                    gameStartMillis = System.currentTimeMillis();
                    subState = 8;
                    allSlotsFilled = true;
                } else {
                    subState = 1;
                }
                changeState(9);
                countFilledRows();
            } else {
                changeState(8);
            }
        }
        loadPending = false;
        canPause = true;
        fullRedraw = true;
        needsRedraw = true;
    }

    private void loadFonts()
    {
        // digitFont guards the whole group, so the three resources load together. Each createFont
        // sits between its loadResource and clearTable.
        if (digitFont == null) {
            loadResource("/sf");
            digitFont = createFont(0, 0, "\u00a30123456789,P.");
            digitFontAlt = createFont(1, 0, "\u00a30123456789,P.");
            clearTable();
            loadResource("/igms");
            letterFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c0\u00c8\u00d9\u00cc\u00d2");
            clearTable();
            loadResource("/igp");
            iconFont = createFont(0, 0, null);
            clearTable();
        }
        if (bgSprite == null) {
            loadBoardSprites();
        }
    }

    private void loadHintFont()
    {
        // loadFonts runs first, so the base fonts are present before /ab is loaded.
        if (abilitySprite == null) {
            loadFonts();
            loadResource("/ab");
            abilitySprite = createFont(0, 0, null);
            clearTable();
        }
    }

    // Saves the record when save is true, otherwise loads it.
    private void persistState(boolean save)
    {
        try {
            // Only the first record is used: a save overwrites it or adds one, and a load reads
            // it. Any failure is swallowed, and the store is still closed below.
            recordStore = RecordStore.openRecordStore("DOND", true);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            if (save) {
                int balanceLength = new StringBuffer().append("").append(balance).toString().length();
                defaultName = inputText;
                nameLength = defaultName.length();
                // Layout: 2 flag bytes, 20 slot values of 8 bytes (160), 4 prize values of 8 bytes
                // (32), and 3 shorts for cents, name length and balance length (6). Then come a
                // 9-byte name field and the balance digits. That is 209 bytes plus the digits,
                // e.g. 213 for a balance of 1234.
                byte[] data = new byte[209 + balanceLength];
                int offset = 0;
                data[offset++] = nameSaved ? (byte) 1 : (byte) 0;
                data[offset++] = storedFlag ? (byte) 1 : (byte) 0;
                for (int k = 0; k < 20; k++) {
                    offset = writeLong(data, offset, slotValues[k]);
                }
                // The nested writes run innermost first, each returning the next offset: the four
                // prize values, cents, name length, balance length, then the name.
                int end = writeString(data, writeShort(data, writeShort(data, writeShort(data, writeLong(data, writeLong(data, writeLong(data, writeLong(data, offset, encounterCount), encounterStep), encounterTimer), encounterFlag), centsRemainder), nameLength), balanceLength), defaultName);
                // The name always takes 9 bytes.
                if (nameLength != 9) {
                    end += 9 - nameLength;
                }
                writeString(data, end, new StringBuffer().append("").append(balance).toString());
                if (recordEnum.hasNextElement()) {
                    int recordId = recordEnum.nextRecordId();
                    recordStore.setRecord(recordId, data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            } else if (recordEnum.hasNextElement()) {
                // Read in the same order as written; the name always advances 9 bytes whatever its
                // length.
                int offset = 0;
                int recordId = recordEnum.nextRecordId();
                byte[] record = recordStore.getRecord(recordId);
                nameSaved = record[offset++] != 0;
                storedFlag = record[offset++] != 0;
                for (int k = 0; k < 20; k++) {
                    slotValues[k] = readLong(record, offset);
                    offset += 8;
                }

                encounterCount = readLong(record, offset);
                offset += 8;
                encounterStep = readLong(record, offset);
                offset += 8;
                encounterTimer = readLong(record, offset);
                offset += 8;
                encounterFlag = readLong(record, offset);
                offset += 8;
                centsRemainder = readShort(record, offset);
                offset += 2;
                nameLength = readShort(record, offset);
                offset += 2;
                int balanceLength = readShort(record, offset);
                offset += 2;
                defaultName = bytesToString(record, offset, nameLength);
                inputText = defaultName;
                offset += 9;
                // The balance is stored as decimal text. If parseLong throws, the fields read
                // before it keep their new values.
                balance = Long.parseLong(bytesToString(record, offset, balanceLength));
            }
            recordEnum.destroy();
        } catch (Exception ignored) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ignored) {
        }
    }

    // Moves to the next empty slot of the row, or to the next row when the row is done.
    private void advanceSlot(int row, int col)
    {
        // Slots are indexed row * 5 + col; past column 4 the search wraps to column 0 of the same
        // row.
        int nextSlot = col + row * 5 + 1;
        int lastSlot = row * 5 + 4;
        int nextCol = nextSlot > lastSlot ? 0 : col + 1;
        if (slotValues[nextCol + row * 5] == 0) {
            currentIndex = (row + 1) * nextCol;
            currentCol = nextCol;
            currentRow = row;
            return;
        }
        // Reaching the current column again means the row is full. The search then moves to column
        // 0 of the next row, or stops at the last slot after row 3. Here currentIndex is the slot
        // index plus one; e.g. leaving row 0 gives 6.
        if (currentRow == row && currentCol == nextCol) {
            if (row == 3) {
                currentIndex = 20;
                currentCol = 4;
                currentRow = 3;
            } else {
                currentIndex = (row + 1) * 5 + 1;
                currentCol = 0;
                currentRow = row + 1;
            }
            return;
        }
        // The recursion ends within one lap of the row, provided currentRow equals row.
        advanceSlot(row, nextCol);
    }

    /**
     * Records pendingPrize: it may fill the current challenge slot, adds to the balance, updates
     * the active track's high and low, then saves.
     */
    public final void recordRoundResult()
    {
        if (challengeMode) {
            // Store the prize in the current slot if it reaches the slot's threshold and beats its value.
            if (pendingPrize / 100 >= moneyThresholds[currentIndex - 1] &&
                    pendingPrize / 100 >= slotValues[currentIndex - 1]) {
                slotValues[currentIndex - 1] = pendingPrize / 100;
            }
            // The position advances only once the slot holds a value, and no longer after the
            // bonus (bonusCount 20).
            if (slotValues[currentIndex - 1] != 0 && bonusCount != 20) {
                advanceSlot(currentRow, currentCol);
            }
        }
        // Add the prize to the balance; prizes under 100 are counted in cents.
        if (pendingPrize >= 100) {
            // Values of 100 and up add whole units only; e.g. 250 adds 2 and the remaining 50 is
            // not added.
            balance += (pendingPrize / 100);
        } else {
            centsRemainder += pendingPrize;
            // Each amount added here is under 100, so one carry keeps centsRemainder below 100;
            // e.g. 60 + 70 leaves 30 and adds one unit.
            if (centsRemainder >= 100) {
                centsRemainder -= 100;
                balance += 1;
            }
        }
        // Update the high and low prizes of the current track.
        if (alternateTrack) {
            // encounterTimer keeps the highest prize and encounterFlag the lowest. A low of 0
            // counts as empty, so the next prize sets both again, even after a prize of 0.
            if (encounterFlag == 0 && encounterFlag == 0) {
                encounterTimer = pendingPrize;
                encounterFlag = pendingPrize;
            } else if (pendingPrize > encounterTimer) {
                encounterTimer = pendingPrize;
            } else if (pendingPrize < encounterFlag) {
                encounterFlag = pendingPrize;
            }
        } else {
            // encounterCount keeps the highest and encounterStep the lowest; while the high is 0,
            // the next prize sets both.
            if (encounterCount == 0 && encounterCount == 0) {
                encounterCount = pendingPrize;
                encounterStep = pendingPrize;
            } else if (pendingPrize > encounterCount) {
                encounterCount = pendingPrize;
            } else if (pendingPrize < encounterStep) {
                encounterStep = pendingPrize;
            }
        }

        persistState(true);
    }
}
