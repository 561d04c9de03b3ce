import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for the game, stepped by byteFlagB: updateState runs the per-tick logic, handleKeyPress
 * routes keys and animMask selects the overlay animations.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean active = true;
    public static boolean needsRedraw = true;
    public static boolean debugMode = false;
    public static int keyCode = -1;
    public static final int[] arrowFrameDelays = {0, 10, 11};
    public static final int[] frameDelays = {1, 1, 10};
    public static final int[] checkpointLevels = {11, 10, 0};
    public static final int[] pulseDelays = {2, 2, 2};
    public static final int[] idleFrames = {0};
    public static final int[] holdFrames = {4};
    public static final int[] cursorFrames = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] cursorDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] bonusValues2;
    public static final int[] cellOffset;

    public static int frameCounter2;
    public static int dialogOpen;
    private static int progress;
    private int blinkCounter = 0;
    private static boolean drawPending;
    public static final String[] messages;
    public boolean dirty = true;
    private static final int[] blinkFrames;
    public static int[] answerOrder;
    public static final int[] palette;
    public boolean fading = false;
    public boolean confirmReady = false;
    public static boolean inputEnabled;
    public static int animTick;
    private static int animMask;
    private static int animIndex;
    private static int animPhaseC;
    private static int animPhaseD;
    private int idleTicks = 0;
    public boolean allowPlayback = false;

    public static int animFrame;
    public int lineHeight = 12;
    public static final int[] rankColors;
    public int baselineOffset = -65;
    public boolean flagE = false;
    private int blinkCounter2 = 0;

    public Image backBuffer = null;
    public Graphics backGraphics = null;
    public boolean finished = false;
    public static int elapsedTicks;
    private boolean hintShown = false;
    private boolean hidden = false;
    private BitmapFont activeMenu = null;
    private static int bonusTimer;
    private static final int[] highlightColors;

    private static boolean flagG;
    public int cursorX2 = 0;
    public int cursorY2 = 0;
    public int[] answerPositions;
    public int displayValue = 0;
    public char currentChar = ' ';
    public int charCount = 0;
    public int charCursor = 0;
    public int cursorZ = 0;
    public int selected = -1;
    private RecordStore recordStore = null;
    private int pendingPrize = 0;
    private boolean alternateTrack = false;
    private boolean flagN = false;
    private int[] slotValues = new int[20];

    public static int centsRemainder;
    public static final int[] angleBuffer;
    public static final int[] diagValues;
    public int boardLevel = 0;
    public static int completedRows;
    public static int currentRow;
    public static int currentCol;
    public static int currentIndex;
    public BitmapFont bigFont = null;
    public int menuLevel = 1;
    public int barWidth = 64;
    public int scrollX = 0;
    public int barMax = 0;
    public int combo = 0;
    private static int[] activeColors;
    public static String[] strings;
    public static int imageDataLength;
    public int currentTrack = -1;
    public static String[] messageLines;
    public static int frameCounter;
    public int cursorRow = 0;
    public static Random random;

    public static int difficulty;
    public static int drawTick;
    public static BitmapFont font;
    private Image backBuffer2 = null;
    private BitmapFont bodyFont = null;
    private BitmapFont menuLayerA = null;
    private BitmapFont mediumFont = null;
    private BitmapFont labelFont = null;
    private BitmapFont digitSprites = null;
    private BitmapFont backSprite = null;
    private BitmapFont backgroundSprite = null;
    private BitmapFont abilitySprite = null;
    private BitmapFont buttonFrameSprites = null;
    private BitmapFont buttonSprites = null;
    private BitmapFont activeLayer = null;
    private BitmapFont layerI = null;
    private static BitmapFont bigButtonFont;
    private static BitmapFont bannerSprite;
    private static BitmapFont cachedSpriteZ;
    private int boardPhase = 1;

    private static boolean exiting;
    private static boolean finalRound;

    private static int comboB;
    private static int avatarIndex;
    public static final int[] bonusValues;

    public static final int[] cellPoints;

    private static int costIndex;
    private static int pendingIndex;
    private static int hintX;
    private static int hintY;
    private static byte byteFlagA;
    private static byte byteFlagB;

    public static int coins;
    public static int displayCoins;

    public static boolean canUseLifeline;
    public int extraCount = 0;
    private int answerCount = 0;

    private void updateState() {
        if (byteFlagB == 1) {
            // Post-increment: with frameCounter starting at 0, this fires on the 12th tick.
            if (frameCounter++ > 10) {
                nextQuestionPage();
            }
            if (idleTicks++ >= 1 && currentTrack != 0) {
                playTrack(0);
                idleTicks = 2;
                return;
            }
        } else if (byteFlagB == 2) {
            if (frameCounter++ > 10) {
                nextPageOrFinish();
                return;
            }
        } else if (byteFlagB == 5) {
            scrollText();
            return;
        } else if (byteFlagB == 7) {
            // Moves hintX from 0 to 3 in turn. At 0, after 21 ticks it loads strings[124] (123 +
            // the new hintX). At 1, it resets the counters.
            if (hintX < 1) {
                if (frameCounter++ > 20) {
                    frameCounter = 1;
                    hintX++;
                    messageLines = null;
                    messageLines = bodyFont.wrapText(strings[123 + hintX], 120);
                    progress = 0;
                    difficulty = messageLines.length;
                    needsRedraw = true;
                    return;
                }
            } else {
                if (hintX == 1) {
                    frameCounter = 1;
                    progress = 0;
                    hintX++;
                    needsRedraw = true;
                    return;
                } else {
                    if (hintX == 2) {
                        // frameCounter restarts at 1, so this fires every 10 ticks.
                        if (frameCounter++ % 10 == 0) {
                            extraCount++;
                            frameCounter = 1;
                            if (extraCount > hintY) {
                                hintX++;
                                // Stepping back leaves extraCount equal to hintY. For example,
                                // with hintY 3 it counts 1, 2, 3, reaches 4 and settles on 3.
                                extraCount--;
                            }
                            needsRedraw = true;
                            return;
                        }
                    } else if (frameCounter++ % 10 == 0) {
                        extraCount = 0;
                        hintX = 0;
                        hintY = 0;
                        byteFlagB = 8;
                        dirty = true;
                        // As everywhere in this class, createFont is called between loadResource
                        // and closeResource.
                        loadResource("/bo");
                        activeLayer = createFont(0, 0, null);
                        mediumFont = menuLayerA;
                        closeResource();
                        needsRedraw = true;
                        return;
                    }
                    return;
                }
            }
        } else if (byteFlagB == 8) {
            pulseIndicator();
            return;
        } else if (byteFlagB == 10) {
            toggleBlinkIndicator();
            return;
        }
    }

    private void handleKeyPress() {
        if (byteFlagB == 1) {
            if (keyCode == 18) {
                onSoftKeyLeft();
                return;
            } else if (keyCode == 17 || keyCode == 6) {
                nextQuestionPage();
                return;
            } else if (keyCode == 19) {
                openOptions();
                return;
            }
        } else if (byteFlagB == 2) {
            if (keyCode == 18) {
                onSoftKeyLeft();
                return;
            } else if (keyCode == 17 || keyCode == 6) {
                nextPageOrFinish();
                return;
            } else if (keyCode == 19) {
                dirty = true;
                skipIntro();
                animMask = 8;
                needsRedraw = true;
                return;
            }
        } else if (byteFlagB == 3) {
            if (keyCode == 6) {
                startCountdown();
                animMask = 64;
                dirty = true;
                BitmapFont.dialogOpen = false;
                return;
            }
        } else if (byteFlagB == 4) {
            if (keyCode == 6) {
                if (canUseLifeline) {
                    startAnswerPhase();
                } else {
                    setMessage(122, new StringBuffer().append("^").append(strings[123]).toString(), 120, -1);
                    byteFlagB = 7;
                }
                animIndex = 0;
                animMask = 1;
                dirty = true;
                return;
            }
        } else if (byteFlagB == 5) {
            if (confirmReady) {
                if (keyCode == 18) {
                    onSoftKeyLeft();
                    return;
                } else if (keyCode == 19) {
                    // Moving drawTick past the last line sends scrollText to its closing branch.
                    // Setting frameCounter to 21 makes its 20-tick wait pass on this call.
                    drawTick = messageLines.length + 1;
                    frameCounter = 21;
                    scrollText();
                    return;
                } else if (keyCode == 6 || keyCode == 17) {
                    frameCounter = 21;
                    scrollText();
                    return;
                }
            }
        } else if (byteFlagB == 7) {
            if (keyCode == 18) {
                onSoftKeyLeft();
                return;
            }
        } else if (byteFlagB == 8) {
            if (!fading) {
                selectOption();
                return;
            }
        } else {
            if (byteFlagB == 10) {
                confirmOption();
                return;
            }

            if (byteFlagB == 9) {
                if (keyCode == 18) {
                    onSoftKeyLeft();
                    return;
                }
                if (keyCode == 19 || keyCode == 6 || keyCode == 17) {
                    if (!advancePage()) {
                        showResult();
                    }
                    return;
                }
            }

        }
    }

    /**
     * finished is read later by paintGame to record the round once.
     */
    private void showResult() {
        frameCounter = 0;
        if (alternateTrack) {
            activeMenu = null;
            frameCounter = 0;
            progress = 0;
            animPhaseC = 0;
            setScreen(9);
            finished = true;
        } else {
            startGame();
        }
    }

    private void scrollText() {
        // drawTick is the first visible line and difficulty the number shown. After the first full
        // window, pages move one line at a time; once the last window has been shown for 21 ticks,
        // the state moves to 4.
        if (drawTick + difficulty < messageLines.length) {
            if (frameCounter++ > 20) {
                drawTick += difficulty;
                frameCounter = 0;
                animMask = 64;
                progress = 0;
                difficulty = 1;
                needsRedraw = true;
                drawPending = true;
                return;
            }
        } else if (frameCounter++ > 20) {
            frameCounter = 0;
            needsRedraw = true;
            byteFlagB = 4;
            animIndex = 0;
            animMask = 16;
        }
    }

    /**
     * animTick flips between 0 and 1 every 5 calls.
     */
    private void pulseIndicator() {
        if (frameCounter++ > 3) {
            frameCounter = 0;
            if (animTick == 0) {
                animTick = 1;
            } else {
                animTick = 0;
            }
            needsRedraw = true;
        }
    }

    private void selectOption() {
        needsRedraw = true;
        // Key codes 5, 7, 15 and 16 skip every branch and reach the inputEnabled toggle at the
        // end.
        if (keyCode != 5 && keyCode != 7 && keyCode != 15 && keyCode != 16) {
            if (keyCode == 19) {
                frameCounter = 0;
                setScreen(3);
                boardPhase = 2;
                byteFlagA = 1;
                return;
            } else if (keyCode == 18) {
                onSoftKeyLeft();
                return;
            } else {
                if (keyCode == 17 || keyCode == 6) {
                    if (inputEnabled) {
                        fading = true;
                        needsRedraw = true;
                        frameCounter = 0;
                        // Two progress steps per line, the same unit advanceTyping counts in.
                        progress = 2 * messageLines.length;
                        if (currentTrack != 7) {
                            playTrack(7);
                            return;
                        }
                    } else {
                        activeMenu = null;
                        // This branch keeps the current coins as the prize, marks alternateTrack
                        // and goes to state 9 with the prize message.
                        pendingPrize = coins;
                        alternateTrack = true;
                        answerCount = 0;
                        frameCounter = 0;
                        byteFlagB = 1;
                        activeLayer = null;
                        exiting = true;
                        byteFlagB = 9;
                        frameCounter = 0;
                        dirty = true;
                        setMessage(-1, prizeMessage(), 120, -1);
                        if (currentTrack != 8) {
                            playTrack(8);
                        }
                    }
                }
                return;
            }
        }
        inputEnabled = !inputEnabled;
    }

    private void toggleBlinkIndicator() {
        if (animPhaseD++ > 3) {
            animPhaseD = 0;
            if (animTick == 0) {
                animTick = 1;
            } else {
                animTick = 0;
            }
            needsRedraw = true;
        }
    }

    private void confirmOption() {
        needsRedraw = true;
        if (keyCode != 5 && keyCode != 7 && keyCode != 15 && keyCode != 16) {
            if (keyCode == 19) {
                frameCounter = 0;
                boardPhase = 2;
                setScreen(3);
                byteFlagA = 1;
                dirty = true;
                drawPending = true;
                return;
            } else if (keyCode == 18) {
                onSoftKeyLeft();
                return;
            } else if (keyCode == 17 || keyCode == 6) {
                if (!inputEnabled) {
                    // Picking with inputEnabled off takes the bonus at costIndex and the avatar
                    // that goes with it before continuing.
                    comboB = bonusValues[costIndex];
                    avatarIndex = costIndex + 1;
                    continueSequence();
                } else {
                    continueSequence();
                }
                return;
            }
        } else {
            inputEnabled = !inputEnabled;
        }
    }

    public final void paintEffects(Graphics graphics) {
        // Bit 128 is consumed before any other bit is tested, so on that call only bit 1 (typing)
        // runs.
        if ((animMask & 128) != 0) {
            animMask = 1;
            needsRedraw = true;
        }

        if ((animMask & 2) != 0) {
            graphics.setClip(32, 48, 60, 62);
            drawFrame(graphics);
            // arrowFrameDelays holds the frame numbers here, and frameDelays holds their timings.
            // Both are indexed by animIndex, so they must stay the same length.
            digitSprites.paintFrame(graphics, arrowFrameDelays[animIndex], 64, 70, 0, 0, 0);
            animateSequenceB();
            graphics.setClip(0, 0, 128, 128);
        }

        if ((animMask & 4) != 0) {
            graphics.setClip(32, 48, 60, 62);
            drawFrame(graphics);
            digitSprites.paintFrame(graphics, checkpointLevels[animIndex], 64, 70, 0, 0, 0);
            animateSequenceC();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((animMask & 32) != 0) {
            // animPhaseD is shared by all the sequences and by toggleBlinkIndicator. This layer is
            // only redrawn on the call right after a frame step, when the counter is back at 0.
            if (animPhaseD == 0) {
                graphics.setClip(48, 98, 110, 78);
                drawFrame(graphics);
                digitSprites.paintFrame(graphics, 13, 64, 70, 0, 0, 0);
                // avatarIndex is costIndex + 1 (set in confirmOption), so costIndex 0 draws frame
                // 8.
                bigButtonFont.paintFrame(graphics, 8 + (avatarIndex - 1), 94, 100, 0, 0, 0);
                digitSprites.paintFrame(graphics, idleFrames[animIndex], 64, 70, 0, 0, 0);
                graphics.setClip(0, 0, 128, 128);
            }

            animateSequenceD();
        }

        // Bits 1 and 64 draw the same subframe and both call advanceTyping, so with both set,
        // typing advances twice per paint.
        if ((animMask & 1) != 0) {
            graphics.setClip(50, 41, 18, 13);
            digitSprites.paintSubFrame(graphics, 14, animPhaseC, 64, 70, 0, 0, 0);
            advanceTyping();
            graphics.setClip(0, 0, 128, 128);
        }

        if ((animMask & 64) != 0) {
            graphics.setClip(50, 41, 18, 13);
            digitSprites.paintSubFrame(graphics, 14, animPhaseC, 64, 70, 0, 0, 0);
            advanceTyping();
            graphics.setClip(0, 0, 128, 128);
        }

        if ((animMask & 8) != 0) {
            graphics.setClip(14, 30, 78, 90);
            drawFrame(graphics);
            digitSprites.paintFrame(graphics, cursorFrames[animIndex], 64, 70, 0, 0, 0);
            animateSequenceE();
            graphics.setClip(0, 0, 128, 128);
        }

        if ((animMask & 16) != 0) {
            graphics.setClip(14, 30, 78, 90);
            drawFrame(graphics);
            // animIndex is bounded by cellOffset.length in animateSequenceF, so bonusValues2 needs
            // at least that many entries.
            digitSprites.paintFrame(graphics, bonusValues2[animIndex], 64, 70, 0, 0, 0);
            animateSequenceF();
            graphics.setClip(0, 0, 128, 128);
        }

    }

    /**
     * Steps animPhaseC through subframes 0..2 once every 7 calls and counts one progress step each
     * time it passes 2. Two steps per line: with difficulty 2, typing ends after 4 steps, about 84
     * calls.
     */
    private void advanceTyping() {
        if (progress < 2 * difficulty) {
            if (frameCounter++ > 5) {
                animPhaseC++;
                frameCounter = 0;
            }

            if (animPhaseC > 2) {
                progress++;
                animPhaseC = 0;
                // When dialogOpen is 63, finishing the typing also turns on bit 2, chaining the
                // arrow sequence.
                if (dialogOpen == 63 && progress >= 2 * difficulty) {
                    animMask |= 2;
                }

                if (progress >= 2 * difficulty) {
                    // Holds the last subframe once every line is typed, so later paints show the
                    // finished state.
                    animPhaseC = 3;
                }
            }
        }

        needsRedraw = true;
    }

    private void animateSequenceB() {
        // A frame is held for its delay + 2 calls. With frameDelays {1, 1, 10} that is 3, 3 and 12
        // calls, then the mask drops back to typing only.
        if (animPhaseD++ > frameDelays[animIndex]) {
            animIndex++;
            if (animIndex > arrowFrameDelays.length - 1) {
                animMask = 1;
                animIndex = 0;
            }

            animPhaseD = 0;
        }

        needsRedraw = true;
    }

    private void animateSequenceC() {
        // This sequence never clears its own mask bit; it loops until another path changes
        // animMask.
        if (animPhaseD++ > pulseDelays[animIndex]) {
            animIndex++;
            if (animIndex > pulseDelays.length - 1) {
                animIndex = 0;
            }

            animPhaseD = 0;
        }

        needsRedraw = true;
    }

    private void animateSequenceD() {
        if (animPhaseD++ > holdFrames[animIndex]) {
            animIndex++;
            if (animIndex > holdFrames.length - 1) {
                animMask = 1;
                animIndex = 0;
            }

            animPhaseD = 0;
        }

        needsRedraw = true;
    }

    private void animateSequenceE() {
        // Past the last frame, animIndex is stepped back so the final cursor frame stays drawn.
        // The mask then switches to 64 and typing restarts from subframe 0.
        if (animPhaseD++ > cursorDelays[animIndex]) {
            animIndex++;
            if (animIndex > cursorDelays.length - 1) {
                animIndex--;
                animMask = 64;
                animPhaseC = 0;
                frameCounter = 0;
            }

            animPhaseD = 0;
        }

        needsRedraw = true;
    }

    private void animateSequenceF() {
        if (animPhaseD++ > cellOffset[animIndex]) {
            animIndex++;
            if (animIndex > cellOffset.length - 1) {
                animIndex--;
                animMask = 1;
                animPhaseC = 0;
                frameCounter = 0;
            }

            animPhaseD = 0;
        }

        needsRedraw = true;
    }

    private void paintScene(Graphics graphics) {
        if (dirty) {
            clearScreen(graphics);
            backgroundSprite.paintFrame(graphics, 0, 64, 68, 0, 0, 0);
            abilitySprite.paintFrame(graphics, 0, 64, 64, 0, 0, 0);
            digitSprites.paintFrame(graphics, 0, 64, 70, 0, 0, 0);
            digitSprites.paintFrame(graphics, 13, 64, 70, 0, 0, 0);
            bigButtonFont.paintFrame(graphics, 8 + (avatarIndex - 1), 94, 100, 0, 0, 0);
            drawBitmapAt(graphics, 38, 37);
            dirty = false;
        }

        if (!BitmapFont.dialogOpen) {
            paintEffects(graphics);
        } else {
            // idleTicks is not reset here, so track 12 starts at most once, on the paint where the
            // counter passes 5.
            if (currentTrack != 12 && idleTicks++ == 5) {
                playTrack(12);
            }

            activeMenu.paint(graphics, 0, 0);
            // Marks the backdrop for a full redraw, so it reappears under the area the dialog
            // covered once the dialog closes.
            dirty = true;
        }

        needsRedraw = true;
    }

    private void tickTimeout() {
        // Runs only while no dialog is open; the round resets after 11 such ticks.
        if (!BitmapFont.dialogOpen && frameCounter++ > 10) {
            resetRound();
            progress = 0;
            BitmapFont.dialogOpen = false;
        }

    }

    private void handleTimeout() {
        if (keyCode == 18) {
            onSoftKeyLeft();
        } else if (keyCode == 19 || keyCode == 6 || keyCode == 17) {
            resetRound();
            BitmapFont.dialogOpen = false;
        }

    }

    /**
     * Outside the final round this goes back to screen 2. In the final round it sets the prize,
     * shows two lines per page and enters state 2.
     */
    private void resetRound() {
        if (!finalRound) {
            setScreen(2);
            initScreen();
            boardPhase = 1;
            return;
        }
        showQuestionCount();
        frameCounter = 0;
        pendingIndex = -1;
        setScreen(4);
        initScreen();
        coins = computePrize();
        byteFlagB = 2;
        difficulty = 2;
        progress = 0;
        drawTick = 0;
    }

    public final void paintGame(Graphics graphics) {
        needsRedraw = true;
        // Each stage (0..3) of blinkCounter2 lasts 21 frames. Stage 2 sets frameCounter to 21, so
        // stage 3 starts on the very next frame.
        if (frameCounter++ > 20 && blinkCounter2 < 3) {
            frameCounter = 0;
            blinkCounter2++;
        }

        // A null cachedSpriteZ marks the back buffer and sprites as not built. clearResources
        // nulls it, so the next paint rebuilds them.
        if (cachedSpriteZ == null) {
            backBuffer = Image.createImage(128, 128);
            this.backGraphics = backBuffer.getGraphics();
            loadResource("/c");
            cachedSpriteZ = createFont(0, 0, null);
            closeResource();
            loadResource("/cf");
            createFont(0, 0, "\u00a30123456789,P.");
            closeResource();
            System.currentTimeMillis();
        }

        try {
            int startX = 0;
            int startY = 0;
            int comparable;
            int coinCount;

            // Above comboB 2, the coin total is compared in whole hundreds. For example, 2500
            // coins become 25 and are checked against cellPoints[comboB].
            if (comboB > 2) {
                comparable = cellPoints[Math.abs(comboB)] * 100;
                coinCount = coins / 100;
            } else {
                comparable = cellPoints[Math.abs(comboB)];
                coinCount = coins;
            }

            int[] amounts = {comparable, coins};
            Object first = null;
            Object second = null;

            // The comparison flips with alternateTrack, and equal values allow playback either
            // way. When playback is refused, dirty is also cleared so the slide-in below does not
            // run.
            if (alternateTrack) {
                if (coinCount >= cellPoints[Math.abs(comboB)]) {
                    allowPlayback = true;
                } else {
                    allowPlayback = false;
                    dirty = false;
                }
            } else if (cellPoints[Math.abs(comboB)] >= coinCount) {
                allowPlayback = true;
            } else {
                allowPlayback = false;
                dirty = false;
            }

            int index = 0;
            if (blinkCounter2 == 0) {
                clearScreen(this.backGraphics);
                drawHeader(this.backGraphics);
                String label = strings[alternateTrack ? 147 : 144];
                // Shift binds looser than subtraction, so this is (128 - width) / 2, which centres
                // the text on the 128-pixel width.
                font.drawString(this.backGraphics, label, 128 - font.stringWidth(label) >> 1, 2);
                String label2 = formatNumber(formatScore(coins));
                font.drawString(this.backGraphics, label2, 128 - font.stringWidth(label2) >> 1, 9);
            } else if (blinkCounter2 == 1) {
                String label = strings[150];
                font.drawString(this.backGraphics, label, 128 - font.stringWidth(label) >> 1, 64);
                String label2 = strings[151];
                font.drawString(this.backGraphics, label2, 128 - font.stringWidth(label2) >> 1, 71);
                // finished is cleared at once, so the result is recorded only once, even though
                // stage 1 repaints for 21 frames.
                if (this.finished) {
                    this.finished = false;
                    recordRoundResult();
                    pushHistorySample();
                }
            } else if (blinkCounter2 == 2) {
                this.backGraphics.setClip(0, 22, 128, 84);
                clearScreen(this.backGraphics);
                drawHeader(this.backGraphics);
                this.backGraphics.setClip(0, 0, 128, 128);
                if (alternateTrack) {
                    formatScore(displayCoins);
                }

                drawPriceBox(this.backGraphics);
                frameCounter = 21;
            } else if (blinkCounter2 == 3 && exiting) {
                drawPriceBox(this.backGraphics);
            }

            // The back buffer is copied to the screen, then backGraphics is pointed at the screen
            // Graphics until it is restored below, so helpers that draw on backGraphics
            // (drawPriceBox, drawFramedText) paint straight onto the screen and never into the
            // buffer.
            if (!exiting) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the buffer's top-left
                // corner lands at the screen origin.
                graphics.drawImage(backBuffer, 0, 0, 20);
                Graphics savedGraphics = this.backGraphics;
                this.backGraphics = graphics;
                if (allowPlayback && !exiting) {
                    // Scatter small coloured dots over the screen.
                    for (int burst = 0; burst < 10; burst++) {
                        for (int colorIndex = 0; colorIndex < 10; colorIndex++) {
                            this.backGraphics.setColor(rankColors[colorIndex]);
                            this.backGraphics.fillArc(Math.abs(random.nextInt()) % 128 - 3,
                                    Math.abs(random.nextInt()) % 128 - 3, 3, 3, 0, 360);
                        }
                    }

                    drawPriceBox(this.backGraphics);
                }

                if (!exiting) {
                    if (allowPlayback) {
                        if (animFrame < 5) {
                            cachedSpriteZ.paintFrame(this.backGraphics, 0, 64, 111, 0, 0, 0);
                        } else {
                            cachedSpriteZ.paintFrame(this.backGraphics, 1, 64, 111, 0, 0, 0);
                        }
                    } else {
                        if (currentTrack != 11) {
                            playTrack(11);
                        }

                        cachedSpriteZ.paintFrame(this.backGraphics, 2, 64, 111, 0, 0, 0);
                    }
                }

                if (!exiting && !flagE) {
                    // The prompt is shown while animFrame is 0..4 and hidden for 5..10, then the
                    // counter wraps: 5 of every 11 frames.
                    if (animFrame++ < 5) {
                        String label = strings[48];
                        font.drawString(this.backGraphics, label, 128 - font.stringWidth(label) >> 1, 121);
                    } else if (animFrame > 10) {
                        animFrame = 0;
                    }
                }

                if (!exiting && flagE) {
                    // dirty is reused here as "still sliding". baselineOffset climbs from -65 in
                    // steps of 10 (-55 ... -5, then 5 clamped to 0), and the slide ends when it
                    // reaches 0.
                    if (allowPlayback && dirty) {
                        if (frameCounter++ > 1) {
                            baselineOffset += 10;
                        }

                        if (baselineOffset >= 0) {
                            baselineOffset = 0;
                            dirty = false;
                        }
                    }

                    if (allowPlayback) {
                        digitSprites.paintFrame(this.backGraphics, 15, baselineOffset, 48, 0, 0, 0);
                        if (!dirty) {
                            this.backGraphics.setClip(20, 64, 18, 13);
                            digitSprites.paintSubFrame(this.backGraphics, 16, animPhaseC, 20, 64, 0, 0, 0);
                            advanceTyping();
                            this.backGraphics.setClip(0, 0, 128, 128);
                        }
                    } else {
                        dirty = false;
                    }

                    if (!dirty) {
                        if (messageLines == null) {
                            if (!alternateTrack) {
                                messageLines = bodyFont.wrapText(strings[187], 110);
                            } else {
                                String amount = formatCurrency(formatNumber(formatScore(coins)));
                                messageLines = bodyFont.wrapText(
                                        new StringBuffer().append(strings[188]).append(" ").append(amount).toString(),
                                        120);
                            }

                            drawTick = 0;
                            difficulty = messageLines.length;
                        }

                        // One 8-pixel row per line plus 4. For 2 lines the box is 20 high and its
                        // top sits at y = 48 - 20 - 13 = 15.
                        int boxHeight = difficulty * 8 + 4;

                        try {
                            drawFramedText(this.backGraphics, messageLines, 4, 48 - boxHeight - 1 - 2 - 10, 120,
                                    boxHeight + 2);
                        } catch (Exception ignored) {
                        }

                        if (animFrame++ < 5) {
                            String prompt = strings[48];
                            font.drawString(this.backGraphics, prompt, 128 - font.stringWidth(prompt) >> 1, 121);
                        } else if (animFrame > 10) {
                            animFrame = 0;
                        }
                    }
                }

                this.backGraphics = savedGraphics;
            } else {
                graphics.drawImage(backBuffer, 0, 0, 20);
            }
        } catch (Exception ignored) {
        }

        if (!exiting && allowPlayback && currentTrack != 1) {
            playTrack(1);
        }

    }

    /**
     * Below 100 the value is shown in pence ("50P"). From 100 up, only whole pounds are kept: 250
     * gives "£2".
     */
    public final String formatScore(int score) {
        int index = 0;
        String suffix = "P";
        String pound = "\u00a3";
        if (score < 100) {
            return new StringBuffer().append(score).append(suffix).toString();
        }

        return new StringBuffer().append(pound).append(score / 100).toString();
    }

    // Turns a pence amount such as "50P" into "£0,50".
    public static final String formatCurrency(String text) {
        int length;
        if ((length = text.length()) > 1) {
            if (text.charAt(length - 1) == 'P' && text.charAt(length - 2) >= '0' && text.charAt(length - 2) <= '9') {
                if (length <= 2) {
                    text = new StringBuffer().append("\u00a30,0").append(text.substring(0, length - 1)).toString();
                } else {
                    text = new StringBuffer().append("\u00a30,").append(text.substring(0, length - 1)).toString();
                }

                return text;
            }

            if (text.charAt(0) == '\u00a3') {
                text = new StringBuffer().append("\u00a3").append(text.substring(1)).toString();
            }
        }

        return text;
    }

    // Inserts a dot between groups of thousands.
    public final String formatNumber(String text) {
        StringBuffer buffer = new StringBuffer(text);

        if (text.length() >= 5) {
            buffer.insert(text.length() - 3, '.');
            if (text.length() >= 8) {
                buffer.insert(text.length() - 6, '.');
            }
        }

        return new String(buffer);
    }

    /**
     * The first call with playback allowed clears messageLines so paintGame wraps the new text,
     * and starts the slide-in. After 11 or more answers with the slide finished, the game resets.
     */
    private void checkDialogState() {
        if (!exiting && dirty && !flagE && allowPlayback) {
            messageLines = null;
            difficulty = 2;
            flagE = true;
        } else {
            if (answerCount >= 11 && !exiting && !dirty) {
                stopTrack();
                resetGame();
            }
        }

    }

    /**
     * References are dropped before System.gc() so their memory can be reclaimed before the fonts
     * reload. keyCode is cleared so no key carries over into state 12.
     */
    private void resetGame() {
        frameCounter2 = -1;
        cursorRow = cursorX2;
        clearResources();
        System.gc();
        loadFonts();
        changeState(12);
        keyCode = -1;
        needsRedraw = true;
    }

    /**
     * Restores baselineOffset and lineHeight to their starting values, and nulls cachedSpriteZ so
     * the back buffer is rebuilt.
     */
    private void clearResources() {
        backBuffer2 = null;
        backSprite = null;
        backBuffer = null;
        activeLayer = null;
        activeMenu = null;
        blinkCounter2 = 0;
        flagE = false;
        baselineOffset = -65;
        frameCounter = 0;
        finalRound = false;
        elapsedTicks = 0;
        extraCount = 0;
        canUseLifeline = false;
        exiting = false;
        backgroundSprite = null;
        backSprite = null;
        bigButtonFont = null;
        cachedSpriteZ = null;
        bannerSprite = null;
        menuLayerA = null;
        activeLayer = null;
        buttonSprites = null;
        mediumFont = null;
        buttonFrameSprites = null;
        layerI = null;
        labelFont = null;
        digitSprites = null;
        lineHeight = 12;
    }
}
