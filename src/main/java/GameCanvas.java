import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Set by hideNotify when it pauses and cleared by showNotify; while it is set,
     * drawCurrentScreen returns without drawing anything.
     */
    public static boolean pausedByHide = false;
    /**
     * showNotify only acts while this is true. It starts true so the first showNotify runs, is
     * cleared there, and hideNotify sets it again when it pauses the game.
     */
    public boolean active = true;
    /**
     * Set by showNotify; hideNotify pauses only when this is set, so a second hide without a show
     * in between does not pause twice.
     */
    public boolean wasVisible = false;
    /**
     * paint draws only when this is set (screen 14 excepted). Animated draw methods set it again
     * at their end so the next frame is drawn too.
     */
    public static boolean needsRedraw = true;
    /**
     * Once set, the next run() pass calls destroyApp instead of repainting. handleExitConfirmKey
     * sets it on key 18, and the loader screen sets it when GameLoader asks to exit after
     * launching its url.
     */
    public static boolean debugMode = false;
    /**
     * Logical key code from mapKeyCode waiting for the next paint, or -1 when no key is pending.
     * paint clears it after each frame.
     */
    public static int keyCode = -1;
    /**
     * Action handed to GameLoader.update on screen 14: handleInput fills it from keyCode and
     * drawCurrentScreen resets it to 0 after each update.
     */
    public static int keyAction = 0;
    /**
     * Frame numbers of the host gesture layer (animMask bit 2), paired entry by entry with
     * gestureDelays through animIndex.
     */
    public static final int[] gestureFrames = {0, 10, 11};
    public static final int[] gestureDelays = {1, 1, 10};
    /**
     * Frames of the looping host layer (animMask bit 4); animateHostLoop wraps animIndex back to 0
     * instead of ending.
     */
    public static final int[] hostLoopFrames = {11, 10, 0};
    public static final int[] hostLoopDelays = {2, 2, 2};
    /**
     * A single frame for the box-claim layer (animMask bit 32), held for boxClaimDelays[0] + 2
     * calls.
     */
    public static final int[] boxClaimFrames = {0};
    public static final int[] boxClaimDelays = {4};
    /**
     * Host frames for the start of the banker call (animMask bit 8). When the last entry has been
     * held, animIndex stays on it and the mask switches to 64.
     */
    public static final int[] bankerCallFrames = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] bankerCallDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    /**
     * Frames for the end of the banker call (animMask bit 16), the first five call frames in
     * reverse order.
     */
    public static final int[] bankerCallEndFrames = {9, 8, 7, 6, 5};
    public static final int[] bankerCallEndDelays = {5, 3, 2, 3, 2};
    /**
     * Both are written by setScreen: previousPlayState keeps the state being left, and
     * resumePlayState the last state other than the in-game menu (5).
     */
    public static int previousPlayState = 0;
    public static int resumePlayState = 0;
    /**
     * Index of the current host intro message. drawGameLoading starts it at 62, advanceText walks
     * it to 66, and 67 marks the intro as finished.
     */
    public static int introMessageId = 62;
    /**
     * Counts typing half-steps of the current page; advanceTyping stops at 2 * linesPerPage, and
     * several methods treat reaching that as "page fully typed".
     */
    private static int typingSteps = 0;
    /**
     * Frame counter for the host's eye blink in drawBlink(Graphics); it wraps every 52 calls.
     */
    private int blinkCounter = 0;
    private static boolean firstRun = true;
    /**
     * Fifteen names, six of which drawPlayIntro shows at random before revealing the player's
     * saved name.
     */
    public static final String[] randomNames = {"ANDREA", "MARCO", "LORENZO", "LUCA", "FABIO", "SARA", "ANGELA", "GIULIA", "ZAIRA", "VALERIA", "STEFANO", "CARLO", "DARIO", "BARBARA", "CHIARA"};
    /**
     * Set when drawPlayIntro must choose a new random name on its next frame.
     */
    public boolean pickNext = true;
    public int randomNameIndex = 0;
    /**
     * Number of random names shown so far in the name roulette; reset to 0 when the roulette ends.
     */
    public int randomNamesShown = 0;
    /**
     * Pixel width of the player's name in letterFont; drawPlayIntro switches to font from 72
     * pixels on.
     */
    public int nameWidth = 0;
    /**
     * dirty asks the current draw method for a full redraw instead of a partial one; dirtyAll lets
     * drawBoard restart track 2 once after the round banner stops sliding.
     */
    public boolean dirty = true;
    public boolean dirtyAll = true;
    /**
     * Percentage of the average hidden value that each successive banker offer pays, indexed by
     * bankerOfferCount.
     */
    private static final int offerPercents[] = {10, 30, 40, 50, 70, 90};
    /**
     * Index into offerPercents for the next offer. startBoxSelection resets it to 0 and
     * computeBankerOffer adds 1 after each offer.
     */
    private int bankerOfferCount = 1;
    public static final int[] colorTable = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
            -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492,
            -5557469, -5689566, -6149088, -6937315, -6937315};
    /**
     * For each prize index, a string id drawn in place of the numeric label, or -1 to draw the
     * number; entries 0, 2 and 6 use a string.
     */
    public static int[] prizeLabelStringIds = new int[]{202, -1, 203, -1, -1, -1, 204, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Indices 0 to 4 and 5 to 9 form two five-step ramps used with pulseShade 1..5 to pulse the
     * selected button in the deal dialog and the answer rows in the quiz.
     */
    public static final int[] palette = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
            -1367806, -3399168};
    /**
     * Pulse step kept by cycleBlink. It starts at 0, but the first cycleBlink call already returns
     * 1, so every reader can subtract 1 from it.
     */
    public static int pulseShade = 0;
    /**
     * Direction flag shared by cycleBlink and drawMenu's colour step: false counts up, true counts
     * down.
     */
    public boolean blinkReverse = false;
    /**
     * Set when the player picks the right-hand button in dealPhase 8; paintDeal then blinks that
     * button before moving to phase 9, and selectOption ignores keys meanwhile.
     */
    public boolean fading = false;
    /**
     * In dealPhase 5, keys are handled only once paintDeal has drawn the first frame and set this.
     */
    public boolean confirmReady = false;
    /**
     * Selection in the two-button deal dialogs: true highlights the right button, false the left.
     * Left and right keys flip it.
     */
    public static boolean inputEnabled = true;
    /**
     * Toggled between 0 and 1 by pulseIndicator and toggleBlinkIndicator; it picks the animated
     * sprite frame of the selected deal button.
     */
    public static int animTick = 0;
    /**
     * Bit set choosing which host animation layers paintEffects draws: 1 and 64 typing, 2 gesture,
     * 4 loop, 8 call start, 16 call end, 32 box claim; 128 is turned back into 1 on the next draw.
     */
    private static int animMask = 0x80;
    /**
     * Current entry of whichever frame/delay pair is playing; all host sequences share it, so
     * switching sequences resets it to 0.
     */
    private static int animIndex = 0;
    /**
     * Subframe 0..2 of the host's typing tile, advanced every 7 calls; advanceTyping sets it to 3
     * once a page has been typed.
     */
    private static int typingFrame = 0;
    /**
     * Hold counter for the current animation frame, shared by all host sequences and by
     * toggleBlinkIndicator.
     */
    private static int hostAnimTick = 0;
    /**
     * Frame counter used to delay music starts in several screens, and as a one-frame latch in
     * updateState.
     */
    private int idleTicks = 0;
    /**
     * Set by paintFinalReveal when the result counts as a win under its comparison; it drives the
     * confetti, the outcome sprite and the host slide-in.
     */
    public boolean allowPlayback = false;
    /**
     * Blink counter for "press" prompts and outcome sprites: under 5 means shown, and it wraps
     * after passing 10.
     */
    public static int animFrame = 0;
    /**
     * Vertical offset added to every sprite and label in drawPriceBox; clearResources restores it
     * to 12.
     */
    public int priceBoxOffsetY = 12;
    public static final int[] confettiColors = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
            -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
            -3543932};
    /**
     * X position of the host sprite sliding in on the final reveal; it starts at -65 and
     * clearResources restores that.
     */
    public int hostSlideX = -65;
    public boolean resultSlideStarted = false;
    /**
     * Step of paintFinalReveal, 0 to 3, advanced every 21 frames.
     */
    private int finalRevealStage = 0;
    /**
     * Off-screen 128 by 128 image paintFinalReveal draws into before copying it to the screen;
     * backGraphics is its Graphics and is swapped with the screen's temporarily.
     */
    public Image backBuffer = null;
    public Graphics backGraphics = null;
    /**
     * Set when a game reaches the final reveal; paintFinalReveal clears it after recording the
     * result, which makes the record happen once, and updateGame uses it to hold back keys until
     * then.
     */
    public boolean finished = false;
    /**
     * Added to the box-open sprite frame index; drawPriceBox steps it by 20 up to 60 as the box
     * opens.
     */
    public static int boxNumberFrameOffset = 0;
    /**
     * Horizontal offset added to the price box sprites and labels.
     */
    public static int gridSize = 4;
    /**
     * Set to -10 by handleQuitConfirmKey; drawReturnLoading counts it up to 0 before starting its
     * steps, giving ten idle frames.
     */
    public int delayTicks = 0;
    /**
     * Banner rectangle of the current message panel, computed by setMessage and adjusted by
     * nextPageOrFinish.
     */
    private static int bannerX = 0;
    private static int bannerY = 0;
    private static int messagePanelWidth = 0;
    private static int messagePanelHeight = 0;
    /**
     * Set by drawPriceBox when a reveal plays the small- or big-prize track; pickRevealLine reads
     * them and showBoxesLeft clears them for the next round.
     */
    private boolean smallPrizeOpened = false;
    private boolean bigPrizeOpened = false;
    /**
     * Last choices of the no-repeat rerolls in pickRevealLine and pickEndLine.
     */
    private int lastRevealLinePick = 0;
    private int lastEndLinePick = 0;
    private static String[] aboutLines = null;
    /**
     * Image drawn in filled quiz grid slots; loaded during startup and reloaded where it was
     * released.
     */
    public Image tickImage = null;
    /**
     * Animation from the "/s" pack that paintScene plays in state 7 after one of the four extreme
     * prizes is opened.
     */
    private BitmapFont topPrizeLostAnim = null;
    /**
     * Colours of drawProgressBar; the sound prompt handler sets the outline to a different value
     * when leaving that screen.
     */
    private static int progressOutlineColor = 0xFFFFFFFF;
    private static int progressFillColor = -30929;
    /**
     * Fill percentage of the progress bar; drawProgressBar maps 0..100 to 0..60 pixels.
     */
    private static int loadProgressPercent = 0;
    /**
     * String ids of the two rows on the options and help screens and of the two choices of the
     * name confirmation.
     */
    public static final int[] optionsItemIds = {9, 10};
    public static final int[] helpItemIds = {13, 14};
    public static final int[] yesNoIds = {41, 42};
    /**
     * Menu panel geometry: centre x, centre y, half width and half height. changeState resets it
     * to a collapsed panel at (64, 64) and drawMenu grows it open.
     */
    private static int panelCenterX = 128;
    private static int introStep = 0x6C;
    private static int menuPanelHalfWidth = 0;
    private static int panelHalfH = 0;
    /**
     * Its length bounds bannerTimer in drawMenu.
     */
    private static final int[] highlightColors = {-4027866, -2515402, -676045};
    /**
     * Steps up and down between 0 and highlightColors.length - 1 while the menu highlight is
     * drawn.
     */
    private static int bannerTimer = 0;
    /**
     * Pixel offset of the bouncing selection arrows, 0 to 4 in steps of 2; arrowDown gives the
     * direction.
     */
    public static int arrowOffset = 0;
    public static boolean arrowDown = false;
    /**
     * Set when the open menu panel needs its items painted; drawMenu paints them on the next frame
     * and clears it.
     */
    private static boolean menuRepaintPending = false;
    /**
     * Blink counter of the badge next to menu item 3.
     */
    private static int promoBadgeBlinkTick = 0;
    /**
     * Menu row saved when an item is chosen, so screens returning to the menu can restore the
     * cursor.
     */
    public int savedMenuRow = 0;
    /**
     * Row whose arrows drawMenu must erase after the cursor moved.
     */
    public int previousMenuRow = 0;
    /**
     * Menu item ids shown with and without item 3; drawMenu chooses between them by
     * promoAvailable.
     */
    public static final int[] menuItemsWithPromo = {1, 2, 3, 4, 5, 6, 7, 8};
    public static final int[] menuItemsWithoutPromo = {1, 2, 4, 5, 6, 7, 8};
    /**
     * Alternates on every restartMenuMusic call that qualifies, so track 3 is requested on every
     * other call.
     */
    public boolean menuTrackDue = true;
    public int[] menuItemIds = null;
    /**
     * First line of aboutLines shown by drawAbout, moved in steps of 11.
     */
    public static int aboutTopLine = 0;
    /**
     * Set by drawAbout to show the scroll arrows and read by handleScrollKeys to allow paging.
     */
    public boolean canScrollUp = false;
    public boolean canScrollDown = true;
    /**
     * Cached wrap of the current rules page; null forces drawPageView to wrap again.
     */
    public String[] rulesPageLines = null;
    /**
     * First visible line in scrolled text views, shared by the rules pages and the quiz intro.
     */
    public int firstVisible = 0;
    /**
     * 0 shows the results table on screen 12 and 1 the history chart; left and right keys toggle
     * it.
     */
    public int displayValue = 0;
    /**
     * Rolling history of the last ten game prizes, oldest first; pushHistorySample shifts it and
     * appends, and the "AMT" record store keeps it.
     */
    public static int[] bestScores = new int[10];
    /**
     * Choice in the saved-name confirmation: 0 keeps the saved name, 1 starts a new one.
     */
    public int nameChoice = 0;
    /**
     * True while drawNameEntry asks whether to reuse the saved name instead of showing the input
     * line.
     */
    public boolean confirmingName = false;
    /**
     * Set once the typed name holds 9 characters; typeCharacter then ignores keys until a delete.
     */
    public boolean nameFull = false;
    /**
     * Character shown after the typed text while its key can still cycle; it joins inputText when
     * committed.
     */
    public char currentChar = 32;
    /**
     * Name being typed; persistState copies it into defaultName when saving.
     */
    public static String inputText = "";
    /**
     * Multi-tap table indexed by logical key code - 1: keypad 0 gives a space, keypad 1 an
     * underscore, and keypads 2 to 9 the letters printed on a phone keypad.
     */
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
    /**
     * charCount is the number of letters on the key being cycled, charCursor the next letter to
     * show, and typedCharCount the number of committed characters.
     */
    public int charCount = 0;
    public int charCursor = 0;
    public int typedCharCount = 0;
    /**
     * Logical key code whose letter is pending, or -1 when no letter waits to be committed.
     */
    public int currentQuestion = -1;
    /**
     * Handle of whichever record store persistState or persistData has open; both close it and
     * null it before returning.
     */
    private RecordStore recordStore = null;
    /**
     * Prize of the finished game in pence, as cellPoints values from index 3 are multiplied by
     * 100.
     */
    private int pendingPrize = 0;
    /**
     * Set when the player accepts an offer; it selects the deal branch of the end lines, the stats
     * and the final comparison.
     */
    private boolean dealTaken = false;
    /**
     * Set once a name has been saved; name entry then asks to confirm it.
     */
    private boolean nameSaved = false;
    /**
     * Quiz grid slots 1..20 at index 0..19: 0 is empty, otherwise the prize in pounds that filled
     * it.
     */
    private int[] slotValues = new int[20];
    /**
     * Highest and lowest prizes of games played without and with a deal, in pence; 0 means no game
     * yet.
     */
    private int bestNoDealPrize = 0;
    private int worstNoDealPrize = 0;
    private int bestDealPrize = 0;
    private int worstDealPrize = 0;
    /**
     * Saved player name, or "XXX" before any save.
     */
    private String defaultName = "XXX";
    /**
     * Length of defaultName as written to and read from the record.
     */
    private static int nameLength = 0;
    /**
     * Total winnings in whole pounds; centsRemainder holds the pence below 100 that have not yet
     * made a pound.
     */
    public static long balance = 0L;
    public static int centsRemainder = 0;
    /**
     * Tiles of the menu badge and of item 3, loaded with the other menu fonts.
     */
    public BitmapFont promoItemTiles = null;
    /**
     * Question types for each grid slot; the number of entries is the number of questions of that
     * slot's level.
     */
    public static final int[][] levelLayouts = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1}, {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
    /**
     * Minimum prize in pounds that fills each grid slot.
     */
    public static final int[] moneyThresholds = {5000, 7500, 10000, 12000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 70000, 80000, 90000, 100000, 110000, 125000, 150000, 200000};
    /**
     * Five-step ramps for the pulsing grid cursor, indexed by pulseShade - 1.
     */
    public static final int emptySlotColors[] = {-14547914, -13433773, -12647833, -11795077, -11006837};
    public static final int filledSlotColors[] = {-15515765, -15184471, -15379523, -15180330, -14849812};
    /**
     * X positions and y positions of the four answer rows in the quiz.
     */
    public static final int[] arrowX = {1, 1, 1, 1};
    public static final int[] rowYs = {58, 74, 90, 106};
    public static final int[] rowXs = {1, 1, 1, 1};
    /**
     * Three phases of the moving highlight marks on the grid cursor, stepped by advanceIndex.
     */
    public static final int[][] edgeOffsets = new int[][]{{13, 2}, {7, 7}, {2, 13}};
    /**
     * Quiz stage on screen 9: 1 grid, 2 intro, 3 level info, 4 loading, 5 questions, 6 outcome
     * text, 7 prize text, 8 ending screen.
     */
    private static int quizState = 0x2;
    /**
     * Set after the first quiz entry has cleared the recent-question buffers; later entries skip
     * the intro.
     */
    public boolean quizInitialized = false;
    /**
     * Quiz intro text from "/introminigame_3.str"; paintQuizIntro wraps entry 0 and the intro
     * handler drops it afterwards.
     */
    public String[] dialogLines = new String[1];
    /**
     * Last 40 values drawn for each question type, shifted left once full; getRandomEntries
     * excludes them from new draws.
     */
    public static final int recentType1Codes[] = new int[40];
    public static final int[] recentType2Codes = new int[40];
    public static final int[] recentType3Codes = new int[40];
    /**
     * Number of valid entries in each recent-values buffer, up to 40.
     */
    public int recentType1Count = 0;
    public int recentType2Count = 0;
    public int recentType3Count = 0;
    /**
     * Full grid rows counted from the top; the cursor can only reach rows 0..completedRows.
     */
    public static int completedRows = 0;
    /**
     * Grid cursor row and column, and the 1-based slot number they point at.
     */
    public static int currentRow = 0;
    public static int currentCol = 0;
    public static int currentIndex = 0;
    /**
     * Quiz assets: sprites from "/qu" and the big font from "/mf", both released when the quiz
     * stage ends.
     */
    public BitmapFont quizSprites = null;
    public BitmapFont bigFont = null;
    /**
     * Set while a quiz level is being played; menu handlers then route back to the quiz screens.
     */
    public boolean quizInProgress = false;
    /**
     * Chosen when the player starts from the quiz item; a finished game then records its prize in
     * the grid.
     */
    public boolean quizMode = false;
    /**
     * While set, the question screen shows the numbered banner instead of the question until a
     * confirm key.
     */
    public boolean questionBannerShown = false;
    /**
     * Number of filled grid slots recorded when the quiz starts; set to 20 once the full-grid
     * ending has been shown, so it shows once.
     */
    public int bonusCount = 0;
    /**
     * Counter for advanceIndex, which steps the grid cursor marks every third call.
     */
    private int cycleTick = 0;
    private int blinkPhase = 0;
    /**
     * Set once the matching key sequence has been typed on the quiz grid: one shows values and
     * answers, the other unlocks rows.
     */
    public boolean revealCheatEntered = false;
    public boolean unlockCheatEntered = false;
    /**
     * Logical key sequences checked by updateGrid; any other key or a movement resets the progress
     * counters.
     */
    public int[] revealCheatKeys = {2, 2, 10, 8, 4, 12};
    public int[] unlockCheatKeys = {2, 10, 8, 4, 12, 4};
    public int revealCheatProgress = 0;
    public int unlockCheatProgress = 0;
    /**
     * completedCount is the index of the current question, questionCount the number of questions,
     * correctCount the right answers so far.
     */
    public int completedCount = 0;
    public int questionCount = 0;
    public int correctCount = 0;
    /**
     * Per question of the level: wrapped question lines, four answer texts, the string ids they
     * came from and the correct row 1..4.
     */
    public String[][] questionLines;
    public String[][] answerOptions;
    public int[] questionTextIds;
    public int[] answerTextBases;
    public int[] correctAnswers;
    /**
     * Highlighted answer row, 1 to 4.
     */
    public int selectedAnswerRow = 1;
    /**
     * Packed string ids, one per question, built in paintQuizLoading.
     */
    public int[] questionCodes;
    /**
     * awaitingAnswer is cleared while an answer's feedback blinks; answerCorrect records whether
     * it was right.
     */
    public boolean awaitingAnswer = true;
    public boolean answerCorrect = false;
    /**
     * Optional image behind the question; when null, drawAboutSplash draws the backdrop instead.
     */
    public Image questionImage = null;
    /**
     * The question banner grows while bannerOpening is set; the half height grows by 2 around the
     * centre y.
     */
    public boolean bannerOpening = false;
    public int questionBannerCenterY = 64;
    public int questionBannerHalfHeight = 0;
    /**
     * Frame step of the answer marker, cycling 0..3.
     */
    public int answerMarkerFrame = 0;
    /**
     * Outcome of the quiz level, set by drawFeedback and read by the outcome screen.
     */
    public boolean quizLevelPassed = false;
    /**
     * First visible line of a long question; keypad 3 and 9 scroll it.
     */
    public int questionScrollLine = 0;
    /**
     * Blink colour pairs for a right and a wrong answer; activeColors points at the pair in use.
     */
    public static final int[] correctAnswerColors = {-13409237, -12855263};
    public static final int[] wrongAnswerColors = {-65536, -6153959};
    private static int[] activeColors = new int[0x2];
    /**
     * Wrong answers in the current level; a second one ends it.
     */
    private static int wrongAnswerCount = 0;
    /**
     * Texts read from the quiz string table: the winning outcome text and the slot's hint shown on
     * failure.
     */
    public String endText = null;
    public String hintSubText = null;
    /**
     * Current pack table filled by loadResource and emptied by clearTable.
     */
    public static int packEntryCount = 0;
    public static int[] packEntryOffsets = null;
    public static byte[][] packEntries = null;
    /**
     * Stream used while a pack is read; null otherwise.
     */
    public static InputStream resourceStream = null;
    /**
     * Main string table, and quiz strings while a level loads.
     */
    public static String[] strings = null;
    public static String[] extraTexts = null;
    /**
     * PNG building: pngTemplate supplies fixed bytes, pngBuffer receives the file, and
     * pngWritePos, crcStart and idatLength track the position, CRC start and data length.
     */
    public static byte[] pngTemplate = null;
    public static byte[] pngBuffer = new byte[0xC00];
    public static int idatLength = 0;
    public static int pngWritePos = 0;
    public static int crcStart = 0;
    /**
     * CRC-32 lookup table built by paintInit; computeCrc needs it filled first.
     */
    public static int[] crcTable = new int[256];
    /**
     * Palette bytes per index that createImageFromData copies to offset 33; imageDataLength is how
     * many are copied.
     */
    public static byte[][] clipData = null;
    public static byte[] clipBytes = null;
    public static boolean flagY = false;
    public static int imageDataLength = 0;
    /**
     * One entry per track 0..12; 0 makes playTrack create a MIDI player for that track.
     */
    public static final int[] midiFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Current music player and its track number, -1 when none plays.
     */
    private Player musicPlayer = null;
    public int currentTrack = -1;
    /**
     * Timer origin reused by several screens: splash timing, the multi-tap commit delay and the
     * quiz ending screen.
     */
    public static long gameStartMillis = 0;
    /**
     * Frames left during which handleKey drops key presses; run() counts it down once per pass.
     */
    private static int inputDelay = 0;
    /**
     * menuMusicEnded is set when track 3 ends; menuMusicResumable says whether restartMenuMusic
     * may start it again.
     */
    public static boolean menuMusicEnded = false;
    private static boolean menuMusicResumable = true;
    /**
     * Top-level screen number dispatched by drawCurrentScreen, handleInput and checkTimers.
     */
    public static int nextScreen = 0;
    /**
     * Stage of a game on screen 10: 0 intro, 1 name roulette, 2 board, 3 ladder, 4 deal dialog, 5
     * in-game menu, 6 quit confirm, 7 special-prize scene, 9 final reveal.
     */
    public static int playState = 0;
    /**
     * Music is played only while this is set.
     */
    public static boolean soundEnabled = false;
    /**
     * Wrapped lines of the current message, shared by most text screens; many screens rewrap when
     * they find it null.
     */
    public static String[] messageLines = null;
    public static String countdownText = null;
    /**
     * General step counter reused by whichever screen is active; changeState resets it to 0, or to
     * -2 on loading screens.
     */
    public static int frameCounter = 0;
    /**
     * Selected row of whichever list is showing; the lists use different ranges, such as 0..,
     * 9..10 or 15..19.
     */
    public int cursorRow = 0;
    public static Random random = new Random();
    /**
     * linesPerPage lines are shown at a time starting at line drawTick of messageLines.
     */
    public static int linesPerPage = 2;
    public static int drawTick = 0;
    /**
     * Main text font, loaded from the "/f" pack during startup.
     */
    public static BitmapFont font = null;
    /**
     * Read during class initialisation, so GloftDOND.midlet must already be set when GameCanvas is
     * first used; otherwise midlet is null and getAppProperty throws.
     */
    public static final String appVersion = GloftDOND.midlet.getAppProperty("MIDlet-Version");
    /**
     * Taken from GameApp.audioAvailable during loading; it chooses the menu that includes item 3.
     */
    private boolean promoAvailable = true;
    /**
     * Saved once item 3 or the quiz ending has been visited; drawMenu stops blinking the badge
     * after that.
     */
    private boolean promoVisited = false;
    /**
     * Set when the quiz ending leads to the loader; when the loader finishes, the about screen
     * opens instead of the menu.
     */
    private boolean aboutAfterPromo = false;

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
    private Image splashImage = null;
    private BitmapFont randomNamesBackdrop = null;
    private BitmapFont letterFont = null;
    private BitmapFont bodyFont = null;
    private BitmapFont offerDigitFont = null;
    private BitmapFont mediumFont = null;
    private BitmapFont labelFont = null;
    private BitmapFont hostSprites = null;
    private BitmapFont backSprite = null;
    private BitmapFont backgroundSprite = null;
    private BitmapFont sceneOverlaySprite = null;
    private BitmapFont panelBorderTiles = null;
    private BitmapFont buttonSprites = null;
    private BitmapFont bankerOfferSprites = null;
    private BitmapFont ladderEntryTiles = null;
    private static BitmapFont boxSprites = null;
    private static BitmapFont boxOpenSprites = null;
    private static BitmapFont outcomeSprites = null;
    public static BitmapFont digitFont = null;
    public static BitmapFont statFigureFont = null;
    /**
     * Board drawing stage: 1 full redraw pending, 2 picking, 3 price box shown while a box opens.
     */
    private int boardPhase = 1;
    /**
     * True while the round banner text slides in; board keys are ignored meanwhile.
     */
    private static boolean roundBannerSliding = false;
    /**
     * pointerAnimating runs the sweep of the overlay drawn on the pointed box; boxOpening is set
     * while a box's price animation plays.
     */
    private static boolean pointerAnimating = false;
    private static boolean boxOpening = false;
    /**
     * Set when the last pick emptied the current round's count, so after the reveal the banker
     * stage comes next.
     */
    private static boolean finalRound = false;
    /**
     * Frame step of the pointer overlay sweep.
     */
    private static int blinkFrame = 0;
    /**
     * Prize index of the player's own box, -1 before it is chosen; ownBoxNumber is its 1-based
     * cell number.
     */
    private static int ownPrizeIndex = 0xFFFFFFFF;
    private static int ownBoxNumber = 0xFFFFFFFF;
    /**
     * Index of the next boxesPerRound entry, also shown as the round number.
     */
    private static int roundNumber = 1;
    /**
     * Picks per round; after the last entry, picks no longer count down.
     */
    private static final int boxesPerRound[] = {3, 3, 3, 3, 3, 3, 1};
    /**
     * Takes boxesPerRound[0], which is 3, so this field must stay declared after boxesPerRound.
     */
    private static int boxesLeftInRound = boxesPerRound[0];
    /**
     * Round banner texts and their positions and widths, prepared by endRound and selectCell.
     */
    private static String roundText = null;
    private static String openText = null;
    private int roundTextX = 0;
    private int roundTextWidth = 0;
    private int openTextX = 0;
    private int openTextWidth = 0;
    /**
     * cellDone marks opened cells by cell number - 1, while cellMarked marks revealed prizes by
     * prize index.
     */
    public static final boolean[] cellDone = new boolean[20];
    public static final boolean[] cellMarked = new boolean[20];
    /**
     * Prize index hidden in each cell, by cell number - 1, set by shufflePositions.
     */
    public static final int[] boxPrizeIndexes = new int[20];
    /**
     * Top-left pixel of each cell's box, by cell number - 1, computed by layoutCells.
     */
    public static final int[] cellPixelX = new int[20];
    public static final int[] cellPixelY = new int[20];
    /**
     * Indent of each board row, in units layoutCells turns into pixels.
     */
    public static final int[] rowIndentUnits = new int[]{4, 1, 0, 0, 0};
    /**
     * 1-based cell numbers per board row from top to bottom; the top row holds only cell 20.
     */
    public static final int[][] cellLayout = new int[][]{{20}, {19, 18, 17, 16}, {15, 14, 13, 12, 11}, {10, 9, 8, 7, 6}, {5, 4, 3, 2, 1}};
    /**
     * Prize value per prize index in ascending worth: indices 0..2 are pence and 3..19 pounds.
     */
    public static final int[] cellPoints = new int[]{10, 20, 50, 1, 5, 10, 50, 100, 250, 500, 10000, 15000, 20000, 25000, 30000, 50000, 75000, 100000, 250000, 500000};
    public static final int rowCount = cellLayout.length;
    /**
     * Length of the widest row, and maxSpan the matching pixel bound used by moveCursorRow.
     */
    public static int widestRowLength = 0;
    private static int maxSpan = 0;
    /**
     * Pointer position on the board as row and column into cellLayout.
     */
    private static int pointerRow = 0;
    private static int pointerCol = 0;
    /**
     * Copies pointerRow at class initialisation, which is 0; a later change to pointerRow does not
     * follow it.
     */
    private static int previousPointerRow = pointerRow;
    private static int previousPointerCol = pointerCol;
    /**
     * Lowest cell index still unopened, refreshed by countRemainingBoxes; confirmOption takes it
     * as the other box.
     */
    private static int lowestUnopenedBox = 0xFFFFFFFF;
    /**
     * How far the revealed ladder entry has slid out, in pixels, clamped at 48 when drawn.
     */
    public static int prizeSlideOffset = 0;
    /**
     * Blink step shared by the ladder highlight, the deal button fade and the quiz answer
     * feedback.
     */
    private static int flashStep = 0;
    /**
     * highlightY is the y of the ladder entry being revealed, and pendingIndex its prize index or
     * -1.
     */
    private static int highlightY = 0;
    private static int pendingIndex = 0;
    /**
     * Reveal of the offer digits: offerRevealStep 0..3 stages, offerLastCharIndex the last
     * character of the formatted offer.
     */
    private static int offerRevealStep = 0;
    private static int offerLastCharIndex = 0;
    /**
     * 1 draws the ladder as a whole every frame, 2 animates the revealed entry.
     */
    private static byte ladderMode = 1;
    /**
     * Stage of the deal dialog, 1 to 10, read by paintDeal, updateState and handleKeyPress.
     */
    private static byte dealPhase = 1;
    /**
     * Random 0..5 picking one of the six claim messages.
     */
    public static int lastRow = -1;
    /**
     * coins is the current offer in pence; displayCoins the highest offer so far.
     */
    public static int coins = 0;
    public static int displayCoins = 0;
    /**
     * Set when only the player's box and one other remain, so the next dialog offers the swap
     * instead of money.
     */
    public static boolean swapOfferDue = false;
    /**
     * Index of the last offer character drawn so far.
     */
    public int offerCharsShown = 0;
    /**
     * Frame of the opening box, 0 to 11; 10 draws the value and above 10 draws it raised.
     */
    private int boxOpenFrame = 0;

    /**
     * Fills the screen, starts at screen 0 with the timer origin set now and starts a thread whose
     * run() then keeps itself going through callSerially.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        nextScreen = 0;
        gameStartMillis = System.currentTimeMillis();
        new Thread(this).start();
    }

    /**
     * Draws strings[leftId] at the bottom left and strings[rightId] right-aligned at the bottom
     * right, both at y 121.
     */
    public static final void drawSoftkeyLabels(Graphics graphics, int leftId, int rightId) {
        font.drawString(graphics, strings[leftId], 2, 121);
        font.drawString(graphics, strings[rightId], 128 - font.stringWidth(strings[rightId]) - 2, 121);
    }

    /**
     * Runs only when active is set, which is true before the first show and after a hideNotify
     * that paused.
     */
    public final void showNotify() {
        if (!active) {
            return;
        } else {
            // Forces a full redraw, drops any key pressed while hidden and blocks input for six
            // frames so a stray press is not acted on.
            nameChoice = 0;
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
        // If the canvas has not been shown since the last hide, or playState is 5 or 6, hiding
        // only marks it for redraw and does not pause.
        if (!wasVisible || playState == 5 || playState == 6) {
            needsRedraw = true;
            dirty = true;
        } else {
            // Setting active lets the next showNotify resume. menuMusicResumable is recorded from
            // menuMusicEnded only while track 3 is playing, and it must be set before stopTrack
            // changes the track state.
            active = true;
            // wasVisible is cleared so a second hide before the next show takes the first branch.
            wasVisible = false;
            if (currentTrack == 3) {
                if (!menuMusicEnded) {
                    menuMusicResumable = true;
                } else {
                    menuMusicResumable = false;
                }
            }
            stopTrack();
            pausedByHide = true;
            // A hide during play opens the in-game menu, so the player returns to a pause menu. In
            // the quiz past the loading stage, the quiz menu (21) is opened the same way, except
            // on the ending screen (quizState 8).
            if (nextScreen == 10) {
                onSoftKeyLeft();
            } else if (nextScreen == 9 && quizState > 4) {
                cursorRow = 15;
                if (quizState != 8) {
                    nextScreen = 21;
                }
            }
            needsRedraw = true;
            setInputDelay(6);
            return;
        }
    }

    /**
     * Runs once on the thread started by the constructor and then again after each callSerially.
     * Each pass counts inputDelay down, sleeps 5 ms, requests a repaint and queues itself again.
     */
    public final void run() {
        if (!debugMode) {
            System.currentTimeMillis();

            // inputDelay counts frames, not time, because one pass happens per frame.
            if (inputDelay > 0) {
                inputDelay--;
            }
            try {
                Thread.sleep(5);
                repaint();
            } catch (Exception e) {
            }
            // callSerially queues this Runnable on the display thread after pending repaints are
            // serviced, which is what repeats the loop.
            Display.getDisplay(GloftDOND.midlet).callSerially(this);
            if (Runtime.getRuntime().freeMemory() < 20480L) {
                return;
            }
        } else {
            // Reached once debugMode has been set; the loop ends by destroying the midlet.
            GloftDOND.midlet.destroyApp(true);
        }
    }

    /**
     * handleInput runs only when a key is waiting. The screen is drawn only when needsRedraw is set,
     * except screen 14, which must redraw every frame because it polls the loader. keyCode is
     * cleared at the end, so each key reaches at most one handleInput.
     */
    public final void paint(Graphics graphics) {
        if (keyCode != -1) {
            handleInput();
        }
        // Timers do not advance while the in-game menu (playState 5) is open, which freezes game
        // animations there.
        if (playState != 5) {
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
        // such as 11, 13 and 19, draw nothing but still reach restartMenuMusic.
        if (pausedByHide) {
            return;
        }
        switch (nextScreen) {
            case 0:
                paintInit(graphics);
                break;
            case 1:
                drawStartupLoading(graphics);
                break;
            case 2:
                paintDisclaimer(graphics);
                break;
            case 3:
                paintLogo(graphics);
                break;
            case 4:
                paintSecondLogo(graphics);
                break;
            case 5:
                paintTagline(graphics);
                break;
            case 6:
                paintSoundPrompt(graphics);
                break;
            case 7:
                paintTitleScreen(graphics);
                break;
            case 8:
                drawMenu(graphics, font);
                break;
            case 9:
                paintByState(graphics);
                break;
            case 10:
                drawGameScreen(graphics);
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
                    // GameLoader.update receives the action stored by handleInput and returns true
                    // once the loader screen is done.
                    boolean done = GameLoader.update(keyAction);
                    // Action 5 on a non-zero selected item opens GameLoader.url through
                    // platformRequest.
                    if ((GameLoader.selectedItem != 0) && (keyAction == 5)) {
                        if (GameLoader.url != null) {
                            try {
                                GloftDOND.midlet.platformRequest(GameLoader.url);
                            } catch (Exception ex4) {
                            }
                        }
                    }
                    GameLoader.paint(graphics);
                    if (done) {
                        messageLines = null;
                        // aboutAfterPromo was set by the quiz's full-grid ending, so that path
                        // lands on the about screen once and then clears it.
                        if (aboutAfterPromo) {
                            changeState(15);
                            aboutAfterPromo = false;
                        } else {
                            changeState(8);
                        }
                    }
                    // Each action is used once, so a held key does not repeat.
                    keyAction = 0;
                    // When the loader wants the midlet to end after launching its url, setting
                    // debugMode makes the next run() pass destroy the midlet.
                    if ((GameLoader.url != null) && (GameLoader.exitOnLaunch)) {
                        debugMode = true;
                    }
                } catch (Exception e) {
                }
                break;
            case 15:
                drawAbout(graphics);
                break;
            case 16:
                drawExitConfirm(graphics);
                break;
            case 17:
                drawGameLoading(graphics);
                break;
            case 18:
                drawNameEntry(graphics);
                break;
            case 20:
                drawReturnLoading(graphics);
                break;
            case 21:
                drawMenuList(graphics);
                break;
            case 22:
                drawMessageScreen(graphics);
                break;
            case 23:
                drawHelpMenu(graphics);
                break;
            case 24:
                drawPageView(graphics);
                break;
            case 25:
                drawHelp(graphics);
                break;
            case 26:
                drawOptionsMenu(graphics);
                break;
            case 27:
                drawClearScores(graphics);
                break;
            case 28:
                drawResetConfirm(graphics);
                break;
            default:
                break;
        }
        restartMenuMusic();
    }

    /**
     * Switches the top-level screen, marks it for a full redraw and blocks input for three frames.
     */
    private void changeState(int newState) {
        int oldState = 0;
        // Screens 17, 20 and 27 dispatch on frameCounter++ values from 1 or 2 upwards; starting at
        // -2 gives them a few idle frames first.
        if ((newState != 17)
                && (newState != 20)
                && (newState != 27)) {
            frameCounter = 0;
        } else {
            frameCounter = -2;
        }
        hostAnimTick = 0;
        oldState = nextScreen;
        nextScreen = newState;
        needsRedraw = true;
        dirty = true;
        // Entering the main menu drops the quiz assets, clears the quiz flags and restores the
        // saved row. Menu music starts here unless the title screen (7) is being left.
        if (newState == 8) {
            loadProgressPercent = 0;
            quizMode = false;
            quizInProgress = false;
            quizState = 1;
            if (bigFont != null) {
                questionImage = null;
                quizSprites = null;
                extraTexts = null;
                bigFont = null;
            }
            cursorRow = savedMenuRow;
            arrowOffset = 4;
            arrowDown = true;
            panelCenterX = 128;
            introStep = 0x6E;
            if (oldState != 7) {
                playTrack(3);
            }
        }
        // Every switch resets the menu panel to a collapsed panel at (64, 64) with zero size,
        // which drawMenu grows open again.
        panelCenterX = 64;
        introStep = 64;
        menuPanelHalfWidth = 0;
        panelHalfH = 0;
        setInputDelay(3);
    }

    /**
     * Fills the current clip with black; callers set a clip first to clear only a strip.
     */
    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Returns null when the image cannot be created; paintLogo and paintSecondLogo then draw only
     * black.
     */
    private Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Centres text horizontally in letterFont, using a right shift as the halving.
     */
    private void drawCenteredText(Graphics graphics, String text, int y) {
        int width = letterFont.stringWidth(text);
        letterFont.drawString(graphics, text, (128 - width) >> 1, y);
    }

    /**
     * Draws the common background sprite, frame 0 of bgSprite centred at (64, 64); most screens
     * call it after clearScreen.
     */
    private void drawHud(Graphics graphics) {
        bgSprite.drawSprite(graphics, 0, 64, 64, 0, 0, 0);
    }

    /**
     * Paints an opaque background over the current clip: the deal backdrop in the strips that
     * paintDeal restores, otherwise the menu background.
     */
    private void drawBackground(Graphics graphics) {
        if (nextScreen == 10 && playState == 4) {
            drawBackdrop(graphics);
        } else {
            clearScreen(graphics);
            drawHud(graphics);
        }
    }

    /**
     * Number of frames during which handleKey drops key presses; run() counts it down.
     */
    public static final void setInputDelay(int delay) {
        inputDelay = delay;
    }

    public final void keyPressed(int key) {
        // On screen 10 with playState at 4 and dealPhase at 7, the keys -5, 6, -4, 3 and 5 never
        // reach handleKey. They are dropped, and they restart the input delay at 3, so holding one
        // of them keeps all input blocked.
        if (dealPhase == 7
                && nextScreen == 10 && playState == 0x4 && (key == -5 || key == 6 || key == -4 || key == 3 || key == 5)) {
            setInputDelay(3);
        } else {
            handleKey(key);
        }
    }

    /**
     * A key arriving before the next paint replaces the one already waiting, so only the last
     * press per frame is handled.
     */
    public final void handleKey(int key) {
        if (inputDelay > 0) {
            return;
        }
        keyCode = mapKeyCode(key);
    }

    /**
     * Maps MIDP key codes to logical codes: keypad digits 0..9 (codes 48..57) become 1..10, '*'
     * 11, '#' 12, and the negative codes -1..-7 become 13..19. Any other key gives -1, which paint
     * treats as no key.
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
    /**
     * Sends the waiting key to the handler of the current screen; screens without a branch ignore
     * keys.
     */
    public final void handleInput()
    {
        if(nextScreen == 10)
        {
            updateGame();
            return;
        }
        if(nextScreen == 9)
        {
            updateByState();
            return;
        }
        if(nextScreen == 21)
        {
            handleNavigationKey();
            return;
        }
        if(nextScreen == 22)
        {
            handleQuitConfirmKey();
            return;
        }
        if(nextScreen == 8)
        {
            moveSelection();
            return;
        }
        if(nextScreen == 18)
        {
            handleNameKeys();
            return;
        }
        if(nextScreen == 15)
        {
            handleScrollKeys();
            return;
        }
        if(nextScreen == 26)
        {
            handleOptionKeys();
            return;
        }
        if(nextScreen == 28)
        {
            handleResetConfirmKey();
            return;
        }
        if(nextScreen == 23)
        {
            handleLeftRight();
            return;
        }
        if(nextScreen == 24)
        {
            handlePageScroll();
            return;
        }
        if(nextScreen == 25)
        {
            handleControlsKey();
            return;
        }
        if(nextScreen == 12)
        {
            handleResultsKey();
            return;
        }
        if(nextScreen == 14)
        {
            // On the loader screen keys become keyAction values 1..6, which drawCurrentScreen
            // passes to GameLoader.update on the next draw.
            keyAction = 0;
            switch(keyCode)
            {
            case 3:
            case 13:
                keyAction = 1;
                break;

            case 5:
            case 15:
                keyAction = 3;
                break;

            case 6:
            case 17:
            case 18:
                keyAction = 5;
                break;

            case 7:
            case 16:
                keyAction = 4;
                break;

            case 9:
            case 14:
                keyAction = 2;
                break;

            case 19:
                keyAction = 6;
                break;

            default:
                break;
            }
            return;
        }
        // Any key on the title screen opens the main menu with the first row selected and drops
        // the title image.
        if(nextScreen == 7)
        {
            splashImage = null;
            changeState(8);
            cursorRow = 0;
            keyCode = -1;
            return;
        }
        if(nextScreen == 6)
        {
            // Key 18 sets soundEnabled and key 19 clears it; any other key leaves this screen
            // unchanged. The two colours are reset whichever key arrives.
            if(keyCode == 18)
            {
                soundEnabled = true;
                changeState(7);
            } else
            if(keyCode == 19)
            {
                soundEnabled = false;
                changeState(7);
            }
            // The progress bar colours are set here for the next use of drawProgressBar.
            progressOutlineColor = -65536;
            progressFillColor = -30929;
            return;
        }
        if(nextScreen == 16)
            handleExitConfirmKey();
    }

    /**
     * Runs every paint before drawing, except while the in-game menu is open. The startup screens
     * run 0, then 1, 3, 4, 2, 5, 6 and 7: screen 0 after 3 seconds, screens 3 and 4 after 52
     * frames each, and screens 2 and 5 after 5 seconds each.
     */
    public final void checkTimers()
    {
        if(nextScreen == 10)
        {
            updateScreen();
            return;
        }
        if(nextScreen == 18)
        {
            commitPendingChar();
            return;
        }
        if(nextScreen == 3)
        {
            // frameCounter++ > 50 first holds on the 52nd call after changeState reset the
            // counter.
            if(frameCounter++ > 50)
            {
                // Each timed screen loads the image the next one shows before switching to it.
                splashImage = loadImage("/rai.png");
                changeState(4);
                return;
            }
        } else
        if(nextScreen == 4)
        {
            if(frameCounter++ > 50)
            {
                splashImage = loadImage("/logo.png");
                changeState(2);
                return;
            }
        } else
        if(nextScreen == 5)
        {
            if(System.currentTimeMillis() - gameStartMillis > 5000L)
            {
                messageLines = null;
                changeState(6);
                // Resetting the timer origin lets the next timed screen measure its own 5 seconds;
                // paintDisclaimer and paintTagline also reset it when they first wrap their text.
                gameStartMillis = System.currentTimeMillis();
                return;
            }
        } else
        if(nextScreen == 2)
        {
            if(System.currentTimeMillis() - gameStartMillis > 5000L)
            {
                messageLines = null;
                changeState(5);
                gameStartMillis = System.currentTimeMillis();
                return;
            }
        } else
        if(nextScreen == 0 && System.currentTimeMillis() - gameStartMillis > 3000L)
            changeState(1);
    }

    /**
     * Draws the game screen for the current playState; states 5 and 6 reuse the top-level menu and
     * confirm screens.
     */
    private void drawGameScreen(Graphics graphics)
    {
        switch(playState)
        {
        case 0:
            drawHostWelcome(graphics);
            break;

        case 1:
            drawPlayIntro(graphics);
            break;

        case 2:
            drawBoard(graphics);
            break;

        case 3:
            paintLadder(graphics);
            break;

        case 4:
            paintDeal(graphics);
            break;

        case 5:
            drawMenuList(graphics);
            break;

        case 6:
            drawMessageScreen(graphics);
            break;

        case 7:
            paintScene(graphics);
            break;

        case 9:
            paintFinalReveal(graphics);
            break;

        default:
            break;
        }
        // When firstRun is set and the state did not leave dirty set, the message panel is drawn
        // once over the frame and firstRun is cleared. Many methods set firstRun to ask for this
        // one panel repaint.
        if(firstRun && !dirty)
        {
            if(messageLines != null)
                drawFramedPanel(graphics, bannerX, bannerY, messagePanelWidth, messagePanelHeight);
            firstRun = false;
        }
    }

    private void setScreen(int screen)
    {
        // Screen 5 is not recorded in resumePlayState, so that value keeps the screen to return
        // to from navigation. previousPlayState keeps the previous state.
        if(screen != 5)
            resumePlayState = screen;
        // idleTicks restarts so the intro can time its music from entering state 0.
        if(screen == 0)
            idleTicks = 0;
        // Every state change blocks input for three frames and drops the waiting key, so one press
        // cannot act in two states.
        setInputDelay(3);
        hostAnimTick = 0;
        dirty = true;
        needsRedraw = true;
        keyCode = -1;
        previousPlayState = playState;
        playState = screen;
        // Music stops when the in-game menu opens.
        if(soundEnabled && playState == 5)
            stopTrack();
        // Entering the board drops the offer sprites and their font; the deal dialog loads them
        // again when it needs them.
        if(playState == 2)
        {
            bankerOfferSprites = null;
            mediumFont = null;
        }
    }

    /**
     * Opens the in-game menu (playState 5) with row 15 selected; the menu's row 15 later returns
     * to resumePlayState.
     */
    private void onSoftKeyLeft()
    {
        cursorRow = 15;
        needsRedraw = true;
        setScreen(5);
    }

    /**
     * Per-frame game timers, chosen by playState; states without a branch have no timer.
     */
    private void updateScreen()
    {
        if(playState == 4)
        {
            updateState();
            return;
        }
        if(playState == 3)
        {
            updateLadder();
            return;
        }
        if(playState == 0)
        {
            waitThenAdvance();
            return;
        }
        if(playState == 7)
            tickTimeout();
    }

    /**
     * Key handling during a game, chosen by playState.
     */
    private void updateGame()
    {
        if(playState == 2)
        {
            handleBoardKey();
            return;
        }
        if(playState == 4)
        {
            handleKeyPress();
            return;
        }
        if(playState == 3)
        {
            handleLadderKey();
            return;
        }
        if(playState == 5)
        {
            handleNavigationKey();
            return;
        }
        if(playState == 6)
        {
            handleQuitConfirmKey();
            return;
        }
        if(playState == 9)
        {
            // In state 9 keys are handled only after paintFinalReveal has recorded the result and
            // cleared finished.
            if(!finished)
            {
                checkDialogState();
                return;
            }
        } else
        {
            if(playState == 0)
            {
                updateTransition();
                return;
            }
            if(playState == 7)
                handleTimeout();
        }
    }

    private void drawHostWelcome(Graphics graphics)
    {
        if(dirty)
        {
            drawIntroBackdrop(graphics);
            // The last gestureFrames frame is shown during dialogs 64..66, or at dialog 63 once
            // typingSteps reaches twice the linesPerPage.
            if(introMessageId == 63 && typingSteps >= 2 * linesPerPage || introMessageId > 63 && introMessageId < 67)
                hostSprites.drawSprite(graphics, gestureFrames[gestureFrames.length - 1], 64, 70, 0, 0, 0);
            else
                hostSprites.drawSprite(graphics, 0, 64, 70, 0, 0, 0);
            // Softkey labels are drawn only on full redraws; the animation layers below do not
            // touch the bottom strip.
            drawSoftkeyLabels(graphics, 38, 37);
            dirty = false;
        }
        paintEffects(graphics);
        drawBlink(graphics);
        // Track 1 starts on the second frame after setScreen reset idleTicks, if another track is
        // playing.
        if(currentTrack != 1 && idleTicks++ == 1)
            playTrack(1);
    }

    /**
     * Backdrop used under the animation layers: the intro backdrop in state 0, the deal backdrop
     * otherwise.
     */
    private void drawSceneBackdrop(Graphics graphics)
    {
        if(playState == 0)
        {
            drawIntroBackdrop(graphics);
            return;
        }
        drawBackdrop(graphics);
    }

    /**
     * The intro backdrop is black, then backgroundSprite at (64, 68), then backSprite centred.
     */
    private void drawIntroBackdrop(Graphics graphics)
    {
        clearScreen(graphics);
        backgroundSprite.drawSprite(graphics, 0, 64, 68, 0, 0, 0);
        backSprite.drawSprite(graphics, 0, 64, 64, 0, 0, 0);
    }

    /**
     * Draws the blink tile three times per 52 calls: subframe 0 for two calls and subframe 1 as
     * the counter wraps to 0. needsRedraw is kept set so the count continues.
     */
    private void drawBlink(Graphics graphics)
    {
        if(blinkCounter++ > 50)
        {
            blinkCounter = 0;
            hostSprites.drawTile(graphics, 12, 1, 64, 70, 0, 0, 0);
        } else
        if(blinkCounter >= 50)
            hostSprites.drawTile(graphics, 12, 0, 64, 70, 0, 0, 0);
        needsRedraw = true;
    }

    private void advanceText()
    {
        // The frame counter restarts so waitThenAdvance waits a full interval before the next
        // step.
        frameCounter = 0;
        if(introMessageId < 66)
        {
            introMessageId++;
            messageLines = null;
            // Dialog 65 shows a random one of messages 66..69 and dialog 66 shows message 65.
            // Every other step shows the message numbered by introMessageId.
            if(introMessageId == 65)
                setMessage(66 + Math.abs(random.nextInt()) % 4, "", 110, -1);
            else
            if(introMessageId == 66)
                setMessage(65, "", 110, -1);
            else
                setMessage(introMessageId, "", 110, -1);
        } else
        {
            // Past dialog 66 the intro ends. nameWidth takes the pixel width of the name, which
            // drawPlayIntro uses to choose a font.
            nameWidth = letterFont.stringWidth(defaultName);
            introMessageId = 67;
            nameFull = false;
            setScreen(1);
            frameCounter = 0;
        }
        needsRedraw = true;
    }

    /**
     * Starts the picking board: resets the deal state, puts the pointer on a random unopened cell
     * and shows message 74 as the prompt.
     */
    private void startBoxSelection()
    {
        idleTicks = 0;
        dealPhase = 1;
        displayCoins = 0;
        dealTaken = false;
        roundNumber = 1;
        // roundNumber starts at 1 because entry 0 is loaded into boxesLeftInRound here.
        boxesLeftInRound = boxesPerRound[0];
        pointerRow = 0;
        pointerCol = 0;
        frameCounter = 0;
        offerCharsShown = 0;
        offerRevealStep = 0;
        offerLastCharIndex = 0;
        // bankerOfferCount restarts at 0 so the first offer of the game uses offerPercents[0].
        bankerOfferCount = 0;
        // ownPrizeIndex -1 means no box is claimed yet, so the first pick claims one in
        // selectCell.
        ownPrizeIndex = -1;
        setScreen(2);
        pickRandomSlot();
        linesPerPage = 2;
        drawTick = 0;
        messageLines = null;
        messageLines = bodyFont.wrapText(strings[74], 110);
        // The intro backdrop's backSprite reference is dropped here; drawGameLoading loads it
        // again for the next game.
        backSprite = null;
        boardPhase = 1;
        // setScreen(2) above makes this true, so the board's music starts here.
        if(playState == 2)
            playTrack(2);
        keyCode = -1;
        needsRedraw = true;
    }

    /**
     * Advances the intro without input: a new dialog step every 12 frames, and once introMessageId
     * reaches 67, the board after another 12 frames.
     */
    private void waitThenAdvance()
    {
        if(introMessageId < 67)
        {
            if(frameCounter++ > 10)
            {
                advanceText();
                frameCounter = 0;
            }
        } else
        if(frameCounter++ > 10)
        {
            frameCounter = 0;
            startBoxSelection();
        }
    }

    /**
     * Intro keys: 18 opens the in-game menu, keypad 5 or 17 shows the next dialog, and 19 skips to
     * the name roulette. After the intro, 19, 17 or keypad 5 starts the board.
     */
    private void updateTransition()
    {
        if(introMessageId < 67)
        {
            if(keyCode == 18)
            {
                onSoftKeyLeft();
                return;
            }
            if(keyCode == 17 || keyCode == 6)
            {
                advanceText();
                return;
            }
            if(keyCode == 19)
            {
                introMessageId = 67;
                nameWidth = letterFont.stringWidth(defaultName);
                setScreen(1);
            }
            return;
        }
        if(keyCode == 19 || keyCode == 17 || keyCode == 6)
        {
            startBoxSelection();
            return;
        }
        if(keyCode == 18)
            onSoftKeyLeft();
    }

    private void drawPlayIntro(Graphics graphics)
    {
        clearScreen(graphics);
        try
        {
            drawFade(graphics);
            // Six random names are shown for about two frames each. After that the name is
            // shown for about 15 frames.
            if(pickNext && randomNamesShown < 6)
            {
                // Math.abs is applied after %, so the index is 0..14 even when nextInt is
                // negative.
                randomNameIndex = Math.abs(random.nextInt() % randomNames.length);
                pickNext = false;
                frameCounter = 0;
            }
            if(randomNamesShown < 6)
            {
                letterFont.drawStringInRect(graphics, randomNames[randomNameIndex], 0, 0, 128, 128, 5, Graphics.HCENTER | Graphics.VCENTER);
                if(frameCounter++ > 1)
                {
                    randomNamesShown++;
                    pickNext = true;
                }
            } else
            {
                // Names 72 pixels wide or more in letterFont are drawn in font instead.
                if(nameWidth < 72)
                    letterFont.drawStringInRect(graphics, defaultName, 0, 0, 128, 128, 5, Graphics.HCENTER | Graphics.VCENTER);
                else
                    font.drawStringInRect(graphics, defaultName, 0, 0, 128, 128, 5, Graphics.HCENTER | Graphics.VCENTER);
                if(frameCounter++ > 14)
                {
                    randomNamesShown = 0;
                    pickNext = true;
                    // Message 73 with "%S" replaced by the player's name becomes the host's
                    // welcome text.
                    setMessage(-1, joinStrings(strings[73], "%S", defaultName), 110, -1);
                    splashImage = null;
                    randomNamesBackdrop = null;
                    // Clearing BitmapFont.animPlaying and dropping the roulette images before
                    // state 0 means the intro starts with no animation playing.
                    BitmapFont.animPlaying = false;
                    System.gc();
                    setScreen(0);
                    frameCounter = 0;
                }
            }
        }
        catch(Exception exception)
        {
            // Any failure while drawing skips straight to the welcome state with the same cleanup,
            // so the intro cannot stall here.
            randomNamesShown = 0;
            pickNext = true;
            splashImage = null;
            randomNamesBackdrop = null;
            System.gc();
            setScreen(0);
        }
        needsRedraw = true;
    }

    /**
     * Draws the roulette backdrop centred over black.
     */
    private void drawFade(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        randomNamesBackdrop.drawSprite(graphics, 0, 64, 64, 0, 0, 0);
    }

    // Replaces every occurrence of s1 in s with s2.
    public static final String joinStrings(String s, String s1, String s2)
    {
        int l = s1.length();
        int k1 = s2.length();
        int i2 = 0;
        int j2;
        // The search resumes after the inserted text, so a replacement that contains s1 is not
        // replaced again; for example, ("%N of %N", "%N", "3") gives "3 of 3".
        for(; (j2 = s.indexOf(s1, i2)) >= 0; i2 = j2 + k1)
            s = new StringBuffer().append(s.substring(0, j2)).append(s2).append(s.substring(j2 + l)).toString();

        return s;
    }

    /**
     * Works out the widest row and a distance bound larger than any cell gap, then shuffles the
     * prizes and places the cells.
     */
    private void initBoard()
    {
        widestRowLength = maxRowLength();
        // With five cells in the widest row this gives 120 pixels; cells are 24 pixels apart, so
        // every real distance is smaller.
        maxSpan = widestRowLength * 24;
        shufflePositions();
        layoutCells();
    }

    /**
     * Returns the largest number of cells in any board row, 5 for the current layout.
     */
    public static final int maxRowLength()
    {
        int i = 0;
        for(int j = rowCount - 1; j >= 0; j--)
            if(cellLayout[j].length > i)
                i = cellLayout[j].length;

        return i;
    }

    // Fills boxPrizeIndexes with a random permutation of 0..19.
    private void shufflePositions()
    {
        ownBoxNumber = -1;
        int i = 0;
        int j = Math.abs(random.nextInt() % 20);
        boxPrizeIndexes[0] = j;
        cellDone[0] = false;
        cellMarked[0] = false;
        i++;
        boolean flag = false;
        // Rejection sampling: values are drawn until an unused one appears, so the later slots
        // take more tries. Each accepted slot also clears cellDone and cellMarked at that
        // position.
        while(!flag)
        {
            boolean flag1 = true;
            int k = Math.abs(random.nextInt() % 20);
            for(int l = 0; l < i; l++)
                if(boxPrizeIndexes[l] == k)
                {
                    flag1 = false;
                    break;
                }

            if(flag1)
            {
                boxPrizeIndexes[i] = k;
                cellDone[i] = false;
                cellMarked[i] = false;
                if(++i > 19)
                    flag = true;
            }
        }
    }

    /**
     * Places cells by number: columns 24 pixels apart from x 6, rows 19 pixels apart from y 4. An
     * even indent moves a row by half its value times 24 and an odd one by 11 per unit, so the top
     * row (indent 4) starts at 54 and the next (indent 1) at 17.
     */
    private void layoutCells()
    {
        for(int l = rowCount - 1; l >= 0; l--)
        {
            int i1;
            if(rowIndentUnits[l] == 0)
                i1 = 0;
            else
            if(rowIndentUnits[l] % 2 == 0)
                i1 = (rowIndentUnits[l] >> 1) * 24;
            else
                i1 = rowIndentUnits[l] * 11;
            for(int j = cellLayout[l].length - 1; j >= 0; j--)
            {
                // cellLayout holds 1-based cell numbers, so 1 is subtracted to index the position
                // arrays.
                cellPixelX[cellLayout[l][j] - 1] = 6 + i1 + j * 24;
                cellPixelY[cellLayout[l][j] - 1] = 4 + l * 19;
            }

        }

    }

    /**
     * Loads the background sprite from the "/sb" pack; drawHud depends on it.
     */
    private void loadBoardSprites()
    {
        loadResource("/sb");
        bgSprite = createFont(0, 0, null);
        clearTable();
    }

    /**
     * Draws the picking board for the current boardPhase, loading the background first if it has
     * been released.
     */
    private void drawBoard(Graphics graphics)
    {
        if(bgSprite == null)
            loadBoardSprites();
        // Phase 1 draws the full board. It moves to phase 2 only once roundBannerSliding is clear.
        if(boardPhase == 1)
        {
            firstRun = false;
            if(!roundBannerSliding)
            {
                drawSoftkeyLabels(graphics, 38, 39);
                boardPhase = 2;
            }
            setInputDelay(3);
            drawSelect(graphics);
            needsRedraw = true;
            return;
        }
        // Phase 3 shows the price box: the board once on a full redraw, then the price box alone
        // each frame.
        if(boardPhase == 3)
        {
            if(dirty)
            {
                drawSelect(graphics);
                dirty = false;
            } else
            {
                drawPriceBox(graphics);
            }
            needsRedraw = true;
            return;
        }
        if(dirty)
        {
            drawSelect(graphics);
            dirty = false;
        }
        // Phase 2: the cell the pointer left is restored, then the pointer is drawn again at its
        // new cell.
        drawCursor(graphics);
        if(boardPhase != 3)
            drawPointer(graphics);
        else
            drawPriceBox(graphics);
        // dirtyAll, set when the round banner stops, restarts track 2 once for the new round.
        if(currentTrack != 2 && dirtyAll)
        {
            dirtyAll = false;
            playTrack(2);
        }
        // When revealCheatEntered is set, the point value behind the pointed cell is shown in a
        // black box at the top-left.
        if(revealCheatEntered)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 50, 10);
            graphics.setColor(0xffffff);
            graphics.drawString(String.valueOf(cellPoints[boxPrizeIndexes[cellLayout[pointerRow][pointerCol] - 1]]), 0, 0, 0);
        }
        needsRedraw = true;
    }

    /**
     * Restores the cell at previousPointerRow/previousPointerCol: clears a 25 by 20 area, redraws
     * the background in a slightly larger clip and redraws the closed box unless that cell is
     * opened or a box is opening.
     */
    private void drawCursor(Graphics graphics)
    {
        graphics.setClip(cellPixelX[cellLayout[previousPointerRow][previousPointerCol] - 1] - 2, cellPixelY[cellLayout[previousPointerRow][previousPointerCol] - 1] - 2, 25, 20);
        clearScreen(graphics);
        graphics.setClip(cellPixelX[cellLayout[previousPointerRow][previousPointerCol] - 1] - 2, cellPixelY[cellLayout[previousPointerRow][previousPointerCol] - 1] - 2, 26, 21);
        drawHud(graphics);
        if(!boxOpening && !cellDone[cellLayout[previousPointerRow][previousPointerCol] - 1])
            boxSprites.drawSprite(graphics, 8 + cellLayout[previousPointerRow][previousPointerCol] - 1, cellPixelX[cellLayout[previousPointerRow][previousPointerCol] - 1], cellPixelY[cellLayout[previousPointerRow][previousPointerCol] - 1], 0, 0, 0);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * A full redraw draws every unopened box except the pointed one, which drawPointer or
     * animateTitle draws later. Otherwise only the text strip from y 104 is restored.
     */
    private void drawSelect(Graphics graphics)
    {
        if(dirty)
        {
            clearScreen(graphics);
            drawHud(graphics);
            for(int i = 0; i < 20; i++)
                if(!cellDone[i] && i != cellLayout[pointerRow][pointerCol] - 1)
                    boxSprites.drawSprite(graphics, 8 + i, cellPixelX[i], cellPixelY[i], 0, 0, 0);

            if(!roundBannerSliding)
                drawSoftkeyLabels(graphics, 38, 39);
            dirty = false;
        } else
        {
            graphics.setClip(0, 104, 128, 14);
            clearScreen(graphics);
            graphics.setClip(0, 104, 128, 15);
            drawHud(graphics);
            graphics.setClip(0, 0, 128, 128);
        }
        if(!roundBannerSliding)
            if(ownPrizeIndex != -1)
            {
                font.drawString(graphics, roundText, 128 - roundTextWidth >> 1, 105);
                font.drawString(graphics, openText, 128 - openTextWidth >> 1, 112);
            } else
            {
                // Before the first pick there is no round text, so the prompt goes in a panel
                // whose bottom lands at y 120: three lines give y 128 - 24 - 14 = 90 and height
                // 30.
                drawFramedText(graphics, messageLines, 9, 128 - messageLines.length * 8 - 6 - 5 - 2 - 1, 110, messageLines.length * 8 + 6);
            }
        // While the banner slides, the pointed box is drawn plain, without the pointer overlay.
        if(roundBannerSliding)
        {
            animateTitle(graphics);
            boxSprites.drawSprite(graphics, 8 + (cellLayout[pointerRow][pointerCol] - 1), cellPixelX[cellLayout[pointerRow][pointerCol] - 1], cellPixelY[cellLayout[pointerRow][pointerCol] - 1], 0, 0, 0);
            return;
        }
        if(!boxOpening)
        {
            drawPointer(graphics);
            return;
        }
        drawPriceBox(graphics);
    }

    private void animateTitle(Graphics graphics)
    {
        // The texts are drawn at their current positions before being moved, so the first frame
        // shows them off screen.
        font.drawString(graphics, roundText, roundTextX, 105);
        font.drawString(graphics, openText, openTextX, 112);
        // roundText slides right and openText slides left, 8 pixels per frame, until both are
        // centred. Any overshoot is clamped below. Finishing sets dirtyAll, which lets drawBoard
        // start track 2.
        if(roundTextX < 128 - roundTextWidth >> 1)
        {
            roundTextX += 8;
            openTextX -= 8;
        } else
        {
            roundBannerSliding = false;
            dirtyAll = true;
        }
        if(roundTextX > 128 - roundTextWidth >> 1 || !roundBannerSliding)
        {
            roundTextX = 128 - roundTextWidth >> 1;
            openTextX = 128 - openTextWidth >> 1;
            roundBannerSliding = false;
            dirtyAll = true;
        }
    }

    /**
     * Draws the pointed box with an overlay frame 2 + blinkFrame. While pointerAnimating is set,
     * blinkFrame advances every second call through frames 2..6; then the overlay rests on frame 2
     * for about 11 frames before the next sweep.
     */
    private void drawPointer(Graphics graphics)
    {
        boxSprites.drawSprite(graphics, 8 + (cellLayout[pointerRow][pointerCol] - 1), cellPixelX[cellLayout[pointerRow][pointerCol] - 1], cellPixelY[cellLayout[pointerRow][pointerCol] - 1], 0, 0, 0);
        boxSprites.drawSprite(graphics, 2 + blinkFrame, cellPixelX[cellLayout[pointerRow][pointerCol] - 1], cellPixelY[cellLayout[pointerRow][pointerCol] - 1], 0, 0, 0);
        if(2 + blinkFrame < 7 && pointerAnimating)
        {
            if(frameCounter++ >= 1)
            {
                frameCounter = 0;
                blinkFrame++;
            }
        } else
        {
            pointerAnimating = false;
            blinkFrame = 0;
            if(frameCounter++ > 10)
            {
                frameCounter = 0;
                pointerAnimating = true;
            }
        }
    }

    /**
     * Opens the pointed cell: cellDone records it by cell and cellMarked records its prize as
     * seen.
     */
    private void selectCell()
    {
        frameCounter = 0;
        prizeSlideOffset = 0;
        cellDone[cellLayout[pointerRow][pointerCol] - 1] = true;
        cellMarked[boxPrizeIndexes[cellLayout[pointerRow][pointerCol] - 1]] = true;
        // First pick of a round: ownPrizeIndex records the bonus value and ownBoxNumber records the
        // 1-based cell number. "%N" in the message is replaced by that cell number.
        if(ownPrizeIndex == -1)
        {
            setScreen(4);
            ownPrizeIndex = boxPrizeIndexes[cellLayout[pointerRow][pointerCol] - 1];
            ownBoxNumber = cellLayout[pointerRow][pointerCol];
            messageLines = null;
            // One of six claim messages, 83..88, is chosen at random and kept in lastRow.
            lastRow = Math.abs(random.nextInt() % 6);
            setMessage(-1, joinStrings((new StringBuffer()).append(strings[81]).append(" ").append(strings[82]).append("^").append(strings[83 + lastRow]).toString(), "%N", String.valueOf(cellLayout[pointerRow][pointerCol])), 120, 2);
            frameCounter = 0;
            // After the claim, the pointer moves to a random unopened cell for the next pick.
            resetRound();
            return;
        }
        linesPerPage = 2;
        typingSteps = 0;
        drawTick = 0;
        if(roundNumber < boxesPerRound.length)
        {
            // boxesLeftInRound counts down picks in the current schedule stage. When it drops below
            // 1, it reloads from the next boxesPerRound entry and marks finalRound. Once
            // roundNumber reaches the end of the schedule, picks only mark cells.
            boxesLeftInRound--;
            int j = boxPrizeIndexes[cellLayout[pointerRow][pointerCol] - 1];
            if(boxesLeftInRound < 1)
            {
                boxesLeftInRound = boxesPerRound[roundNumber];
                roundNumber++;
                finalRound = true;
            } else
            {
                finalRound = false;
                openText = (new StringBuffer()).append(strings[76]).append(" ").append(boxesLeftInRound).append(" ").append(strings[boxesLeftInRound <= 1 ? 78 : 77]).toString();
                openTextWidth = font.stringWidth(openText);
            }
            // Prize indices 0 and 1 are the two lowest values and 18 and 19 the two highest;
            // opening one of them leads to the special scene (state 7) before the game goes on.
            if(j == 0 || j == 1 || j == 18 || j == 19)
            {
                // The animation is loaded here only if it has been released since the game loading
                // step.
                if(topPrizeLostAnim == null)
                {
                    loadResource("/s");
                    topPrizeLostAnim = createFont(0, 0, null);
                    clearTable();
                }
                BitmapFont.animPlaying = false;
                int k = 0;
                setScreen(7);
                // Only the top prize moves the animation's first frame to (64, 95) through
                // setFrameAt.
                if(j == 19)
                    topPrizeLostAnim.setFrameAt(0, 64, 95);
                // Indices 18 and 19 share messages 177..180, index 0 uses 181..183 and index 1
                // uses 184..186.
                if(j >= 18)
                    k = 177 + Math.abs(random.nextInt() % 4);
                else
                if(j == 0)
                    k = 181 + Math.abs(random.nextInt() % 3);
                else
                if(j == 1)
                    k = 184 + Math.abs(random.nextInt() % 3);
                setMessage(k, "", 120, -1);
                return;
            }
            // Every other prize goes to the ladder view, which then animates the revealed entry.
            setScreen(3);
        }
    }

    /**
     * Restarts the pointer sweep so it shows at once on the new cell.
     */
    private void resetAnim()
    {
        blinkFrame = 0;
        pointerAnimating = true;
        frameCounter = 0;
        needsRedraw = true;
    }

    /**
     * Moves the pointer along its row, wrapping at both ends and skipping opened cells by
     * recursing in the same direction. If every other cell in the row is opened, it wraps back to
     * the starting cell, which previousPointerRow/Col still name, so the row change below applies.
     */
    private void moveCursorCol(int i)
    {
        resetAnim();
        if(pointerCol + i > cellLayout[pointerRow].length - 1)
            pointerCol = 0;
        else
        if(pointerCol + i < 0)
            pointerCol = cellLayout[pointerRow].length - 1;
        else
            pointerCol += i;
        if(cellDone[cellLayout[pointerRow][pointerCol] - 1])
        {
            moveCursorCol(i);
            return;
        }
        // The pointer may not rest on the cell at previousPointerRow/previousPointerCol, so it
        // moves on to another row instead.
        if(previousPointerRow == pointerRow && previousPointerCol == pointerCol)
            moveCursorRow(i);
    }

    private void moveCursorRow(int i)
    {
        resetAnim();
        // The horizontal reference is the cell at previousPointerRow/previousPointerCol, not the
        // row being left.
        int j = cellPixelX[cellLayout[previousPointerRow][previousPointerCol] - 1];
        // The row index wraps, so moving up from the top row lands on the bottom row.
        if(pointerRow + i > rowCount - 1)
            pointerRow = 0;
        else
        if(pointerRow + i < 0)
            pointerRow = rowCount - 1;
        else
            pointerRow += i;
        // A row without a free cell is skipped by recursing in the same direction; pointerCol is
        // first clamped into that row so later lookups stay in range.
        if(!rowHasFree())
        {
            pointerCol = cellLayout[pointerRow].length - 1;
            if(previousPointerCol < pointerCol)
                pointerCol = previousPointerCol;
            moveCursorRow(i);
            return;
        }
        // Starting from maxSpan means the first free cell found always beats the initial bound.
        int k = maxSpan;
        // Pick the free cell in the new row closest horizontally to the previous cursor.
        for(int l = cellLayout[pointerRow].length - 1; l >= 0; l--)
        {
            if(Math.abs(j - cellPixelX[cellLayout[pointerRow][l] - 1]) < k && !cellDone[cellLayout[pointerRow][l] - 1])
            {
                k = Math.abs(j - cellPixelX[cellLayout[pointerRow][l] - 1]);
                pointerCol = l;
            }
        }

    }

    /**
     * True when the pointer row still holds an unopened cell.
     */
    private boolean rowHasFree()
    {
        for(int i = 0; i < cellLayout[pointerRow].length; i++)
            if(!cellDone[cellLayout[pointerRow][i] - 1])
                return true;

        return false;
    }

    /**
     * Chooses a row uniformly and then a column in it, so the single cell of the top row comes up
     * more often than others. It loops until it hits an unopened cell, so callers need one to
     * exist.
     */
    private void pickRandomSlot() {
        int row = 0;
        int col = 0;

        do {
            row = Math.abs(random.nextInt() % cellLayout.length);
            col = Math.abs(random.nextInt() % cellLayout[row].length);
        }
        while (cellDone[cellLayout[row][col] - 1]);

        pointerRow = row;
        pointerCol = col;
    }

    public final int countRemainingBoxes() {
        // The player's own box is marked done when claimed, so this count excludes it; callers add
        // 1 to include it.
        int count = 0;

        // Counting down means lowestUnopenedBox ends on the lowest unopened index. If every cell is
        // done it keeps its old value and the count is 0.
        for (int i = 19; i >= 0; i--) {
            if (!cellDone[i]) {
                lowestUnopenedBox = i;
                count++;
            }
        }
        return count;
    }

    // The offer is the average of the unopened prizes, scaled by the percentage for this round.
    public final int computeBankerOffer() {
        // remaining includes the player's own box.
        int remaining = countRemainingBoxes() + 1;
        // Values are in pence: indices from 3 hold pounds and are multiplied by 100, and the own
        // box counts whatever it holds.
        long total = ownPrizeIndex > 2
                ? (long) (cellPoints[Math.abs(ownPrizeIndex)] * 100 / remaining)
                : cellPoints[Math.abs(ownPrizeIndex)] / remaining;

        for (int i = 19; i >= 0; i--) {
            int value;
            if (i < 3) {
                value = cellPoints[i];
            } else {
                value = 100 * cellPoints[i];
            }
            // Only prizes not yet revealed are added, each divided by remaining first, so the
            // per-prize remainders are dropped.
            total += (long) (value * (cellMarked[i] ? 0 : 1) / remaining);
        }

        // Example with two boxes left, the player's holding index 19 and the other index 0: total
        // is 50000000 / 2 + 10 / 2 = 25000005, and at offerPercents[5] (90) the offer is 22500004,
        // rounded below to 22500000, shown as £225.000.
        long offer = total * offerPercents[bankerOfferCount] / 100L;
        bankerOfferCount++;

        // Offers above 100 pence are cut to whole pounds, so formatScore can show them without
        // losing pence.
        if (offer > 100L) {
            offer -= offer % 100L;
        }

        // A zero offer becomes 1 penny.
        if (offer == 0L) {
            offer = 1L;
        }
        // displayCoins keeps the highest offer of the game.
        if (displayCoins < offer) {
            displayCoins = (int) offer;
        }

        return (int) offer;
    }

    private void handleBoardKey() {
        // Keys are ignored until the board is fully drawn, while a box opens and while the round
        // banner slides.
        if (!boxOpening && !roundBannerSliding && boardPhase > 1) {
            // The old position is kept so drawCursor can erase the pointer from it.
            previousPointerRow = pointerRow;
            previousPointerCol = pointerCol;
            switch (keyCode) {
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
                    // After the claim, select opens the pointed box: boardPhase 3 makes drawBoard
                    // show the price box while drawPriceBox runs the opening, and track 10 plays.
                    if (ownPrizeIndex != -1) {
                        boxOpening = true;
                        boxOpenFrame = 0;
                        frameCounter = 0;
                        boardPhase = 3;
                        ladderMode = 1;
                        // cellLayout values are 1-based, so 1 is subtracted before looking up
                        // boxPrizeIndexes.
                        pendingIndex = boxPrizeIndexes[cellLayout[pointerRow][pointerCol] - 1];
                        playTrack(10);
                    } else {
                        // Before the claim, select takes the pointed box as the player's own, adds
                        // the box-claim layer (bit 32) to the host animation and stops the music
                        // for the claim message.
                        selectCell();
                        animMask |= 0x20;
                        dirty = true;
                        firstRun = true;
                        stopTrack();
                    }
                    // The position is recorded again after the action so the next frame does not
                    // erase the cell just acted on.
                    previousPointerRow = pointerRow;
                    previousPointerCol = pointerCol;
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
                    // Key 19 shows the ladder with no highlighted entry.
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

    /**
     * Mode 1 redraws the whole ladder every frame; mode 2 draws it once on a full redraw and then
     * animates only the revealed entry.
     */
    private void paintLadder(Graphics g) {
        if (ladderMode == 1) {
            clearScreen(g);
            paintPrizeLadder(g);
        }
        if (ladderMode == 2) {
            if (dirty) {
                clearScreen(g);
                paintPrizeLadder(g);
                firstRun = false;
                dirty = false;
            }
            paintPrizeHighlight(g);
            needsRedraw = true;
        }
    }

    /**
     * Draws prize indices 0..9 in the left column and 10..19 in the right, 11 pixels apart from y
     * 3. Revealed prizes other than the player's own are shifted 48 pixels off screen so only a
     * sliver remains.
     */
    private void paintPrizeLadder(Graphics g) {
        int baseY = 3;
        drawHud(g);
        for (int row = 0; row < 10; row++) {
            try {
                int x1 = 0;
                // The entry being revealed is skipped and its y kept in highlightY, so
                // paintPrizeHighlight can draw and slide it.
                if (row != pendingIndex) {
                    if (cellMarked[row] && row != ownPrizeIndex) {
                        x1 = -48;
                    }
                    String labelLeft;
                    if (row < 3) {
                        labelLeft = cellPoints[row] + "P";
                    } else {
                        labelLeft = "\u00a3" + cellPoints[row];
                    }
                    drawLadderEntry(g, row, row, x1, baseY, x1 + 53 - 2, labelLeft, 0);
                }
                else {
                    highlightY = baseY;
                }
                int x2 = 128;
                if (row + 10 != pendingIndex) {
                    if (cellMarked[row + 10] && row + 10 != ownPrizeIndex) {
                        x2 = 176;
                    }
                    drawLadderEntry(g, row + 10, row + 10, x2, baseY, x2 - 53 + 2,
                            "\u00a3" + cellPoints[row + 10], 1);
                }
                else {
                    highlightY = baseY;
                }
                baseY += 11;
            }
            catch (Exception ex) {}
        }

        // While a box opens, the first full draw switches to mode 2 so later frames animate the
        // highlight; softkeys are drawn only while the ladder is browsed from the board.
        if (boardPhase != 2 && boardPhase != 1) {
            if (boardPhase == 3) {
                ladderMode = 2;
                needsRedraw = true;
            }
            return;
        }
        drawSoftkeyLabels(g, 40, 35);
    }

    /**
     * Draws frameW nested white rectangles, each one pixel inside the last.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, int frameW) {
        g.setColor(16777215);
        for (int i = 0; i < frameW; i++) {
            g.drawRect(x + i, y + i, w - 2 * i, h - 2 * i);
        }
    }

    private void drawBlink(Graphics g, int x, int y) {
        // The outline shows on flash steps 0, 2 and 4, so the entry blinks three times before the
        // slide starts.
        if (getFlashStep() <= 5 && getFlashStep() % 2 == 0) {
            drawFrame(g, x, y, 52, 8, 1);
        }
    }

    private int getFlashStep() {
        return flashStep;
    }

    /**
     * Redraws only the revealed entry: the strip under it is restored, then the entry is drawn
     * moved by prizeSlideOffset, clamped at 48 to match the shift of revealed prizes.
     */
    private void paintPrizeHighlight(Graphics g) {
        int index = pendingIndex;
        int x1 = prizeSlideOffset;
        if (x1 > 48) {
            x1 = 48;
        }
        // Left entries slide left and right entries slide right, towards the screen edge they
        // belong to.
        if (pendingIndex < 10) {
            String labelLeft;
            if (pendingIndex < 3) {
                labelLeft = cellPoints[pendingIndex] + "P";
            } else {
                labelLeft = "\u00a3" + cellPoints[pendingIndex];
            }
            g.setClip(0, highlightY, 53, 9);
            clearScreen(g);
            drawHud(g);
            g.setClip(0, 0, 128, 128);
            drawLadderEntry(g, pendingIndex, index, -x1, highlightY, -x1 + 53 - 2, labelLeft, 0);
            drawBlink(g, -x1, highlightY);
            return;
        }
        String labelRight = "\u00a3" + cellPoints[pendingIndex];
        g.setClip(75, highlightY, 53, 9);
        clearScreen(g);
        drawHud(g);
        g.setClip(0, 0, 128, 128);
        drawLadderEntry(g, pendingIndex, index, 128 + x1, highlightY, 128 + x1 - 53 + 2, labelRight, 1);
        drawBlink(g, 75 + x1, highlightY);
    }

    /**
     * Left entries use tile 0 with the given flip; right entries use tile 1 below index 15 and
     * tile 2 from 15, drawn from x - 53. A string from prizeLabelStringIds replaces the number
     * where one is set.
     */
    private void drawLadderEntry(Graphics g, int i, int index, int x, int y, int textX, String label, int flip) {
        if (i < 10) {
            ladderEntryTiles.drawTile(g, 0, 0, x, y, flip, 0, 0);
        } else {
            ladderEntryTiles.drawTile(g, 0, i < 15 ? 1 : 2, x - 53, y, 0, 0, 0);
        }
        String s = formatNumber(label);
        if (prizeLabelStringIds[i] != -1) {
            String txt = strings[prizeLabelStringIds[i]];
            int tx = i < 10 ? textX - font.stringWidth(txt) : textX - font.stringWidth(txt);
            font.drawString(g, txt, tx, y - 1 + 4 - 2);
            return;
        }
        // Left labels are right-aligned at textX and right labels start at textX.
        int tx = i < 10 ? textX - labelFont.stringWidth(s) : textX;
        labelFont.drawString(g, s, tx, y + 4 - 3 + 0);
    }

    /**
     * Builds the round-end message from strings 89 and 90 plus a reveal line, with "%N" replaced
     * by the number of boxes opened besides the player's own.
     */
    private void showBoxesLeft() {
        int remaining = countRemainingBoxes() + 1;
        String msg = strings[89] + strings[90] + "^" + pickRevealLine();

        // Example: after the claim and five picks, 14 boxes are unopened, so remaining is 15 and
        // "%N" becomes 5.
        setMessage(-1, joinStrings(msg, "%N", (20 - remaining) + ""), 120, 2);
        smallPrizeOpened = false;
        bigPrizeOpened = false;
    }

    private void updateLadder() {
        if (ladderMode == 2) {
            // The entry blinks first. flashStep rises every fourth frame because frameCounter++ >
            // 2 is true only when the counter is already 3.
            if (flashStep > 5) {
                if (prizeSlideOffset < 48) {
                    prizeSlideOffset += 5;
                    frameCounter = 0;
                }
                else if (frameCounter++ > 10) {
                    // The slide is done; highlight state is reset for the next reveal.
                    prizeSlideOffset = 0;
                    frameCounter = 0;
                    highlightY = 0;
                    flashStep = 0;
                    // After a normal pick the board resumes; after the last pick of a round the
                    // deal dialog starts at phase 2, showing the round-end message.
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
                        dealPhase = 2;
                        // Computing the offer here also moves bankerOfferCount on by one.
                        coins = computeBankerOffer();
                    }
                }
            }
            else if (frameCounter++ > 2) {
                flashStep++;
                frameCounter = 0;
            }
        }
    }

    private void resetRound() {
        boxOpenFrame = 0;
        boxNumberFrameOffset = 0;
        pickRandomSlot();
    }

    private void handleLadderKey() {
        // In mode 2 only a select key acts; in mode 1 only key 19 leaves.
        if (ladderMode == 2) {
            if (keyCode == 6 || keyCode == 17) {
                // Setting flashStep to 6 skips the rest of the blinking and starts the slide at
                // once.
                flashStep = 6;
            }
        } else if (ladderMode == 1 && keyCode == 19) {
            frameCounter = 0;
            highlightY = 0;
            // Browsing from an offer (phase 8 or 10) returns to the deal dialog; browsing from the
            // board returns to a full board redraw.
            if (dealPhase == 8 || dealPhase == 10) {
                setScreen(4);
                return;
            }
            if (boardPhase == 2 || boardPhase == 1) {
                setScreen(2);
                boardPhase = 1;
            }
        }
    }

    /**
     * Draws the deal dialog for the current dealPhase. Phases 1 to 7 show the host, the banker
     * call and the offer reveal, phase 8 the accept/continue buttons, 9 the end message and 10 the
     * swap choice.
     */
    private void paintDeal(Graphics g) {
        // The overlay is loaded here if the game path arrived without it.
        if (sceneOverlaySprite == null) {
            loadResource("/ab");
            sceneOverlaySprite = createFont(0, 0, null);
            clearTable();
        }
        // A full redraw shows the backdrop with the player's box at (94, 100); phase 8 keeps dirty
        // set so its own block can draw the offer panel.
        if (dirty) {
            drawBackdrop(g);
            boxSprites.drawSprite(g, 8 + (ownBoxNumber - 1), 94, 100, 0, 0, 0);
            if (dealPhase != 8) {
                dirty = false;
            }
            if (dealPhase == 5 || dealPhase == 7) {
                animIndex = 0;
            }
            if (dealPhase != 5) {
                hostSprites.drawSprite(g, 0, 64, 70, 0, 0, 0);
                hostSprites.drawSprite(g, 13, 64, 70, 0, 0, 0);
            }
            if (dealPhase == 9) {
                drawSoftkeyLabels(g, 38, 37);
            }
        }
        // Phases 1 and 2 run the host typing the current message page; updateState turns pages.
        if (dealPhase == 1 || dealPhase == 2) {
            confirmReady = false;
            paintEffects(g);
            drawSoftkeyLabels(g, 38, 37);
        }
        else if (dealPhase == 3) {
            paintEffects(g);
            firstRun = false;
            // animMask 64 is set by animateBankerCallStart when the call sequence ends, which
            // starts the banker's message.
            if (animMask == 64) {
                showBankerIntro();
            }
            needsRedraw = true;
        }
        else if (dealPhase == 5) {
            confirmReady = true;
            // On the first frame of phase 5, the host is snapped to the last call frame, including
            // in the softkey strip, so later frames only animate the typing.
            if (animIndex != bankerCallFrames.length - 1) {
                hostSprites.drawSprite(g, bankerCallFrames[bankerCallFrames.length - 1], 64, 70, 0, 0, 0);
                animIndex = bankerCallFrames.length - 1;
                g.setClip(0, 120, 128, 8);
                restoreBackground(g);
                hostSprites.drawSprite(g, bankerCallFrames[bankerCallFrames.length - 1], 64, 70, 0, 0, 0);
                drawSoftkeyLabels(g, 38, 37);
                g.setClip(0, 0, 128, 128);
                firstRun = true;
            }
            paintEffects(g);
            // The arrow animation starts only after linesPerPage ticks and changes frame every 5
            // frames, looping through 4 frames.
            if (typingSteps >= linesPerPage && frameCounter % 5 == 0) {
                hostSprites.drawTile(g, 14, (frameCounter / 5) % 4, 64, 70, 0, 0, 0);
            }
        }
        else if (dealPhase == 4) {
            firstRun = false;
            // On the first frame of phase 4, the message panel and the softkey labels are erased
            // while the call-end animation plays.
            if (animIndex == 0) {
                g.setClip(bannerX - 2, 1, messagePanelWidth + 4, 34);
                restoreBackground(g);
                hostSprites.drawSprite(g, 0, 64, 70, 0, 0, 0);
                g.setClip(0, 0, 128, 128);
                g.setClip(0, 120, 128, 8);
                restoreBackground(g);
                drawSoftkeyLabels(g, 40, 40);
                g.setClip(0, 0, 128, 128);
            }
            paintEffects(g);
            // animateBankerCallEnd sets animMask back to 1 when the sequence ends, which moves on
            // to the offer reveal (7) or the swap offer (10).
            if (animMask == 1) {
                dirty = true;
                if (swapOfferDue) {
                    startSwapOffer();
                }
                else {
                    setMessage(122, "^" + strings[123], 120, -1);
                    dealPhase = 7;
                }
                animIndex = 0;
                animMask = 1;
            }
            needsRedraw = true;
        }
        else if (dealPhase == 7) {
            if (animIndex == 0) {
                drawSoftkeyLabels(g, 38, 40);
            }
            paintEffects(g);
            // From offerRevealStep 1 the offer is drawn; the panel under it is restored when the
            // reveal begins or firstRun asks for it.
            if (offerRevealStep >= 1) {
                if (offerLastCharIndex == 0 || firstRun) {
                    firstRun = false;
                    g.setClip(bannerX - 2, -5, messagePanelWidth + 4, 34);
                    restoreBackground(g);
                    g.setClip(0, 0, 128, 128);
                    drawFrame(g, 4, 0, 120, 30);
                }
                // formatScore gives pence or pounds, formatNumber adds dots and formatCurrency
                // rewrites pence as £0,xx; 2500000 pence becomes "£25000" and then "£25.000".
                String formatted = formatCurrency(formatNumber(formatScore(coins)));
                int width = offerDigitFont.stringWidth(formatted);
                // updateState reads offerLastCharIndex to know when every character has been
                // revealed.
                offerLastCharIndex = formatted.length() - 1;
                int x = (128 - width) >> 1;
                // Draw the offer one character at a time, up to the characters revealed so far.
                for (int i = 0; i <= offerCharsShown; i++) {
                    String text = "" + formatted.charAt(i);
                    int charWidth = offerDigitFont.stringWidth(text);
                    offerDigitFont.drawString(g, text, x, 10);
                    x += charWidth;
                }
            }
        }
        else if (dealPhase == 9) {
            paintEffects(g);
            // Once a page is typed, the next page follows after 31 frames, and after the last page
            // showResult decides what comes next.
            if (typingSteps >= 2 * linesPerPage && frameCounter++ > 30) {
                frameCounter = 0;
                if (!advancePage()) {
                    showResult();
                }
            }
            needsRedraw = true;
        }
        else if (dealPhase == 8) {
            // The offer panel with the amount and the two buttons is drawn once; later frames only
            // repaint the buttons.
            if (dirty) {
                setInputDelay(3);
                g.setColor(palette[10]);
                g.fillRect(4, 2, 117, 25);
                bankerOfferSprites.drawSprite(g, 0, 4, 2, 0, 0, 0);
                String s = formatNumber(formatScore(coins));
                mediumFont.drawString(g, s, 117 - mediumFont.stringWidth(s), 11);
                bankerOfferSprites.drawSprite(g, 7, 51, 82, 0, 0, 0);
                bankerOfferSprites.drawSprite(g, 14, 56, 66, 0, 0, 0);
                drawSoftkeyLabels(g, 38, 39);
                firstRun = false;
                dirty = false;
            }
            drawFooterPair(g);
            pulseShade = cycleBlink(pulseShade);
            // inputEnabled set highlights the right button, whose choice continues the game;
            // cleared highlights the left one, whose choice takes the offer.
            if (inputEnabled) {
                g.setColor(palette[1]);
                g.fillRect(4, 65, 49, 12);
                // With pulseShade between 1 and 5, the selected button uses palette 5 to 9 and
                // the other button uses palette 0 to 4.
                g.setColor(palette[pulseShade + 5 - 1]);
                g.fillRect(75, 65, 49, 12);
                if (!fading) {
                    g.setColor(palette[pulseShade + 5 - 1]);
                    g.fillRect(75, 65, 49, 12);
                }
                else {
                    // While fading, the selected button switches between colorTable 12 and 23
                    // for blink counts 0 to 5. After that the dialog moves to state 9.
                    if (flashStep <= 5) {
                        int fillClr = 23;
                        if (flashStep % 2 == 0) {
                            fillClr = 12;
                        }
                        g.setColor(colorTable[fillClr]);
                        g.fillRect(75, 65, 49, 12);
                    }
                    else {
                        // After six blink steps the fade ends and the dialog shows an end line in
                        // phase 9.
                        dealPhase = 9;
                        frameCounter = 0;
                        dirty = true;
                        setMessage(-1, pickEndLine(), 120, -1);
                    }
                    if (frameCounter++ > 2) {
                        flashStep++;
                        frameCounter = 0;
                    }
                    animTick = 0;
                    needsRedraw = true;
                }
                // Button sprites: the selected one uses the frame animated by animTick.
                bankerOfferSprites.drawSprite(g, 3, 0, 64, 0, 0, 0);
                bankerOfferSprites.drawSprite(g, 5 + animTick, 73, 64, 0, 0, 0);
            }
            else {
                g.setColor(palette[7]);
                g.fillRect(75, 65, 49, 12);
                g.setColor(palette[pulseShade - 1]);
                g.fillRect(4, 65, 49, 12);
                bankerOfferSprites.drawSprite(g, 1 + animTick, 0, 64, 0, 0, 0);
                bankerOfferSprites.drawSprite(g, 4, 73, 64, 0, 0, 0);
            }
            // Track 2 restarts here unless a fade is running, the dialog is in phase 10 or track
            // 7, started by the choice, plays.
            if (currentTrack != 2 && !fading && dealPhase != 10 && currentTrack != 7) {
                playTrack(2);
            }
        }
        else if (dealPhase == 10) {
            // Phase 10 uses the same layout as phase 8 with narrower buttons: the right one keeps
            // the player's box and the left one takes the last other box.
            pulseShade = cycleBlink(pulseShade);
            paintEffects(g);
            drawFooterPair(g);
            if (inputEnabled) {
                g.setColor(palette[1]);
                g.fillRect(4, 65, 42, 12);
                g.setColor(palette[pulseShade + 5 - 1]);
                g.fillRect(82, 65, 42, 12);
                bankerOfferSprites.drawSprite(g, 10, 0, 64, 0, 0, 0);
                bankerOfferSprites.drawSprite(g, 12 + animTick, 80, 64, 0, 0, 0);
            }
            else {
                g.setColor(palette[7]);
                g.fillRect(82, 65, 42, 12);
                g.setColor(palette[pulseShade - 1]);
                g.fillRect(4, 65, 42, 12);
                bankerOfferSprites.drawSprite(g, 8 + animTick, 0, 64, 0, 0, 0);
                bankerOfferSprites.drawSprite(g, 11, 80, 64, 0, 0, 0);
            }
            bankerOfferSprites.drawSprite(g, 14, 56, 66, 0, 0, 0);
            drawSoftkeyLabels(g, 38, 39);
        }
        // The host blink runs in every phase.
        drawBlink(g);
    }

    /**
     * Deal backdrop: black, then the background and overlay sprites.
     */
    private void drawBackdrop(Graphics g) {
        clearScreen(g);
        backgroundSprite.drawSprite(g, 0, 64, 68, 0, 0, 0);
        sceneOverlaySprite.drawSprite(g, 0, 64, 64, 0, 0, 0);
    }

    /**
     * Restores two 16 by 10 areas at (23, 78) and (91, 78) before the buttons are repainted over
     * them.
     */
    private void drawFooterPair(Graphics g) {
        int w = 16;
        int h = 10;
        int cx = 91;
        int cy = 78;
        g.setClip(cx, cy, w, h);
        restoreBackground(g);
        g.setClip(0, 0, 128, 128);
        cx = 23;
        g.setClip(cx, cy, w, h);
        restoreBackground(g);
        g.setClip(0, 0, 128, 128);
    }

    private void startNextStage() {
        flashStep = 0;
        fading = false;
        // left counts the player's box plus the unopened others.
        int left = countRemainingBoxes() + 1;
        // With two boxes left, another banker call leads to the swap offer; otherwise the next
        // round begins.
        if (left == 2) {
            topPrizeLostAnim = null;
            dirty = true;
            swapOfferDue = true;
            startBankerCall();
            animIndex = 0;
            animMask = 8;
            needsRedraw = true;
        }
        else {
            endRound();
        }
    }

    /**
     * Starts the banker call animation and its track; paintDeal phase 3 waits for the call to
     * finish.
     */
    private void startBankerCall() {
        dealPhase = 3;
        playTrack(6);
    }

    /**
     * Resets the typing state and shows message 142 with the swap choice in phase 10.
     */
    private void startSwapOffer() {
        animMask = 1;
        frameCounter = 0;
        typingFrame = 0;
        typingSteps = 0;
        hostAnimTick = 0;
        dealPhase = 10;
        dirty = true;
        setMessage(142, "", 120, -1);
    }

    // Steps the blink frame up to 5 and back down to 1.
    private int cycleBlink(int startIndex) {
        // Callers store the result back in pulseShade, so the step and direction carry over
        // between frames.
        int result = startIndex;
        if (!blinkReverse) {
            // A frame that reaches 4 jumps to 5 and turns back, and 2 drops to 1. A frame at 1
            // stays at 1 for one more step, so 1 is shown twice per cycle. A start between 1 and 5
            // keeps the result between 1 and 5, which palette[pulseShade - 1] depends on.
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
        // drawTick moves forward by linesPerPage lines per page. For example, 7 lines at 2 per page
        // give starts 0, 2, 4 and 6, and then the round ends because 6 + 2 is not below 7.
        if (drawTick + linesPerPage < messageLines.length) {
            drawTick += linesPerPage;
            typingSteps = 0;
            firstRun = true;
        }
        else {
            idleTicks = 0;
            endRound();
        }
        needsRedraw = true;
    }

    /**
     * Pages the round-end message. A message of exactly 5 lines switches to 3 per page after the
     * first page and the panel grows to match; after the last page, the banker call starts.
     */
    private void nextPageOrFinish() {
        frameCounter = 0;
        if (drawTick + linesPerPage < messageLines.length) {
            typingSteps = 0;
            drawTick += linesPerPage;
            if (messageLines.length == 5) {
                linesPerPage = 3;
                messagePanelHeight = linesPerPage * 8 + 6;
                bannerY = 31 - messagePanelHeight - 1 - 2 + 2;
            }
            firstRun = true;
        }
        else {
            dirty = true;
            startBankerCall();
            animMask = 8;
        }
        needsRedraw = true;
    }

    /**
     * Shows one of the banker messages 113..119 one line per page in phase 5, with the music
     * stopped.
     */
    private void showBankerIntro() {
        frameCounter = 1;
        setMessage(113 + Math.abs(random.nextInt()) % 7, "", 120, 1);
        dealPhase = 5;
        stopTrack();
        animIndex = 0;
        needsRedraw = true;
    }

    private void endRound() {
        idleTicks = 0;
        animMask = 1;
        animIndex = 0;
        hostAnimTick = 0;
        // The banner slides in again before the next round; handleBoardKey ignores keys until it
        // stops.
        roundBannerSliding = true;
        boardPhase = 1;
        setScreen(2);
        // Strings 77 and 78 are the plural and singular forms, chosen by boxesLeftInRound. Strings
        // 80 and 79 are chosen the same way by roundNumber.
        openText = strings[76] + " " + boxesLeftInRound + " " + strings[boxesLeftInRound > 1 ? 77 : 78];
        openTextWidth = font.stringWidth(openText);
        // Starting at 138 puts the text past the 128-pixel screen edge. roundTextX also starts
        // off the left edge: widths 80 and 60 give -10 - 20 - 30 = -60.
        openTextX = 138;
        roundText = strings[75];
        roundText = joinStrings(roundText, "%N", roundNumber + "");
        roundText = joinStrings(roundText, "%S", "" + strings[roundNumber > 1 ? 80 : 79]);
        roundTextWidth = font.stringWidth(roundText);
        roundTextX = -10 - (openTextWidth - roundTextWidth) - roundTextWidth / 2;
        messageLines = null;
        animTick = 0;
        blinkFrame = 0;
        // The deal selection is reset to the right button for the next dialog.
        inputEnabled = true;
        dealPhase = 2;
        // Any running BitmapFont animation is stopped before the board returns.
        BitmapFont.animPlaying = false;
        needsRedraw = true;
    }

    private void startReveal() {
        if (ownPrizeIndex > 2) {
            // Like computeBankerOffer, prizes from index 3 are in pounds and are turned into pence.
            pendingPrize = cellPoints[ownPrizeIndex] * 100;
        } else {
            pendingPrize = cellPoints[ownPrizeIndex];
        }
        // The reveal clears the round flags and restarts the box animation for the player's own
        // box in state 9.
        swapOfferDue = false;
        finalRound = false;
        boxOpenFrame = 0;
        boxOpening = true;
        typingFrame = 0;
        typingSteps = 0;
        frameCounter = 0;
        setScreen(9);
        // finished tells paintFinalReveal to record the result once.
        finished = true;
        bankerOfferSprites = null;
        dealPhase = 1;
        frameCounter = 0;
    }

    /**
     * Per-frame timers of the deal dialog, chosen by dealPhase.
     */
    private void updateState() {
        if (dealPhase == 1) {
            // Phase 1 turns pages every 12 frames and starts track 0 on the second frame.
            if (frameCounter++ > 10) {
                nextQuestionPage();
            }
            // Setting idleTicks to 2 keeps this check from firing again once track 0 is current.
            if (idleTicks++ >= 1 && currentTrack != 0) {
                playTrack(0);
                idleTicks = 2;
                return;
            }
        } else if (dealPhase == 2) {
            // Phase 2 turns pages every 12 frames.
            if (frameCounter++ > 10) {
                nextPageOrFinish();
                return;
            }
        } else if (dealPhase == 5) {
            scrollText();
            return;
        } else if (dealPhase == 7) {
            // Moves offerRevealStep from 0 to 3 in turn. At 0, after 21 ticks it loads strings[124]
            // (123 + the new offerRevealStep). At 1, it resets the counters.
            if (offerRevealStep < 1) {
                if (frameCounter++ > 20) {
                    frameCounter = 1;
                    offerRevealStep++;
                    messageLines = null;
                    messageLines = bodyFont.wrapText(strings[123 + offerRevealStep], 120);
                    typingSteps = 0;
                    linesPerPage = messageLines.length;
                    needsRedraw = true;
                    return;
                }
            } else {
                // Step 1 only restarts the counters, so the characters begin on a fresh interval.
                if (offerRevealStep == 1) {
                    frameCounter = 1;
                    typingSteps = 0;
                    offerRevealStep++;
                    needsRedraw = true;
                    return;
                } else {
                    if (offerRevealStep == 2) {
                        // frameCounter restarts at 1, so a character appears every 10 frames.
                        if (frameCounter++ % 10 == 0) {
                            offerCharsShown++;
                            frameCounter = 1;
                            if (offerCharsShown > offerLastCharIndex) {
                                offerRevealStep++;
                                // Stepping back leaves offerCharsShown equal to offerLastCharIndex.
                                // For example, with offerLastCharIndex 3 it counts 1, 2, 3, reaches
                                // 4 and settles on 3.
                                offerCharsShown--;
                            }
                            needsRedraw = true;
                            return;
                        }
                    } else if (frameCounter++ % 10 == 0) {
                        // After the last character and one more interval, the dialog moves to the
                        // buttons of phase 8 with their sprites loaded.
                        offerCharsShown = 0;
                        offerRevealStep = 0;
                        offerLastCharIndex = 0;
                        dealPhase = 8;
                        dirty = true;
                        // As everywhere in this class, createFont is called between loadResource
                        // and clearTable.
                        loadResource("/bo");
                        bankerOfferSprites = createFont(0, 0, null);
                        // The offer digits font serves as mediumFont for the phase 8 amount.
                        mediumFont = offerDigitFont;
                        clearTable();
                        needsRedraw = true;
                        return;
                    }
                    return;
                }
            }
        } else if (dealPhase == 8) {
            pulseIndicator();
            return;
        } else if (dealPhase == 10) {
            toggleBlinkIndicator();
            return;
        }
    }

    /**
     * Key handling of the deal dialog, chosen by dealPhase.
     */
    private void handleKeyPress() {
        if (dealPhase == 1) {
            if (keyCode == 18) {
                onSoftKeyLeft();
                return;
            } else if (keyCode == 17 || keyCode == 6) {
                nextQuestionPage();
                return;
            } else if (keyCode == 19) {
                endRound();
                return;
            }
        } else if (dealPhase == 2) {
            if (keyCode == 18) {
                onSoftKeyLeft();
                return;
            } else if (keyCode == 17 || keyCode == 6) {
                nextPageOrFinish();
                return;
            } else if (keyCode == 19) {
                dirty = true;
                startBankerCall();
                animMask = 8;
                needsRedraw = true;
                return;
            }
        } else if (dealPhase == 3) {
            // In phase 3, keypad 5 skips the banker call animation and shows the banker's message
            // at once.
            if (keyCode == 6) {
                showBankerIntro();
                animMask = 64;
                dirty = true;
                BitmapFont.animPlaying = false;
                return;
            }
        } else if (dealPhase == 4) {
            // In phase 4, keypad 5 skips the call-end animation the same way paintDeal's phase 4
            // would end it.
            if (keyCode == 6) {
                if (swapOfferDue) {
                    startSwapOffer();
                } else {
                    setMessage(122, new StringBuffer().append("^").append(strings[123]).toString(), 120, -1);
                    dealPhase = 7;
                }
                animIndex = 0;
                animMask = 1;
                dirty = true;
                return;
            }
        } else if (dealPhase == 5) {
            if (confirmReady) {
                if (keyCode == 18) {
                    onSoftKeyLeft();
                    return;
                } else if (keyCode == 19) {
                    // Key 19 skips the message: drawTick past the end and frameCounter 21 make
                    // scrollText move to phase 4 at once.
                    drawTick = messageLines.length + 1;
                    frameCounter = 21;
                    scrollText();
                    return;
                } else if (keyCode == 6 || keyCode == 17) {
                    // A select key skips the 21-frame wait of the current page.
                    frameCounter = 21;
                    scrollText();
                    return;
                }
            }
        } else if (dealPhase == 7) {
            if (keyCode == 18) {
                onSoftKeyLeft();
                return;
            }
        } else if (dealPhase == 8) {
            // Keys are ignored while the chosen button fades.
            if (!fading) {
                selectOption();
                return;
            }
        } else {
            if (dealPhase == 10) {
                confirmOption();
                return;
            }

            if (dealPhase == 9) {
                if (keyCode == 18) {
                    onSoftKeyLeft();
                    return;
                }
                if (keyCode == 19 || keyCode == 6 || keyCode == 17) {
                    // A key in phase 9 turns the page at once, and after the last page showResult
                    // follows.
                    if (!advancePage()) {
                        showResult();
                    }
                    return;
                }
            }

        }
    }

    /**
     * finished is read later by paintFinalReveal to record the round once.
     */
    private void showResult() {
        // A taken deal goes straight to the final reveal; otherwise play continues through
        // startNextStage.
        frameCounter = 0;
        if (dealTaken) {
            topPrizeLostAnim = null;
            frameCounter = 0;
            typingSteps = 0;
            typingFrame = 0;
            setScreen(9);
            finished = true;
        } else {
            startNextStage();
        }
    }

    private void scrollText() {
        // drawTick is the first visible line and linesPerPage the number shown. After the first
        // full window, pages move one line at a time; once the last window has been shown for 21
        // ticks, the state moves to 4.
        if (drawTick + linesPerPage < messageLines.length) {
            if (frameCounter++ > 20) {
                drawTick += linesPerPage;
                frameCounter = 0;
                animMask = 64;
                typingSteps = 0;
                linesPerPage = 1;
                needsRedraw = true;
                firstRun = true;
                return;
            }
        } else if (frameCounter++ > 20) {
            frameCounter = 0;
            needsRedraw = true;
            dealPhase = 4;
            animIndex = 0;
            animMask = 16;
        }
    }

    /**
     * Toggles animTick every five frames to animate the selected button in phase 8.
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
        // Left and right keys (keypad 4 and 6, or codes 15 and 16) fall through to the flip below.
        if (keyCode != 5 && keyCode != 7 && keyCode != 15 && keyCode != 16) {
            if (keyCode == 19) {
                frameCounter = 0;
                setScreen(3);
                boardPhase = 2;
                ladderMode = 1;
                return;
            } else if (keyCode == 18) {
                onSoftKeyLeft();
                return;
            } else {
                if (keyCode == 17 || keyCode == 6) {
                    // The right button starts the fade and track 7; paintDeal then blinks the
                    // button and moves to phase 9.
                    if (inputEnabled) {
                        // typingSteps is set so the message counts as typed and phase 9 can turn
                        // pages right away.
                        fading = true;
                        needsRedraw = true;
                        frameCounter = 0;
                        // Two typingSteps steps per line, the same unit advanceTyping counts in.
                        typingSteps = 2 * messageLines.length;
                        if (currentTrack != 7) {
                            playTrack(7);
                            return;
                        }
                    } else {
                        topPrizeLostAnim = null;
                        // This branch keeps the current coins as the prize, marks dealTaken
                        // and goes to state 9 with the prize message.
                        pendingPrize = coins;
                        dealTaken = true;
                        boxOpenFrame = 0;
                        frameCounter = 0;
                        dealPhase = 1;
                        bankerOfferSprites = null;
                        boxOpening = true;
                        dealPhase = 9;
                        frameCounter = 0;
                        dirty = true;
                        setMessage(-1, pickEndLine(), 120, -1);
                        if (currentTrack != 8) {
                            playTrack(8);
                        }
                    }
                }
                return;
            }
        }
        // Flips the selected button.
        inputEnabled = !inputEnabled;
    }

    /**
     * Toggles animTick every five calls of hostAnimTick, animating the selected button in phase
     * 10.
     */
    private void toggleBlinkIndicator() {
        if (hostAnimTick++ > 3) {
            hostAnimTick = 0;
            if (animTick == 0) {
                animTick = 1;
            } else {
                animTick = 0;
            }
            needsRedraw = true;
        }
    }

    /**
     * Handles the swap choice: left and right flip the selection, 19 shows the ladder, 18 opens
     * the menu and a select key starts the final reveal.
     */
    private void confirmOption() {
        needsRedraw = true;
        if (keyCode != 5 && keyCode != 7 && keyCode != 15 && keyCode != 16) {
            // Key 19 shows the ladder; handleLadderKey returns to phase 10 because dealPhase is
            // still 10.
            if (keyCode == 19) {
                frameCounter = 0;
                boardPhase = 2;
                setScreen(3);
                ladderMode = 1;
                dirty = true;
                firstRun = true;
                return;
            } else if (keyCode == 18) {
                onSoftKeyLeft();
                return;
            } else if (keyCode == 17 || keyCode == 6) {
                if (!inputEnabled) {
                    // Picking with inputEnabled off takes the bonus at lowestUnopenedBox and the
                    // avatar that goes with it before continuing.
                    ownPrizeIndex = boxPrizeIndexes[lowestUnopenedBox];
                    ownBoxNumber = lowestUnopenedBox + 1;
                    startReveal();
                } else {
                    startReveal();
                }
                return;
            }
        } else {
            inputEnabled = !inputEnabled;
        }
    }

    /**
     * Draws each host animation layer whose bit is set in animMask, each inside its own clip after
     * restoring the backdrop there, and advances that layer's sequence.
     */
    public final void paintEffects(Graphics graphics) {
        // Bit 128 is set when a game starts and turns into plain typing on the first draw.
        if ((animMask & 128) != 0) {
            animMask = 1;
            needsRedraw = true;
        }

        // The gesture layer plays gestureFrames once and then animateHostGesture drops the mask
        // back to typing.
        if ((animMask & 2) != 0) {
            graphics.setClip(32, 48, 60, 62);
            drawSceneBackdrop(graphics);
            // gestureFrames holds the frame numbers here, and gestureDelays holds their timings.
            // Both are indexed by animIndex, so they must stay the same length.
            hostSprites.drawSprite(graphics, gestureFrames[animIndex], 64, 70, 0, 0, 0);
            animateHostGesture();
            graphics.setClip(0, 0, 128, 128);
        }

        // The loop layer repeats until another method replaces the mask.
        if ((animMask & 4) != 0) {
            graphics.setClip(32, 48, 60, 62);
            drawSceneBackdrop(graphics);
            hostSprites.drawSprite(graphics, hostLoopFrames[animIndex], 64, 70, 0, 0, 0);
            animateHostLoop();
            graphics.setClip(0, 0, 128, 128);
        }
        if ((animMask & 32) != 0) {
            // hostAnimTick is shared by all the sequences and by toggleBlinkIndicator. This layer
            // is only redrawn on the call right after a frame step, when the counter is back at 0.
            if (hostAnimTick == 0) {
                graphics.setClip(48, 98, 110, 78);
                drawSceneBackdrop(graphics);
                hostSprites.drawSprite(graphics, 13, 64, 70, 0, 0, 0);
                // ownBoxNumber is lowestUnopenedBox + 1 (set in confirmOption), so
                // lowestUnopenedBox 0 draws frame 8.
                boxSprites.drawSprite(graphics, 8 + (ownBoxNumber - 1), 94, 100, 0, 0, 0);
                hostSprites.drawSprite(graphics, boxClaimFrames[animIndex], 64, 70, 0, 0, 0);
                graphics.setClip(0, 0, 128, 128);
            }

            animateBoxClaimed();
        }

        // Bits 1 and 64 draw the same typing tile; 64 also tells paintDeal that the banker call
        // has ended.
        if ((animMask & 1) != 0) {
            graphics.setClip(50, 41, 18, 13);
            hostSprites.drawTile(graphics, 14, typingFrame, 64, 70, 0, 0, 0);
            advanceTyping();
            graphics.setClip(0, 0, 128, 128);
        }

        if ((animMask & 64) != 0) {
            graphics.setClip(50, 41, 18, 13);
            hostSprites.drawTile(graphics, 14, typingFrame, 64, 70, 0, 0, 0);
            advanceTyping();
            graphics.setClip(0, 0, 128, 128);
        }

        // The call-start layer holds its last frame and then hands over to bit 64.
        if ((animMask & 8) != 0) {
            graphics.setClip(14, 30, 78, 90);
            drawSceneBackdrop(graphics);
            hostSprites.drawSprite(graphics, bankerCallFrames[animIndex], 64, 70, 0, 0, 0);
            animateBankerCallStart();
            graphics.setClip(0, 0, 128, 128);
        }

        if ((animMask & 16) != 0) {
            graphics.setClip(14, 30, 78, 90);
            drawSceneBackdrop(graphics);
            // animIndex is bounded by bankerCallEndDelays.length in animateBankerCallEnd, so
            // bankerCallEndFrames needs at least that many entries.
            hostSprites.drawSprite(graphics, bankerCallEndFrames[animIndex], 64, 70, 0, 0, 0);
            animateBankerCallEnd();
            graphics.setClip(0, 0, 128, 128);
        }

    }

    /**
     * Steps typingFrame through subframes 0..2 once every 7 calls and counts one typingSteps step
     * each time it passes 2. Two steps per line: with linesPerPage 2, typing ends after 4 steps,
     * about 84 calls.
     */
    private void advanceTyping() {
        // Typing stops advancing once 2 * linesPerPage steps are counted, but needsRedraw is still
        // set below so the frame keeps drawing.
        if (typingSteps < 2 * linesPerPage) {
            if (frameCounter++ > 5) {
                typingFrame++;
                frameCounter = 0;
            }

            // A subframe past 2 completes one step and restarts the tile at 0.
            if (typingFrame > 2) {
                typingSteps++;
                typingFrame = 0;
                // When introMessageId is 63, finishing the typing also turns on bit 2, chaining the
                // arrow sequence.
                if (introMessageId == 63 && typingSteps >= 2 * linesPerPage) {
                    animMask |= 2;
                }

                // Subframe 3 is the resting tile shown after a page is typed.
                if (typingSteps >= 2 * linesPerPage) {
                    typingFrame = 3;
                }
            }
        }

        needsRedraw = true;
    }

    private void animateHostGesture() {
        // A frame is held for its delay + 2 calls. With gestureDelays {1, 1, 10} that is 3, 3 and
        // 12 calls, then the mask drops back to typing only.
        if (hostAnimTick++ > gestureDelays[animIndex]) {
            animIndex++;
            if (animIndex > gestureFrames.length - 1) {
                animMask = 1;
                animIndex = 0;
            }

            hostAnimTick = 0;
        }

        needsRedraw = true;
    }

    /**
     * Advances the looping layer; after the last entry animIndex wraps to 0, so the loop never
     * ends on its own.
     */
    private void animateHostLoop() {
        if (hostAnimTick++ > hostLoopDelays[animIndex]) {
            animIndex++;
            if (animIndex > hostLoopDelays.length - 1) {
                animIndex = 0;
            }

            hostAnimTick = 0;
        }

        needsRedraw = true;
    }

    /**
     * Holds the single claim frame for boxClaimDelays[0] + 2 calls, then leaves only the typing
     * layer.
     */
    private void animateBoxClaimed() {
        if (hostAnimTick++ > boxClaimDelays[animIndex]) {
            animIndex++;
            if (animIndex > boxClaimDelays.length - 1) {
                animMask = 1;
                animIndex = 0;
            }

            hostAnimTick = 0;
        }

        needsRedraw = true;
    }

    /**
     * Each frame is held for its delay + 2 calls; after the last, animIndex steps back onto it and
     * the mask becomes 64, restarting the typing counters.
     */
    private void animateBankerCallStart() {
        if (hostAnimTick++ > bankerCallDelays[animIndex]) {
            animIndex++;
            if (animIndex > bankerCallDelays.length - 1) {
                animIndex--;
                animMask = 64;
                typingFrame = 0;
                frameCounter = 0;
            }

            hostAnimTick = 0;
        }

        needsRedraw = true;
    }

    /**
     * Same as animateBankerCallStart for the call-end frames, but finishing hands over to plain
     * typing (bit 1).
     */
    private void animateBankerCallEnd() {
        if (hostAnimTick++ > bankerCallEndDelays[animIndex]) {
            animIndex++;
            if (animIndex > bankerCallEndDelays.length - 1) {
                animIndex--;
                animMask = 1;
                typingFrame = 0;
                frameCounter = 0;
            }

            hostAnimTick = 0;
        }

        needsRedraw = true;
    }

    /**
     * Draws the special-prize scene: a full redraw of the host, the player's box and the labels,
     * then either the animation or the host layers.
     */
    private void paintScene(Graphics graphics) {
        if (dirty) {
            clearScreen(graphics);
            backgroundSprite.drawSprite(graphics, 0, 64, 68, 0, 0, 0);
            sceneOverlaySprite.drawSprite(graphics, 0, 64, 64, 0, 0, 0);
            hostSprites.drawSprite(graphics, 0, 64, 70, 0, 0, 0);
            hostSprites.drawSprite(graphics, 13, 64, 70, 0, 0, 0);
            boxSprites.drawSprite(graphics, 8 + (ownBoxNumber - 1), 94, 100, 0, 0, 0);
            drawSoftkeyLabels(graphics, 38, 37);
            dirty = false;
        }

        // While BitmapFont.animPlaying is set, the animation is drawn each frame and dirty is kept
        // set, so the scene is redrawn whole once it stops.
        if (!BitmapFont.animPlaying) {
            paintEffects(graphics);
        } else {
            // Track 12 starts on the sixth frame of the animation unless it is already playing.
            if (currentTrack != 12 && idleTicks++ == 5) {
                playTrack(12);
            }

            topPrizeLostAnim.paint(graphics, 0, 0);
            dirty = true;
        }

        needsRedraw = true;
    }

    /**
     * Twelve frames after the animation stops, the game leaves the scene.
     */
    private void tickTimeout() {
        if (!BitmapFont.animPlaying && frameCounter++ > 10) {
            leaveSpecialBox();
            typingSteps = 0;
            BitmapFont.animPlaying = false;
        }

    }

    /**
     * Key 18 opens the in-game menu; 19, keypad 5 or 17 leaves the scene at once.
     */
    private void handleTimeout() {
        if (keyCode == 18) {
            onSoftKeyLeft();
        } else if (keyCode == 19 || keyCode == 6 || keyCode == 17) {
            leaveSpecialBox();
            BitmapFont.animPlaying = false;
        }

    }

    /**
     * Same continuation as the end of updateLadder: the board after a normal pick, or the deal
     * dialog with a new offer after the last pick of a round.
     */
    private void leaveSpecialBox() {
        if (!finalRound) {
            setScreen(2);
            resetRound();
            boardPhase = 1;
            return;
        }
        showBoxesLeft();
        frameCounter = 0;
        pendingIndex = -1;
        setScreen(4);
        resetRound();
        // Computing the offer moves bankerOfferCount on by one.
        coins = computeBankerOffer();
        dealPhase = 2;
        linesPerPage = 2;
        typingSteps = 0;
        drawTick = 0;
    }

    public final void paintFinalReveal(Graphics graphics) {
        needsRedraw = true;
        // Each stage (0..3) of finalRevealStage lasts 21 frames. Stage 2 sets frameCounter to 21,
        // so stage 3 starts on the very next frame.
        if (frameCounter++ > 20 && finalRevealStage < 3) {
            frameCounter = 0;
            finalRevealStage++;
        }

        // A null outcomeSprites marks the back buffer and sprites as not built. clearResources
        // nulls it, so the next paint rebuilds them.
        if (outcomeSprites == null) {
            // The back buffer is built once per reveal together with the outcome sprites and the
            // figures font.
            backBuffer = Image.createImage(128, 128);
            this.backGraphics = backBuffer.getGraphics();
            // Each pack is read, turned into sprites and cleared before the next one is loaded.
            loadResource("/c");
            outcomeSprites = createFont(0, 0, null);
            clearTable();
            loadResource("/cf");
            createFont(0, 0, "\u00a30123456789,P.");
            clearTable();
            System.currentTimeMillis();
        }

        try {
            int comparable;
            int coinCount;

            // Above ownPrizeIndex 2, the coin total is compared in whole hundreds. For example,
            // 2500 coins become 25 and are checked against cellPoints[ownPrizeIndex].
            if (ownPrizeIndex > 2) {
                comparable = cellPoints[Math.abs(ownPrizeIndex)] * 100;
                coinCount = coins / 100;
            } else {
                comparable = cellPoints[Math.abs(ownPrizeIndex)];
                coinCount = coins;
            }

            // The comparison flips with dealTaken, and equal values allow playback either
            // way. When playback is refused, dirty is also cleared so the slide-in below does not
            // run.
            if (dealTaken) {
                if (coinCount >= cellPoints[Math.abs(ownPrizeIndex)]) {
                    allowPlayback = true;
                } else {
                    allowPlayback = false;
                    dirty = false;
                }
            } else if (cellPoints[Math.abs(ownPrizeIndex)] >= coinCount) {
                allowPlayback = true;
            } else {
                allowPlayback = false;
                dirty = false;
            }

            // Stage 0 paints the headline (string 147 with a deal, 144 without) and the amount
            // into the back buffer.
            if (finalRevealStage == 0) {
                clearScreen(this.backGraphics);
                drawAboutSplash(this.backGraphics);
                String label = strings[dealTaken ? 147 : 144];
                font.drawString(this.backGraphics, label, 128 - font.stringWidth(label) >> 1, 2);
                String label2 = formatNumber(formatScore(coins));
                font.drawString(this.backGraphics, label2, 128 - font.stringWidth(label2) >> 1, 9);
            } else if (finalRevealStage == 1) {
                String label = strings[150];
                font.drawString(this.backGraphics, label, 128 - font.stringWidth(label) >> 1, 64);
                String label2 = strings[151];
                font.drawString(this.backGraphics, label2, 128 - font.stringWidth(label2) >> 1, 71);
                if (this.finished) {
                    this.finished = false;
                    recordRoundResult();
                    pushHistorySample();
                }
            } else if (finalRevealStage == 2) {
                // Stage 2 clears the middle band and starts the price box for the player's own
                // box.
                this.backGraphics.setClip(0, 22, 128, 84);
                clearScreen(this.backGraphics);
                drawAboutSplash(this.backGraphics);
                this.backGraphics.setClip(0, 0, 128, 128);
                if (dealTaken) {
                    formatScore(displayCoins);
                }

                drawPriceBox(this.backGraphics);
                // Setting frameCounter to 21 makes the next frame move to stage 3 at once.
                frameCounter = 21;
            } else if (finalRevealStage == 3 && boxOpening) {
                // Stage 3 keeps the box animation running until drawPriceBox clears boxOpening.
                drawPriceBox(this.backGraphics);
            }

            // Until the box is open, the back buffer is only copied to the screen; afterwards the
            // outcome, the prompt and the host are drawn over it on the screen itself.
            if (!boxOpening) {
                graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                // backGraphics is swapped for the screen's Graphics so the drawing helpers below
                // paint directly on screen; it is put back afterwards.
                Graphics savedGraphics = this.backGraphics;
                this.backGraphics = graphics;
                if (allowPlayback && !boxOpening) {
                    // Scatter small coloured dots over the screen.
                    for (int burst = 0; burst < 10; burst++) {
                        for (int colorIndex = 0; colorIndex < 10; colorIndex++) {
                            this.backGraphics.setColor(confettiColors[colorIndex]);
                            this.backGraphics.fillArc(Math.abs(random.nextInt()) % 128 - 3,
                                    Math.abs(random.nextInt()) % 128 - 3, 3, 3, 0, 360);
                        }
                    }

                    drawPriceBox(this.backGraphics);
                }

                if (!boxOpening) {
                    if (allowPlayback) {
                        // A win alternates outcome sprites 0 and 1 with the animFrame blink; a
                        // loss shows sprite 2 with track 11.
                        if (animFrame < 5) {
                            outcomeSprites.drawSprite(this.backGraphics, 0, 64, 111, 0, 0, 0);
                        } else {
                            outcomeSprites.drawSprite(this.backGraphics, 1, 64, 111, 0, 0, 0);
                        }
                    } else {
                        if (currentTrack != 11) {
                            playTrack(11);
                        }

                        outcomeSprites.drawSprite(this.backGraphics, 2, 64, 111, 0, 0, 0);
                    }
                }

                // Before the slide starts, prompt 48 blinks: it is drawn while animFrame is 0..4
                // and hidden until it passes 10.
                if (!boxOpening && !resultSlideStarted) {
                    if (animFrame++ < 5) {
                        String label = strings[48];
                        font.drawString(this.backGraphics, label, 128 - font.stringWidth(label) >> 1, 121);
                    } else if (animFrame > 10) {
                        animFrame = 0;
                    }
                }

                if (!boxOpening && resultSlideStarted) {
                    // dirty is reused here as "still sliding". hostSlideX climbs from -65 in
                    // steps of 10 (-55 ... -5, then 5 clamped to 0), and the slide ends when it
                    // reaches 0.
                    if (allowPlayback && dirty) {
                        if (frameCounter++ > 1) {
                            hostSlideX += 10;
                        }

                        if (hostSlideX >= 0) {
                            hostSlideX = 0;
                            dirty = false;
                        }
                    }

                    // Only a win shows the host; the typing tile starts once the slide has
                    // stopped.
                    if (allowPlayback) {
                        hostSprites.drawSprite(this.backGraphics, 15, hostSlideX, 48, 0, 0, 0);
                        if (!dirty) {
                            this.backGraphics.setClip(20, 64, 18, 13);
                            hostSprites.drawTile(this.backGraphics, 16, typingFrame, 20, 64, 0, 0, 0);
                            advanceTyping();
                            this.backGraphics.setClip(0, 0, 128, 128);
                        }
                    } else {
                        // A loss has no slide, so the message shows at once.
                        dirty = false;
                    }

                    if (!dirty) {
                        // The final message is wrapped once: string 187 without a deal, or 188
                        // followed by the amount with one.
                        if (messageLines == null) {
                            if (!dealTaken) {
                                messageLines = bodyFont.wrapText(strings[187], 110);
                            } else {
                                String amount = formatCurrency(formatNumber(formatScore(coins)));
                                messageLines = bodyFont.wrapText(
                                        new StringBuffer().append(strings[188]).append(" ").append(amount).toString(),
                                        120);
                            }

                            drawTick = 0;
                            // All lines are shown on one page.
                            linesPerPage = messageLines.length;
                        }

                        // The panel sits above y 48: two lines give height 20, so it starts at y
                        // 15 with height 22.
                        int boxHeight = linesPerPage * 8 + 4;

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
                graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ignored) {
        }

        // Track 1 plays while a winning result is shown.
        if (!boxOpening && allowPlayback && currentTrack != 1) {
            playTrack(1);
        }

    }

    /**
     * Amounts below 100 keep pence with a P; from 100 they become whole pounds and the pence are
     * dropped: 99 gives "99P" and 250 gives "£2".
     */
    public final String formatScore(int score) {
        if (score < 100) {
            return new StringBuffer().append(score).append("P").toString();
        }

        return new StringBuffer().append("\u00a3").append(score / 100).toString();
    }

    // Turns a pence amount such as "50P" into "£0,50".
    public static final String formatCurrency(String text) {
        int length;
        if ((length = text.length()) > 1) {
            if (text.charAt(length - 1) == 'P' && text.charAt(length - 2) >= '0' && text.charAt(length - 2) <= '9') {
                // A single digit gets a leading zero: "5P" becomes "£0,05" and "50P" becomes
                // "£0,50".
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

        // Both insert positions come from the original length, so the second dot lands right:
        // "£1500000" (8 characters) becomes "£1500.000" and then "£1.500.000". Strings under 5
        // characters, such as "£500", are unchanged.
        if (text.length() >= 5) {
            buffer.insert(text.length() - 3, '.');
            if (text.length() >= 8) {
                buffer.insert(text.length() - 6, '.');
            }
        }

        return new String(buffer);
    }

    /**
     * The first call with playback allowed clears messageLines so paintFinalReveal wraps the new
     * text, and starts the slide-in. After 11 or more answers with the slide finished, the game
     * resets.
     */
    private void checkDialogState() {
        // On a win the first key press after the box opens starts the host slide-in with a fresh
        // message.
        if (!boxOpening && dirty && !resultSlideStarted && allowPlayback) {
            messageLines = null;
            linesPerPage = 2;
            resultSlideStarted = true;
        } else {
            // Only after the slide has stopped does a key end the game.
            if (boxOpenFrame >= 11 && !boxOpening && !dirty) {
                stopTrack();
                finishGame();
            }
        }

    }

    /**
     * Ends the game and opens the results screen; playState stays non-zero, so drawResults shows
     * the blinking prompt and a select key continues through screen 20.
     */
    private void finishGame() {
        previousPlayState = -1;
        cursorRow = savedMenuRow;
        // The game sprites are released and the menu fonts loaded again before the results screen
        // draws.
        clearResources();
        System.gc();
        loadFonts();
        changeState(12);
        keyCode = -1;
        needsRedraw = true;
    }

    /**
     * Restores hostSlideX and priceBoxOffsetY to their starting values, and nulls outcomeSprites so
     * the back buffer is rebuilt.
     */
    private void clearResources() {
        splashImage = null;
        backSprite = null;
        backBuffer = null;
        bankerOfferSprites = null;
        topPrizeLostAnim = null;
        finalRevealStage = 0;
        resultSlideStarted = false;
        hostSlideX = -65;
        frameCounter = 0;
        finalRound = false;
        boxNumberFrameOffset = 0;
        offerCharsShown = 0;
        swapOfferDue = false;
        boxOpening = false;
        backgroundSprite = null;
        backSprite = null;
        boxSprites = null;
        outcomeSprites = null;
        boxOpenSprites = null;
        offerDigitFont = null;
        bankerOfferSprites = null;
        buttonSprites = null;
        mediumFont = null;
        panelBorderTiles = null;
        ladderEntryTiles = null;
        labelFont = null;
        hostSprites = null;
        priceBoxOffsetY = 12;
    }

    /**
     * Draws the framed price box with the opening box and advances its animation: boxOpenFrame
     * moves from 0 to 11 one step per call. Frame 10 draws the prize value with a one-pixel
     * highlight and later frames draw it raised.
     */
    private void drawPriceBox(Graphics g2d) {
        int boxX = 0;
        int boxY = 0;

        // Two outline colours and a black fill form the panel from (12, 20) to (115, 107).
        g2d.setColor(-1188417);
        g2d.drawRect(12, 20, 103, 87);
        g2d.setColor(-7178423);
        g2d.drawRect(13, 21, 101, 85);
        g2d.setColor(0);
        g2d.fillRect(14, 22, 100, 84);
        // The box frame and then the number sprite of the box are drawn at the same spot;
        // boxNumberFrameOffset picks the number's frame set.
        boxOpenSprites.drawSprite(g2d, boxOpenFrame, boxX + 53 + gridSize, boxY + 56 + priceBoxOffsetY, 0, 0, 0);
        // In state 9 the player's own box is shown; otherwise the pointed one.
        if (playState == 9) {
            boxOpenSprites.drawSprite(g2d, (boxX + 16 + boxNumberFrameOffset + ownBoxNumber) - 1, boxX + 53 + gridSize, boxY + 56 + priceBoxOffsetY, 0, 0, 0);
        } else {
            boxOpenSprites.drawSprite(g2d, (boxX + 16 + boxNumberFrameOffset + cellLayout[pointerRow][pointerCol]) - 1, boxX + 53 + gridSize, boxY + 56 + priceBoxOffsetY, 0, 0, 0);
        }
        // At frame 10 the prize sprite and its label appear; the label uses a string from
        // prizeLabelStringIds when one is set.
        if (boxOpenFrame == 10) {
            String price = currentPriceText();
            int cellIdx;
            if (playState != 9) {
                drawCell(g2d, boxPrizeIndexes[cellLayout[pointerRow][pointerCol] - 1], 0);
                cellIdx = pendingIndex;
            } else {
                drawCell(g2d, ownPrizeIndex, 0);
                cellIdx = ownPrizeIndex;
            }
            int textX;
            int textY;
            // cellIdx is the revealed prize index, used to look up the label string.
            if (prizeLabelStringIds[cellIdx] != -1) {
                price = strings[prizeLabelStringIds[cellIdx]];
                textX = 68 - (font.stringWidth(price) >> 1) - 6;
                textY = 37 + priceBoxOffsetY;
                font.drawString(g2d, price, boxX + textX + 1, boxY + textY - 1);
            } else {
                textX = 68 - (labelFont.stringWidth(price) >> 1) - 6;
                textY = 37 + priceBoxOffsetY;
                labelFont.drawString(g2d, price, boxX + textX + 1, boxY + textY);
            }
            // Redraw the top rows of the text unshifted for a highlight effect
            g2d.setClip(boxX, boxY + textY, 128, 3);
            if (prizeLabelStringIds[cellIdx] != -1) {
                font.drawString(g2d, price, boxX + textX, boxY + textY - 1);
            } else {
                labelFont.drawString(g2d, price, boxX + textX, boxY + textY);
            }
            g2d.setClip(0, 0, 128, 128);
        } else if (boxOpenFrame > 10) {
            // From frame 11 the prize and label are drawn with sprite variant 1 and moved up.
            String price = currentPriceText();
            int cellIdx;
            if (playState != 9) {
                drawCell(g2d, boxPrizeIndexes[cellLayout[pointerRow][pointerCol] - 1], 1);
                cellIdx = pendingIndex;
            } else {
                drawCell(g2d, ownPrizeIndex, 1);
                cellIdx = ownPrizeIndex;
            }
            if (prizeLabelStringIds[cellIdx] != -1) {
                String priceLabel = strings[prizeLabelStringIds[cellIdx]];
                int textX = 68 - (font.stringWidth(priceLabel) >> 1) + gridSize;
                int textY = 31 + priceBoxOffsetY;
                font.drawString(g2d, priceLabel, boxX + textX, boxY + textY - 3);
            } else {
                int textX = 68 - (labelFont.stringWidth(price) >> 1) + gridSize;
                int textY = 31 + priceBoxOffsetY;
                labelFont.drawString(g2d, price, boxX + textX, boxY + textY - 3 + 1);
            }
        }
        if (boxOpenFrame < 11) {
            // frameCounter is reset to 0 each time, so while boxOpenFrame is below 11 this test
            // holds every frame and the reveal moves one frame per tick.
            if (frameCounter++ >= 0) {
                frameCounter = 0;
                boxOpenFrame++;
                // boxNumberFrameOffset steps 0, 20, 40, 60 and then stops, because it only grows
                // while below 60. It is added to the sprite frame index, so with cell value 3 and
                // boxNumberFrameOffset 20 the drawn frame is 16 + 20 + 3 - 1 = 38.
                if (boxNumberFrameOffset < 60) {
                    boxNumberFrameOffset += 20;
                    return;
                }
            }
        } else if (playState == 9) {
            // In state 9 the box stays open two more frames, then boxOpening clears so
            // paintFinalReveal moves on.
            if (frameCounter++ > 1) {
                boxOpening = false;
                return;
            }
        } else if (frameCounter++ > 14) {
            // On the board, once frameCounter passes 14 the box closes and selectCell opens the
            // cell; the branch below runs meanwhile and also advances frameCounter, so the wait is
            // shorter than 15 frames.
            if (playState == 2) {
                boxOpenFrame = 0;
                boxNumberFrameOffset = 0;
                boxOpening = false;
                selectCell();
                return;
            }
        } else if (frameCounter++ > 1 && playState != 9) {
            // Chooses the reveal track from the prize at previousPointerRow/previousPointerCol. The
            // currentTrack check keeps the track from restarting every frame. smallPrizeOpened and
            // bigPrizeOpened are set here and later steer pickRevealLine.
            if (boxPrizeIndexes[cellLayout[previousPointerRow][previousPointerCol] - 1] < 10) {
                // Prizes in the lower half (index under 10) play track 4 and the upper half track
                // 5.
                if (currentTrack != 4) {
                    playTrack(4);
                    smallPrizeOpened = true;
                    return;
                }
            } else if (currentTrack != 5) {
                playTrack(5);
                bigPrizeOpened = true;
            }
        }
    }

    /**
     * Returns the formatted value hidden in the cell at row and col, with P for indices below 3
     * and £ otherwise.
     */
    private String priceText(int row, int col) {
        String amount = "" + cellPoints[boxPrizeIndexes[cellLayout[row][col] - 1]];
        String label;
        if (boxPrizeIndexes[cellLayout[row][col] - 1] < 3) {
            label = amount + "P";
        } else {
            label = "\u00a3" + amount;
        }
        return formatNumber(label);
    }

    /**
     * In state 9 it uses the player's own prize; on the board, the pointed cell's.
     */
    private String currentPriceText() {
        String label;
        if (playState != 9) {
            label = priceText(pointerRow, pointerCol);
        } else {
            String text;
            // Own prizes above index 2 are pounds, so times 100 they always reach 100 and the "£"
            // branch applies.
            if (ownPrizeIndex > 2) {
                int total;
                if ((total = cellPoints[Math.abs(ownPrizeIndex)] * 100) < 100) {
                    text = total + "P";
                } else {
                    text = "\u00a3" + (total / 100);
                }
            } else {
                int pts = cellPoints[Math.abs(ownPrizeIndex)];
                text = pts + "P";
            }
            label = formatNumber(text);
        }
        return label;
    }

    /**
     * Draws the prize sprite: index under 10 uses frame 14, 10..14 frame 12 and 15 up frame 96; y
     * adds 1 for the raised variant.
     */
    private void drawCell(Graphics g2d, int n, int y) {
        if (n < 10) {
            boxOpenSprites.drawSprite(g2d, 14 + y, 53 + gridSize, 56 + priceBoxOffsetY, 0, 0, 0);
            return;
        }
        boxOpenSprites.drawSprite(g2d, (n < 15 ? 12 : 96) + y, 53 + gridSize, 56 + priceBoxOffsetY, 0, 0, 0);
    }

    /**
     * Loads the letter font from the "/igms" pack.
     */
    private void loadIconSet() {
        loadResource("/igms");
        letterFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c0\u00c8\u00d9\u00cc\u00d2");
        clearTable();
        System.currentTimeMillis();
    }

    /**
     * Draws the in-game menu: rows 15..19 from strings 15..19, 13 pixels apart at y 34, 47, 60, 73
     * and 86, with row 16 followed by the sound state.
     */
    private void drawMenuList(Graphics g2d) {
        g2d.setClip(0, 0, 128, 128);
        if (letterFont == null) {
            loadIconSet();
        }
        clearScreen(g2d);
        drawBackground(g2d);
        String option;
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
            int textY = 64 - (2 - j) * 13 - 4;
            font.drawString(g2d, option, optX, textY);
            // The selected row gets an arrow on each side, pushed out by arrowOffset, which
            // setSpeedLevel bounces.
            if (cursorRow == i) {
                font.drawTile(g2d, 1, 0, optX - 6 - arrowOffset - 3, textY, 0, 0, 0);
                font.drawTile(g2d, 1, 0, optX + w + 6 + arrowOffset + 3, textY, 1, 0, 0);
                setSpeedLevel(5);
            }
        }
        drawSoftkeyLabels(g2d, 34, 40);
        needsRedraw = true;
    }

    /**
     * Moves between rows 15 and 19 with wrap-around and activates the row on a select key.
     */
    private void handleNavigationKey() {
        switch (keyCode) {
            case 3:
            case 13:
                cursorRow--;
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
        // Row 15 resumes, 16 toggles sound, 17 opens the help menu, 18 asks before quitting
        // (playState 6) and 19 opens the exit confirmation.
        switch (cursorRow) {
            case 15:
                dirty = true;
                // While quizInProgress is set, menu choices only record nextScreen and play track 9
                // instead of switching right away.
                if (quizInProgress) {
                    nextScreen = 9;
                    playTrack(9);
                    break;
                }
                // Returning to any state other than the board asks for the message panel to be
                // repainted.
                if (previousPlayState != 2) {
                    firstRun = true;
                }
                setScreen(resumePlayState);
                break;
            case 16:
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopTrack();
                }
                if (quizInProgress) {
                    playTrack(9);
                }
                break;
            case 17:
                dirty = true;
                cursorRow = 0;
                nextScreen = 23;
                if (quizInProgress) {
                    playTrack(9);
                }
                break;
            case 18:
                if (quizInProgress) {
                    nextScreen = 22;
                    playTrack(9);
                    break;
                }
                // In a game, the quit question is shown as playState 6 inside screen 10.
                playState = 6;
                break;
            case 19:
                nextScreen = 16;
                if (quizInProgress) {
                    playTrack(9);
                }
                break;
            default:
                break;
        }
        // Track 9 plays after a choice whenever playState is above 1.
        if (playState > 1) {
            playTrack(9);
        }
    }

    /**
     * Shows question 21 with softkeys 41 and 42, answered in handleQuitConfirmKey.
     */
    private void drawMessageScreen(Graphics g2d) {
        clearScreen(g2d);
        String s = strings[21];
        font.drawString(g2d, s, 64 - (font.stringWidth(s) >> 1), 62);
        drawSoftkeyLabels(g2d, 41, 42);
    }

    private void handleQuitConfirmKey() {
        // Key 18 abandons the game: screen 20 reloads the menu fonts and returns to the menu or
        // the quiz grid.
        if (keyCode == 18) {
            previousPlayState = -1;
            playState = 0;
            // Restores the cursor saved in savedMenuRow and clears the answer flags before changing
            // state.
            cursorRow = savedMenuRow;
            delayTicks = -10;
            // screen 20 waits out delayTicks before its steps begin.
            changeState(20);
            quizInProgress = false;
            quizMode = false;
            quizState = 1;
            clearResources();
            needsRedraw = true;
            return;
        }
        // Key 19 returns to the quiz menu or to the in-game menu.
        if (keyCode == 19) {
            if (quizInProgress) {
                nextScreen = 21;
            } else {
                playState = 5;
            }
            needsRedraw = true;
        }
    }

    public final boolean advancePage() {
        // Pages forward by linesPerPage lines and returns false once the next page would start past
        // the end. For 5 lines at 3 per page, the first line goes 0, then 3, then false.
        if (drawTick + linesPerPage < messageLines.length) {
            typingSteps = 0;
            drawTick += linesPerPage;
            firstRun = true;
            frameCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Wraps strings[prefixId] + text (text alone when prefixId is -1) to width and sizes the
     * banner for it.
     */
    private void setMessage(int prefixId, String text, int width, int visibleLines) {
        messageLines = null;
        if (prefixId != -1) {
            messageLines = bodyFont.wrapText(strings[prefixId] + text, width);
        } else {
            messageLines = bodyFont.wrapText(text, width);
        }
        // visibleLines -1 shows all lines when there are up to 3, otherwise half rounded up, so 5
        // lines show 3 per page.
        if (visibleLines == -1) {
            if (messageLines.length > 3) {
                linesPerPage = (messageLines.length + 1) / 2;
            } else {
                linesPerPage = messageLines.length;
            }
        } else {
            linesPerPage = visibleLines;
        }
        drawTick = 0;
        // The panel is 10 pixels wider than the wrap width and centred, and its bottom sits at y
        // 30: 2 lines give height 22 and y 8.
        width += 10;
        int height = linesPerPage * 8 + 6;
        bannerX = 64 - (width >> 1);
        bannerY = 31 - height - 1 - 2 + 2;
        messagePanelWidth = width;
        messagePanelHeight = height;
        typingSteps = 0;
        firstRun = true;
    }

    /**
     * Restores the backdrop strip above the panel first, so text from an earlier page does not
     * show through. A negative y is moved to 1.
     */
    private void drawFramedPanel(Graphics g2d, int x, int y, int width, int height) {
        g2d.setClip(x - 2, -5, width + 4, 30);
        drawSceneBackdrop(g2d);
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

    /**
     * Builds a panel from panelBorderTiles: frame 0 tiles along the top and bottom, frame 1 tiles
     * down both sides with white fill between them, and frame 2 in the four corners with flips 0
     * to 3.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        panelBorderTiles.getFrameHeight(0);
        int tileW = panelBorderTiles.getFrameWidth(0);
        int tileH = panelBorderTiles.getFrameHeight(1);
        int sideY = y + panelBorderTiles.getFrameHeight(0);
        int topX = x;
        int midW = panelBorderTiles.getFrameWidth(1);
        // The clip keeps the edge tiles 6 pixels clear of each end, where the corners go.
        g.setClip(x + 6, y, w - 12, h);
        int end = topX + w;
        for (; topX < end; topX += tileW) {
            panelBorderTiles.drawTile(g, 0, 0, topX, y, 0, 0, 0);
        }
        int bottom = sideY + h;
        g.setClip(x, y, w, h - 6);
        for (; sideY < bottom; sideY += tileH) {
            panelBorderTiles.drawTile(g, 0, 1, x, sideY, 0, 0, 0);
            g.setColor(-1);
            g.fillRect(x + midW, sideY, w - midW, tileH);
            panelBorderTiles.drawTile(g, 0, 1, x + w, sideY, 1, 0, 0);
        }
        g.setClip(x, y, w, h);
        panelBorderTiles.drawTile(g, 0, 2, x, y, 0, 0, 0);
        panelBorderTiles.drawTile(g, 0, 2, x + w, y, 1, 0, 0);
        panelBorderTiles.drawTile(g, 0, 2, x, y + h, 2, 0, 0);
        panelBorderTiles.drawTile(g, 0, 2, x + w, y + h, 3, 0, 0);
        g.setClip(x + 6, y, w - 12, h);
        int right = x + w;
        for (int bottomX = x; bottomX < right; bottomX += tileW) {
            panelBorderTiles.drawTile(g, 0, 0, bottomX, y + h, 2, 0, 0);
        }
        g.setClip(0, 0, 128, 128);
        // A pointer tile is added below the panel in states 0, 4 and 7 at x 39, and in state 9 at
        // x 29 flipped.
        if (playState != 0 && playState != 4 && playState != 7) {
            if (playState == 9) {
                buttonSprites.drawTile(g, 0, 0, 29, y + h - 2, 1, 0, 0);
            }
            return;
        }
        buttonSprites.drawTile(g, 0, 0, 39, y + h - 2, 0, 0, 0);
    }

    /**
     * Draws lines drawTick up to drawTick + linesPerPage - 1, 8 pixels apart from y + 4, each
     * centred on x 64.
     */
    private void drawTextLines(Graphics g2d, String[] lines, int x, int y, int maxWidth, int lineSpacing) {
        y += 4;
        for (int i = drawTick; i < drawTick + linesPerPage; i++) {
            if (i < lines.length) {
                bodyFont.drawString(g2d, lines[i], 64 - (bodyFont.stringWidth(lines[i]) >> 1), y);
                y += 8;
            }
        }
    }

    /**
     * Picks a line for the round-end message: 91..94 when only small prizes opened this round,
     * 96..99 when only big ones did, and 100..103 while prize 19 is still hidden or is the
     * player's own.
     */
    private String pickRevealLine() {
        if (smallPrizeOpened && !bigPrizeOpened) {
            return strings[91 + Math.abs(random.nextInt() % 4)];
        }
        if (bigPrizeOpened && !smallPrizeOpened) {
            return strings[96 + Math.abs(random.nextInt() % 4)];
        }
        // The player's own prize is marked when claimed, so ownPrizeIndex 19 always has
        // cellMarked[19] set.
        if (!cellMarked[19] && ownPrizeIndex != 19 || ownPrizeIndex == 19 && cellMarked[19]) {
            return strings[100 + Math.abs(random.nextInt() % 4)];
        }
        if (cellMarked[19] && ownPrizeIndex != 19 || cellMarked[18] || cellMarked[17] || cellMarked[16]
                || cellMarked[15]) {
            // While any of the top prizes 15..19 remains hidden, a line from 110..112 is chosen
            // without repeating the last one; once all are revealed, 107..109.
            if (!cellMarked[19] && ownPrizeIndex != 19 || !cellMarked[18] || !cellMarked[17] || !cellMarked[16]
                    || !cellMarked[15]) {
                // Pick a line other than the one shown last time
                int pick;
                // Rerolls until the pick differs from the one stored in lastRevealLinePick, so the
                // same line never appears twice in a row. lastRevealLinePick starts at 0, so the
                // first pick is 1 or 2.
                while ((pick = Math.abs(random.nextInt()) % 3) == lastRevealLinePick) {}
                lastRevealLinePick = pick;
                return strings[110 + lastRevealLinePick];
            }
            return strings[107 + Math.abs(random.nextInt() % 3)];
        }
        return strings[104 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Picks the end line of the deal dialog. Without a deal: 129..131 with two boxes left,
     * 135..137 while prize 19 is hidden, 132..134 with five left and one of prizes 15..17 hidden,
     * otherwise a no-repeat pick from 138..140.
     */
    private String pickEndLine() {
        if (!dealTaken) {
            int opened;
            if ((opened = countRemainingBoxes() + 1) == 2) {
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
            // Same no-repeat reroll as in pickRevealLine, tracked separately in lastEndLinePick.
            while ((pick = Math.abs(random.nextInt()) % 3) == lastEndLinePick) {}
            lastEndLinePick = pick;
            return strings[138 + lastEndLinePick];
        }
        // With a deal taken: 127 or 128 while prize 19 is still hidden or is the player's own,
        // otherwise 124..126.
        if (!cellMarked[19] && ownPrizeIndex != 19 || ownPrizeIndex == 19 && cellMarked[19]) {
            return strings[127 + Math.abs(random.nextInt() % 2)];
        }
        return strings[124 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * True when exactly one of prize indices 15, 16 and 17 has not been revealed.
     */
    private boolean oneTopPrizeLeft() {
        int remaining = 0;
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
            // over ten frames. loadProgressPercent gives the progress bar's percentage for each
            // step.
            switch (frameCounter++) {
                case 1:
                    {
                        loadProgressPercent = 10;
                        Vector vector = new Vector();
                        // strings serves as a temporary while the two about tables are read,
                        // before the main table is loaded into it.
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
                        dialogLines = readStringTable("/introminigame_3.str");
                        strings = readStringTable("/strings_3.str");
                        // GameApp.applyStrings runs once the main table is in place.
                        GameApp.applyStrings();
                        break;
                    }
                case 2:
                    loadProgressPercent = 20;
                    // Loads the saved record and the prize history.
                    persistState(false);
                    persistData(false);
                    splashImage = loadImage("/endemol.png");
                    break;
                case 3:
                    loadProgressPercent = 35;
                    GameApp.initAudio();
                    // promoAvailable decides which main menu layout is used.
                    promoAvailable = GameApp.audioAvailable;
                    break;
                case 4:
                    loadProgressPercent = 50;
                    loadResource("/f");
                    // Both text fonts come from the same pack, as entries 1 and 0, with the same
                    // character order.
                    bodyFont = createFont(1, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c0\u00c8\u00d9\u00cc\u00d2\"");
                    font = createFont(0, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c0\u00c8\u00d9\u00cc\u00d2\"");
                    clearTable();
                    break;
                case 5:
                    loadProgressPercent = 65;
                    loadResource("/igms");
                    letterFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c0\u00c8\u00d9\u00cc\u00d2");
                    clearTable();
                    break;
                case 6:
                    loadProgressPercent = 75;
                    loadResource("/ab");
                    sceneOverlaySprite = createFont(0, 0, null);
                    clearTable();
                    break;
                case 7:
                    loadProgressPercent = 75;
                    loadResource("/igp");
                    promoItemTiles = createFont(0, 0, null);
                    clearTable();
                    break;
                case 8:
                    loadProgressPercent = 100;
                    try {
                        tickImage = Image.createImage("/tick.png");
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 9:
                    loadProgressPercent = 100;
                    loadResource("/sf");
                    digitFont = createFont(0, 0, "\u00a30123456789,P.");
                    statFigureFont = createFont(1, 0, "\u00a30123456789,P.");
                    clearTable();
                    break;
                case 10:
                    loadProgressPercent = 100;
                    frameSprite = null;
                    // The last step starts the timed splash sequence at screen 3.
                    changeState(3);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        drawProgressBar(g2d);
        needsRedraw = true;
    }

    /**
     * Loads the game packs one per frame after changeState's start at -2, showing a progress bar
     * and a changing amount.
     */
    private void drawGameLoading(Graphics g2d) {
        clearScreen(g2d);
        drawProgressBar(g2d);
        // The amount follows frameCounter: at 4 it shows cellPoints[11], "£15.000", and at 8
        // cellPoints[19].
        if (frameCounter >= 0) {
            font.drawStringInRect(g2d, formatNumber("\u00a3" + cellPoints[frameCounter * 2 + 3]), 0, 95, 128, 0, 6, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            font.drawStringInRect(g2d, formatNumber("\u00a3" + cellPoints[3]), 0, 95, 128, 0, 6, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawProgressBar(g2d);
        try {
            switch (frameCounter++) {
                case 1:
                    // Loading a game re-enables the menu music for when the player returns.
                    menuMusicResumable = true;
                    tickImage = null;
                    loadResource("/w");
                    // The "/w" pack holds the host sprites and both intro backdrop sprites.
                    hostSprites = createFont(2, 0, null);
                    backSprite = createFont(1, 0, null);
                    backgroundSprite = createFont(0, 0, null);
                    clearTable();
                    break;
                case 2:
                    loadProgressPercent = 30;
                    loadResource("/b");
                    boxSprites = createFont(0, 0, null);
                    clearTable();
                    break;
                case 3:
                    loadProgressPercent = 40;
                    loadResource("/cb");
                    boxOpenSprites = createFont(0, 0, null);
                    clearTable();
                    break;
                case 4:
                    loadProgressPercent = 50;
                    loadResource("/pt");
                    offerDigitFont = createFont(0, 0, "\u00a30123456789,P.");
                    ladderEntryTiles = createFont(1, 0, null);
                    labelFont = createFont(2, 0, "\u00a30123456789,P.");
                    clearTable();
                    // fixedWidth is set on the label font after the pack is cleared; it is a
                    // property of the font object, not of the table.
                    labelFont.fixedWidth = true;
                    break;
                case 5:
                    loadProgressPercent = 70;
                    loadResource("/d");
                    panelBorderTiles = createFont(0, 0, null);
                    buttonSprites = createFont(1, 0, null);
                    clearTable();
                    break;
                case 6:
                    loadProgressPercent = 90;
                    loadResource("/na");
                    randomNamesBackdrop = createFont(0, 0, null);
                    clearTable();
                    break;
                case 7:
                    loadProgressPercent = 100;
                    // The board is shuffled and laid out before the game starts.
                    initBoard();
                    break;
                case 8:
                    typingFrame = 0;
                    loadResource("/s");
                    topPrizeLostAnim = createFont(0, 0, null);
                    clearTable();
                    loadProgressPercent = 100;
                    // playState -1 makes setScreen(0) record -1 as the previous state; animMask
                    // 128 makes the first draw start with plain typing.
                    playState = -1;
                    introMessageId = 62;
                    animIndex = 0;
                    setScreen(0);
                    animMask = 128;
                    // changeState(10) shows the game screen, and setMessage then shows the first
                    // intro message, 62.
                    changeState(10);
                    setMessage(62, "", 110, -1);
                    frameCounter = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        drawSoftkeyLabels(g2d, 40, 40);
        needsRedraw = true;
    }

    public static final void drawProgressBar(Graphics g2d) {
        g2d.setClip(0, 0, 128, 128);
        g2d.setColor(progressOutlineColor);
        g2d.drawRoundRect(33, 102, 61, 3, 2, 2);
        g2d.setColor(progressFillColor);
        // loadProgressPercent is a percentage of the 60 px fill, so 50 fills 30 px inside the 61 px
        // outline.
        g2d.fillRect(34, 103, loadProgressPercent * 60 / 100, 2);
    }

    /**
     * Reads entry pos of the loaded pack into a new BitmapFont; validChars gives the glyph order,
     * null for sprite sheets. Any failure returns null.
     */
    private BitmapFont createFont(int pos, int type, String validChars) {
        try {
            BitmapFont loaded;
            (loaded = new BitmapFont(validChars)).load(getTableEntry(pos), type, 1, false);
            return loaded;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Black screen with the overlay sprite centred, used behind the final reveal and the quiz
     * questions.
     */
    private void drawAboutSplash(Graphics g2d) {
        clearScreen(g2d);
        sceneOverlaySprite.drawSprite(g2d, 0, 64, 64, 0, 0, 0);
    }

    /**
     * Clears the menu panel's current rectangle, restores the background in it and draws a line
     * from the panel's left edge to x 128 at its top and bottom.
     */
    private void drawSelectorFrame(Graphics g) {
        g.setClip(panelCenterX - menuPanelHalfWidth - 1, introStep - panelHalfH, 2 * menuPanelHalfWidth + 1 + 1, 2 * panelHalfH + 1);
        clearScreen(g);
        g.setClip(panelCenterX - menuPanelHalfWidth - 1, introStep - panelHalfH, 2 * menuPanelHalfWidth + 1 + 1 + 1, 2 * panelHalfH + 1 + 1);
        drawBackground(g);
        g.setColor(-11640626);
        g.drawLine(panelCenterX - menuPanelHalfWidth - 1, introStep - panelHalfH, 128, introStep - panelHalfH);
        g.drawLine(panelCenterX - menuPanelHalfWidth - 1, introStep + panelHalfH, 128, introStep + panelHalfH);
        g.setClip(0, 0, 128, 128);
    }

    private void drawMenu(Graphics g, BitmapFont menuFont) {
        // The item list is chosen every frame, so a change to promoAvailable shows at once.
        if (promoAvailable) {
            menuItemIds = menuItemsWithPromo;
        } else {
            menuItemIds = menuItemsWithoutPromo;
        }
        // The menu fonts are reloaded here if a game or the quiz released them.
        loadFonts();
        int itemIndex = 0;
        // A full redraw paints the background and asks for the items to be painted once the panel
        // is open.
        if (dirty) {
            drawBackground(g);
            menuRepaintPending = true;
            dirty = false;
            menuTrackDue = false;
        }
        // Item text is painted only on a frame with menuRepaintPending set. Other frames of an open
        // panel redraw the selected row's arrows and erase the arrows left on the previous row,
        // whose index is held in previousMenuRow.
        if (panelHalfH != 52) {
            drawSelectorFrame(g);
        } else if (menuRepaintPending) {
            drawSelectorFrame(g);
            menuRepaintPending = false;
            for (; itemIndex < menuItemIds.length && panelHalfH == 52; itemIndex++) {
                String label = "";
                int textWidth;
                // item 3 is drawn as a tile instead of text
                if (menuItemIds[itemIndex] != 3) {
                    label = itemLabel(menuItemIds[itemIndex]);
                    textWidth = font.stringWidth(label);
                } else {
                    textWidth = 64;
                }
                // Items are centred; item 3 is a 64-pixel tile rather than text.
                int x = (128 - textWidth) >> 1;
                int y = findSlot(itemIndex);
                if (cursorRow == itemIndex) {
                    if (!blinkReverse) {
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
                    // The selected item gets animated arrows on both sides.
                    drawArrowLabel(g, 0, x, y, textWidth, 1);
                }
                if (menuItemIds[itemIndex] != 3) {
                    font.drawString(g, label, x, y);
                } else {
                    // The badge next to item 3 blinks until item 3 has been visited.
                    if (!promoVisited && promoAvailable) {
                        drawHighlight(g, y);
                    }
                    promoItemTiles.drawTile(g, 0, 0, 64, y, 0, 0, 0);
                }
            }
        } else {
            int selectedWidth;
            if (menuItemIds[cursorRow] != 3) {
                String label = itemLabel(menuItemIds[cursorRow]);
                selectedWidth = font.stringWidth(label);
            } else {
                selectedWidth = 64;
            }
            // Other frames only redraw the arrows of the selected row.
            drawArrowLabel(g, 0, (128 - selectedWidth) >> 1, findSlot(cursorRow), selectedWidth, 1);
            if (previousMenuRow != cursorRow) {
                int textWidth2;
                if (menuItemIds[previousMenuRow] != 3) {
                    String label = itemLabel(menuItemIds[previousMenuRow]);
                    textWidth2 = font.stringWidth(label);
                } else {
                    textWidth2 = 64;
                }
                drawArrowLabel(g, 0, (128 - textWidth2) >> 1, findSlot(previousMenuRow), textWidth2, 0);
                // Once the old row's arrows are erased, previousMenuRow catches up so they are not
                // erased again on later frames.
                previousMenuRow = cursorRow;
            }
            // The badge keeps blinking at row 2's position.
            if (!promoVisited && promoAvailable) {
                drawHighlight(g, findSlot(2));
            }
        }
        g.setClip(0, 0, 128, 128);
        // The panel opens in two phases. menuPanelHalfWidth first grows by 10 per frame, clamped at
        // 64, and only then panelHalfH grows by 6, clamped at 52. Reaching 52 sets
        // menuRepaintPending so the next frame does one full item paint; moveSelection ignores keys
        // until then.
        if (panelHalfH == 52) {
            drawSoftkeyLabels(g, 34, 40);
        } else if (menuPanelHalfWidth == 64) {
            panelHalfH += 6;
            if (panelHalfH >= 52) {
                panelHalfH = 52;
                menuRepaintPending = true;
            }
        } else {
            drawSoftkeyLabels(g, 40, 40);
            menuPanelHalfWidth += 10;
            if (menuPanelHalfWidth >= 64) {
                menuPanelHalfWidth = 64;
            }
        }
        needsRedraw = true;
    }

    private int findSlot(int slotIndex) {
        // Returns the y of a menu row, in the same way as rowY.
        int slotY = 0;
        if (menuItemIds.length % 2 != 1) {
            // Rows are 9 pixels apart and centred on y = 64, with the same result as
            // rowY(slotIndex, menuItemIds.length). For 5 items the rows sit at 44, 53, 62, 71
            // and 80; for 4 items they sit at 48, 57, 66 and 75.
            slotY = 64 - ((menuItemIds.length >> 1) - slotIndex) * 9 + 2;
        } else {
            slotY = 64 - ((menuItemIds.length >> 1) - slotIndex) * 9 - 2;
        }
        return slotY;
    }

    /**
     * Returns the label of a menu item; item 9 gets " ON" or " OFF" from soundEnabled.
     */
    private String itemLabel(int itemId) {
        String itemLabel = strings[itemId];
        if (itemId == 9) {
            if (soundEnabled) {
                itemLabel = new StringBuffer().append(itemLabel).append(" ON").toString();
            } else {
                itemLabel = new StringBuffer().append(itemLabel).append(" OFF").toString();
            }
        }
        return itemLabel;
    }

    /**
     * Draws the blinking badge at the left end of the row at y screenId, restoring the area first.
     */
    private void drawHighlight(Graphics g, int screenId) {
        g.setClip(0, screenId, 19, 9);
        clearScreen(g);
        g.setClip(0, screenId, 1 + 19, 9 + 1);
        drawBackground(g);
        // blinks: shown for 5 frames, hidden until the counter passes 10
        if (promoBadgeBlinkTick++ < 5) {
            // Shown for five frames, then hidden until the counter passes 10.
            promoItemTiles.drawTile(g, 0, 1, 64, screenId, 0, 0, 0);
        } else if (promoBadgeBlinkTick > 10) {
            promoBadgeBlinkTick = 0;
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Restores the areas left and right of a label and, when animating is 1, draws arrows that
     * move out with arrowOffset; with 0 it only erases them. lineHeight is passed to drawTile as
     * the subframe.
     */
    private void drawArrowLabel(Graphics g, int lineHeight, int textX, int textY, int textWidth, int animating) {
        int textWidth2 = textWidth + 2;
        // With animating 1 the arrows step every second call.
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
        // The erased width covers the arrow at its widest offset, 4, so no trace is left.
        int width = 6 + arrowOffset * 4 + 2;
        g.setClip(textX - width - 2, textY, width, 9);
        restoreBackground(g);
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

    /**
     * Restores the background under a clip, except on the loader screen, where GameLoader draws
     * everything.
     */
    public final void restoreBackground(Graphics g) {
        if (nextScreen != 14) {
            drawBackground(g);
        }
    }

    /**
     * Keys are ignored until the menu panel has fully opened.
     */
    private void moveSelection() {
        if (panelHalfH != 52) {
            return;
        }
        switch (keyCode) {
            case 3:
            case 13:
                // The old row is kept so drawMenu erases its arrows.
                previousMenuRow = cursorRow;
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = menuItemIds.length - 1;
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
                previousMenuRow = cursorRow;
                cursorRow++;
                if (cursorRow > menuItemIds.length - 1) {
                    cursorRow = 0;
                }
                needsRedraw = true;
                break;
        }
    }

    /**
     * Loads the saved record first so confirmingName shows whether a name was saved, then opens
     * the name screen with empty input.
     */
    private void startNameEntry() {
        persistState(false);
        confirmingName = nameSaved;
        nameChoice = 0;
        changeState(18);
        loadProgressPercent = 5;
        // frameCounter -1 gives one idle frame before the screen's counters matter.
        frameCounter = -1;
        charCount = 0;
        charCursor = 0;
        typedCharCount = 0;
        randomNamesShown = 0;
        inputText = "";
        currentQuestion = -1;
        nameFull = false;
    }

    private void selectItem() {
        menuMusicEnded = false;
        menuMusicResumable = true;
        menuTrackDue = true;
        // The row is saved so later screens can return to it.
        savedMenuRow = cursorRow;
        // The switch uses the item id, not the row, so both menu layouts work.
        switch (menuItemIds[cursorRow]) {
            case 1:
                // Item 1 starts a normal game after name entry.
                startNameEntry();
                quizMode = false;
                playTrack(9);
                return;
            case 2:
                // Item 2 starts the quiz after name entry and puts the grid cursor on the first
                // empty slot.
                quizMode = true;
                startNameEntry();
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
                            currentIndex = col + row * 5 + 1;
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
                // while promoAvailable is set.
                if (promoAvailable) {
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
                // Full rows decide how far the grid cursor may go.
                countFilledRows();
                playTrack(9);
                return;
            case 3:
                menuMusicEnded = false;
                menuMusicResumable = true;
                menuTrackDue = true;
                if (!promoVisited) {
                    // promoVisited is set and persisted only once. From then on drawMenu stops
                    // blinking the highlight next to item 3.
                    promoVisited = true;
                    persistState(true);
                }
                // Item 3 opens the loader with message 210.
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
                // The options screen uses rows 9 and 10.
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

    /**
     * Counts full rows from the top, stopping at the first incomplete row.
     */
    private void countFilledRows() {
        completedRows = 0;
        int row = 0;
        while (row < 4) {
            boolean rowFull = true;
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
        // Once the unlock sequence has been entered, all rows count as open and empty slots 0..18
        // get 250000; slot 19 keeps its value.
        if (unlockCheatEntered) {
            completedRows = 3;
            for (int i = 0; i < 19; i++) {
                if (slotValues[i] == 0) {
                    slotValues[i] = 250000;
                }
            }
        }
    }

    public final void drawAbout(Graphics g) {
        clearScreen(g);
        drawCenteredText(g, strings[7], 2);
        int y = 20;
        for (int i = aboutTopLine; i < aboutTopLine + 11; i++) {
            String finalText2 = null;

            if (i == 1) {
                finalText2 = new StringBuffer().append(aboutLines[i]).append(appVersion)
                        .toString();
            } else {
                finalText2 = aboutLines[i];
            }
            // "^" marks a blank line
            if (!(finalText2.equals("^"))) {
                font.drawStringInRect(g, finalText2, 0, y, 128, 128, 6, Graphics.TOP | Graphics.HCENTER);
            }
            y += 8;

            if (i + 1 >= aboutLines.length) {
                break;
            }
        }

        canScrollUp = true;
        canScrollDown = true;

        // The arrows show only when the page can move in that direction.
        if (aboutTopLine <= 0) {
            canScrollUp = false;
        }
        if (aboutTopLine + 11 >= aboutLines.length) {
            canScrollDown = false;
        }
        g.setColor(-1);
        if (canScrollUp) {
            font.drawTile(g, 1, 0, 33, 3, 1, 0, 0);
        }
        if (canScrollDown) {
            font.drawTile(g, 1, 0, 95, 3, 0, 0, 0);
        }
        drawSoftkeyLabels(g, 40, 35);
    }

    private void handleScrollKeys() {
        // Left and right page by 11 lines, and 19 returns to the menu at the top of the text.
        switch (keyCode) {
            case 5:
            case 15:
                if (canScrollUp) {
                    // Paging happens only when the matching arrow is shown, which keeps
                    // aboutTopLine within aboutLines.
                    aboutTopLine -= 11;
                    needsRedraw = true;
                }
                break;
            case 7:
            case 16:
                if (canScrollDown) {
                    aboutTopLine += 11;
                    needsRedraw = true;
                }
                break;
            case 19:
                aboutTopLine = 0;
                changeState(8);
                break;
        }
        keyCode = -1;
    }

    /**
     * Draws the options screen: the sound row and row 10 at rowY 57 and 66, with arrows at the
     * selected one.
     */
    private void drawOptionsMenu(Graphics g) {
        if (dirty) {
            dirty = false;
            clearScreen(g);
            drawHud(g);
            drawCenteredText(g, strings[5], 2);
            drawSoftkeyLabels(g, 34, 35);
        }
        int y = rowY(0, 2);
        // The row strip, extended past both screen edges, is restored every frame so the arrows
        // can move.
        g.setClip(-16, y, 128 + 32, 18);
        clearScreen(g);
        drawHud(g);
        g.setClip(0, 0, 128, 128);
        for (int index = 9; index < 11; index++) {
            String label = null;
            int textW = 0;

            // Row 10 uses string 10 as it is; row 9 adds the sound state.
            if (index != 9) {
                label = strings[optionsItemIds[index - 9]];
                textW = font.stringWidth(strings[optionsItemIds[index - 9]]);
            } else {
                // width is measured with "OFF" so the arrows stay put when toggling
                String placeHolder = new StringBuffer().append(strings[optionsItemIds[index - 9]]).append("OFF").toString();
                textW = font.stringWidth(placeHolder);
                label = new StringBuffer().append(strings[optionsItemIds[index - 9]]).append(soundEnabled ? " ON" : " OFF").toString();
            }
            font.drawString(g, label, 64 - (textW >> 1), y);
            if (cursorRow == index) {
                drawBox(g, 0, (128 - textW >> 1) - 12, y, (128 + textW >> 1) + 12);
            }
            y = rowY(index + 1 - 9, 2);
        }
        setSpeedLevel(5);
        needsRedraw = true;
    }

    /**
     * On row 9 a select key toggles sound and plays or stops track 9; on row 10 it opens the reset
     * confirmation.
     */
    private void handleOptionKeys() {
        if (keyCode == 6 || keyCode == 18 || keyCode == 17) {
            if (cursorRow == 9) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playTrack(9);
                } else {
                    stopTrack();
                }
            } else if (cursorRow == 10) {
                changeState(28);
            }
        } else if (keyCode == 19) {
            // Key 19 returns to the menu at the saved row.
            changeState(8);
            cursorRow = savedMenuRow;
        } else if (keyCode == 3 || keyCode == 9 || keyCode == 14 || keyCode == 13) {
            if (cursorRow == 9) {
                cursorRow = 10;
            } else if (cursorRow == 10) {
                cursorRow = 9;
            }
        }
    }

    /**
     * Shows message 49 while the scores are wiped. From frameCounter 3 it clears the name, stats,
     * balance, history and grid and saves both records; after 4 it returns to the options screen
     * on row 10.
     */
    private void drawClearScores(Graphics g) {
        clearScreen(g);
        drawSoftkeyLabels(g, 40, 40);
        font.drawStringInRect(g, strings[49], 0, 95, 128, 0, 6, Graphics.HCENTER | Graphics.VCENTER);
        frameCounter++;
        if (frameCounter <= 2) {
            needsRedraw = true;
            return;
        } else if (frameCounter > 4) {
            changeState(26);
            cursorRow = 10;
        } else if (frameCounter > 2) {
            defaultName = "XXX";
            inputText = "";
            nameSaved = false;
            bestNoDealPrize = 0;
            worstNoDealPrize = 0;
            bestDealPrize = 0;
            worstDealPrize = 0;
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

    private void drawResetConfirm(Graphics g) {
        clearScreen(g);
        drawHud(g);
        String finalText2 = strings[21];
        font.drawString(g, finalText2, (128 - font.stringWidth(finalText2)) >> 1, 61);
        drawSoftkeyLabels(g, 41, 42);
    }

    /**
     * Key 18 confirms the reset (screen 27), 19 returns to the options screen.
     */
    private void handleResetConfirmKey() {
        if (keyCode == 18) {
            changeState(27);
            needsRedraw = true;
        } else if (keyCode == 19) {
            changeState(26);
            cursorRow = 10;
            needsRedraw = true;
        }
    }

    /**
     * Draws the help menu with two rows, like drawOptionsMenu.
     */
    private void drawHelpMenu(Graphics g) {
        if (dirty) {
            dirty = false;
            clearScreen(g);
            drawHud(g);
            drawCenteredText(g, strings[6], 2);
            drawSoftkeyLabels(g, 34, 35);
        }
        int y = rowY(0, 2);
        g.setClip(-16, y, 128 + 32, 18);
        clearScreen(g);
        drawHud(g);
        g.setClip(0, 0, 128, 128);
        for (int index = 0; index < 2; index++) {
            int textW = font.stringWidth(strings[helpItemIds[index]]);
            font.drawString(g, strings[helpItemIds[index]], 64 - (textW >> 1), y);
            if (cursorRow == index) {
                drawBox(g, 0, (128 - textW >> 1) - 12, y, (128 + textW >> 1) + 12);
            }
            y = rowY(index + 1, 2);
        }

        setSpeedLevel(5);
        needsRedraw = true;
    }

    /**
     * Rows 9 pixels apart centred on y 64: an odd count of 3 gives 53, 62 and 71, an even count of
     * 2 gives 57 and 66.
     */
    private int rowY(int rowIndex, int totalRows) {
        if (totalRows % 2 == 1) {
            return 64 - ((totalRows >> 1) - rowIndex) * 9 - 2;
        }
        return 64 - ((totalRows >> 1) - rowIndex) * 9 + 2;
    }

    /**
     * Draws arrow tiles at leftX and rightX, pushed out by arrowOffset; variant 1 swaps their
     * flips so they point the other way.
     */
    private void drawBox(Graphics g, int variant, int leftX, int y, int rightX) {
        font.drawTile(g, 1, variant, leftX - arrowOffset, y, variant == 1 ? 1 : 0, 0, 0);
        font.drawTile(g, 1, variant, rightX + arrowOffset, y, variant == 1 ? 0 : 1, 0, 0);
    }

    /**
     * Moves arrowOffset by 2 every speed + 2 calls, bouncing between 0 and 4.
     */
    private void setSpeedLevel(int speed) {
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
        // Up and down keys switch between the two rows.
        if (keyCode == 3 || keyCode == 9 || keyCode == 13 || keyCode == 14) {
            if (cursorRow == 0) {
                cursorRow = 1;
            } else if (cursorRow == 1) {
                cursorRow = 0;
            }
            return;
        } else if (keyCode == 6 || keyCode == 17 || keyCode == 18) {
            if (cursorRow == 0) {
                // nextScreen is assigned directly here rather than through changeState.
                // rulesPageLines is cleared so the page view wraps its text again.
                nextScreen = 24;
                rulesPageLines = null;
            } else {
                nextScreen = 25;
            }
        } else if (keyCode == 19) {
            // Back leaves to one of three places: state 10 when playState is 5, state 21 when
            // quizInProgress is set, and otherwise the main menu with its saved row.
            if (playState == 5) {
                changeState(10);
                cursorRow = 17;
                playState = 5;
            } else if (quizInProgress) {
                cursorRow = 17;
                changeState(21);
            } else {
                changeState(8);
                cursorRow = savedMenuRow;
            }
        }
    }

    /**
     * Shows rules page cursorRow + 1 of 5 with its title, the page counter and scroll arrows.
     */
    private void drawPageView(Graphics g) {
        clearScreen(g);
        drawHud(g);
        drawCenteredText(g, strings[13], 2);
        String finalText2 = new StringBuffer().append("[").append(cursorRow + 1).
                append("/").append(5).append("]").toString();
        font.drawString(g, finalText2, 64 - (font.stringWidth(finalText2) >> 1), 13);
        drawBox(g, 1, 27, 2, 101);
        setSpeedLevel(5);
        // Wrapped lines are cached. Setting rulesPageLines to null forces a re-wrap of the page
        // string, strings[189 + cursorRow].
        if (rulesPageLines == null) {
            rulesPageLines = font.wrapText(strings[189 + cursorRow], 128);
        }
        int[] area = {0, 14, 128, 104};
        // Up to 10 lines of 6 pixels with 2-pixel gaps are drawn from firstVisible.
        drawWrappedText(g, rulesPageLines, area, 6, 2, 10, font, true);
        drawSoftkeyLabels(g, 36, 35);
        needsRedraw = true;
    }

    /**
     * Keys 18, 7, 16, 17 and keypad 5 go to the next page, keypad 4 or 15 to the previous, 19 back
     * to the help menu, and up and down scroll one line within the page.
     */
    private void handlePageScroll() {
        if (keyCode != 18 && keyCode != 7 && keyCode != 16 && keyCode != 17 && keyCode != 6) {
            if (keyCode == 5 || keyCode == 15) {
                moveIndex(-1);
                return;
            } else if (keyCode == 19) {
                changeState(23);
                rulesPageLines = null;
                cursorRow = 0;
                firstVisible = 0;
                return;
            } else if (keyCode == 9 || keyCode == 14) {
                if (firstVisible + 10 < rulesPageLines.length) {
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

    /**
     * Moves to another page, wrapping between 0 and 4, and restarts it at its top with a fresh
     * wrap.
     */
    private void moveIndex(int step) {
        rulesPageLines = null;
        cursorRow += step;
        if (cursorRow > 4) {
            cursorRow = 0;
        } else if (cursorRow < 0) {
            cursorRow = 4;
        }
        firstVisible = 0;
    }

    /**
     * Draws up to maxLines lines from firstVisible, centred vertically in bounds; 10 lines of 6
     * plus 2 in a 104-high area at y 14 start at 14 + 52 - 40 + 1 = 27.
     */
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

        for (int i = firstVisible; i < firstVisible + visibleLines; i++) {
            if (centered) {
                textFont.drawStringInRect(g, lines[i].trim(), x, startY, bounds[2], bounds[3], lineHeight, Graphics.TOP | Graphics.HCENTER);
            } else {
                textFont.drawStringInRect(g, lines[i].trim(), x, startY, bounds[2], bounds[3], lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (i + 1 <= lines.length) {
                startY += lineHeight + lineGap;
            } else {
                break;
            }
        }
        // Arrow tiles at the bottom show that more lines exist below or above.
        if (firstVisible + maxLines < lines.length) {
            font.drawTile(g, 1, 4, 61, 118, 0, 0, 0);
        }
        if (firstVisible > 0) {
            font.drawTile(g, 1, 4, 61, 117, 2, 0, 0);
        }
    }

    /**
     * Draws the controls help: boxes for keypad 2, 4, 6 and 8 arranged as a cross, then keypad 5
     * with two lines of text.
     */
    public final void drawHelp(Graphics g) {
        clearScreen(g);
        drawHud(g);
        g.setColor(204, 204, 204);
        drawCenteredText(g, strings[14], 2);
        String finalText2 = strings[58];
        int textW = font.stringWidth(finalText2);
        int xPos = (128 - textW) >> 1;
        font.drawString(g, finalText2, xPos, 14);
        g.drawLine(xPos, 20, xPos + textW, 20);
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
        // The key 5 box and its text are centred together by the wider of the two lines.
        xPos = ((118 - (width1 > width2 ? width1 : width2)) >> 1) - 2;
        drawKeyBox(g, "5", xPos, y, null);
        xPos += 12;
        int textY = y + 5 - 5 - 1;
        font.drawString(g, strings[60], xPos, textY);
        textY += 7;
        font.drawString(g, strings[61], xPos, textY);
        drawSoftkeyLabels(g, 40, 35);
    }

    /**
     * Draws a 10-pixel key box with its label and an optional caption below; returns the caption's
     * y, or y unchanged when there is no caption.
     */
    private int drawKeyBox(Graphics g, String label, int x, int y, String caption) {
        g.setColor(136, 136, 136);
        g.drawRect(x - 1, y - 1, 12, 12);
        g.setColor(204, 204, 204);
        g.drawRect(x, y, 10 - 1 + 1, 10 - 1 + 1);
        font.drawString(g, label, x + (10 - 1 + 1 >> 1) - (font.stringWidth(label) >> 1), y + (10 - 1 + 1 >> 1) - 2);
        if (caption != null) {
            y += 10 + 1 + 4;
            font.drawString(g, caption, x + (10 - 1 + 1 >> 1) - (font.stringWidth(caption) >> 1), y + 3);
        }
        return y;
    }

    private void handleControlsKey() {
        if (keyCode == 19) {
            changeState(23);
            cursorRow = 1;
        }
    }

    /**
     * Shows the balance in pounds and pence, then the best and worst prizes with and without a
     * deal.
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
        font.drawString(screen, str, (128 - len) >> 1, 17);

        // Print out the money text
        String moneyText = formatNumber("\u00a3" + balance);
        String cents;
        // Pence below 10 get a leading zero, so 5 shows as ",05".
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

        // formatScore shows pence or pounds; the width is measured before formatNumber adds dots,
        // so long values are centred a little off.
        String val0 = formatScore(bestNoDealPrize);
        int val0Width = statFigureFont.stringWidth(val0);
        statFigureFont.drawString(screen, formatNumber(val0), (128 - val0Width) >> 1, 46);

        template = strings[27];
        template = joinStrings(template, "%S", strings[24]);
        template = joinStrings(template, "%N", strings[33]);
        templateWidth = font.stringWidth(template);
        font.drawString(screen, template, (128 - templateWidth) >> 1, 57);

        String val1 = formatScore(worstNoDealPrize);
        int val1Width = statFigureFont.stringWidth(val1);
        statFigureFont.drawString(screen, formatNumber(val1), (128 - val1Width) >> 1, 66);

        String str2 = strings[28] + ": " + strings[31];
        int str2Width = font.stringWidth(str2);
        font.drawString(screen, str2, (128 - str2Width) >> 1, 78);
        String val2 = formatScore(bestDealPrize);
        int val2Width = statFigureFont.stringWidth(val2);
        statFigureFont.drawString(screen, formatNumber(val2), (128 - val2Width) >> 1, 87);

        String str3 = strings[28] + ": " + strings[30];
        int str3Width = font.stringWidth(str3);
        font.drawString(screen, str3, (128 - str3Width) >> 1, 99);
        String val3 = formatScore(worstDealPrize);
        int val3Width = statFigureFont.stringWidth(val3);
        statFigureFont.drawString(screen, formatNumber(val3), (128 - val3Width) >> 1, 108);

        // Draw the bottom part: softkey icons, or a blinking prompt
        if (playState == 0) {
            drawSoftkeyLabels(screen, 40, 35);
        } else {
            // After a game, a blinking prompt replaces the softkeys.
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
     * Key 19 leaves to state 8 only when playState is 0. Keys 5, 15, 7 and 16 toggle displayValue
     * between 0 and 1 in either case. Keys 6 and 17 act only when playState is not 0; they clear
     * it before entering state 20.
     */
    private void handleResultsKey() {
        // From the menu (playState 0), key 19 returns there.
        if (playState == 0) {
            if (keyCode == 19) {
                changeState(8);
                displayValue = 0;
                return;
            }
            if (keyCode == 5 || keyCode == 15 || keyCode == 7 || keyCode == 16) {
                if (displayValue == 0) {
                    displayValue = 1;
                } else {
                    displayValue = 0;
                }
                needsRedraw = true;
                return;
            }
        } else {
            if (keyCode == 5 || keyCode == 15 || keyCode == 7 || keyCode == 16) {
                if (displayValue == 0) {
                    displayValue = 1;
                } else {
                    displayValue = 0;
                }
                needsRedraw = true;
                return;
            }
            // After a game, a select key returns through screen 20.
            if (keyCode == 6 || keyCode == 17) {
                frameCounter = 0;
                playState = 0;
                changeState(20);
                displayValue = 0;
                needsRedraw = true;
            }
        }
    }

    /**
     * Draws the last ten prizes as bars on a chart from y 105 upwards.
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
        // nTick ends at the first of the trailing non-zero entries; bars start there.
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
                // 7142 pounds per pixel makes 100000 equal to 14 pixels, matching the axis labels
                // 14 pixels apart; 500000 reaches y 35.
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
            // arrowOffset / 2 makes the marker bob by up to 2 pixels.
            drawChartMarker(screen, 105 - bestScores[9] / 7142 + arrowOffset / 2, nTick);
        }

        // 4d. Draw the y-axis labels and the currency sign at the top.
        for (int k = 0; k <= 6; k++)
        {
            if (k == 0)
            {
                font.drawStringInRect(screen,
                        new StringBuffer().append(k * 100).append(" k").toString(),
                        0, 105 - k * 14 - 3, 35, 0, 6, Graphics.TOP | Graphics.HCENTER);
            }
            else if (k != 6)
            {
                font.drawStringInRect(screen,
                        new StringBuffer().append(k * 100).append("k").toString(),
                        0, 105 - k * 14 - 3, 35, 0, 6, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                font.drawStringInRect(screen, "\u00a3", 0, 25, 35, 0, 6, Graphics.TOP | Graphics.HCENTER);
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
        font.drawString(screen, caption, (74 - captionWidth >> 1) + 35, 109);

        // 7. Draw the softkey icons, or a blinking prompt.
        if (playState == 0)
        {
            drawSoftkeyLabels(screen, 40, 35);
        }
        else
        {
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
        // column equals the bar index of entry 9, as bars are counted from firstBar.
        int column = 9 - firstBar;
        int top = y - 6;
        screen.drawLine(39 + column * 7, top, 39 + column * 7 + 4, top);
        screen.drawLine(39 + column * 7 + 1, top + 1, 39 + column * 7 + 3, top + 1);
        screen.drawLine(39 + column * 7 + 2, top + 2, 39 + column * 7 + 2, top + 2);
    }

    private void pushHistorySample()
    {
        // Shift the history left by one and append the latest prize.
        int[] historyTable = new int[bestScores.length];
        System.arraycopy(bestScores, 1, historyTable, 0, historyTable.length - 1);
        // Prizes of 100 pence or more are stored in pounds, smaller ones in pence, matching the
        // chart's pound scale.
        if (pendingPrize >= 100)
            historyTable[historyTable.length - 1] = pendingPrize / 100;
        else
            historyTable[historyTable.length - 1] = pendingPrize;
        System.arraycopy(historyTable, 0, bestScores, 0, bestScores.length);
        persistData(true);
    }

    /**
     * Shows question 20 centred with softkeys 41 and 42.
     */
    public final void drawExitConfirm(Graphics screen)
    {
        clearScreen(screen);
        drawTextLines(screen, font.wrapText(strings[20], 128), 6, 2, font, false);
        drawSoftkeyLabels(screen, 41, 42);
    }

    private void handleExitConfirmKey()
    {
        // Key 18 only sets debugMode. Key 19 goes to state 21 when an answer is locked. Otherwise
        // it goes to state 10 when playState is 5, setting it back to 5 after changeState, and to
        // state 8 in all other cases.
        if (keyCode == 18) {
            debugMode = true;
            needsRedraw = true;
        } else if (keyCode == 19) {
            if (quizInProgress) {
                changeState(21);
            } else {
                if (playState == 5) {
                    changeState(10);
                    playState = 5;
                    needsRedraw = true;
                } else {
                    changeState(8);
                    needsRedraw = true;
                }
            }
        }
    }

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

                // The accept label (34) shows only after three characters have been typed.
                drawSoftkeyLabels(graphics, (typedCharCount > 2) ? 34 : 40, 35);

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
                // The pending letter is drawn after the text with an underline, as in multi-tap
                // entry.
                font.drawString(graphics, String.valueOf(currentChar), cursorX + textWidth, 70);
                graphics.drawLine(cursorX + textWidth, 77,
                        cursorX + textWidth + font.stringWidth(String.valueOf(currentChar)),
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
                int itemWidth = font.stringWidth(strings[yesNoIds[menuIndex]]);
                font.drawString(graphics, strings[yesNoIds[menuIndex]], 64 - (itemWidth >> 1), textY);
                // Highlight the selected item.
                if (nameChoice == menuIndex) {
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
                int commaPos = instruction.lastIndexOf(',');
                // The instruction line is split at its last comma into two lines.
                String part = instruction.substring(0, commaPos + 1);
                font.drawString(graphics, part, 64 - (font.stringWidth(part) >> 1), 102);

                part = instruction.substring(commaPos + 2, instruction.length());
                font.drawString(graphics, part, 64 - (font.stringWidth(part) >> 1), 109);

                drawSoftkeyLabels(graphics, (typedCharCount > 2) ? 34 : 40, 35);
            } else {
                // Ensure the saved name is valid.
                if (defaultName.length() < 3) {
                    defaultName = "XZY";
                }
                font.drawString(graphics, new StringBuffer().append("''").append(defaultName).append("''").toString(),
                        64 - (font.stringWidth(new StringBuffer().append("''").append(defaultName).append("''").toString()) >> 1), 70);

                drawSoftkeyLabels(graphics, 34, 35);
            }
            dirty = false;
        }

        needsRedraw = true;
    }

    private void commitPendingChar(){
        // Accept the pending character once its key has not been pressed again for a second.
        if (currentQuestion > -1) {
            // A pending letter is committed once its key has not been pressed for a second.
            if (System.currentTimeMillis() - gameStartMillis > 1000L) {
                // Only while the text isn't at its maximum length (9 characters).
                if (inputText.length() != 9) {
                    // Reset counters for character selection.
                    charCursor = 0;
                    charCount = 0;
                    inputText = new StringBuffer().append(inputText).append(currentChar).toString();
                    currentChar = ' ';
                    // Increment the number of characters entered.
                    typedCharCount++;
                    currentQuestion = -1;
                    // More than 8 characters: the name is full.
                    if (typedCharCount > 8) {
                        nameFull = true;
                    }
                    gameStartMillis = -1L;
                    needsRedraw = true;
                }
            }
        }
    }

    private void handleNameKeys() {

        // Every key redraws the name screen.
        needsRedraw = true;

        if (!confirmingName) {

            // Key 12 deletes.
            if (keyCode == 12) {
                // Key 12 first cancels a pending letter, and deletes the last committed one when
                // none is pending.
                if (inputText.length() > 0 || currentQuestion != -1) {
                    nameFull = false;
                    // Without a pending character, remove the last character from inputText.
                    if (currentQuestion == -1) {
                        inputText = inputText.substring(0, inputText.length() - 1);
                        typedCharCount--;
                    }
                    currentQuestion = -1;
                    currentChar = ' ';
                    charCursor = 0;
                }
            } else if (keyCode == 18) {
                // Key 18 accepts the name if it has at least 3 characters.
                if (inputText.length() > 2) {
                    // Append a pending character.
                    if (currentQuestion != -1) {
                        // A pending letter is appended before saving.
                        charCursor = 0;
                        charCount = 0;
                        inputText = new StringBuffer().append(inputText).append(currentChar).toString();
                    }
                    currentChar = ' ';

                    nameSaved = true;

                    // persistState copies inputText into defaultName before writing.
                    persistState(true);

                    if (quizMode) {
                        // The quiz path goes to screen 9; a normal game releases the menu fonts
                        // and loads the game on screen 17.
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
                    // Cancelling restores the saved name and either asks to confirm it again or
                    // returns to the menu.
                    inputText = defaultName;
                    charCursor = 0;
                    charCount = 0;
                    currentChar = ' ';
                    typedCharCount = 0;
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
                if (nameChoice == 0) {
                    // The saved name is kept, saved again and the game or quiz starts.
                    nameSaved = true;
                    inputText = defaultName;

                    persistState(true);

                    if (quizMode) {
                        resetSlots();
                    } else {
                        releaseFonts();
                        changeState(17);
                    }
                } else {
                    // The second choice starts entering a new name.
                    setInputDelay(3);
                    // A new name starts from empty input.
                    inputText = "";
                    confirmingName = false;
                    nameFull = false;
                    dirty = true;
                }
            } else if (keyCode == 19) {
                // Key 19 returns to the menu.
                changeState(8);
            } else {
                // Direction keys toggle the selected choice.
                if (keyCode == 13 || keyCode == 14 || keyCode == 3 || keyCode == 9) {
                    if (nameChoice == 0) {
                        nameChoice = 1;
                    } else {
                        nameChoice = 0;
                    }
                }
            }
        }
    }

    public final void typeCharacter(int key){
        // Nothing more can be typed once the name is full.
        if (nameFull) {
            return;
        }

        // A different character key commits the pending character.
        if ((currentQuestion != key) && (currentQuestion > -1) && (key >= 1 && key <= 10)) {
            // Pressing a different letter key commits the pending letter first, so keypad 2 then
            // keypad 3 gives "AD".
            charCount = 0;
            inputText = new StringBuffer().append(inputText).append(currentChar).toString();
            typedCharCount++;
            charCursor = 0;
            gameStartMillis = -1L;
        }

        // At the maximum length (9 characters) the name is full.
        if (inputText.length() >= 9) {
            // At 9 characters nothing more is accepted.
            currentQuestion = -1;
            nameFull = true;
        } else if (key >= 1 && key <= 10) {
            // The press time restarts the one-second commit timer.
            currentQuestion = key;
            // Record the time of the key press.
            gameStartMillis = System.currentTimeMillis();

            if (charCount == 0) {
                // fontChars holds the characters of each key.
                charCount = fontChars[key - 1].length;
                // frameCounter restarts with a new key.
                frameCounter = 0;
            }
            try {
                // Repeated presses of the same key cycle its letters: keypad 2 pressed three times
                // shows A, B and C, and a fourth time A again.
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
     * Nulling digitFont makes loadFonts rebuild its whole group, letterFont and promoItemTiles
     * included, on the next load.
     */
    private void releaseFonts()
    {
        // Only the startup and menu assets listed here are dropped; game sprites are loaded fresh
        // on screen 17.
        splashImage = null;
        digitFont = null;
        statFigureFont = null;
        sceneOverlaySprite = null;
    }

    /**
     * The first call fills the 40-entry buffers with -1 and uses quizState 2; later calls keep them
     * and use quizState 1. Both end in state 9.
     */
    private void resetSlots() {
        // Later entries go straight to the grid; the first shows the intro.
        if (quizInitialized) {
            quizState = 1;
        } else {
            quizState = 2;
            for (int i = 0; i < 40; i++) {
                recentType1Codes[i] = -1;
                recentType2Codes[i] = -1;
                recentType3Codes[i] = -1;
            }
            quizInitialized = true;
            messageLines = null;
        }
        changeState(9);
    }

    /**
     * Shows message 49 while returning from a game or quiz: ten idle frames from delayTicks, then
     * fonts at frameCounter 2 and the next screen at 4.
     */
    private void drawReturnLoading(Graphics screen) {
        clearScreen(screen);
        font.drawStringInRect(screen, strings[49], 0, 95, 128, 0, 6, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftkeyLabels(screen, 40, 40);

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
            // The menu fonts come back before any screen needs them.
            loadFonts();
        } else if (frameCounter == 4) {
            try {
                tickImage = Image.createImage("/tick.png");
            } catch (Exception ignored) {
            }

            if (quizMode) {
                // Count the filled slots.
                int markerCount = 0;
                for (int j = 0; j < 20; j++) {
                    if (slotValues[j] != 0) {
                        markerCount++;
                    }
                }

                // Setting bonusCount to 20 means the full-slots bonus (quizState 8) is awarded only
                // once.
                if (markerCount == 20 && bonusCount != 20) {
                    // A full grid shows the ending once; the loader then opens the about screen.
                    bonusCount = markerCount;
                    gameStartMillis = System.currentTimeMillis();
                    quizState = 8;
                    aboutAfterPromo = true;
                } else {
                    quizState = 1;
                }
                changeState(9);
                // Full rows are counted again for the grid.
                countFilledRows();
            } else {
                // Outside the quiz the return goes to the main menu.
                changeState(8);
            }
        }
        // The menu music flags are reset every frame of this screen, so track 3 can start on the
        // menu.
        menuMusicEnded = false;
        menuMusicResumable = true;
        menuTrackDue = true;
        needsRedraw = true;
    }

    /**
     * Reloads the figure fonts, letter font and menu tiles when digitFont is null, and the
     * background when bgSprite is null.
     */
    private void loadFonts()
    {
        if (digitFont == null) {
            loadResource("/sf");
            digitFont = createFont(0, 0, "\u00a30123456789,P.");
            statFigureFont = createFont(1, 0, "\u00a30123456789,P.");
            clearTable();
            loadResource("/igms");
            letterFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c0\u00c8\u00d9\u00cc\u00d2");
            clearTable();
            loadResource("/igp");
            promoItemTiles = createFont(0, 0, null);
            clearTable();
        }
        if (bgSprite == null) {
            loadBoardSprites();
        }
    }

    /**
     * Reloads the overlay sprite, and the menu fonts with it, when the overlay has been released.
     */
    private void loadHintFont()
    {
        if (sceneOverlaySprite == null) {
            loadFonts();
            loadResource("/ab");
            sceneOverlaySprite = createFont(0, 0, null);
            clearTable();
        }
    }

    // Saves the record when save is true, otherwise loads it.
    private void persistState(boolean save)
    {
        try {
            // The "DOND" store holds a single record, created on the first save.
            recordStore = RecordStore.openRecordStore("DOND", true);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            if (save) {
                int balanceLength = String.valueOf(balance).length();
                defaultName = inputText;
                nameLength = defaultName.length();
                // Record layout: 2 flag bytes, 20 slots of 8 bytes, 4 stats of 8 bytes, three
                // 2-byte counts (pence, name length, balance digits), the name padded to 9 bytes
                // and then the balance digits: 2 + 160 + 32 + 6 + 9 = 209 bytes plus the digits.
                byte[] data = new byte[209 + balanceLength];
                int offset = 0;
                data[offset++] = nameSaved ? (byte) 1 : (byte) 0;
                data[offset++] = promoVisited ? (byte) 1 : (byte) 0;
                for (int k = 0; k < 20; k++) {
                    offset = writeLong(data, offset, slotValues[k]);
                }
                // The nested calls run inside out: the four stats, then pence, name length and
                // balance length, then the name.
                int end = writeString(data, writeShort(data, writeShort(data, writeShort(data, writeLong(data, writeLong(data, writeLong(data, writeLong(data, offset, bestNoDealPrize), worstNoDealPrize), bestDealPrize), worstDealPrize), centsRemainder), nameLength), balanceLength), defaultName);
                // The name always takes 9 bytes.
                if (nameLength != 9) {
                    end += 9 - nameLength;
                }
                writeString(data, end, String.valueOf(balance));
                // The existing record is overwritten; otherwise a new one is added.
                if (recordEnum.hasNextElement()) {
                    recordStore.setRecord(recordEnum.nextRecordId(), data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            } else if (recordEnum.hasNextElement()) {
                int offset = 0;
                // Fields are read back in the order they were written, each offset stepped by its
                // field's size.
                byte[] record = recordStore.getRecord(recordEnum.nextRecordId());
                nameSaved = record[offset++] != 0;
                promoVisited = record[offset++] != 0;
                for (int k = 0; k < 20; k++) {
                    slotValues[k] = readLong(record, offset);
                    offset += 8;
                }

                bestNoDealPrize = readLong(record, offset);
                offset += 8;
                worstNoDealPrize = readLong(record, offset);
                offset += 8;
                bestDealPrize = readLong(record, offset);
                offset += 8;
                worstDealPrize = readLong(record, offset);
                offset += 8;
                centsRemainder = readShort(record, offset);
                offset += 2;
                nameLength = readShort(record, offset);
                offset += 2;
                int balanceLength = readShort(record, offset);
                offset += 2;
                defaultName = bytesToString(record, offset, nameLength);
                inputText = defaultName;
                // The name field always takes 9 bytes whatever its length.
                offset += 9;
                // The balance is stored as decimal text and parsed back.
                balance = Long.parseLong(bytesToString(record, offset, balanceLength));
            }
            recordEnum.destroy();
        } catch (Exception ignored) {
        }
        // The store is closed even when reading or writing failed.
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
        // Looks right from col, wrapping to column 0, for an empty slot in the same row. Coming
        // back around to the current slot means the row is full, so the first slot of the next row
        // is taken, or slot 20 on the last row.
        int nextSlot = col + row * 5 + 1;
        int lastSlot = row * 5 + 4;
        int nextCol = nextSlot > lastSlot ? 0 : col + 1;
        if (slotValues[nextCol + row * 5] == 0) {
            currentIndex = row * 5 + nextCol + 1;
            currentCol = nextCol;
            currentRow = row;
            return;
        }
        if (currentRow == row && currentCol == nextCol) {
            if (row == 3) {
                currentIndex = 20;
                currentCol = 4;
                currentRow = 3;
            } else {
                // Example: row 1 full moves the cursor to slot 11, row 2 column 0.
                currentIndex = (row + 1) * 5 + 1;
                currentCol = 0;
                currentRow = row + 1;
            }
            return;
        }
        advanceSlot(row, nextCol);
    }

    public final void recordRoundResult()
    {
        // Only a game started from the quiz fills a grid slot.
        if (quizMode) {
            // Store the prize in the current slot if it reaches the slot's threshold and beats its value.
            if (pendingPrize / 100 >= moneyThresholds[currentIndex - 1] &&
                    pendingPrize / 100 >= slotValues[currentIndex - 1]) {
                // The prize in pounds must reach the slot's threshold and beat what the slot
                // holds.
                slotValues[currentIndex - 1] = pendingPrize / 100;
            }
            if (slotValues[currentIndex - 1] != 0 && bonusCount != 20) {
                // A filled slot moves the cursor on to the next empty one, except after the
                // full-grid ending.
                advanceSlot(currentRow, currentCol);
            }
        }
        // Add the prize to the balance; prizes under 100 are counted in cents.
        if (pendingPrize >= 100) {
            // Prizes of 100 pence or more add whole pounds; smaller ones add pence that roll over
            // into a pound at 100.
            balance += (pendingPrize / 100);
        } else {
            centsRemainder += pendingPrize;
            if (centsRemainder >= 100) {
                centsRemainder -= 100;
                balance += 1;
            }
        }
        // Update the best and worst prizes of games with and without a deal.
        if (dealTaken) {
            // bestDealPrize keeps the highest prize and worstDealPrize the lowest. A low of 0
            // counts as empty, so the next prize sets both again, even after a prize of 0.
            if (worstDealPrize == 0) {
                bestDealPrize = pendingPrize;
                worstDealPrize = pendingPrize;
            } else if (pendingPrize > bestDealPrize) {
                bestDealPrize = pendingPrize;
            } else if (pendingPrize < worstDealPrize) {
                worstDealPrize = pendingPrize;
            }
        } else {
            // bestNoDealPrize keeps the highest and worstNoDealPrize the lowest; while the high is
            // 0, the next prize sets both.
            if (bestNoDealPrize == 0) {
                bestNoDealPrize = pendingPrize;
                worstNoDealPrize = pendingPrize;
            } else if (pendingPrize > bestNoDealPrize) {
                bestNoDealPrize = pendingPrize;
            } else if (pendingPrize < worstNoDealPrize) {
                worstNoDealPrize = pendingPrize;
            }
        }

        // The updated record is saved after every game.
        persistState(true);
    }


    /**
     * Writes eight bytes at pos, starting with the lowest, and returns pos + 8; readLong reads the
     * same layout back.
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
     * Writes the low byte and then the next byte, returning pos + 2.
     */
    public static final int writeShort(byte[] buf, int pos, int val) {
        buf[pos++] = (byte) (val & 0xFF);
        buf[pos++] = (byte) (val >>> 8 & 0xFF);
        return pos;
    }

    /**
     * Reads the eight-byte layout that writeLong writes.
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

    /**
     * Reads two bytes, low byte first.
     */
    public static final int readShort(byte[] buf, int pos) {
        return (buf[pos++] & 0xFF) | ((buf[pos] & 0xFF) << 8);
    }

    /**
     * Copies one byte per character from the platform's default encoding; persistState allots one
     * byte per character.
     */
    public static final int writeString(byte[] buf, int pos, String str) {
        byte[] str_arr = str.getBytes();
        for (int i = 0; i < str.length(); i++) {
            buf[pos++] = str_arr[i];
        }
        return pos;
    }

    /**
     * Builds a string from len bytes at pos using the platform's default encoding.
     */
    public static final String bytesToString(byte[] buf, int pos, int len) {
        return new String(buf, pos, len);
    }

    /**
     * Opens the "AMT" store holding the prize history and either saves or loads it.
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
            // Ten history entries of 8 bytes each.
            byte[] out_bytes = new byte[80];
            int pos = 0;
            for (int i = 0; i < 10; i++) {
                pos = writeLong(out_bytes, pos, bestScores[i]);
            }
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(out_bytes, 0, out_bytes.length);
            } else {
                // The history always lives in record 1.
                recordStore.setRecord(1, out_bytes, 0, out_bytes.length);
            }
        } catch (Exception ex) {
        }
    }

    private void loadData() {

        try {
            // With no record yet, the history stays as it is.
            if (recordStore.getNumRecords() == 0) {
                return;
            }
            byte[] in_bytes = recordStore.getRecord(1);
            int pos = 0;
            for (int i = 0; i < 10; i++) {
                bestScores[i] = readLong(in_bytes, pos);
                pos += 8;
            }
        } catch (Exception ex) {
        }


    }

    /**
     * Paints the first startup screen. The first call builds the CRC-32 table with the standard
     * reflected polynomial and loads the PNG template and the startup graphic.
     */
    private void paintInit(Graphics g) {
        clearScreen(g);
        if (frameSprite == null) {
            // Build the CRC-32 lookup table
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 8; k > 0; k--) {
                    if ((c & 1) == 1) {
                        c = c >>> 1 ^ 0xEDB88320;
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[i] = c;
            }
            loadResource("/p");
            // The template is copied out of the table before it is cleared.
            pngTemplate = getTableEntry(0);
            clearTable();
            loadResource("/gl");
            frameSprite = createFont(0, 0, null);
            clearTable();
        }
        frameSprite.drawSprite(g, 0, 64, 64, 0, 0, 0);
    }

    private void paintLogo(Graphics g) {
        clearScreen(g);

        if (splashImage != null) {
            g.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    private void paintSecondLogo(Graphics g) {
        clearScreen(g);

        if (splashImage != null) {
            g.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }


    }

    /**
     * Wraps string 51 once and restarts the timer, so checkTimers counts 5 seconds from the first
     * draw.
     */
    private void paintDisclaimer(Graphics g) {
        clearScreen(g);

        if (messageLines == null) {
            messageLines = font.wrapText(strings[51], 128);
            gameStartMillis = System.currentTimeMillis();
        }

        drawTextLines(g, messageLines, 6, 2, font, false);

    }

    private void drawTextLines(Graphics g, String[] lines, int lineHeight, int lineGap, BitmapFont font, boolean leftAligned) {
        // The block is centred vertically on y 64.
        int y = 0;

        if (lines.length % 2 == 1) {
            // Centers the block on y = 64. Three lines with lineHeight 6 and lineGap 2 start at
            // 64 - 8 - 3 = 53; two lines start at 64 - 8 = 56.
            y = 64 - ((lines.length - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1);
        } else {
            y = 64 - (lines.length * (lineHeight + lineGap) >> 1);
        }

        for (int i = 0; i < lines.length; i++) {
            if (nextScreen != 14) {
                // On the quiz's winning outcome screen, an outcome sprite replaces the first line
                // and blinks with animFrame.
                if (nextScreen == 9 && quizState == 6 && quizLevelPassed && i == 0) {
                    if (animFrame < 5) {
                        outcomeSprites.drawSprite(g, 0, 64, y - 2, 0, 0, 0);
                    } else {
                        outcomeSprites.drawSprite(g, 1, 64, y - 2, 0, 0, 0);
                    }
                } else {
                    // leftAligned true draws left-aligned at x 4; false centers each line across
                    // the 128-pixel width.
                    font.drawStringInRect(g, lines[i], leftAligned ? 4 : 0, y, 128, 128, lineHeight, leftAligned ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER);
                }
            }
            // Lines advance by a fixed 6-pixel height plus lineGap, not by lineHeight.
            y += 6 + lineGap;
        }
    }

    /**
     * Same as paintDisclaimer with string 50.
     */
    private void paintTagline(Graphics g) {
        clearScreen(g);

        if (messageLines == null) {
            messageLines = font.wrapText(strings[50], 128);
            gameStartMillis = System.currentTimeMillis();
        }


        drawTextLines(g, messageLines, 6, 2, font, false);

    }

    /**
     * Shows question 22; key 18 turns sound on and 19 off before the title screen.
     */
    private void paintSoundPrompt(Graphics g) {
        clearScreen(g);
        String text = strings[22];

        font.drawStringInRect(g, text, 0, 0, 128, 128, 6, Graphics.HCENTER | Graphics.VCENTER);


        drawSoftkeyLabels(g, 41, 42);
    }

    /**
     * Draws the title image at the bottom centre with a blinking prompt, then asks for menu music.
     */
    private void paintTitleScreen(Graphics g) {
        g.drawImage(splashImage, 64, 128, Graphics.HCENTER | Graphics.BOTTOM);

        // The prompt shows for five frames and is hidden until the counter passes 10.
        if (frameCounter++ < 5) {
            if (countdownText == null) {
                countdownText = strings[48];
            }
            font.drawString(g, countdownText, 64 - (font.stringWidth(countdownText) >> 1), 103);
        } else if (frameCounter > 10) {
            frameCounter = 0;
        }
        drawSoftkeyLabels(g, 40, 40);
        restartMenuMusic();
        needsRedraw = true;
    }

    private void restartMenuMusic() {
        if ((nextScreen == 8 || nextScreen == 7) && currentTrack != 3 && menuMusicResumable) {
            // menuTrackDue flips on every qualifying call, so playTrack(3) runs only on alternate
            // calls while track 3 is not current.
            if (menuTrackDue) {
                menuMusicEnded = false;
                menuTrackDue = false;
                playTrack(3);
            } else {
                menuTrackDue = true;
            }
        }
    }

    /**
     * Draws the quiz screen for the current quizState.
     */
    private void paintByState(Graphics g) {
        switch (quizState) {
            case 1:
                paintGrid(g);
                break;

            case 2:
                paintQuizIntro(g);
                break;
            case 3:
                paintLevelInfo(g);
                break;

            case 4:
                paintQuizLoading(g);
                break;

            case 5:
                paintQuestionScreen(g);
                break;

            case 6:
                paintStoryScreen(g);
                break;

            case 7:
                paintScoreScreen(g);
                break;

            case 8:
                paintEndingScreen(g);
                break;
        }
    }

    /**
     * quizState 4 and 8 have no key handler; quizState 4 advances itself from paintQuizLoading.
     */
    private void updateByState() {
        // Sends keys to the handler of the current quiz stage.
        switch (quizState) {
            case 1:
                updateGrid();
                break;

            case 2:
                updateQuizIntro();
                break;
            case 3:
                updateLevelInfo();
                break;

            case 5:
                handleFireKey();
                break;

            case 6:
                updateStoryScreen();
                break;

            case 7:
                updateScoreScreen();
                break;
        }
    }

    /**
     * Wraps the quiz intro text once and shows it centred.
     */
    private void paintQuizIntro(Graphics g) {
        clearScreen(g);
        drawHud(g);

        if (messageLines == null) {
            messageLines = font.wrapText(dialogLines[0], 128);
        }

        drawTextLines(g, messageLines, 6, 2, font, false);

        drawSoftkeyLabels(g, 36, 35);
    }

    private void updateQuizIntro() {

        // Select keys go to the grid, 19 to the menu; both drop the intro text, and up and down
        // scroll.
        if (keyCode == 18 || keyCode == 17 || keyCode == 6) {
            quizState = 1;
            needsRedraw = true;
            dialogLines = null;
            firstVisible = 0;
        } else if (keyCode == 19) {
            changeState(8);
            needsRedraw = true;
            dialogLines = null;
            firstVisible = 0;
        } else if (keyCode == 9 || keyCode == 14) {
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


    /**
     * Wraps the level description once: slot 1, with two questions, gives "1" and "2" between
     * strings 199, 200 and 201.
     */
    private void paintLevelInfo(Graphics g) {
        if (messageLines == null) {
            int count = levelLayouts[currentIndex - 1].length;
            messageLines = font.wrapText(strings[199] + " " + (count - 1) + " " + strings[200] + " " + count + " " + strings[201], 128);
        }

        clearScreen(g);
        drawHud(g);
        drawTextLines(g, messageLines, 6, 2, font, false);

        drawSoftkeyLabels(g, 36, 35);
    }

    private void updateLevelInfo() {

        // Select keys start loading the level; 19 returns to the grid.
        if (keyCode == 18 || keyCode == 17 || keyCode == 6) {
            messageLines = null;
            quizState = 4;
            needsRedraw = true;
        } else if (keyCode == 19) {
            quizState = 1;
            needsRedraw = true;
        }
    }

    /**
     * Loads a quiz level over several frames: quiz texts, the big font, the questions, the quiz
     * sprites and the overlay, then starts the first question.
     */
    private void paintQuizLoading(Graphics g) {
        int length = 0;
        int i = 0;


        clearScreen(g);

        font.drawStringInRect(g, strings[210], 0, 128 - 33, 128, 0, 6, Graphics.HCENTER | Graphics.VCENTER);
        needsRedraw = true;

        switch (frameCounter++) {
            case 2:
                messageLines = null;
                loadProgressPercent = 40;
                releaseFonts();
                // The menu fonts are released to make room for the quiz texts.
                extraTexts = readStringTable("/minigame_3.str");
                break;

            case 3:

                loadProgressPercent = 50;
                loadResource("/mf");
                bigFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c0\u00c8\u00d9\u00cc\u00d2\"");
                clearTable();
                // Entry 1200 is the winning text, and entries 1201.. hold one hint per slot.
                endText = extraTexts[1200];
                hintSubText = extraTexts[1201 + (currentIndex - 1)];
                break;

            case 4:
                loadProgressPercent = 60;


                // Building the questions resets all answer counters.
                awaitingAnswer = true;
                answerCorrect = false;

                int level = currentIndex - 1;
                length = levelLayouts[level].length;

                questionCodes = new int[length];
                questionCount = length;
                completedCount = 0;
                correctCount = 0;
                wrongAnswerCount = 0;
                selectedAnswerRow = 1;
                questionLines = new String[questionCount][];
                answerOptions = new String[questionCount][4];

                int[] cellAVals = null;
                int[] cellBVals = null;
                int[] cellCVals = null;

                // Each call gets the stored values of its type with their count; recentType3Count
                // serves as the count for recentType3Codes.
                cellAVals = getRandomEntries(length, 80, recentType1Codes, recentType1Count);
                cellBVals = getRandomEntries(length, 64, recentType2Codes, recentType2Count);
                cellCVals = getRandomEntries(length, 56, recentType3Codes, recentType3Count);
                int idxA = 0;
                int idxB = 0;
                int idxC = 0;

                for (i = 0; i < length; i++) {
                    if (levelLayouts[level][i] == 1) {
                        // Type 1 values 0..79 become (v / 10) * 150 + v % 10, eight groups of ten
                        // columns: 57 gives 750 + 7 = 757. Type 2 values 0..63 use columns 10..17
                        // and type 3 values 0..55 columns 18..24.
                        questionCodes[i] = cellAVals[idxA] / 10 * 150 + cellAVals[idxA] % 10;
                        // Each drawn value is remembered; a full buffer drops its oldest entry.
                        if (recentType1Count < 40) {
                            recentType1Codes[recentType1Count] = cellAVals[idxA];
                            recentType1Count++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                recentType1Codes[j] = recentType1Codes[j + 1];
                            }
                            recentType1Codes[39] = cellAVals[idxA];
                        }
                        idxA++;
                    } else if (levelLayouts[level][i] == 2) {
                        questionCodes[i] = cellBVals[idxB] / 8 * 150 + cellBVals[idxB] % 8 + 10;
                        if (recentType2Count < 40) {
                            recentType2Codes[recentType2Count] = cellBVals[idxB];
                            recentType2Count++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                recentType2Codes[j] = recentType2Codes[j + 1];
                            }
                            recentType2Codes[39] = cellBVals[idxB];
                        }
                        idxB++;
                    } else if (levelLayouts[level][i] == 3) {
                        questionCodes[i] = cellCVals[idxC] / 7 * 150 + cellCVals[idxC] % 7 + 10 + 8;
                        if (recentType3Count < 40) {
                            recentType3Codes[recentType3Count] = cellCVals[idxC];
                            recentType3Count++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                recentType3Codes[j] = recentType3Codes[j + 1];
                            }
                            recentType3Codes[39] = cellCVals[idxC];
                        }
                        idxC++;
                    }
                }

                questionTextIds = new int[length];
                answerTextBases = new int[length];
                correctAnswers = new int[length];

                for (i = 0; i < length; i++) {
                    questionTextIds[i] = 0 + questionCodes[i];
                    int column = questionCodes[i] % 150;
                    // Each cell code packs a group of 150 strings. The first 25 are texts, and
                    // questionTextIds points straight at one. From 25 on, each of the 25 columns
                    // owns five entries, so the block starts at group*150 + 25 + column*5. For
                    // code 457 (column 7) that is 450 + 25 + 35 = 510, and entries 510..514
                    // follow. Column 24 ends at 149, still inside its group.
                    answerTextBases[i] = 25 + questionCodes[i] - column + column * 5;
                    // The fifth entry of the block holds the correct row, 1 to 4, as text.
                    correctAnswers[i] = Integer.parseInt(extraTexts[answerTextBases[i] + 4].trim());


                    // Questions are wrapped to 126 pixels in the big font.
                    questionLines[i] = bigFont.wrapText(extraTexts[questionTextIds[i]], 126);


                    answerOptions[i][0] = extraTexts[answerTextBases[i]];
                    answerOptions[i][1] = extraTexts[answerTextBases[i] + 1];
                    answerOptions[i][2] = extraTexts[answerTextBases[i] + 2];
                    answerOptions[i][3] = extraTexts[answerTextBases[i] + 3];
                }

                break;
            case 5:
                loadProgressPercent = 70;
                // The quiz texts are released once the questions are built.
                extraTexts = null;
                loadResource("/qu");
                quizSprites = createFont(0, 0, null);
                clearTable();
                break;

            case 6:
                loadProgressPercent = 80;
                messageLines = null;
                break;

            case 7:
                loadProgressPercent = 100;
                loadResource("/ab");
                sceneOverlaySprite = createFont(0, 0, null);
                clearTable();
                break;

            case 8:
                loadProgressPercent = 100;
                // Leaving quizState 4 ends these steps; quizState 5 has its own paint and key
                // handlers.
                quizState = 5;
                quizInProgress = true;
                questionBannerShown = true;
                bannerOpening = true;
                questionBannerHalfHeight = 0;
                break;
        }

        drawProgressBar(g);
        drawSoftkeyLabels(g, 40, 40);
    }


    /**
     * Draws the quiz grid: four rows of five 20-pixel slots, 23 pixels across and 22 down from (8,
     * 21), with locked rows as one bar and a pulsing cursor.
     */
    private void paintGrid(Graphics g) {
        int x = 0;
        int y = 0;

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

        // The value of a filled slot under the cursor is shown at the bottom.
        if (slotValues[cellIndex(currentRow, currentCol) - 1] != 0) {
            text = strings[195];
            font.drawString(g, text, 64 - font.stringWidth(text), 114);
            text = formatNumber("\u00a3" + slotValues[cellIndex(currentRow, currentCol) - 1]);
            font.drawString(g, text, 66, 114);
        }

        dirty = false;

        for (int r = 0; r < 4; r++) {
            // Rows up to completedRows are open; later rows show string 209.
            if (completedRows >= r) {
                for (int c = 0; c < 5; c++) {
                    if (slotValues[c + r * 5] != 0) {
                        g.setColor(filledSlotColors[0]);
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

        // The select label shows only when the slot under the cursor can be played.
        if (cellIndex(currentRow, currentCol) - 1 <= (completedRows + 1) * 5) {
            drawSoftkeyLabels(g, 34, 35);
        } else {
            drawSoftkeyLabels(g, 40, 35);
        }

        x = currentCol * 23;
        y = currentRow * 22;
        // The cursor's marks step every third frame and its fill pulses with pulseShade.
        blinkPhase = advanceIndex(0, 2, blinkPhase);
        pulseShade = cycleBlink(pulseShade);

        if (slotValues[cellIndex(currentRow, currentCol) - 1] != 0) {
            // pulseShade is used 1-based here.
            g.setColor(filledSlotColors[pulseShade - 1]);
            g.fillRect(8 + x + 2, 21 + y + 2, 17, 17);
            g.drawImage(tickImage, 8 + x + 20 - 10, 21 + y + 20 - 7, 0);
        } else {
            g.setColor(emptySlotColors[pulseShade - 1]);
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

    /**
     * Steps val every third call and wraps it to 0 once min + val passes max.
     */
    private int advanceIndex(int min, int max, int val) {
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
     * Returns the 1-based slot number row * 5 + col + 1, wrapping row into 0..3; row 2, col 3
     * gives 20 - 10 + 4 = 14.
     */
    private int cellIndex(int row, int col) {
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

                // Digit keys feed both sequences; a wrong key restarts that sequence.
                if (!revealCheatEntered) {
                    if (revealCheatKeys[revealCheatProgress] == keyCode) {
                        revealCheatProgress++;
                        if (revealCheatProgress >= revealCheatKeys.length) {
                            revealCheatEntered = true;
                        }
                    } else {
                        revealCheatProgress = 0;
                    }
                }
                if (!unlockCheatEntered) {
                    if (unlockCheatKeys[unlockCheatProgress] == keyCode) {
                        unlockCheatProgress++;
                        if (unlockCheatProgress >= unlockCheatKeys.length) {
                            unlockCheatEntered = true;
                            // The unlock sequence opens all rows at once.
                            completedRows = 3;
                        }
                    } else {
                        unlockCheatProgress = 0;
                    }
                }
                break;

            case 5:
            case 15:
                currentCol--;
                if (currentCol < 0) {
                    currentCol = 4;
                }
                revealCheatProgress = 0;
                unlockCheatProgress = 0;
                break;
            case 3:
            case 13:
                currentIndex = cellIndex(currentRow - 1, currentCol);
                // Vertical moves are allowed only into playable rows; currentIndex is updated
                // either way.
                if (currentIndex <= (completedRows + 1) * 5) {
                    currentRow--;
                    if (currentRow < 0) {
                        currentRow = 3;
                    }
                    revealCheatProgress = 0;
                    unlockCheatProgress = 0;
                }

                break;
            case 6:
            case 17:
            case 18:
                currentIndex = cellIndex(currentRow, currentCol);
                // A playable slot starts the level info stage.
                if (currentIndex <= (completedRows + 1) * 5) {
                    // paintQuizLoading, reached from here via quizState 3 and 4, uses frameCounter
                    // as its step counter, so it restarts at 0. loadProgressPercent starts over
                    // too, and clearing messageLines makes the level info text rebuild.
                    frameCounter = 0;
                    loadProgressPercent = 0;
                    messageLines = null;
                    quizState = 3;
                    revealCheatProgress = 0;
                    unlockCheatProgress = 0;
                }
                break;
            case 7:
            case 16:
                currentCol++;
                if (currentCol > 4) {
                    currentCol = 0;
                }
                revealCheatProgress = 0;
                unlockCheatProgress = 0;
                break;
            case 9:
            case 14:
                currentIndex = cellIndex(currentRow + 1, currentCol);
                if (currentIndex <= (completedRows + 1) * 5) {
                    currentRow++;
                    if (currentRow > 3) {
                        currentRow = 0;
                    }
                    revealCheatProgress = 0;
                    unlockCheatProgress = 0;
                }

                break;

            // Key 19 returns to the menu with the cursor back at the first slot.
            case 19:
                currentRow = 0;
                currentCol = 0;
                changeState(8);
                revealCheatProgress = 0;
                unlockCheatProgress = 0;
                break;

        }
    }

    /**
     * Draws count distinct values in 0..range - 1, each also absent from the first excludedCount
     * entries of excluded. count is the whole level's question total, though only entries of one
     * type are used.
     */
    private int[] getRandomEntries(int count, int range, int[] excluded, int excludedCount) {
        int[] result = new int[count];
        int found = 0;
        boolean done = false;
        for (; !done;) {
            boolean accepted = true;
            int value = Math.abs(random.nextInt() % range);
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
            // Only values that pass both checks are kept.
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
   * Draws the current question, its four answers and the selection, or the numbered banner before
   * each question.
   */
  private void paintQuestionScreen(Graphics g1) {
        clearScreen(g1);

        if (questionImage != null) {
            g1.drawImage(questionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawAboutSplash(g1);
        }

        if (!questionBannerShown) {
            g1.setColor(196, 33, 0);
            g1.fillRect(0, 2, 128, 52);

            // The question area is a red band with the quiz header sprite and the wrapped
            // question.
            quizSprites.drawSprite(g1, 0, 0, 2, 0, 0, 0);
            drawTextBlock(g1, questionLines[completedCount], 2, 4);

            if (revealCheatEntered) {
                g1.setColor(-1);
                g1.drawString(correctAnswers[completedCount] + "", 1, 1, Graphics.TOP | Graphics.LEFT);
            }

            // The row and question are captured before drawFeedback can change them.
            int row = selectedAnswerRow;
            int question = completedCount;

            if (awaitingAnswer) {
                // pulseShade is used 1-based, so cycleBlink must return at least 1.
                pulseShade = cycleBlink(pulseShade);

                g1.setColor(palette[pulseShade - 1]);
                // selectedAnswerRow runs 1..4 while the layout arrays are 0-based, hence row - 1.
                g1.fillRect(rowXs[row - 1], rowYs[row - 1], 126, 12);

            } else {
                g1.setColor(0x0044C4);
                g1.fillRect(rowXs[row - 1], rowYs[row - 1], 126, 12);

                // drawFeedback may reset selectedAnswerRow, but this frame still uses the row
                // captured above.
                drawFeedback(g1);
            }

            // The other rows are drawn in the plain colour with their answer texts.
            for (int slot = 0; slot < 4; slot++) {
                if (row - 1 != slot) {
                    g1.setColor(0x0044C4);
                    g1.fillRect(rowXs[slot], rowYs[slot], 126, 12);
                }

                g1.setColor(-6062011);
                g1.drawRect(rowXs[slot], rowYs[slot], 126, 12);

                bigFont.drawString(g1, answerOptions[question][slot].trim(), 4, rowYs[slot] + 3);
            }

            // answerMarkerFrame cycles 0..3, so the marker shows frames 2 to 5.
            answerMarkerFrame++;
            if (2 + answerMarkerFrame > 5) {
                answerMarkerFrame = 0;
            }

            quizSprites.drawSprite(g1, 2 + answerMarkerFrame, arrowX[row - 1], rowYs[row - 1], 0, 0, 0);
            drawSoftkeyLabels(g1, 34, 38);

            // The overlay is reloaded if it has been released.
            loadHintFont();
        } else {
            g1.setColor(0);
            // The banner is a black band around y 64 with lines at its edges; its title shows once
            // it has opened.
            g1.fillRect(0, questionBannerCenterY - questionBannerHalfHeight, 128, questionBannerHalfHeight * 2);

            g1.setColor(-867764);
            g1.drawLine(0, questionBannerCenterY - questionBannerHalfHeight, 128, questionBannerCenterY - questionBannerHalfHeight);
            g1.drawLine(0, questionBannerCenterY + questionBannerHalfHeight, 128, questionBannerCenterY + questionBannerHalfHeight);

            if (!bannerOpening) {
                String title = strings[208] + (completedCount + 1);
                font.drawString(g1, title,
                    128 - font.stringWidth("QUESTION " + completedCount) >> 1, 61);

                drawSoftkeyLabels(g1, 36, 38);
            } else {
                // The banner grows until it is fully open
                if (questionBannerHalfHeight < 13) {
                    // questionBannerHalfHeight goes 0, 2, ..., 14 and stops there, giving a
                    // 28-pixel band around questionBannerCenterY.
                    questionBannerHalfHeight += 2;
                } else {
                    bannerOpening = false;
                }
            }
        }

        needsRedraw = true;
    }

    /**
     * Draws the question in a 126 by 50 area with 6-pixel lines and 3-pixel gaps.
     */
    private void drawTextBlock(Graphics g, String[] lines, int x, int y) {
        drawWrappedLines(g, lines, new int[]{x, y, 126, 50}, 6, 3, bigFont);
    }

    private void handleFireKey() {
        // Keys are ignored while an answer's feedback blinks and while the banner opens.
        if (!awaitingAnswer || bannerOpening) {
            return;
        }

        // The banner waits for a select key, which shows the question; 19 opens the quiz menu.
        if (questionBannerShown && !bannerOpening) {
            switch (keyCode) {
                case 6:
                case 17:
                case 18:
                    questionBannerShown = false;
                    break;

                case 19:
                    cursorRow = 15;
                    nextScreen = 21;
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
                // Keypad 3 scrolls a long question up.
                if (questionScrollLine > 0) questionScrollLine--;
                break;
            }

            case 6:
            case 17:
            case 18: {
                int correctAnswer = correctAnswers[completedCount];

                awaitingAnswer = false;
                frameCounter = 0;

                // Answers are compared as row numbers 1 to 4.
                if (correctAnswer == selectedAnswerRow) {
                    answerCorrect = true;
                    activeColors = correctAnswerColors;
                    playTrack(4);
                } else {
                    activeColors = wrongAnswerColors;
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
                // Keypad 9 scrolls down while lines remain below the three shown.
                if (questionScrollLine + 3 < questionLines[completedCount].length) questionScrollLine++;
                break;
            }

            case 19: {
                cursorRow = 15;
                nextScreen = 21;
                break;
            }
        }

        needsRedraw = true;
    }

    /**
     * Moves the answer selection between 1 and 4 with wrap-around.
     */
    private void moveSelection(int direction) {
        selectedAnswerRow += direction;
        if (selectedAnswerRow > 4) {
            selectedAnswerRow = 1;
        } else if (selectedAnswerRow < 1) {
            selectedAnswerRow = 4;
        }
    }

    /**
     * Draws up to three lines from questionScrollLine on, centred in r (x, y, width, height). With
     * 3 lines, height 6, spacing 3 and box height 50, y moves down by 25 - 9 - 3 = 13. With 2 lines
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

        // Each line is drawn at its centred position; the step is lineHeight + spacing.
        for (int i = questionScrollLine; i < questionScrollLine + visible; i++) {
            if (nextScreen != 14) {
                font.drawStringInRect(g, lines[i], x, y, r[2], r[3], lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
            y += lineHeight + spacing;
        }

        // Scroll arrows
        if (questionScrollLine + 3 < lines.length) {
            bigFont.drawTile(g, 0x1, 0, 109, 42, 0, 0, 0);
        }
        if (questionScrollLine > 0) {
            bigFont.drawTile(g, 0x1, 0x1, 109, 3, 0, 0, 0);
        }
    }

    /**
     * Blinks the chosen row in the answer's colours for six flash steps, then scores the answer
     * and either starts the next question or ends the level.
     */
    private void drawFeedback(Graphics g) {
        if (flashStep <= 5) {
            int color = activeColors[0];

            if (flashStep % 2 == 0) {
                color = activeColors[1];
            }

            g.setColor(color);
            g.fillRect(rowXs[selectedAnswerRow - 1], rowYs[selectedAnswerRow - 1], 126, 12);
        } else {
            selectedAnswerRow = 1;
            flashStep = 0;

            awaitingAnswer = true;
            questionScrollLine = 0;

            if (answerCorrect) {
                correctCount++;

                // A level needs all but one answer right: with 4 questions, 3 correct wins.
                if (correctCount >= questionCount - 1) {
                    quizLevelPassed = true;
                    quizState = 6;
                } else if (completedCount >= questionCount - 1) {
                    quizLevelPassed = false;
                    quizState = 6;
                } else {
                    completedCount++;
                    questionBannerShown = true;
                    bannerOpening = true;
                    questionBannerHalfHeight = 0;
                }
            } else {
                wrongAnswerCount++;

                // A second wrong answer, or a wrong answer on the last question, ends the game.
                // wrongAnswerCount is not reset here.
                if (completedCount < questionCount - 1 && wrongAnswerCount < 2) {
                    completedCount++;
                    questionBannerShown = true;
                    bannerOpening = true;
                    questionBannerHalfHeight = 0;
                } else {
                    quizLevelPassed = false;
                    quizState = 6;
                }
            }

            answerCorrect = false;
        }

        // flashStep moves every fourth frame.
        if (frameCounter++ > 2) {
            flashStep++;
            frameCounter = 0;
        }

        animTick = 0;
    }

  /**
   * The win or lose text is wrapped once and kept in messageLines until updateStoryScreen clears
   * it.
   */
  private void paintStoryScreen(Graphics g) {
        if (messageLines == null) {
            String string;

            if (quizLevelPassed) {
                string = this.endText;
                // On a win the quiz assets are dropped, and the /c table lives only until
                // outcomeSprites is built.
                releaseResources();
                loadResource("/c");

                outcomeSprites = createFont(0, 0, null);
                clearTable();
            } else {
                string = hintSubText;
            }

            // The chosen text is wrapped to the full width.
            messageLines = font.wrapText(string, 128);
        }

        clearScreen(g);
        drawHud(g);

        if (quizLevelPassed) {
            // Draws 100 random 3-pixel dots per frame, with x and y in -3..124. confettiColors
            // needs at least 10 entries.
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 10; col++) {
                    g.setColor(confettiColors[col]);
                    g.fillArc(Math.abs(random.nextInt()) % 128 - 3,
                              Math.abs(random.nextInt()) % 128 - 3,
                              3, 3, 0, 360);
                }
            }

            // animFrame drives the blinking outcome sprite drawn in place of the first line.
            if (animFrame++ > 10) animFrame = 0;
        }

        drawTextLines(g, messageLines, 6, 2, font, false);
        drawSoftkeyLabels(g, 36, 38);

        needsRedraw = true;
    }

    private void updateStoryScreen() {
        // A win leads to the prize text (7) and a loss back to the grid; both release the quiz
        // assets, and 19 opens the quiz menu.
        switch (keyCode) {
            case 6:
            case 17:
            case 18: {
                messageLines = null;
                if (quizLevelPassed) {
                    quizState = 7;
                    outcomeSprites = null;
                    releaseResources();
                } else {
                    quizState = 1;
                    dirty = true;

                    outcomeSprites = null;
                    sceneOverlaySprite = null;
                    releaseResources();
                }

                break;
            }

            case 19: {
                cursorRow = 15;
                nextScreen = 21;
                break;
            }
        }

        needsRedraw = true;
    }

    /**
     * Drops the quiz image, sprites, texts and big font.
     */
    private void releaseResources() {
        questionImage = null;
        quizSprites = null;
        extraTexts = null;
        bigFont = null;
    }

  /**
   * Shows the slot's threshold amount between strings 206 and 207, wrapped once.
   */
  private void paintScoreScreen(Graphics g) {
        if (messageLines == null) {
            StringBuffer sb = new StringBuffer();
            sb.append(strings[206]);
            // currentIndex is 1-based.
            sb.append(formatCurrency(formatNumber("\u00a3" + moneyThresholds[currentIndex - 1])));
            sb.append(strings[207]);

            messageLines = font.wrapText(sb.toString(), 128);
        }

        clearScreen(g);
        drawHud(g);
        drawTextLines(g, messageLines, 6, 2, font, false);
        drawSoftkeyLabels(g, 36, 38);
    }

    /**
     * A select key starts the game for this slot: the quiz assets are dropped and screen 17 loads
     * the game with quizMode still set, so its prize can fill the slot.
     */
    private void updateScoreScreen() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18: {
                // loadProgressPercent restarts so the game's loading bar starts empty.
                loadProgressPercent = 0;

                questionImage = null;
                quizSprites = null;
                extraTexts = null;
                bigFont = null;

                changeState(17);
                // loadProgressPercent is 0 while changeState runs and 10 afterwards.
                loadProgressPercent = 10;
                // The quiz no longer counts as in progress once the game starts.
                quizInProgress = false;
                break;
            }

            case 19: {
                cursorRow = 15;
                nextScreen = 21;
                break;
            }
        }

        needsRedraw = true;
    }

    /**
     * Shows the full-grid ending for five seconds, then opens the loader with message 210.
     */
    private void paintEndingScreen(Graphics g) {
        clearScreen(g);

        String st = strings[196];
        // The last '^' in string 196 splits it into two lines.
        int carat = st.lastIndexOf('^');

        // A '^' splits the first message into two lines
        if (carat >= 0) {
            String first = st.substring(0, carat);
            String second = st.substring(carat + 1);
            font.drawString(g, first,
                     128 - font.stringWidth(first) >> 1, 41);
            font.drawString(g, second,
                     128 - font.stringWidth(second) >> 1, 51);
        } else {
            font.drawString(g, st,
                     128 - font.stringWidth(st) >> 1, 51);
        }

        font.drawString(g, strings[197], 128 - font.stringWidth(strings[197]) >> 1, 61);
        font.drawString(g, strings[198], 128 - font.stringWidth(strings[198]) >> 1, 71);

        // Five seconds after gameStartMillis, the state is saved and the game moves to state 14.
        long endTime = System.currentTimeMillis() - gameStartMillis;

        if (endTime > 5000L) {
            // promoVisited limits persistState to one call, since this screen keeps repainting.
            if (!promoVisited) {
                promoVisited = true;
                persistState(true);
            }

            changeState(14);
            GameLoader.showMessage(strings[210], 3);
        }

        needsRedraw = true;
    }

    /**
     * Pack layout: a 2-byte count, count 4-byte offsets (low byte first) and the entry data. Each
     * entry's length is the gap to the next offset, so the last offset only closes the previous
     * entry: offsets {0, 10, 30} give entries of 10 and 20 bytes and a null third slot.
     */
    public static final void loadResource(String filename) {
        try {
            resourceStream = "".getClass().getResourceAsStream(filename);
            packEntryCount = resourceStream.read() & 0xff;
            packEntryCount += (resourceStream.read() & 0xff) << 8;
            packEntryOffsets = new int[packEntryCount];

            for (int i = 0; i < packEntryCount; i++) {
                packEntryOffsets[i] = resourceStream.read() & 0xff;
                packEntryOffsets[i] += (resourceStream.read() & 0xff) << 8;
                packEntryOffsets[i] += (resourceStream.read() & 0xff) << 16;
                packEntryOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }

            packEntries = new byte[packEntryCount][];

            for (int i = 0; i < packEntryCount - 1; i++) {
                int len = packEntryOffsets[i + 1] - packEntryOffsets[i];
                // Zero-length entries stay null.
                if (len > 0) {
                    packEntries[i] = new byte[len];
                    resourceStream.read(packEntries[i]);
                }
            }

            // The stream is closed and dropped once the table is filled.
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Empties the pack table; call only after every needed entry has been turned into a font.
     */
    public static final void clearTable() {
        packEntryOffsets = null;
        packEntries = null;
        packEntryCount = 0;
    }

    /**
     * Returns entry index of the pack currently loaded.
     */
    public static final byte[] getTableEntry(int index) {
        return packEntries[index];
    }

    /**
     * Reads a string table: a 2-byte count, then each string as a 2-byte length and its bytes, one
     * character per byte with the same code. Returns null when the stream fails before the array
     * is made.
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
     * Two bytes at the start of b, low byte first.
     */
    public static final int readShortLE(byte[] b) {
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8);
    }

    /**
     * Two bytes at off, low byte first.
     */
    public static final int readShortAt(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    /**
     * Writes w big-endian at pngWritePos, as PNG requires. pngWritePos advances by 4.
     */
    public static final void writeInt(int w) {
        pngBuffer[pngWritePos++] = (byte)((w >> 24) & 0xff);
        pngBuffer[pngWritePos++] = (byte)((w >> 16) & 0xff);
        pngBuffer[pngWritePos++] = (byte)((w >> 8) & 0xff);
        pngBuffer[pngWritePos++] = (byte)(w & 0xff);
    }

    /**
     * Writes a chunk's length and then four type bytes from pngTemplate at o. crcStart marks the
     * type so the CRC can start there.
     */
    public static final void writeChunk(int o, int l) {
        writeInt(l);
        crcStart = pngWritePos;
        System.arraycopy(pngTemplate, o, pngBuffer, pngWritePos, 4);
        pngWritePos += 4;
    }

    /**
     * Rebuilds the header chunk after the 8-byte signature: width, height and 5 more bytes from
     * pngTemplate, then the CRC over type and data. It ends at 8 + 4 + 4 + 13 + 4 = 33, where the
     * palette begins.
     */
    public static final void writeHeader(int w, int h) {
        // The header starts after the 8-byte signature.
        pngWritePos = 8;
        writeChunk(0, 13);
        writeInt(w);
        writeInt(h);
        System.arraycopy(pngTemplate, 20, pngBuffer, pngWritePos, 5);
        pngWritePos += 5;
        writeInt(computeCrc(pngBuffer, crcStart, pngWritePos - crcStart, 0));
    }

    /**
     * Starts the data chunk for w x h pixels. Each row adds a filter byte, so 10 x 4 gives 44. The
     * chunk length adds 2 zlib header bytes, 5 stored-block header bytes and the 4-byte Adler-32.
     * idatLength must stay within 65535, the largest stored block.
     */
    public static final void writeDataHeader(int w, int h) {
        // Each row holds w palette bytes plus a filter byte, so a 10 by 4 image has 44 bytes.
        idatLength = w * h + h;
        writeChunk(12, idatLength + 11);
        // zlib header followed by a single stored block
        pngBuffer[pngWritePos++] = 0x78;
        // Stored block header: final-block flag, then the length and its one's complement, each
        // low byte first.
        pngBuffer[pngWritePos++] = (byte)0xda;
        pngBuffer[pngWritePos++] = 1;
        pngBuffer[pngWritePos++] = (byte)idatLength;
        pngBuffer[pngWritePos++] = (byte)(idatLength >>> 8);
        pngBuffer[pngWritePos++] = (byte)(~idatLength);
        pngBuffer[pngWritePos++] = (byte)(~idatLength >>> 8);
    }

    /**
     * Builds a PNG in pngBuffer from p, one palette index per pixel and w bytes per row, using
     * palette idx. With t set, only the palette is swapped and the bytes already in pngBuffer up to
     * pngWritePos are reused, so a full build must come first. Returns null when w or h is 0.
     */
    public static final Image createImageFromData(int idx, boolean t, byte[] p, int w, int h, int m) {
        Image ph = null;
        long a1 = 1;
        long a2 = 0;

        // Either dimension being 0 gives no image.
        if (w == 0 || h == 0) return ph;

        // The palette for idx goes right after the header at 33, both for a full build and a
        // palette swap.
        System.arraycopy(clipData[idx], 0, pngBuffer, 33, imageDataLength);
        if (t) {
            // A palette swap reuses the rest of the previous build, length included.
            ph = Image.createImage(pngBuffer, 0, pngWritePos);
        } else {
            // A full build lays out the data chunk right after the palette.
            pngWritePos = 33 + imageDataLength;
            int p1 = pngWritePos;

            // The signature goes first and writeHeader fills bytes 8..32. pngWritePos is then set
            // back to just past the palette for the data chunk.
            System.arraycopy(pngTemplate, 25, pngBuffer, 0, 8);
            writeHeader(w, h);

            pngWritePos = p1;
            writeDataHeader(w, h);
            p1 = pngWritePos;

            int f, w2;
            // Each row starts with filter byte 0; the mode selects horizontal and vertical flips
            switch (m & 0x03) {
                case 0:
                    for (f = 0; f < h; f++) {
                        pngBuffer[pngWritePos++] = 0;
                        System.arraycopy(p, f * w, pngBuffer, pngWritePos, w);
                        pngWritePos += w;
                    }

                    break;
                // Mode 1 mirrors each row, mode 2 takes rows bottom up and mode 3 does both,
                // turning the image 180 degrees.
                case 1:
                    for (f = 0; f < h; f++) {
                        w2 = (f + 1) * w;
                        pngBuffer[pngWritePos++] = 0;

                        for (int s = 0; s < w; s++)
                            pngBuffer[pngWritePos++] = p[--w2];
                    }

                    break;
                case 2:
                    for (f = 0; f < h; f++) {
                        pngBuffer[pngWritePos++] = 0;
                        System.arraycopy(p, (h - f - 1) * w, pngBuffer, pngWritePos, w);
                        pngWritePos += w;
                    }

                    break;
                case 3:
                    for (f = 0; f < h; f++) {
                        w2 = (h - f) * w;
                        pngBuffer[pngWritePos++] = 0;

                        for (int s = 0; s < w; s++)
                            pngBuffer[pngWritePos++] = p[--w2];
                    }
                    break;
            }

            // Adler-32 checksum of the image data
            while (idatLength > 0) {
                // 5552 is the Adler-32 block size that keeps the sums within 32 bits between
                // modulo steps, and 65521 is the largest prime below 65536. The sum covers filter
                // bytes and pixels from p1 and uses up idatLength, so writeDataHeader must run before
                // each build.
                int s = idatLength < 5552 ? idatLength : 5552;
                idatLength -= s;
                while (s-- > 0) {
                    a1 += pngBuffer[p1++] & 0xff;
                    a2 += a1;
                }
                // The sums are reduced after each block so they stay small.
                a1 %= 65521;
                a2 %= 65521;
            }
            // The checksum goes high half a2 then low half a1, big-endian as zlib expects.
            writeInt((int)((a2 << 16) | a1));
            // The CRC from crcStart covers the data chunk's type and contents, including the Adler-32.
            writeInt(computeCrc(pngBuffer, crcStart, pngWritePos - crcStart, 0));
            // Twelve fixed bytes from pngTemplate at 33 close the file.
            System.arraycopy(pngTemplate, 33, pngBuffer, pngWritePos, 12);
            pngWritePos += 12;

            // The image is created from the bytes written so far.
            ph = Image.createImage(pngBuffer, 0, pngWritePos);
        }

        return ph;
    }

    /**
     * Table-driven CRC-32 over len bytes from off. Seed 0 starts a new CRC, and a previous result
     * continues one. crcTable must hold 256 entries.
     */
    public static final int computeCrc(byte[] b, int off, int len, int seed) {
        // The register starts as the one's complement of seed and is complemented again at the
        // end, so a 0 seed starts a new CRC.
        int c = ~seed;
        while (len-- != 0) c = crcTable[(c ^ b[off++]) & 0xFF] ^ (c >>> 8);
        return ~c;
    }

    /**
     * Plays resource "/" + track as MIDI while sound is on: the current player is stopped, the new
     * one realized and prefetched, set to volume 100 and started. Any failure stops and drops the
     * player.
     */
    private void playTrack(int track) {
        if (!soundEnabled)
            return;
        stopTrack();

        InputStream is;
        try {
            if ((is = "a".getClass().getResourceAsStream("/" + track)) != null) {
                // Every entry of midiFlags is 0, so each track creates a MIDI player.
                if (midiFlags[track] == 0) {
                    musicPlayer = Manager.createPlayer(is, "audio/midi");
                }

                // The listener is added so playerUpdate hears when the track ends.
                musicPlayer.addPlayerListener(this);

                if (musicPlayer != null) {
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                }
            }

            if (musicPlayer != null) {
                ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(100);
                musicPlayer.start();
                // currentTrack lets playerUpdate tell which track ended.
                currentTrack = track;
            }
        } catch (Exception e) {
            stopTrack();
        }
    }

    /**
     * Stops, frees and closes the player in that order. musicPlayer is cleared even if one of these
     * throws.
     */
    private void stopTrack() {
        // A closed or missing player is left as it is.
        if (musicPlayer != null && musicPlayer.getState() != Player.CLOSED) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                currentTrack = -1;
                musicPlayer = null;
            } catch (Exception e) {
            }
            musicPlayer = null;
        }
    }

  /**
   * Only the end of track 3 sets menuMusicEnded; nothing here clears it.
   */
  public final void playerUpdate(Player p, String si, Object o) {
        // Track 3 ending sets menuMusicEnded, which hideNotify reads to decide whether menu music
        // may start again.
        if(si == PlayerListener.END_OF_MEDIA && currentTrack == 3) menuMusicEnded = true;
  }
}
