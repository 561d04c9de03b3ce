import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static boolean pausedByHide = false;
    public boolean active = true;
    public boolean wasVisible = false;
    public static boolean needsRedraw = true;
    public static boolean debugMode = false;
    /**
     * -1 means no key is waiting.
     */
    public static int keyCode = -1;
    public static int keyAction = 0;
    public static final int[] arrowFrameDelays = {0, 10, 11};
    public static final int[] frameDelays = {1, 1, 10};
    public static final int[] checkpointLevels = {11, 10, 0};
    public static final int[] pulseDelays = {2, 2, 2};
    public static final int[] idleFrames = {0};
    public static final int[] holdFrames = {4};
    /**
     * Frames and delays are paired by index, so both arrays must keep the same length of 11.
     */
    public static final int[] cursorFrames = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] cursorDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] bonusValues2 = {9, 8, 7, 6, 5};
    public static final int[] cellOffset = {5, 3, 2, 3, 2};
    public static int frameCounter2 = 0;
    public static int lastFrameCounter = 0;
    public static int dialogOpen = 63 - 1;
    private static int cachedFlagA = 0;
    private int blinkCounter = 0;
    private static boolean firstRun = true;
    public static final String[] messages = {"ANDREA", "MARCO", "LORENZO", "LUCA", "FABIO", "SARA", "ANGELA", "GIULIA", "ZAIRA", "VALERIA", "STEFANO", "CARLO", "DARIO", "BARBARA", "CHIARA"};
    public boolean pickNext = true;
    public int messageIndex = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    public boolean dirty = true;
    public boolean dirtyAll = true;
    private static final int blinkFrames[] = {10, 30, 40, 50, 70, 90};
    private int delayCounter = 1;
    /**
     * Colours are stored as signed ints. The top byte of each is all ones, which is why they read
     * negative.
     */
    public static final int[] colorTable = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
            -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492,
            -5557469, -5689566, -6149088, -6937315, -6937315};
    public static int[] answerOrder = new int[]{202, -1, 203, -1, -1, -1, 204, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] palette = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
            -1367806, -3399168};
    public static int blinkFrame2 = 0;
    public boolean blinkReverse = false;
    public boolean fading = false;
    public boolean confirmReady = false;
    public static boolean inputEnabled = true;
    public static int animTick = 0;
    private static int animMask = 0x80;
    private static int animIndex = 0;
    private static int animPhaseC = 0;
    private static int animPhaseD = 0;
    private int idleTicks = 0;
    public boolean allowPlayback = false;
    public static int animFrame = 0;
    public int lineHeight = 12;
    public static final int[] rankColors = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
            -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
            -3543932};
    public int baselineOffset = -65;
    public boolean flagE = false;
    private int blinkCounter2 = 0;
    public javax.microedition.lcdui.Image backBuffer = null;
    public javax.microedition.lcdui.Graphics backGraphics = null;
    public boolean finished = false;
    public static int elapsedTicks = 0;
    public static int gridSize = 4;
    public int delayTicks = 0;
    private static int bannerX = 0;
    private static int bannerY = 0;
    private static int animStep = 0;
    private static int animTimer = 0;
    private boolean hintShown = false;
    private boolean hidden = false;
    private int pageX = 0;
    private int pageY = 0;
    private static String[] aboutLines = null;
    public javax.microedition.lcdui.Image tickImage = null;
    private BitmapFont activeMenu = null;
    private static int colorA = 0xFFFFFFFF;
    private static int colorB = -30929;
    private static int hudTimer = 0;
    public static final int[] menuIndexA = {9, 10};
    public static final int[] menuIndexB = {13, 14};
    public static final int[] levelIds = {41, 42};
    private static int panelCenterX = 128;
    private static int introStep = 0x6C;
    private static int bonusTimer = 0;
    private static int panelHalfH = 0;
    private static final int[] highlightColors = {-4027866, -2515402, -676045};
    private static int bannerTimer = 0;
    public static int arrowOffset = 0;
    public static boolean arrowDown = false;
    private static boolean flagG = false;
    private static int menuSelection = 0;
    public int cursorX2 = 0;
    public int cursorY2 = 0;
    public static final int[] levelSeq = {1, 2, 3, 4, 5, 6, 7, 8};
    public static final int[] altItems = {1, 2, 4, 5, 6, 7, 8};
    public boolean flagH = true;
    public int[] answerPositions = null;
    public static int hiScoreIndex = 0;
    public boolean canScrollUp = false;
    public boolean canScrollDown = true;
    public String[] answerTexts2 = null;
    public int firstVisible = 0;
    public int displayValue = 0;
    public static int[] bestScores = new int[10];
    public int misses = 0;
    public boolean flagK = false;
    public boolean flagL = false;
    public char currentChar = 32;
    public static String inputText = "";
    public static final char fontChars[][] = new char[][]{
        {' '},
        {'_'},
        {'A', 'B', 'C'},
        {'D', 'E', 'F'},
        {'G', 'H', 'I'},
        {'J', 'K', 'L'},
        {'M', 'N', 'O'},
        {'P', 'Q', 'R', 'S'},
        {'T', 'U', 'V'},
        {'W', 'X', 'Y', 'Z'}
    };
    public int charCount = 0;
    public int charCursor = 0;
    public int cursorZ = 0;
    public int currentQuestion = -1;
    private RecordStore recordStore = null;
    private int pendingPrize = 0;
    private boolean alternateTrack = false;
    private boolean flagN = false;
    private int[] slotValues = new int[20];
    private int encounterCount = 0;
    private int encounterStep = 0;
    private int encounterTimer = 0;
    private int encounterFlag = 0;
    private String defaultName = "XXX";
    private static int nameLength = 0;
    public static long balance = 0L;
    public static int centsRemainder = 0;
    public BitmapFont iconFont = null;
    /**
     * There are 20 layouts, the same count as moneyThresholds and cellPoints.
     */
    public static final int[][] levelLayouts = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1}, {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
    public static final int[] moneyThresholds = {5000, 7500, 10000, 12000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 70000, 80000, 90000, 100000, 110000, 125000, 150000, 200000};
    public static final int colorsA[] = {-14547914, -13433773, -12647833, -11795077, -11006837};
    public static final int colorsB[] = {-15515765, -15184471, -15379523, -15180330, -14849812};
    public static final int[] arrowX = {1, 1, 1, 1};
    public static final int[] rowYs = {58, 74, 90, 106};
    public static final int[] rowXs = {1, 1, 1, 1};
    public static final int[][] edgeOffsets = new int[][]{{13, 2}, {7, 7}, {2, 13}};
    private static int gameState = 0x2;
    public boolean flagO = false;
    public String[] dialogLines = new String[1];
    public static final int recentCodesA[] = new int[40];
    public static final int[] angleBuffer = new int[40];
    public static final int[] diagValues = new int[40];
    public int recentCountA = 0;
    public int recentCountB = 0;
    public int boardLevel = 0;
    public static int completedRows = 0;
    public static int currentRow = 0;
    public static int currentCol = 0;
    public static int currentIndex = 0;
    public BitmapFont heroSprite = null;
    public BitmapFont bigFont = null;
    public boolean answerLocked = false;
    public boolean flagQ = false;
    public boolean bonusActive = false;
    public int bonusCount = 0;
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
    public javax.microedition.lcdui.Image questionImage = null;
    public boolean flagW = false;
    public int barWidth = 64;
    public int barX = 0;
    public int barMax = 0;
    public boolean flagX = false;
    public int combo = 0;
    public static final int[] correctColors = {-13409237, -12855263};
    public static final int[] gradientB = {-65536, -6153959};
    private static int[] activeColors = new int[0x2];
    private static int scratchIndex = 0;
    public String endText = null;
    public String hintSubText = null;
    public static int cheatCode = 0;
    public static int[] soundLengths = null;
    public static byte[][] sampleData = null;
    public static InputStream resourceStream = null;
    public static String[] strings = null;
    public static String[] extraTexts = null;
    public static byte[] bufferA = null;
    public static byte[] bufferB = new byte[0xC00];
    public static int idatLength = 0;
    public static int loadErrors = 0;
    public static int crcStart = 0;
    /**
     * One entry for each byte value.
     */
    public static int[] crcTable = new int[256];
    public static byte[][] clipData = null;
    public static byte[] clipBytes = null;
    public static boolean flagY = false;
    public static int imageDataLength = 0;
    public static final int[] midiFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private javax.microedition.media.Player musicPlayer = null;
    public int currentTrack = -1;
    public static long gameStartMillis = 0;
    private static int inputDelay = 0;
    public static boolean flagZ = false;
    private static boolean canPause = true;
    public static int nextScreen = 0;
    public static int gameState2 = 0;
    public static boolean flagAB = false;
    public static String[] messageLines = null;
    public static String countdownText = null;
    public static int frameCounter = 0;
    public int cursorRow = 0;
    public static Random random = new Random();
    public static int difficulty = 2;
    public static int drawTick = 0;
    public static BitmapFont font = null;
    /**
     * Read during class initialisation, so GloftDOND.midlet must already be set when GameCanvas is
     * first used; otherwise the cast value is null and getAppProperty throws.
     */
    public static final String appVersion = ((MIDlet) (GloftDOND.midlet)).getAppProperty("MIDlet-Version");
    private boolean flagAC = true;
    private boolean flagAD = false;
    private boolean flagAE = false;

    // Tables that are built but never read
    static {
        int[] frameSequence = {12, 13, 14, 12};
        String[] charWidths = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7", "6", "6",
                "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5", "6", "6", "7",
                "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4", "4", "4"};
        String[] charWidthsAlt = {"6", "6", "6", "6", "5", "5", "7", "6", "2", "5", "5", "5", "8", "6", "6", "6", "7", "6", "6",
                "6", "6", "6", "10", "7", "6", "6", "2", "2", "3", "3", "5", "7", "2", "7", "6", "4", "6", "6", "6",
                "6", "6", "6", "6", "6", "4", "4", "4", "4", "7", "10", "10"};
        int[] unusedA = {0, 1, 2, 3};
        int[] unusedB = {4, 3, 4, 3};
        int[] unusedC = {60, 76, 92, 108};
    }

    private BitmapFont bgSprite = null;
    private BitmapFont frameSprite = null;
    private javax.microedition.lcdui.Image backBuffer2 = null;
    private BitmapFont navFont = null;
    private BitmapFont letterFont = null;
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
    private static BitmapFont bigButtonFont = null;
    private static BitmapFont bannerSprite = null;
    private static BitmapFont cachedSpriteZ = null;
    public static BitmapFont digitFont = null;
    public static BitmapFont digitFontAlt = null;
    private int boardPhase = 1;
    private static boolean flagAF = false;
    private static boolean flagAG = false;
    private static boolean exiting = false;
    private static boolean finalRound = false;
    private static int blinkFrame = 0;
    private static int comboB = 0xFFFFFFFF;
    private static int avatarIndex = 0xFFFFFFFF;
    private static int bonusIndex = 1;
    private static final int unusedD[] = {3, 3, 3, 3, 3, 3, 1};
    /**
     * Takes unusedD[0], which is 3, so this field must stay declared after unusedD.
     */
    private static int bonusCount2 = unusedD[0];
    private static String resultText = null;
    private static String loadKeyName = null;
    private int centerOffset = 0;
    private int hpB = 0;
    private int hpC = 0;
    private int hpD = 0;
    public static final boolean[] cellDone = new boolean[20];
    public static final boolean[] cellMarked = new boolean[20];
    public static final int[] bonusValues = new int[]{4, 1, 0, 0, 0};
    public static final int[] cellPixelX = new int[20];
    public static final int[] cellPixelY = new int[20];
    public static final int[] difficultyTable = new int[20];
    /**
     * The five rows hold 1, 4, 5, 5 and 5 cells, and every value from 1 to 20 appears once. The
     * 20-entry per-cell arrays match that total.
     */
    public static final int[][] cellLayout = new int[][]{{20}, {19, 18, 17, 16}, {15, 14, 13, 12, 11}, {10, 9, 8, 7, 6}, {5, 4, 3, 2, 1}};
    public static final int[] cellPoints = new int[]{10, 20, 50, 1, 5, 10, 50, 100, 250, 500, 10000, 15000, 20000, 25000, 30000, 50000, 75000, 100000, 250000, 500000};
    /**
     * Derived from cellLayout, so this field must stay declared after cellLayout.
     */
    public static final int rowCount = cellLayout.length;
    public static int bestLevel = 0;
    private static int maxSpan = 0;
    private static int randRow = 0;
    private static int randCol = 0;
    /**
     * Copies randRow at class initialisation, which is 0; a later change to randRow does not
     * follow it.
     */
    private static int cursorRow2 = randRow;
    private static int cursorCol = randCol;
    /**
     * 0xFFFFFFFF is -1.
     */
    private static int costIndex = 0xFFFFFFFF;
    public static int bestScore = 0;
    private static int blinkCounter3 = 0;
    private static int highlightY = 0;
    private static int pendingIndex = 0;
    private static int hintX = 0;
    private static int hintY = 0;
    private static byte byteFlagA = 1;
    private static byte byteFlagB = 1;
    public static int lastRow = -1;
    public static int coins = 0;
    public static int displayCoins = 0;
    public static boolean canUseLifeline = false;
    public int extraCount = 0;
    private int answerCount = 0;

    public GameCanvas() {
        setFullScreenMode(true);
        nextScreen = 0;
        gameStartMillis = System.currentTimeMillis();
        // Full-screen mode is set before the loop starts, so the first paint already has the whole
        // display.
        new Thread(this).start();
    }

    /**
     * Both int arguments are indexes into strings. The first string is drawn at x 2 and the second
     * is right-aligned with a 2-pixel margin on a 128-pixel-wide line; a 40-pixel-wide string
     * starts at 128 - 40 - 2 = 86.
     */
    public static final void drawBitmapAt(Graphics graphics, int strLen, int boardX) {
        int y = 0;
        int digitHeight = 0;
        font.drawText(graphics, strings[strLen], 2, 121);
        int val = 128 - font.textWidth(strings[boardX]) - 2;
        font.drawText(graphics, strings[boardX], val, 121);
    }

    public final void showNotify() {
        // This runs only after a hide, or on the first show, because it clears active itself. Keys
        // are then ignored for six run passes.
        if (!active) {
            return;
        } else {
            misses = 0;
            dirty = true;
            active = false;
            wasVisible = true;
            pausedByHide = false;
            dirty = true;
            needsRedraw = true;
            keyCode = -1;
            setInputDelay(6);
            return;
        }
    }

    public final void hideNotify() {
        // If the canvas has not been shown since the last hide, or gameState2 is 5 or 6, hiding
        // only marks it for redraw and does not pause.
        if (!wasVisible || gameState2 == 5 || gameState2 == 6) {
            needsRedraw = true;
            dirty = true;
        } else {
            // Setting active lets the next showNotify resume. canPause is recorded from flagZ only
            // while track 3 is playing, and it must be set before stopTrack changes the track
            // state.
            active = true;
            wasVisible = false;
            if (currentTrack == 3) {
                if (!flagZ) {
                    canPause = true;
                } else {
                    canPause = false;
                }
            }
            stopTrack();
            pausedByHide = true;
            // Hiding on screen 10 acts like the left soft key. On screen 9 past state 4, the
            // cursor moves to row 15 and the screen switches to 21, except in state 8.
            if (nextScreen == 10) {
                onSoftKeyLeft();
            } else if (nextScreen == 9 && gameState > 4) {
                cursorRow = 16 - 1;
                if (gameState != 8) {
                    nextScreen = 21;
                }
            }
            needsRedraw = true;
            setInputDelay(6);
            return;
        }
    }

    /**
     * Each pass re-queues itself with callSerially, so after the first pass on the constructor's
     * thread it runs on the display event thread. The 5 ms sleep holds that thread on every pass.
     * The input delay counts down once per pass, so setInputDelay(6) blocks keys for six passes.
     */
    public final void run() {
        if (!debugMode) {
            System.currentTimeMillis();

            if (inputDelay > 0) {
                inputDelay--;
            }
            try {
                Thread.sleep(5);
                repaint();
            } catch (Exception e) {
            }
            Display.getDisplay((MIDlet) GloftDOND.midlet).callSerially(this);
            if (Runtime.getRuntime().freeMemory() < 20480L) {
                return;
            }
        } else {
            // Setting debugMode (screen 14 does this after a launch request) ends the application
            // on the next pass instead of scheduling another one.
            GloftDOND.midlet.destroyApp(true);
        }
    }

    /**
     * tick runs only when a key is waiting. The screen is drawn only when needsRedraw is set,
     * except screen 14, which must redraw every frame because it polls the loader. keyCode is
     * cleared at the end, so each key reaches at most one tick.
     */
    public final void paint(Graphics graphics) {
        if (keyCode != -1) {
            tick();
        }
        if (gameState2 != 5) {
            checkTimers();
        }
        if (needsRedraw || nextScreen == 14) {
            needsRedraw = false;
            drawCurrentScreen(graphics);
        }
        keyCode = -1;
    }

    public final void drawCurrentScreen(Graphics graphics) {
        // Nothing is drawn while hidden; showNotify clears this flag. Screen numbers with no case,
        // such as 11, 13 and 19, draw nothing but still reach checkPause.
        if (pausedByHide) {
            return;
        }
        switch (nextScreen) {
            case 0:
                paintInit(graphics);
                break;
            case 1:
                drawLoadingScreen(graphics);
                break;
            case 2:
                paintMessage(graphics);
                break;
            case 3:
                paintLogo(graphics);
                break;
            case 4:
                drawResult(graphics);
                break;
            case 5:
                paintCredits(graphics);
                break;
            case 6:
                paintHelp(graphics);
                break;
            case 7:
                paintWait(graphics);
                break;
            case 8:
                drawMenu(graphics, font);
                break;
            case 9:
                paintByState(graphics);
                break;
            case 10:
                drawScreen(graphics);
                break;
            case 12:
                if (displayValue == 0) {
                    drawResults(graphics);
                } else {
                    drawHistoryChart(graphics);
                }
                break;
            case 14:
                try {
                    // keyAction is cleared after each update, so one action is handled only once.
                    // With keyAction 5 and a non-zero selection, the loader's url is passed to
                    // platformRequest, and any failure there is ignored.
                    boolean done = gameLoader.update(keyAction);
                    if ((gameLoader.selectedItem != 0) && (keyAction == 5)) {
                        if (gameLoader.url != null) {
                            try {
                                ((MIDlet) GloftDOND.midlet).platformRequest(gameLoader.url);
                            } catch (Exception ex4) {
                            }
                        }
                    }
                    gameLoader.paint(graphics);
                    if (done) {
                        messageLines = null;
                        if (flagAE) {
                            changeState(15);
                            flagAE = false;
                        } else {
                            changeState(8);
                        }
                    }
                    keyAction = 0;
                    if ((gameLoader.url != null) && (gameLoader.exitOnLaunch)) {
                        debugMode = true;
                    }
                } catch (Exception e) {
                }
                break;
            case 15:
                drawHelpScreen(graphics);
                break;
            case 16:
                drawTitle(graphics);
                break;
            case 17:
                drawIntroScreen(graphics);
                break;
            case 18:
                drawRanking(graphics);
                break;
            case 20:
                drawLoadingScreen2(graphics);
                break;
            case 21:
                drawMenuList(graphics);
                break;
            case 22:
                drawMessageScreen(graphics);
                break;
            case 23:
                drawMenuD(graphics);
                break;
            case 24:
                drawPageView(graphics);
                break;
            case 25:
                drawKeypadHelp(graphics);
                break;
            case 26:
                drawMenuA(graphics);
                break;
            case 27:
                drawClearScores(graphics);
                break;
            case 28:
                drawMenuC(graphics);
                break;
            default:
                break;
        }
        checkPause();
    }

    private void changeState(int newState) {
        int oldState = 0;
        // Screens 17, 20 and 27 start their frame counter at -2, so their counted frames begin two
        // ticks later than on other screens.
        if ((newState != 17)
                && (newState != 20)
                && (newState != 27)) {
            frameCounter = 0;
        } else {
            frameCounter = -2;
        }
        animPhaseD = 0;
        oldState = nextScreen;
        nextScreen = newState;
        needsRedraw = true;
        dirty = true;
        // Entering the menu releases the question image, the hero sprite, the extra texts and the
        // large font whenever the large font is loaded. Menu music restarts unless the previous
        // screen was 7.
        if (newState == 8) {
            hudTimer = 0;
            flagQ = false;
            answerLocked = false;
            gameState = 1;
            if (bigFont != null) {
                questionImage = null;
                heroSprite = null;
                extraTexts = null;
                bigFont = null;
            }
            cursorRow = cursorX2;
            arrowOffset = 4;
            arrowDown = true;
            panelCenterX = 128;
            introStep = 0x6E;
            if (oldState != 7) {
                playTrack(3);
            }
        }
        panelCenterX = 64;
        introStep = 64;
        bonusTimer = 0;
        panelHalfH = 0;
        // Every state change blocks input for three run passes, so a key held through the
        // transition does not act on the new screen.
        setInputDelay(3);
    }

    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        // The drawing code assumes a 128 x 128 screen.
        graphics.fillRect(0, 0, 128, 128);
    }

    private Image loadImage(String path) {
        try {
            // Returns null on any failure, so callers must check the result.
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    private void drawCenteredText(Graphics graphics, String text, int y) {
        int width = letterFont.textWidth(text);
        // Centres text on a 128-pixel width, and an odd leftover pixel goes to the right; for
        // example, width 51 gives x (128 - 51) >> 1 = 38. Text wider than 128 gets a negative x.
        letterFont.drawText(graphics, text, (128 - width) >> 1, y);
    }

    private void drawHud(Graphics graphics) {
        bgSprite.drawRegion(graphics, 0, 64, 64, 0, 0, 0);
    }

    /**
     * The delay is overwritten, not extended, so a shorter delay replaces a longer one that is
     * still counting.
     */
    public static final void setInputDelay(int delay) {
        inputDelay = delay;
    }

    public final void keyPressed(int key) {
        // On screen 10 with gameState2 at 4 and byteFlagB at 7, the keys -5, 6, -4, 3 and 5 never
        // reach handleKey. They are dropped, and they restart the input delay at 3, so holding one
        // of them keeps all input blocked.
        if (byteFlagB == 7
                && nextScreen == 10 && gameState2 == 0x4 && (key == -5 || key == 6 || key == -4 || key == 3 || key == 5)) {
            setInputDelay(3);
        } else {
            handleKey(key);
        }
    }

    /**
     * Keys that arrive during the input delay are discarded, not queued. keyCode holds only one
     * key, so a second press before the next paint replaces the first.
     */
    public final void handleKey(int key) {
        if (inputDelay > 0) {
            return;
        }
        keyCode = mapKeyCode(key);
    }

    /**
     * Digit keys '1' to '9' (codes 49 to 57) map to 2 to 10 and '0' (48) maps to 1, so a digit d
     * always becomes d + 1; for example, '5' (53) gives 6. '*' gives 11, '#' gives 12, and the
     * negative device codes -1 to -7 give 13 to 19. Any other key returns -1, which is the same
     * value that means "no key pending".
     */
    public final int mapKeyCode(int key) {
        switch (key) {
            case 49:
                return 0x2;
            case 50:
                return 0x3;
            case 51:
                return 0x4;
            case 52:
                return 0x5;
            case 53:
                return 0x6;
            case 54:
                return 0x7;
            case 55:
                return 0x8;
            case 56:
                return 0x9;
            case 57:
                return 0xA;
            case 48:
                return 0x1;
            case 35:
                return 0xC;
            case 42:
                return 0xB;
            case -1:
                return 0xD;
            case -2:
                return 0xE;
            case -3:
                return 0xF;
            case -4:
                return 0x10;
            case -5:
                return 0x11;
            case -6:
                return 0x12;
            case -7:
                return 0x13;
        }
        return -1;
    }
}
