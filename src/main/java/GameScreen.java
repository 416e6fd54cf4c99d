/*
 * Drives a J2ME tile-matching game in which the `screen` code decides what update(), handleKeys()
 * and paint() do, moving from intro logos and staged loading through the menu renderer, story
 * pages, play, the tutorial and the result pages. On the board, explodeMap holds a piece id for
 * each cell, and parallel arrays keyed by that id hold its type, animation kind, slide direction
 * and distance, while cellState and cellTimer track a ring under each cell. A select key press
 * sets a move phase that tick() steps on each update: it slides and removes pieces, refills empty
 * cells at frame 14 and returns to phase 0 once all pieces rest. A level is normally finished when
 * a move ends with no ring state left, and costs a life when onTick() drives timeLeft below zero
 * first. loadResources() creates the sound player, fonts and sprite arrays that everything else
 * uses, and loadLevel() blocks in flushFrame() until paint() has drawn a loading box.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    /**
     * Owning canvas: supplies nextRandom(), menuStrings, settings storage, the repaint handshake
     * flags and the menu renderer that this class drives.
     */
    MainCanvas gameCanvas;
    SoundPlayer sound;
    /**
     * Screen code that update(), handleKeys() and paint() switch on: 0 intro logos, 1 staged
     * loading, 2 play, 3 menu renderer, 5 level results, 6 time-out page with lives left, 7 world
     * story page, 8 tutorial, 9 page after the last level, 10 out of lives (or any time-out in
     * practice).
     */
    byte screen;
    /**
     * Saved by openMenu() just before it switches the screen to 3.
     */
    byte previousScreen;
    /**
     * Frame counter whose meaning depends on the screen: intro progress up to 48, loading batch up
     * to 7, or frames since the current move started in tick().
     */
    private int frame;
    /**
     * Index into tutorialPages; showTutorialPage() leaves the tutorial when it reaches -1 or the
     * table length.
     */
    private int tutorialPage = 0;
    private int storyIndex = 0;
    private byte animFrame = 0;
    /**
     * True once a tutorial demo move has settled and the page's follow-up text is shown; it stops
     * cursor moves and hides the pointing hand.
     */
    private boolean showingText = false;
    /**
     * Set when the select key is pressed with the cursor on the tutorial target; tick() then swaps
     * in the follow-up text once the board is idle.
     */
    private boolean reachedGoal = false;
    /**
     * Set by update() when the result count-up has caught up; until then the continue key on the
     * results screen is ignored and its label is hidden.
     */
    private boolean scoreDone = false;
    /**
     * Set by flushFrame(false); the next paint() then draws only the loading box and clears the
     * flag, instead of drawing the current screen.
     */
    private boolean repaintPending = false;
    String[] textLines;
    private String title;
    /**
     * Move phase: 0 is idle and the only phase that accepts a select, 1 a match or power-up move,
     * 2 a plain select, 3 a move that shakes the board, 4 pieces appearing after a load; tick()
     * runs while it is non-zero.
     */
    private byte phase;
    /**
     * Screen and frame saved by enterTutorial() and put back by exitTutorial().
     */
    private byte savedScreen;
    private int savedFrame;
    /**
     * World 0-3; each world covers three consecutive level indices, so worldIndex is levelIndex /
     * 3.
     */
    byte worldIndex = 0;
    /**
     * Level 0-11, the index into timeLimits and gridSizes; finishLevel() advances it before the
     * results page, so continuing loads the next level.
     */
    byte levelIndex = 0;
    /**
     * Remaining time in onTick() steps: it starts at timeLimits[level], the time power-up adds 30
     * up to that cap, and update() costs a life once it is below zero while rings remain.
     */
    int timeLeft = 0;
    /**
     * Step 0-4 of the clock shake, advanced on each painted play frame only while the clock is
     * nearly run out.
     */
    private int clockFrame = 0;
    /**
     * Cursor animation step and also the cursor sprite frame: 0-5 cycle while idle, 6-8 while
     * sliding to a neighbouring cell.
     */
    private byte moveFrame = 0;
    /**
     * Cursor slide in progress: 0 none, 1 toward col - 1, 2 toward col + 1, 3 toward row - 1, 4
     * toward row + 1.
     */
    private byte moveDir = 0;
    /**
     * Toggled between 0 and 1 by onTick(); used as the resting frame of every power-up sprite.
     */
    private byte blink = 0;
    /**
     * effectTimer is also the frame of winSprite: type 1 plays frames 1-17, type 2 frames 18-28,
     * type 3 frames 29-35, after which update() sets the type back to 0.
     */
    private byte effectType;
    private byte effectTimer;
    /**
     * bonusType picks the mascot animation: 0 shows the idle frame, 1 or 2 use bonusTimer as the
     * mascot frame; rollBonus() and update() start and end it.
     */
    private byte bonusType;
    private byte bonusTimer;
    /**
     * After a type 2 mascot animation ends, flashFlag shows the potty sprite for three updates,
     * with flashTimer as its frame.
     */
    private byte flashFlag;
    private byte flashTimer;
    /**
     * Score banked over the whole game; roundScore holds the points of the level in progress and
     * is only added to it by finishLevel() or showResult().
     */
    long gameScore = 0L;
    private long roundScore = 0L;
    /**
     * Running total since the current world's story page (or since practice started), shown as its
     * own results row.
     */
    private long playScore = 0L;
    byte lives = 0;
    /**
     * Board size; r runs along x and c along y, because cellX grows with r and cellY with c, so
     * rows is the board's width in tiles and cols its height.
     */
    private int cols = 0;
    private int rows = 0;
    /**
     * Number of cells and also the number of piece ids, since each id owns one slot in the
     * per-piece arrays.
     */
    private int cellCount = 0;
    /**
     * Pixel position of cell (0,0), the top-left cell on screen.
     */
    private int boardX = 0;
    private int boardY = 0;
    /**
     * Small random shake offset added to everything on the board while phase is 3; the refill step
     * in tick() sets it back to zero.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Number of ordinary piece types on this board, from typeCounts for the world.
     */
    private int typeCount = 0;
    /**
     * Ring state per cell: 0 none, 1 growing, 2 shrinking, 3 full; cellTimer counts the four ticks
     * of each transition and picks the ring frame.
     */
    private byte[][] cellState;
    private byte[][] cellTimer;
    /**
     * Pixel position of each cell's top-left corner, fixed for the board's lifetime.
     */
    private int[][] cellX;
    private int[][] cellY;
    /**
     * Piece id at each cell, or -1 when empty; ids index the per-piece arrays, so a piece keeps
     * its id while tick() moves it between cells.
     */
    private byte[][] explodeMap;
    private int tileHeight = 0;
    private int tileWidth = 0;
    /**
     * Cell the tutorial hand points at and the cursor must select to reach the page's goal.
     */
    private byte targetRow = 0;
    private byte targetCol = 0;
    // Text box position, size and scrolling.
    int textX = 0;
    int textY = 0;
    int textW = 0;
    int textH = 0;
    /**
     * Distance from textY to the first text row; it is larger when a short text is centred.
     */
    int textOffsetY = 0;
    /**
     * How far scrollPos may go: line count minus visible rows, 0 or less when everything fits.
     */
    int maxScroll = 0;
    int scrollPos = 0;
    /**
     * Number of rows drawTextLines() draws; scroll arrows may take the first and last of them.
     */
    int visibleLines = 0;
    /**
     * Cursor cell; a slide in progress only changes it when updateCursorMove() completes the move.
     */
    private byte cursorRow = 0;
    private byte cursorCol = 0;
    /**
     * Cell of the last move, the centre that tick() pushes pieces toward and refills around.
     */
    private byte selRow = 0;
    private byte selCol = 0;
    /**
     * Six result rows; column 0 is the target value and column 1 the value shown so far, which
     * update() counts up one digit step per call.
     */
    private long[][] scoreTable = new long[6][2];
    private String[] scoreLabels = new String[6];
    /**
     * Rows shown on the results page: 4 in practice, 6 otherwise.
     */
    private int scoreRows = 0;
    /**
     * Animation kind per piece id, the index into pieceFrameTable; 0 is at rest and 19 marks an id
     * freed for reuse by the refill.
     */
    private byte[] cellKind;
    /**
     * Position within the piece's current frame sequence; tick() advances it and wraps it at the
     * sequence length.
     */
    private byte[] cellAnim;
    /**
     * Piece type: 0 to typeCount - 1 for ordinary pieces, 8 and above for power-ups, which is why
     * the code tests bit 8.
     */
    private byte[] cellType;
    /**
     * Slide direction per piece: 0 and 1 move toward lower and higher x, 2 and 3 toward lower and
     * higher y.
     */
    private byte[] cellDir;
    /**
     * Distance in cells the piece travels when pulled in or pushed aside; 0 means it stays in
     * place.
     */
    private byte[] cellDist;
    /**
     * Frame sequence the piece is playing, set from pieceFrameTable by setPieceKind().
     */
    private byte[][] cellFrames;
    /**
     * Progress toward the next power-up, raised by matches longer than two and compared with
     * starThresholds[stage] in the refill.
     */
    int progress = 0;
    /**
     * Copy of progress shown by the barrel; it catches up only when win effect type 3 ends.
     */
    private int lastProgress = 0;

    private int lastStage = 0;
    /**
     * Count of power-ups dropped in the current cycle; it picks the next power-up type (stage + 8)
     * and the threshold in starThresholds, while lastStage is the copy shown on screen.
     */
    byte stage = 0;

    /**
     * True during a practice round: no lives, no story page, no saves and a shorter results page.
     */
    boolean practiceMode = false;
    /**
     * Set after a time-out so replaying a world's first level skips its story page; cleared by a
     * new game or a finished level.
     */
    private boolean lostLife = false;
    /**
     * Five rising score popups; a timer of 20 marks a free slot and lower values are drawn that
     * many pixels above the cell.
     */
    private String[] popupTexts;
    private int[] popupX;
    private int[] popupY;
    private byte[] popupTimer;
    /**
     * Cheat input state: -2 idle, -1 after the star key, 0-2 the cheatCode row being matched;
     * cheatIndex is the next digit position in that row.
     */
    private int cheatState = -2;
    private int cheatIndex;
    boolean cheatEnabled = false;
    /**
     * Three rows of three digits; the first digit entered after the star key picks the row.
     */
    private int[] cheatCode = {
        1, 1, 0,
        2, 2, 0,
        4, 4, 0
    };

    /**
     * Five high scores, kept in descending order by showResult() and resetScores().
     */
    public int[] highScores;
    /**
     * Rank reached by the latest score, or -1; handleKeys() uses it to open an extra menu entry
     * after the end page.
     */
    public int highlightIndex = -1;

    // Sprites and images.
    private Sprite cursorSprite;
    /**
     * Cell ring sprite per world; its size also sets tileWidth and tileHeight.
     */
    private Sprite[] cellSprites;
    /**
     * Ordinary piece sprites, indexed [type][world].
     */
    private Sprite[][] pieceSprites;
    /**
     * Power-up sprites, indexed by type - 8.
     */
    private Sprite[] powerSprites;
    private Sprite arrowSprite;
    private Sprite clockSprite;
    private Sprite timeSprite;
    private Sprite winSprite;
    /**
     * Board frame sprites per world: [0] the four corners, [1] pieces above and below the board,
     * [2] pieces left and right of it.
     */
    private Sprite[][] borderSprites;
    private Sprite[] mascotSprites;
    private Sprite pottySprite;
    private Sprite powerIcons;
    /**
     * Eight-frame box frame used by drawBorder(); its width and height become borderPadX and
     * borderPadY.
     */
    private Sprite borderSprite;
    private int borderPadY = 0;
    private int borderPadX = 0;
    private Sprite handSprite;
    /**
     * Index n is world n's story image, 4 + n its results image, and 8 the tutorial image.
     */
    private Image[] storyImages;
    Image[] splashImages;
    /**
     * World background images indexed [part][world]: 0 top, 1 bottom, 2 repeating tile.
     */
    private Image[][] tileImages;
    private Sprite barrelSprite;
    private Image[] logoImages;
    Font bigFont;
    Font smallFont;
    Image[] menuImages;

    // Animation frame sequences used by sprites.
    private static byte[] blankFrame = {
        0
    };
    private static byte[] flowerAnimA = {
        5, 6, 7, 8
    };
    private static byte[] flowerAnimB = {
        59, 58, 59, 60
    };
    private static byte[] bugAnimA = {
        10, 11
    };
    private static byte[] bugAnimB = {
        5, 6, 7, 8,
        10, 11
    };
    /**
     * Frames for pushed pieces (kind 8), picked by direction 0-3 in the order left, right, up,
     * down arrays.
     */
    private static byte[] leftFrames = {
        37, 38, 39, 40, 41
    };
    private static byte[] rightFrames = {
        32, 33, 34, 35, 36
    };
    private static byte[] upFrames = {
        42, 43, 44, 45, 46
    };
    private static byte[] downFrames = {
        47, 48, 49, 50, 51
    };
    private static byte[] idleFrames = {
        55, 56, 57, 5, 6, 7, 8, 9, 10, 11
    };
    private static byte[] zeroRow = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Single-frame sequences for kinds 4 and 7, chosen by direction in drawBoardSprites(); kind 7
     * uses them in mirrored order.
     */
    private static byte[] frameDirA = {
        2
    };
    private static byte[] frameDirB = {
        4
    };
    private static byte[] frameDirC = {
        3
    };
    private static byte[] frameDirD = {
        1
    };
    private static byte[] hintFrames = {
        52, 53, 54
    };
    /**
     * Frames for pieces being pulled in (kind 5), chosen by direction: A for 0, B for 1, C for 2,
     * D for 3.
     */
    private static byte[] stoneFramesA = {
        17, 18, 19, 20, 21
    };
    private static byte[] stoneFramesB = {
        12, 13, 14, 15, 16
    };
    private static byte[] stoneFramesC = {
        22, 23, 24, 25, 26
    };
    private static byte[] stoneFramesD = {
        27, 28, 29, 30, 31
    };
    /**
     * Ring frames indexed by cellTimer 0-3: forward while a ring grows, reversed while it shrinks.
     */
    private static byte[] ringFrames = {
        0, 1, 2, 3
    };
    private static byte[] ringFramesRev = {
        3, 2, 1, 0
    };
    private static byte[] allFrames = {
        0, 1, 2, 3, 4, 5,
        6, 7, 8
    };
    private static byte[] blankPieces = {
        blankFrame[0], blankFrame[0], blankFrame[0], blankFrame[0]
    };
    /**
     * Indexed by piece kind, giving the sequence played in that kind. When it ends tick() chooses
     * the next kind: 1→2→3→0 for a match centre, 4→5→17 for pulled-in pieces, 6→7→8 for pushed
     * pieces (switched to 13 then 0 when moved), 9→0 and 10→11→12→0 for new pieces, 14→0 and
     * 15→16→12→0 after a plain select; 17 and 18 end by freeing the id.
     */
    private static byte[][] pieceFrameTable = {
        blankFrame,
        flowerAnimA, flowerAnimB, bugAnimA, frameDirA, leftFrames,
        zeroRow, frameDirA, stoneFramesA, idleFrames,
        blankPieces, idleFrames, blankPieces, frameDirA,
        bugAnimB, blankPieces, bugAnimB, hintFrames,
        allFrames
    };
    /**
     * Indexed by worldIndex * 3 + type: 1 makes pulled-in pieces of that type drift only a quarter
     * tile, 2 makes a full ring under that type shrink and regrow after a plain select or when a
     * new piece lands.
     */
    private static int[] kindLimits = {
        1, 1, 0, 0, 1, 2, 2, 0, 2, 2, 2, 0, 1, 1, 0, 2
    };
    /**
     * Time per level in onTick() steps; also the cap for the time power-up.
     */
    private static int[] timeLimits = {
        90, 90, 120, 120, 150, 150, 150, 180, 180, 210, 240, 240
    };
    /**
     * Side length of the square board for each level.
     */
    private static byte[] gridSizes = {
        4, 5, 5, 5, 6, 6,
        6, 7, 7, 7, 7, 7
    };
    /**
     * Ordinary piece types per world.
     */
    private static byte[] typeCounts = {
        2, 3, 3, 4
    };
    /**
     * Progress needed at each stage before the refill may drop the next power-up; also the range
     * of the barrel fill.
     */
    static final byte[] starThresholds = {
        5, 10, 13, 13, 15
    };
    /**
     * Per-world progress cost; once reached after a drop, the stage cycle restarts and the cost is
     * deducted.
     */
    private static byte[] starCosts = {
        5, 10, 13, 15
    };
    /**
     * Five-step clock shake: sprite frame and x offset for each clockFrame.
     */
    private static byte[] clockFrames = {
        0, 1, 0, 2, 0
    };
    private static byte[] clockOffsets = {
        0, -1, 0, 2, 0
    };
    /**
     * One row per tutorial page: demo board index (-1 for text only), string index of the opening
     * text, string index of the text shown after the demo move.
     */
    private static int[][] tutorialPages = {
        {-1, 25, 0},
        {0, 26, 27},
        {1, 28, 29},
        {2, 30, 31},
        {3, 32, 33},
        {-1, 34, 0},
        {4, 35, 36},
        {-1, 37, 0}
    };
    /**
     * Demo boards: rows, cols, board placement bits, text placement bits, as read by
     * showTutorialPage().
     */
    private static int[][] tutorialBoards = {
        {5, 1, 1, 2},
        {5, 1, 1, 2},
        {1, 4, 9, 4},
        {3, 3, 1, 2},
        {5, 1, 1, 2}
    };
    /**
     * Per-cell bit flags for each demo board, read in order r * cols + c.
     */
    private static int[][] tutorialCells = {
        {2, 2, 21, 2, 2},
        {2, 4, 21, 4, 2},
        {2, 21, 2, 2},
        {4, 2, 2, 4, 21, 4, 2, 2, 4},
        {2, 4, 25, 2, 4}
    };

 
    // Start a practice round on a random level.
    public final void startPractice() {
        int rand = gameCanvas.nextRandom(12);

        practiceMode = true;
        gameScore = 0L;
        roundScore = 0L;
        playScore = 0L;
        loadLevel((byte) rand);
        // loadLevel() clears practiceMode on its way out, so it is set again here; the first
        // assignment only serves during loadLevel(), where it suppresses the story page.
        practiceMode = true;
    }

    // Start a new game from the first level.
    public final void startNewGame() {
        // Clearing lostLife lets level 0 open with the first world's story page, which loadLevel()
        // switches to after screen is set to play.
        lostLife = false;
        screen = 2;
        lives = 3;
        gameScore = 0L;
        loadLevel((byte) 0);
    }

    /**
     * Prepares level `level` for play: swaps world assets when the world changes, sizes and
     * centres the square board, deals shuffled pieces, and on a world's first level shows its
     * story page first. Index 12, one past the last level, goes to the final result page instead.
     */
    public final void loadLevel(byte level) {
        if (level == 12) {
            showResult((byte) 9);
            return;
        }
        // Loading a new world's images is slow, so a loading box is painted first;
        // flushFrame(false) blocks until paint() has drawn it.
        if (level / 3 != worldIndex) {
            flushFrame(false);
        }
        // loadWorldAssets() compares its argument with the old worldIndex to decide whether to
        // reload, so worldIndex may only be updated after the call.
        loadWorldAssets(level / 3);
        worldIndex = (byte) (level / 3);
        sound.pause();
        moveFrame = 0;
        cursorRow = 0;
        cursorCol = 0;
        moveDir = 0;
        roundScore = 0L;
        levelIndex = level;
        clockFrame = 0;
        effectType = 0;
        effectTimer = 0;
        // Restarts the mascot animation with a fresh random bonusType.
        rollBonus();
        // Both sides come from the same gridSizes entry, e.g. 5 for level 1, giving 25 cells.
        cols = gridSizes[levelIndex];
        rows = gridSizes[levelIndex];
        cellCount = cols * rows;
        tileHeight = cellSprites[worldIndex].height;
        tileWidth = cellSprites[worldIndex].width;
        // This is (screenWidth - tileWidth * rows) / 2, since minus binds tighter than the shift:
        // with a 176 px screen and six 20 px tiles, boardX is (176 - 120) / 2 = 28; rows is used
        // because r runs along x.
        boardX = MainCanvas.screenWidth - tileWidth * rows >> 1;
        // Centres the board in the band between the top and bottom world images: the band's middle
        // is (top + screenHeight - bottom) / 2, from which half the board height tileHeight * cols
        // is taken.
        boardY = MainCanvas.screenHeight + tileImages[0][worldIndex].getHeight() - tileImages[1][worldIndex].getHeight() - tileHeight * cols >> 1;
        // initBoard() must come after rows, cols and cellCount are set, because it sizes every
        // board array from them.
        initBoard();
        typeCount = typeCounts[worldIndex];
        timeLeft = timeLimits[level];
        // Phase 4 lets tick() play each piece's appearing animation and grow all rings before the
        // select key is accepted.
        phase = 4;
        frame = 0;

        // Timer 20 marks a popup slot as free; paint() only draws slots below 20.
        for (int i = 0; i < 5; i++) {
            popupTexts[i] = "";
            popupX[i] = 0;
            popupY[i] = 0;
            popupTimer[i] = 20;
        }

        // Spread the piece types evenly over random cells; the last type fills the rest.
        int id = 0;
        // The search starts at (0,0), which is still empty, so id 0 always lands there; every
        // later id retries random cells until one is empty.
        int r = 0;
        int c = 0;
        for (int type = 0; type < typeCount - 1; type++) {
            // Type t gets ids up to cellCount * (t + 1) / typeCount: for 25 cells and 3 types,
            // type 0 takes ids 0-7 and type 1 ids 8-15, leaving 9 cells.
            for (; id < cellCount * (type + 1) / typeCount; id++) {
                while (explodeMap[r][c] != -1) {
                    r = gameCanvas.nextRandom(rows);
                    c = gameCanvas.nextRandom(cols);
                }
                explodeMap[r][c] = (byte) id;
                cellType[id] = (byte) type;
            }
        }
        // The cells still empty are scanned in order and given the last type, so integer rounding
        // never leaves a cell without a piece.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (explodeMap[row][col] == -1) {
                    explodeMap[row][col] = (byte) id;
                    cellType[id] = (byte) (typeCount - 1);
                    id++;
                }
            }
        }

        // The first level of each world opens with its story page.
        if (level % 3 == 0 && !practiceMode && !lostLife) {
            sound.queueTrack(9);
            screen = 7;
            frame = 0;
            // playScore counts from each world's story page, so the results page can show the
            // world's running total.
            playScore = 0L;
            storyIndex = worldIndex;
            textY = 0;
            textH = MainCanvas.screenHeight;
            textX = 0;
            textW = MainCanvas.screenWidth;
            // The world's story text is wrapped to the screen width minus one border tile.
            textLines = MainCanvas.splitText(gameCanvas.menuStrings[39 + worldIndex], smallFont, textW - borderPadX);
            scrollPos = 0;
            // Height left for text after two font heights of margin and the story image: a 208 px
            // screen, 13 px font and 80 px image leave 208 - 26 - 80 = 102 px, or 7 rows.
            int space = textH - (smallFont.getHeight() << 1) - storyImages[storyIndex].getHeight();
            visibleLines = space / smallFont.getHeight();
            maxScroll = textLines.length - visibleLines;
            // When all lines fit, maxScroll is 0 or negative and the block is centred, e.g. 5
            // lines in 102 px start (102 - 65) / 2 = 18 px down; otherwise the text starts one
            // font height down and scrolls.
            if (maxScroll <= 0) {
                textOffsetY = space - smallFont.getHeight() * textLines.length >> 1;
                visibleLines = textLines.length;
            } else {
                textOffsetY = smallFont.getHeight();
            }
        }
        // Cleared on every load; startPractice() sets it again afterwards for practice rounds.
        practiceMode = false;
    }

    // Allocate the board arrays and reset every cell.
    private void initBoard() {
        // Every board array is replaced, so pieces, rings and positions from the previous board or
        // tutorial page are dropped.
        cellState = new byte[rows][cols];
        cellTimer = new byte[rows][cols];
        cellX = new int[rows][cols];
        cellY = new int[rows][cols];
        explodeMap = new byte[rows][cols];
        tileHeight = cellSprites[worldIndex].height;
        tileWidth = cellSprites[worldIndex].width;
        cellKind = new byte[cellCount];
        cellType = new byte[cellCount];
        cellDir = new byte[cellCount];
        cellDist = new byte[cellCount];
        cellFrames = new byte[cellCount][];
        cellAnim = new byte[cellCount];

        // cx advances once per r and cy once per c, so r is the horizontal index: cell (2,1) sits
        // at boardX + 2 * tileWidth, boardY + tileHeight.
        byte idx = 0;
        int cx = boardX;
        int cy = boardY;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                cellX[r][c] = cx;
                cellY[r][c] = cy;
                explodeMap[r][c] = idx++;
                cy += tileHeight;
            }
            cx += tileWidth;
            cy = boardY;
        }

        // Power-up progress starts over with each board.
        progress = 0;
        lastProgress = 0;
        stage = 0;
        lastStage = 0;

        // Every cell ends up empty and without a ring; the caller then places pieces into
        // explodeMap.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                explodeMap[r][c] = (byte) -1;
                cellState[r][c] = 0;
                cellTimer[r][c] = 0;
            }
        }

        // Kind 11 plays idleFrames and then starts the ring growing in tick(), which is how a
        // fresh board gains its rings.
        for (int i = 0; i < cellCount; i++) {
            cellDir[i] = 2;
            cellDist[i] = 0;
            cellKind[i] = 11;
            cellType[i] = 0;
            cellAnim[i] = 0;
            cellFrames[i] = idleFrames;
        }
    }

    /**
     * Switches to result screen nextScreen (6, 9 or 10) with its title and message; for 9 and 10
     * outside practice it also records the score in highScores and resets the game to level 0 with
     * three lives.
     */
    private void showResult(byte nextScreen) {
        screen = nextScreen;
        frame = 0;

        String head = "";
        String msg = "";

        if (nextScreen == 9) {
            // Win
            head = gameCanvas.menuStrings[73];
            msg = gameCanvas.menuStrings[74];
        } else if (nextScreen == 6) {
            // Timeout with lives left
            head = "";
            msg = gameCanvas.menuStrings[71];
            // On a time-out the round's points still count, because finishLevel(), which normally
            // banks them, never ran.
            gameScore += roundScore;
            playScore += roundScore;
            // Makes the retried level skip its world story page.
            lostLife = true;
        } else if (nextScreen == 10) {
            // Game over
            head = gameCanvas.menuStrings[72];
            msg = "";
            gameScore += roundScore;
            playScore += roundScore;
        }

        textY = 0;
        textH = gameCanvas.screenHeight;
        textX = 0;
        textW = gameCanvas.screenWidth;
        // The message is wrapped to the screen width minus one border tile; the title is drawn
        // separately in the big font.
        textLines = MainCanvas.splitText(msg, smallFont, textW - borderPadX);
        title = head;
        scrollPos = 0;
        visibleLines = textLines.length;
        maxScroll = 0;
        // The message starts at mid-screen with every line shown and scrolling off.
        textOffsetY = gameCanvas.screenHeight >> 1;

        // The retry page keeps score, lives and level, so none of the high-score handling below
        // applies.
        if (nextScreen == 6) {
            return;
        }

        if (!practiceMode) {
            int i;

            boolean isHighscore = false;
            // With highScores in descending order, this is true when the score reaches at least
            // the last entry.
            for (i = 0; i < 5; i++) {
                if (gameScore >= highScores[i]) {
                    isHighscore = true;
                }
            }

            if (isHighscore) {
                // Finds the first rank the score reaches: with 250, 200, 150, 100, 50 and a score
                // of 180, i stops at 2; entries from there move down one place, dropping the last,
                // and 180 becomes rank 2.
                i = 0;
                while ((i < 5) && (gameScore < highScores[i])) {
                    i++;
                }

                // A score equal to the entry at i is not inserted and highlightIndex is left as it
                // was, but the save below still happens.
                if (gameScore > highScores[i]) {
                    for (int j = 4; j > i; j--) {
                        highScores[j] = highScores[j - 1];
                    }
                    highScores[i] = (int) gameScore;
                    highlightIndex = i;
                }

                // The game is reset here so the next game starts fresh whichever way the menu is
                // left; the byte passed to saveSettings differs between the high-score and plain
                // cases.
                levelIndex = 0;
                gameScore = 0L;
                lives = 3;
                gameCanvas.saveSettings((byte) 6);
                return;
            }

            levelIndex = 0;
            gameScore = 0L;
            lives = 3;
            gameCanvas.saveSettings((byte) 2);
        }
    }

    /**
     * Toggles blink, the power-up resting frame, on every call; only on the play screen does it
     * also count down timeLeft, so the story page, menu and results hold the clock.
     */
    public final void onTick() {
        blink = (byte) ((blink + 1) % 2);
        if (screen == 2) {
            timeLeft--;
        }
    }

    /**
     * With no slide, moveFrame cycles 0-5; during a slide it climbs from 6, and on reaching 9 the
     * cursor steps one cell and moveFrame returns to 0, so a slide takes three updates.
     */
    private void updateCursorMove() {
        if (moveDir == 0) {
            moveFrame = (byte) ((moveFrame + 1) % 6);
            return;
        }

        moveFrame++;

        if (moveFrame == 9) {
            switch (moveDir) {
                case 1:
                    cursorCol--;
                    break;
                case 2:
                    cursorCol++;
                    break;
                case 3:
                    cursorRow--;
                    break;
                case 4:
                    cursorRow++;
                    break;
            }
            moveDir = 0;
            moveFrame = 0;
        }
    }

    /**
     * Only stores the canvas and starts on the intro screen; sound, fonts, sprites and arrays come
     * from loadResources().
     */
    public GameScreen(MainCanvas canvas) {
        this.gameCanvas = canvas;
        screen = 0;
        frame = 0;
    }

    /**
     * Starts sequence `kind` of pieceFrameTable from its first frame; tick() advances cellAnim and
     * chooses the next kind when the sequence ends.
     */
    private void setPieceKind(byte kind, byte cellId) {
        cellKind[cellId] = kind;
        cellAnim[cellId] = 0;
        cellFrames[cellId] = pieceFrameTable[kind];
    }

    /**
     * True when the two neighbours of (row, col) along r, or along c, both hold pieces of the same
     * ordinary type; the cell's own piece is not compared. E.g. at row 2, type 1 pieces at rows 1
     * and 3 give true, while a power-up (bit 8) on either side gives false. A true result turns a
     * select into matchCells().
     */
    private boolean hasPair(byte row, byte col) {
        boolean match = false;

        if (row > 0 && row < rows - 1 && explodeMap[row - 1][col] != -1 && explodeMap[row + 1][col] != -1 && cellType[explodeMap[row - 1][col]] == cellType[explodeMap[row + 1][col]] && (cellType[explodeMap[row + 1][col]] & 8) == 0) {
            match = true;
        }

        if (col > 0 && col < cols - 1 && explodeMap[row][col - 1] != -1 && explodeMap[row][col + 1] != -1 && cellType[explodeMap[row][col - 1]] == cellType[explodeMap[row][col + 1]] && (cellType[explodeMap[row][col + 1]] & 8) == 0) {
            match = true;
        }

        return match;
    }

    /**
     * Handles a select that makes no match: the piece plays kind 14, or, when its cell has a full
     * ring and kindLimits for its type is 2, kind 15 with the ring shrinking, which tick() later
     * follows with kind 16 and a regrowing ring.
     */
    private void selectCell(byte row, byte col) {
        sound.queueTrack(6);
        selRow = row;
        selCol = col;

        byte cellId = explodeMap[selRow][selCol];

        if (cellState[row][col] == 3 && kindLimits[worldIndex * 3 + cellType[cellId]] == 2) {
            setPieceKind((byte) 15, cellId);
            cellState[row][col] = 2;
            cellTimer[row][col] = 0;
        } else {
            setPieceKind((byte) 14, cellId);
        }
        phase = 2;
        frame = 0;
        // The win sprite effect only plays in real play, not on tutorial screen 8.
        if (screen != 8) {
            effectType = 2;
            effectTimer = 18;
        }
    }

    /**
     * Fires the power-up at (row, col): plays its sound, clears its ring, applies its effect by
     * type 8 to 12, then gives the power-up itself kind 18 so tick() frees its id when that
     * sequence ends.
     */
    private void activateCell(byte row, byte col) {
        sound.queueTrack(1);
        selRow = row;
        selCol = col;
        phase = 1;
        frame = 0;
        clearRing(selRow, selCol);

        if (screen != 8) {
            effectTimer = 1;
            effectType = 1;
        }

        byte cellId = explodeMap[selRow][selCol];

        switch (cellType[cellId]) {
            case 8:
                // Time power-up: adds 30 but never beyond the level's limit, so 70 of 90 becomes
                // 90, not 100.
                timeLeft += 30;
                if (timeLeft > timeLimits[levelIndex]) {
                    timeLeft = timeLimits[levelIndex];
                }
                addPopup(selRow, selCol, gameCanvas.menuStrings[63]);
                break;
            case 9:
                // Type 9: every piece sharing selCol is pushed one cell toward the power-up, those
                // with higher r in direction 0 and the rest in direction 1.
                for (int r = 0; r < rows; r++) {
                    byte target = explodeMap[r][selCol];
                    setPieceKind((byte) 6, target);
                    cellDist[target] = 1;
                    cellDir[target] = r > selRow ? (byte) 0 : (byte) 1;
                    phase = 3;
                }

                // The same along the power-up's r, with direction 2 for higher c and 3 for lower.
                for (int c = 0; c < cols; c++) {
                    byte target = explodeMap[selRow][c];
                    setPieceKind((byte) 6, target);
                    cellDist[target] = 1;
                    cellDir[target] = c > selCol ? (byte) 2 : (byte) 3;
                }

                // The 3x3 block around the power-up, clipped at the board edges, is then removed
                // (kind 17) and loses its rings, replacing the push set above for those cells.
                for (int dr = -1; dr < 2; dr++) {
                    for (int dc = -1; dc < 2; dc++) {
                        if (selRow + dr < rows && selRow + dr >= 0 && selCol + dc < cols && selCol + dc >= 0) {
                            setPieceKind((byte) 17, explodeMap[selRow + dr][selCol + dc]);
                            clearRing(selRow + dr, selCol + dc);
                        }
                    }
                }
                break;
            case 10:
                // Type 10: every piece sharing selCol is removed; since c sets the y position,
                // that is one horizontal line on screen.
                for (int r = 0; r < rows; r++) {
                    byte target = explodeMap[r][selCol];
                    setPieceKind((byte) 17, target);
                    cellDist[target] = 0;
                    clearRing(r, selCol);
                }
                break;
            case 11:
                // Type 11: every piece sharing selRow, a vertical line on screen, is removed.
                for (int c = 0; c < cols; c++) {
                    byte target = explodeMap[selRow][c];
                    setPieceKind((byte) 17, target);
                    cellDist[target] = 0;
                    clearRing(selRow, c);
                }
                break;
            case 12:
                // Type 12: removes every piece of one random ordinary type, wherever it sits.
                byte chosen = (byte) gameCanvas.nextRandom(typeCount);
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        byte target = explodeMap[r][c];
                        if (cellType[target] == chosen) {
                            setPieceKind((byte) 17, target);
                            cellDist[target] = 0;
                            clearRing(r, c);
                        }
                    }
                }
                phase = 3;
                break;
        }

        // Set last so the power-up's own cell, which some loops above also touch, ends on kind 18.
        setPieceKind((byte) 18, explodeMap[selRow][selCol]);
    }

    /**
     * Only a full ring (state 3) can be cleared: it starts shrinking and pays 50 + 5 per world
     * index, e.g. 60 in world 2; rings still growing or already shrinking are left alone and pay
     * nothing.
     */
    private void clearRing(int r, int c) {
        if (cellState[r][c] == 3) {
            cellState[r][c] = 2;
            cellTimer[r][c] = 0;
            roundScore += 50 + worldIndex * 5;
        }
    }

    /**
     * Plays a match centred on (row, col): the chosen piece animates in place (kinds 1, 2, 3), the
     * runs of same-type pieces on each side are pulled into it and removed, and the pieces beyond
     * each run are pushed inward by the run's length.
     */
    private void matchCells(byte row, byte col) {
        int matches = 0;
        int length = 0;
        int ringPoints = 0;
        phase = 1;
        frame = 0;
        selRow = row;
        selCol = col;
        setPieceKind((byte) 1, explodeMap[row][col]);
        clearRing(row, col);

        // Restarting every animation index keeps the whole board in step with the new move.
        for (int i = 0; i < cellCount; i++) {
            cellAnim[i] = 0;
        }

        // Unlike hasPair(), this test does not check for empty cells; it relies on the caller's
        // hasPair() check on a settled board.
        if (row > 0 && row < rows - 1 && cellType[explodeMap[row - 1][col]] == cellType[explodeMap[row + 1][col]] && (cellType[explodeMap[row - 1][col]] & 8) == 0) {
            byte type = cellType[explodeMap[row - 1][col]];
            boolean run = true;

            // Walks from the centre toward r = 0: while types match, each piece joins the run
            // (kind 4, distance r); the first other type ends the run with length = r - 1, and it
            // and everything beyond get kind 6 with that length. A power-up stops the walk. Types
            // A, A, B, C outward give two matches and push B and C by 2.
            for (int r = 1; row - r >= 0; r++) {
                byte id = explodeMap[row - r][col];
                if ((cellType[id] & 8) != 0) {
                    break;
                }
                if (run && cellType[id] != type) {
                    run = false;
                    length = r - 1;
                }
                if (run) {
                    matches++;
                }
                setPieceKind(run ? (byte) 4 : (byte) 6, id);
                cellDist[id] = run ? (byte) r : (byte) length;
                // Direction 1 points toward higher r, back toward the centre from this side.
                cellDir[id] = 1;
            }

            run = true;
            // The same walk toward the last r, where direction 0 points back toward lower r.
            for (int r = 1; row + r < rows; r++) {
                byte id = explodeMap[row + r][col];
                if ((cellType[id] & 8) != 0) {
                    break;
                }
                if (run && cellType[id] != type) {
                    run = false;
                    length = r - 1;
                }
                if (run) {
                    matches++;
                }
                setPieceKind(run ? (byte) 4 : (byte) 6, id);
                cellDist[id] = run ? (byte) r : (byte) length;
                cellDir[id] = 0;
            }
        }

        // The second axis works the same way along c with directions 3 and 2, and matches keeps
        // counting across both axes.
        if (col > 0 && col < cols - 1 && cellType[explodeMap[row][col - 1]] == cellType[explodeMap[row][col + 1]] && (cellType[explodeMap[row][col - 1]] & 8) == 0) {
            byte type = cellType[explodeMap[row][col - 1]];
            boolean run = true;

            for (int c = 1; col - c >= 0; c++) {
                byte id = explodeMap[row][col - c];
                if ((cellType[id] & 8) != 0) {
                    break;
                }
                if (run && cellType[id] != type) {
                    run = false;
                    length = c - 1;
                }
                if (run) {
                    matches++;
                }
                setPieceKind(run ? (byte) 4 : (byte) 6, id);
                cellDist[id] = run ? (byte) c : (byte) length;
                cellDir[id] = 3;
            }

            run = true;
            for (int c = 1; col + c < cols; c++) {
                byte id = explodeMap[row][col + c];
                if ((cellType[id] & 8) != 0) {
                    break;
                }
                if (run && cellType[id] != type) {
                    run = false;
                    length = c - 1;
                }
                if (run) {
                    matches++;
                }
                setPieceKind(run ? (byte) 4 : (byte) 6, id);
                cellDist[id] = run ? (byte) c : (byte) length;
                cellDir[id] = 2;
            }
        }

        if (screen != 8) {
            effectTimer = 1;
            effectType = 1;
            // Each matched piece pays 5 + 5 per world index, so three matches in world 1 pay 30.
            roundScore += (5 + worldIndex * 5) * matches;

            // Ring points go into the popup now but reach roundScore later, when tick() clears the
            // ring of each pulled-in piece.
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    byte id;
                    if ((id = explodeMap[r][c]) != -1 && cellKind[id] == 4 && cellState[r][c] == 3) {
                        ringPoints += 50 + worldIndex * 5;
                    }
                }
            }

            // A shrinking ring at the centre, as clearRing() leaves it above, is counted as paid
            // too.
            if (cellState[row][col] == 2) {
                ringPoints += 50 + worldIndex * 5;
            }

            // E.g. world 1, three matches, two pulled-in pieces on full rings and the centre's
            // ring cleared: the popup shows 30 + 3 * 55 = 195.
            addPopup(row, col, "" + ((5 + worldIndex * 5) * matches + ringPoints));

            // Matches of one or two give no progress.
            if (matches <= 2) {
                sound.queueTrack(4);
                return;
            }

            // Each match beyond two adds one progress point toward the next power-up, so five
            // matches add 3, and the type 2 mascot animation starts in place of the win effect.
            progress += matches - 2;
            effectTimer = 0;
            effectType = 0;
            bonusType = 2;
            bonusTimer = 1;
            sound.queueTrack(5);
        } else {
            sound.queueTrack(4);
        }
    }

    /**
     * Uses the first slot whose timer is not 0, so a popup started in this same update is kept but
     * one already rising may be replaced.
     */
    private void addPopup(int row, int col, String text) {
        int slot = -1;

        while (popupTimer[++slot] == 0) {
        }

        popupTexts[slot] = text;
        // Centres the text over the cell, then keeps it 5 px inside both screen edges: a 30 px
        // text over a 20 px tile at x = 0 would start at -5 and is moved to 5.
        popupX[slot] = cellX[row][col] + (tileWidth - bigFont.stringWidth(text) >> 1);

        if (popupX[slot] < 5) {
            popupX[slot] = 5;
        }

        if (popupX[slot] + bigFont.stringWidth(text) > gameCanvas.screenWidth - 5) {
            popupX[slot] = gameCanvas.screenWidth - 5 - bigFont.stringWidth(text);
        }

        popupY[slot] = cellY[row][col];
        // Timer 0 starts the popup; update() raises it by one per call and paint() draws it that
        // many pixels above the cell until it reaches 20.
        popupTimer[slot] = 0;
    }

    /**
     * Advances one frame of the current move: ring growth and shrink, each piece's animation and
     * next kind, the move of pushed pieces and the refill at frame 14, and the return to phase 0
     * once every piece rests after frame 24.
     */
    private void tick() {
        frame++;

        // This runs every animation frame.
        boolean done = true;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {

                // Ring transitions take four ticks: growing (1) becomes full (3), shrinking (2)
                // becomes none (0).
                if (cellState[r][c] == 1) {
                    cellTimer[r][c]++;
                    if (cellTimer[r][c] == 4) {
                        cellState[r][c] = 3;
                        cellTimer[r][c] = 0;
                    }
                }

                if (cellState[r][c] == 2) {
                    cellTimer[r][c]++;
                    if (cellTimer[r][c] == 4) {
                        cellState[r][c] = 0;
                        cellTimer[r][c] = 0;
                    }
                }

                byte cellIdx;
                if ((cellIdx = explodeMap[r][c]) != -1) {
                    cellAnim[cellIdx]++;
                    // At the end of a sequence the kind changes; kinds with no case, such as 0 and
                    // 8, just loop.
                    if (cellAnim[cellIdx] == cellFrames[cellIdx].length) {
                        cellAnim[cellIdx] = 0;

                        switch (cellKind[cellIdx]) {

                            case 1:
                                setPieceKind((byte) 2, cellIdx);
                                // The centre piece's cell loses any ring state outright after its
                                // first sequence.
                                cellState[selRow][selCol] = 0;
                                break;
                            case 2:
                                setPieceKind((byte) 3, cellIdx);
                                break;
                            case 3:
                                setPieceKind((byte) 0, cellIdx);
                                break;
                            case 4:
                                setPieceKind((byte) 5, cellIdx);
                                // Pulled-in pieces clear their ring as they start sliding, which
                                // adds its points to roundScore.
                                clearRing(r, c);
                                break;
                            case 5:
                                setPieceKind((byte) 17, cellIdx);
                                break;
                            case 6:
                                setPieceKind((byte) 7, cellIdx);
                                break;
                            case 7:
                                setPieceKind((byte) 8, cellIdx);
                                break;
                            case 9:
                                setPieceKind((byte) 0, cellIdx);
                                break;
                            case 10:
                                setPieceKind((byte) 11, cellIdx);
                                break;
                            case 11:
                                // Kind 11 ends by starting the ring's growth, used for a fresh
                                // board and for regrowing rings.
                                cellState[r][c] = 1;
                                cellTimer[r][c] = 0;
                                setPieceKind((byte) 12, cellIdx);
                                break;
                            case 12:
                                setPieceKind((byte) 0, cellIdx);
                                break;
                            case 13:
                                setPieceKind((byte) 0, cellIdx);
                                break;
                            case 14:
                                setPieceKind((byte) 0, cellIdx);
                                break;
                            case 15:
                                setPieceKind((byte) 16, cellIdx);
                                break;
                            case 16:
                                cellState[r][c] = 1;
                                cellTimer[r][c] = 0;
                                setPieceKind((byte) 12, cellIdx);
                                break;
                            case 17:
                            // Kinds 17 and 18 end by freeing the id (kind 19) and emptying its
                            // cell for the refill.
                            case 18:
                                cellKind[cellIdx] = 19;
                                explodeMap[r][c] = -1;
                                break;
                        }
                    }

                    // Any piece not at rest in kind 0 keeps the move running.
                    if (cellKind[cellIdx] != 0) {
                        done = false;
                    }
                }
            }
        }

        // The 24-frame floor makes sure the frame-14 refill has happened before input resumes.
        if (frame > 24 && done) {

            phase = 0;
            frame = 0;
            // The level is won only when no cell has any ring state left; the tutorial never
            // finishes a level.
            if (screen != 8 && boardEmpty()) {
                finishLevel();
            }
        }

        if (frame == 14) {
            // Move the pieces that were pushed aside into the cells they slid to.
            for (int i = 1; selRow - i >= 0; i++) {
                byte id;
                if ((id = explodeMap[selRow - i][selCol]) != -1 && cellKind[id] == 8) {
                    // Pieces on the lower side move up by dist and those on the higher side down
                    // by it, both toward the centre: with the centre at r 3, a piece at r 0 pushed
                    // by 2 lands at r 2, and its old cell is emptied for the refill.
                    explodeMap[selRow - i + cellDist[id]][selCol] = id;
                    setPieceKind((byte) 13, id);
                    explodeMap[selRow - i][selCol] = -1;
                }
            }
            for (int i = 1; selRow + i < rows; i++) {
                byte id;
                if ((id = explodeMap[selRow + i][selCol]) != -1 && cellKind[id] == 8) {
                    explodeMap[selRow + i - cellDist[id]][selCol] = id;
                    setPieceKind((byte) 13, id);
                    explodeMap[selRow + i][selCol] = -1;
                }
            }
            for (int i = 1; selCol - i >= 0; i++) {
                byte id;
                if ((id = explodeMap[selRow][selCol - i]) != -1 && cellKind[id] == 8) {
                    explodeMap[selRow][selCol - i + cellDist[id]] = id;
                    setPieceKind((byte) 13, id);
                    explodeMap[selRow][selCol - i] = -1;
                }
            }
            for (int i = 1; selCol + i < cols; i++) {
                byte id;
                if ((id = explodeMap[selRow][selCol + i]) != -1 && cellKind[id] == 8) {
                    explodeMap[selRow][selCol + i - cellDist[id]] = id;
                    setPieceKind((byte) 13, id);
                    explodeMap[selRow][selCol + i] = -1;
                }
            }

            // Starts at -1 because the search below pre-increments, so id 0 is checked first.
            byte piece = -1;

            // Counts cells where a select would match, before the new pieces arrive.
            byte free = 0;
            for (byte r = 0; r < rows; r++) {
                for (byte c = 0; c < cols; c++) {
                    if (hasPair(r, c)) {
                        free++;
                    }
                }
            }

            byte pairCount = free;

            free = 0;
            for (byte r = 0; r < rows; r++) {
                for (byte c = 0; c < cols; c++) {
                    if (explodeMap[r][c] == -1) {
                        free++;
                    }
                }
            }

            // One empty cell may get a power-up: free counts down from the number of empty cells
            // as they are filled, and the cell filled while free equals starSlot gets it. With 3
            // empty cells and starSlot 1 it is the third; starSlot 0 never matches, so nothing
            // drops.
            byte starSlot = (byte) gameCanvas.nextRandom(free);

            // Find the first free piece slot.
            while ((piece < cellCount - 1) && (cellKind[++piece] != 19)) {
            }

            for (byte r = 0; r < rows; r++) {
                for (byte c = 0; c < cols; c++) {
                    if (explodeMap[r][c] == -1) {
                        // Decide if we should drop a star.
                        if (screen == 8 || progress < starThresholds[stage] || free != starSlot) {
                            // Pick a type that lines up with a piece two cells away only when few matches are left.
                            byte wantNear = (byte) (pairCount > 2 ? 0 : 1);
                            boolean typeNear = false;
                            // Starts at a random type and tries each type once, stopping at the
                            // first whose presence two cells away equals wantNear; if none does,
                            // the full cycle returns to the starting type.
                            byte type = (byte) gameCanvas.nextRandom(typeCount);

                            for (int i = 0; i < typeCount; i++) {
                                if (r > 1) {
                                    if (explodeMap[r - 2][c] != -1 && cellType[explodeMap[r - 2][c]] == type) {
                                        typeNear = true;
                                    }
                                }

                                if (r < rows - 2) {
                                    if (explodeMap[r + 2][c] != -1 && cellType[explodeMap[r + 2][c]] == type) {
                                        typeNear = true;
                                    }
                                }

                                if (c > 1) {
                                    if (explodeMap[r][c - 2] != -1 && cellType[explodeMap[r][c - 2]] == type) {
                                        typeNear = true;
                                    }
                                }

                                if (c < cols - 2) {
                                    if (explodeMap[r][c + 2] != -1 && cellType[explodeMap[r][c + 2]] == type) {
                                        typeNear = true;
                                    }
                                }

                                if (typeNear == (wantNear != 0)) {
                                    break;
                                }

                                type = (byte) ((type + 1) % typeCount);
                                typeNear = false;
                            }

                            cellType[piece] = type;
                        } else {
                            // Power-up types follow the stage: 8, then 9, then 10 or 11 at random,
                            // then 12. At stage 2 the random step may jump to 3 (type 11), and
                            // stage 3 is skipped afterwards, so both paths reach stage 4.
                            if (stage + 8 == 10) {
                                stage += (byte) gameCanvas.nextRandom(2);
                            }
                            sound.queueTrack(0);
                            cellType[piece] = (byte) ((stage + 8));
                            stage++;
                            if (stage + 8 == 11) {
                                stage++;
                            }

                            // Once progress covers the world's cost, the cycle restarts at stage 0
                            // with the surplus kept: world 0 costs 5, so 7 progress leaves 2.
                            if (progress >= starCosts[worldIndex]) {
                                stage = 0;
                                progress -= starCosts[worldIndex];
                            }
                        }

                        explodeMap[r][c] = piece;

                        // A new ordinary piece landing on a full ring, when kindLimits for its
                        // type is 2, starts that ring shrinking and plays kind 10, whose chain
                        // later regrows the ring.
                        if (cellState[r][c] == 3 && (cellType[piece] & 8) == 0 && kindLimits[worldIndex * 3 + cellType[piece]] == 2) {
                            setPieceKind((byte) 10, piece);
                            cellState[r][c] = 2;
                            cellTimer[r][c] = 0;
                        } else {
                            // Otherwise it plays its appearing sequence (kind 9) and rests.
                            setPieceKind((byte) 9, piece);
                        }

                        // Moves on to the next free id for the next empty cell.
                        while ((piece < cellCount - 1) && (cellKind[++piece] != 19)) {
                        }
                        free--;
                    }
                }
            }
            // Reset animation offset.
            offsetX = 0;
            offsetY = 0;
        }

        // In the tutorial, once the demo move has settled and the goal was reached, the page
        // switches to its follow-up text from the third column of tutorialPages.
        if (screen == 8 && reachedGoal && phase == 0) {
            showingText = true;
            textLines = MainCanvas.splitText(gameCanvas.menuStrings[tutorialPages[tutorialPage][2]], smallFont, textW - (borderPadX >> 2));
            updateText();
        }
    }

    /**
     * Lays out textLines in the current text box like the story page but with no image: two font
     * heights of margin, so a 150 px box with a 13 px font gives (150 - 26) / 13 = 9 rows; fewer
     * lines are centred, more make the box scroll.
     */
    void updateText() {
        scrollPos = 0;
        int lastPadding = textH - (smallFont.getHeight() << 1);
        visibleLines = lastPadding / smallFont.getHeight();
        maxScroll = textLines.length - visibleLines;

        if (maxScroll <= 0) {
            textOffsetY = lastPadding - smallFont.getHeight() * textLines.length >> 1;
            visibleLines = textLines.length;
        } else {
            textOffsetY = smallFont.getHeight();
        }
    }

    /**
     * Closes a completed level: banks round, time and progress bonuses into gameScore and
     * playScore, fills the results table for count-up, advances levelIndex and shows screen 5.
     */
    private void finishLevel() {
        lostLife = false;
        sound.pause();
        sound.queueTrack(7);
        scoreLabels[0] = gameCanvas.menuStrings[65];
        scoreLabels[1] = gameCanvas.menuStrings[66];
        scoreLabels[2] = gameCanvas.menuStrings[67];
        scoreLabels[3] = gameCanvas.menuStrings[68];
        scoreLabels[4] = gameCanvas.menuStrings[69];
        scoreLabels[5] = gameCanvas.menuStrings[70];
        // Practice shows only the first four rows, leaving out the world and game totals.
        scoreRows = practiceMode ? 4 : 6;
        levelIndex++;
        // Each remaining time step pays 15 + 5 per world index, so 40 steps left in world 0 give
        // 600.
        int timeBonus = timeLeft * (15 + worldIndex * 5);
        int stars = 0;
        int barFill;
        // Progress past the last threshold reached counts as bar fill: stage 1 with progress 7
        // gives 7 - 5 = 2.
        if (stage > 0) {
            barFill = progress - starThresholds[stage - 1];
        } else {
            barFill = progress;
        }
        // Every piece id whose type has the power-up bit counts, each worth three bar points.
        for (int k = 0; k < cellCount; k++) {
            if ((cellType[k] & 8) != 0) {
                stars++;
            }
        }

        stars *= 3;
        // World 0 with 2 bar points and one power-up counted: 20 * (2 + 3) = 100.
        int starBonus = (20 + worldIndex * 5) * (barFill + stars);
        gameScore += roundScore + timeBonus + starBonus;
        playScore += roundScore + timeBonus + starBonus;
        // Column 0 holds the targets; column 1, cleared below, is what update() counts up toward
        // them.
        scoreTable[0][0] = roundScore;
        scoreTable[1][0] = starBonus;
        scoreTable[2][0] = timeBonus;
        scoreTable[3][0] = roundScore + timeBonus + starBonus;
        scoreTable[4][0] = playScore;
        scoreTable[5][0] = gameScore;

        for (int m = 0; m < 6; m++) {
            scoreTable[m][1] = 0L;
        }

        screen = 5;
        scoreDone = false;
        // Practice rounds leave saved settings alone.
        if (!practiceMode) {
            gameCanvas.saveSettings((byte) 2);
        }
    }

    /**
     * True when no cell has any ring state, counting growing and shrinking rings; pieces left on
     * the board do not matter.
     */
    private boolean boardEmpty() {
        boolean empty = true;

        for (byte r = 0; r < rows; r++) {
            for (byte c = 0; c < cols; c++) {
                if (cellState[r][c] != 0) {
                    empty = false;
                }
            }
        }

        return empty;
    }

    /**
     * Picks bonusType 0 or 1; type 0 starts its timer at 0 and is rerolled after ten updates, type
     * 1 starts at 15 so that, with the timer as mascot frame, it plays frames 15-35 before
     * rerolling.
     */
    private void rollBonus() {
        bonusType = (byte) gameCanvas.nextRandom(2);
        switch (bonusType) {
            case 0:
                bonusTimer = 0;
                return;
            case 1:
                bonusTimer = 15;
                break;
        }
    }

    /**
     * Poll the stored key and execute behavior.
     */
    public final void handleKeys() {
        // While paused only this key resumes; clearing keyPending here stops the same press from
        // reaching the screens below.
        if (gameCanvas.paused && MainCanvas.keyPending && MainCanvas.lastKey == -6) {
            sound.resume();
            gameCanvas.paused = false;
            MainCanvas.keyPending = false;
        }
        // Any exception in a handler is dropped, and the key then stays pending because the clear
        // at the end is skipped.
        try {

            if (MainCanvas.keyPending && !gameCanvas.paused) {
                switch (screen) {
                    case 0:
                        if (MainCanvas.lastKey == -5 || MainCanvas.lastKey == Canvas.KEY_NUM5) {
                            // The first press jumps the intro to its second logo stage; a press
                            // after that ends the intro.
                            if (frame < 24) {
                                frame = 24;
                            } else {
                                unloadIntro();
                            }
                        }
                        break;
                    case 1:
                        // Only accepted after all seven loading batches, when the bar is full.
                        if ((MainCanvas.lastKey == Canvas.KEY_NUM5 || MainCanvas.lastKey == -5) && frame >= 7) {
                            // Loading done: continue to the menu.
                            splashImages[5] = null;
                            gameCanvas.renderer.open();
                            screen = 3;
                        }
                        break;
                    case 2: {
                        // A cursor slide is tried on every key press; keys that are not directions
                        // are ignored there.
                        startCursorMove();
                        // Cheat input: the star key arms it, then the three digits of one
                        // cheatCode row must follow, e.g. star, 1, 1, 0 for the first row. A
                        // non-digit key or a wrong digit disarms it; a first digit that starts no
                        // row leaves it armed.
                        int digit = MainCanvas.lastKey - Canvas.KEY_NUM0;
                        if (MainCanvas.lastKey == Canvas.KEY_STAR) {
                            cheatState = -1;
                        } else if ((digit < 0 || digit >= 10 || cheatState == -2)) {
                            cheatState = -2;
                        } else if (cheatState == -1) {
                            for (int i = 0; i < 3; i++) {
                                if (cheatCode[i * 3] == digit) {
                                    cheatState = i;
                                    cheatIndex = 1;
                                }
                            }
                        } else if (cheatCode[cheatState * 3 + cheatIndex] == digit) {
                            cheatIndex++;
                            if (cheatIndex == 3) {
                                if (cheatState == 0) {
                                    // Row 0 skips to the next level, row 1 finishes the current
                                    // one with full scoring, row 2 toggles cheatEnabled.
                                    loadLevel(++levelIndex);
                                }

                                if (cheatState == 1) {
                                    finishLevel();
                                }

                                if (cheatState == 2) {
                                    cheatEnabled = !cheatEnabled;
                                }

                                cheatState = -2;
                            }
                        } else {
                            cheatState = -2;
                        }
                        switch (MainCanvas.lastKey) {

                            case -5:
                            case Canvas.KEY_NUM5:
                                // Selecting is ignored while a move is still animating.
                                if (phase != 0) {
                                    break;
                                }
                                // A power-up fires whatever surrounds it; otherwise a pair on
                                // either axis makes a match, and anything else is a plain select.
                                if ((cellType[explodeMap[cursorRow][cursorCol]] & 8) != 0) {
                                    activateCell(cursorRow, cursorCol);
                                } else if (hasPair(cursorRow, cursorCol)) {
                                    matchCells(cursorRow, cursorCol);
                                } else {
                                    selectCell(cursorRow, cursorCol);
                                }
                                break;
                            case -8:
                            case -6:
                            case Canvas.KEY_POUND:
                                // These keys open menu 2 from play.
                                openMenu((byte) 2);
                                break;
                        }
                        MainCanvas.keyPending = false;
                        break;
                    }
                    case 3:
                        gameCanvas.renderer.handleKeys();
                        break;
                    case 5:
                        // Continuing needs the count-up finished; practice reloads saved settings
                        // and goes to menu 1, while a game loads levelIndex, which finishLevel()
                        // already advanced.
                        if (scoreDone && MainCanvas.lastKey == -6) {
                            if (practiceMode) {
                                gameCanvas.loadSettings((byte) 2);
                                openMenu((byte) 1);
                                practiceMode = false;
                            } else {
                                screen = 2;
                                loadLevel(levelIndex);
                            }
                        }
                        if (MainCanvas.lastKey == -7) {
                            openMenu((byte) 2);
                        }
                        break;
                    case 6:
                        // Retries the same level with lives and score as they now stand.
                        if (MainCanvas.lastKey == -6) {
                            screen = 2;
                            loadLevel(levelIndex);
                        }
                        if (MainCanvas.lastKey == -7) {
                            openMenu((byte) 2);
                        }
                        break;
                    case 7:
                        // Starts play on the level loadLevel() already set up behind the story
                        // page.
                        if (MainCanvas.lastKey == -6) {
                            screen = 2;
                            frame = 0;
                            sound.pause();
                        }
                        if ((MainCanvas.lastKey == -1 || MainCanvas.lastKey == Canvas.KEY_NUM2) && scrollPos > 0) {
                            scrollPos--;
                        }
                        if ((MainCanvas.lastKey == -2 || MainCanvas.lastKey == Canvas.KEY_NUM8) && scrollPos < maxScroll) {
                            scrollPos++;
                        }
                        if (MainCanvas.lastKey == -7) {
                            openMenu((byte) 2);
                        }
                        break;
                    case 8: {
                        // On demo pages the cursor moves until the follow-up text appears;
                        // text-only pages have no board.
                        if (tutorialPages[tutorialPage][0] != -1 && !showingText) {
                            startCursorMove();
                        }
                        switch (MainCanvas.lastKey) {

                            case -5:
                            case Canvas.KEY_NUM5:
                                // On text pages the select key turns the page; on a demo page it
                                // plays a move as on screen 2, marking reachedGoal only when the
                                // cursor is on the target.
                                if (showingText || tutorialPages[tutorialPage][0] == -1) {
                                    showTutorialPage(++tutorialPage);
                                } else {
                                    if (phase == 0) {
                                        if (cursorRow == targetRow && cursorCol == targetCol) {
                                            reachedGoal = true;
                                        }
                                        if ((cellType[explodeMap[cursorRow][cursorCol]] & 8) != 0) {
                                            activateCell(cursorRow, cursorCol);
                                        } else if (hasPair(cursorRow, cursorCol)) {
                                            matchCells(cursorRow, cursorCol);
                                        } else {
                                            selectCell(cursorRow, cursorCol);
                                        }
                                    }
                                }
                                break;
                            case -8:
                                exitTutorial();
                                break;
                            case -7:
                                // Going back from page 0 gives -1, which showTutorialPage() treats
                                // as leaving the tutorial.
                                showTutorialPage(--tutorialPage);
                                break;
                            case -6:
                                showTutorialPage(++tutorialPage);
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                if (scrollPos < maxScroll) {
                                    scrollPos++;
                                }
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                if (scrollPos > 0) {
                                    scrollPos--;
                                }
                                break;
                        }
                        MainCanvas.keyPending = false;
                        break;
                    }
                    case 9:
                    case 10:
                        // After a practice end page any key returns to menu 1.
                        if (practiceMode) {
                            openMenu((byte) 1);
                            practiceMode = false;
                            break;
                        }
                        if (MainCanvas.lastKey == -6) {
                            // After a new high score the renderer is also asked for showMenu(14,
                            // 13).
                            if (highlightIndex != -1) {
                                openMenu((byte) 1);
                                gameCanvas.renderer.showMenu((byte) 14, (byte) 13);
                            } else {
                                openMenu((byte) 1);
                            }
                        }
                        if (MainCanvas.lastKey == -7) {
                            openMenu((byte) 2);
                        }
                        break;
                }
                MainCanvas.keyPending = false;
            } // outer if — keyPending && !paused
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a one-cell cursor slide if none is running and the neighbour exists: right (row + 1),
     * left (row - 1), down (col + 1) or up (col - 1) on screen, since r runs along x and c along
     * y; moveFrame 6 is the first sliding frame.
     */
    private void startCursorMove() {
        if (moveDir == 0) {
            switch (MainCanvas.lastKey) {
                case -4:
                case Canvas.KEY_NUM6:
                    if (cursorRow < rows - 1) {
                        moveDir = 4;
                        moveFrame = 6;
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if (cursorRow > 0) {
                        moveDir = 3;
                        moveFrame = 6;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    if (cursorCol < cols - 1) {
                        moveDir = 2;
                        moveFrame = 6;
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if (cursorCol > 0) {
                        moveDir = 1;
                        moveFrame = 6;
                    }
                    break;
            }
        }
    }

    /**
     * Pauses sound, remembers the current screen, resets the renderer onto menu `menu` and
     * switches to screen 3; setItemState(1, 5, ...) receives 1 only when levelIndex is 0.
     */
    private void openMenu(byte menu) {
        sound.pause();
        previousScreen = screen;
        gameCanvas.renderer.reset();
        gameCanvas.renderer.setMenu(menu);
        screen = 3;
        gameCanvas.renderer.setItemState(1, 5, levelIndex == 0 ? 1 : 0);
    }

    /**
     * Release logo images after intro.
     */
    private void unloadIntro() {
        // Ends the intro: starts loading on screen 1 from frame 0 and drops the logo images, which
        // only screen 0 draws, before asking for garbage collection.
        screen = 1;
        frame = 0;
        logoImages[2] = null;
        logoImages[1] = null;
        logoImages[0] = null;
        logoImages = null;
        sound.queueTrack(8);
        System.gc();
    }

    /**
     * Update animations or timers.
     */
    public final void update() {
        // Called once per game frame: plays any queued track, then advances the current screen;
        // exceptions are swallowed, so a failure only cuts that frame short.
        try {
            sound.playQueued();
            switch (screen) {
                case 0:
                    // The intro lasts 48 updates unless a key cuts it short.
                    if (frame < 48) {
                        frame++;
                    } else {
                        unloadIntro(); // Intro timed out.
                    }
                    break;
                case 1:
                    // Resources load in seven batches, one per update, so paint() can advance the
                    // loading bar by frame / 7 between them.
                    if (frame < 7) {
                        try {
                            switch (frame) {
                                case 0:
                                    winSprite = new Sprite("/res/winni", true);
                                    menuImages[4] = Image.createImage("/res/menutxtbg.png");
                                    powerSprites[4] = new Sprite("/res/power_up5", true);
                                    borderSprite = new Sprite("/res/tutorial_border", true);
                                    borderPadY = borderSprite.height;
                                    borderPadX = borderSprite.width;
                                    break;
                                case 1:
                                    powerSprites[0] = new Sprite("/res/power_up1", true);
                                    powerSprites[1] = new Sprite("/res/power_up2", true);
                                    powerSprites[2] = new Sprite("/res/power_up3", true);
                                    powerSprites[3] = new Sprite("/res/power_up4", true);
                                    break;
                                case 2:
                                    menuImages[0] = Image.createImage("/res/menubtn_c.png");
                                    menuImages[1] = Image.createImage("/res/menubtn_ac.png");
                                    menuImages[2] = Image.createImage("/res/menubtn_dc.png");
                                    cursorSprite = new Sprite("/res/cursor", true);
                                    break;
                                case 3:
                                    timeSprite = new Sprite("/res/time", true);
                                    clockSprite = new Sprite("/res/clock", true);
                                    powerIcons = new Sprite("/res/power_up_icons", true);
                                    pottySprite = new Sprite("/res/potty", true);
                                    storyImages[8] = Image.createImage("/res/story/owl.png");
                                    break;
                                case 4:
                                    barrelSprite = new Sprite("/res/barrel", true);
                                    menuImages[3] = Image.createImage("/res/menutree.png");
                                    arrowSprite = new Sprite("/res/arows", true);
                                    menuImages[5] = Image.createImage("/res/menu_arrowd.png");
                                    break;
                                case 5:
                                    menuImages[6] = Image.createImage("/res/menu_arrowu.png");
                                    handSprite = new Sprite("/res/tutorial_hand", true);
                                    // loadWorldAssets() returns early when asked for the current
                                    // world, so worldIndex is set to 1 for the call to force world
                                    // 0's assets to load, then put back.
                                    worldIndex = 1;
                                    loadWorldAssets(0);
                                    worldIndex = 0;
                                    sound.loadTracks();
                                    break;
                                case 6:
                                    sound.queueTrack(8);
                                    break;
                            }
                        } catch (Exception loadException) {
                        }
                        // A failed batch is skipped, but loading still advances.
                        frame++;
                    } else {
                        // Once loading is done, track 8 is queued on every update while waiting
                        // for the key.
                        sound.queueTrack(8);
                    }
                    break;
                case 2:
                    // Time only runs out while some ring is left; a board already cleared may
                    // finish its move and win.
                    if (timeLeft < 0 && !boardEmpty()) {
                        lives--;
                        gameCanvas.saveSettings((byte) 2);
                        // E.g. 3 lives drop to 2 and give retry page 6; losing the last life, or
                        // any practice time-out, gives page 10.
                        showResult((byte) (lives != 0 && !practiceMode ? 6 : 10));
                        return;
                    }
                    // Drives the mascot animation; the switch below rerolls it when its length is
                    // reached.
                    bonusTimer++;

                    // Only a move in progress is animated; an idle board stays still apart from
                    // the cursor.
                    if (phase != 0) {
                        tick();
                    }

                    updateCursorMove();
                    // Phase 3 shakes the whole board with a new random offset each update until
                    // the refill resets it.
                    if (phase == 3) {
                        offsetX = gameCanvas.nextRandom(3) - 1;
                        offsetY = gameCanvas.nextRandom(3) - 1;
                    }

                    // Each effect type runs its own span of winSprite frames before turning off.
                    if (effectType != 0) {
                        effectTimer++;
                        if (effectType == 1) {
                            if (effectTimer > 17) {
                                effectTimer = 0;
                                effectType = 0;
                            }
                        } else if (effectType == 2) {
                            if (effectTimer > 28) {
                                effectTimer = 0;
                                effectType = 0;
                            }
                        } else if (effectType == 3 && effectTimer > 35) {
                            effectTimer = 0;
                            effectType = 0;
                            // The barrel and icon only show the new progress when effect type 3
                            // ends.
                            lastProgress = progress;
                            lastStage = stage;
                        }

                    }

                    // Each bonus type has its own length; type 2 ends by starting the potty flash.
                    switch (bonusType) {
                        case 0:
                            if (bonusTimer > 10) {
                                rollBonus();
                            }
                            break;
                        case 1:
                            if (bonusTimer > 35) {
                                rollBonus();
                            }
                            break;
                        case 2:
                            if (bonusTimer > 14) {
                                rollBonus();
                                flashFlag = 1;
                                flashTimer = 0;
                            }
                            break;
                    }

                    // The flash's second update starts win effect type 3 at frame 29; the flash
                    // ends after three updates.
                    if (flashFlag != 0) {
                        flashTimer++;
                        if (flashTimer == 3) {
                            flashFlag = 0;
                            flashTimer = 0;
                        }
                        if (flashTimer == 1) {
                            effectTimer = 29;
                            effectType = 3;
                        }
                    }

                    // Rising popups age one step per update; 20 frees the slot.
                    for (int i = 0; i < 5; i++) {
                        if (popupTimer[i] < 20) {
                            popupTimer[i]++;
                        }
                    }
                    break;
                case 3:
                    // Track 8 is queued unless menu 2 is current or at the bottom of the
                    // renderer's menu stack.
                    if (gameCanvas.renderer.currentMenu != 2 && gameCanvas.renderer.menuStack[0] != 2) {
                        sound.queueTrack(8);
                    }
                    return;
                case 5: {
                    int i;
                    // Finds the first result row still counting.
                    for (i = 0; i < 6 && scoreTable[i][0] == scoreTable[i][1]; i++) {
                    }

                    // Rows past scoreRows are not shown, so reaching them ends the count-up.
                    if (i < scoreRows) {
                        long modulus = 10L;
                        long place = 1L;
                        long targetDigit = 0L;
                        long shownDigit = 0L;
                        long target = scoreTable[i][0];
                        long shown = scoreTable[i][1];

                        // Moves the shown value one unit in its lowest differing decimal place, so
                        // counting 0 to 230 goes 10, 20, 30, 130, 230; each pass subtracts the
                        // lower places so targetDigit and shownDigit hold only the current place's
                        // value.
                        for (int j = 0; j < 10; j++) {
                            targetDigit = target % modulus - targetDigit;
                            shownDigit = shown % modulus - shownDigit;

                            if (targetDigit == shownDigit) {
                                modulus *= 10L;
                                place *= 10L;
                                continue;
                            }

                            if (targetDigit > shownDigit) {
                                shown += place;
                            } else {
                                shown -= place;
                            }
                            break;
                        }

                        scoreTable[i][1] = shown;
                    } else {
                        scoreDone = true;
                    }

                    break;
                }
                // The tutorial animates moves and the cursor but has no timer, bonus or popups.
                case 8:
                    if (phase != 0) {
                        tick();
                    }
                    updateCursorMove();
                    break;
            }
        } catch (Exception loadException) {
        }
    }

    /**
     * Main paint entry point.
     */
    public final void paint() {

        // painted and paintFinished let flushFrame() wait until this call has started and then
        // finished.
        gameCanvas.painted = true;
        gameCanvas.paintFinished = false;

        // The pause screen replaces everything else and shows string 84 in a bordered box.
        if (gameCanvas.paused) {
            drawPopupMessage(83);
            MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            MainCanvas.graphics.setColor(6271837);
            MainCanvas.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            drawTopBar(false);
            drawBorder(10 * MainCanvas.screenWidth / 100, 10 * MainCanvas.screenHeight / 100, 80 * MainCanvas.screenWidth / 100, 75 * MainCanvas.screenHeight / 100);
            MainCanvas.graphics.setColor(38132);
            MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            MainCanvas.graphics.setFont(smallFont);
            MainCanvas.graphics.drawString(gameCanvas.menuStrings[84], MainCanvas.screenWidth >> 1, 35 * MainCanvas.screenHeight / 100, 17);
            drawHud(11, -1);
        } else if (repaintPending) {
            flushFrame(true);
        } else {
            try {
                switch (screen) {
                    case 0: {
                        MainCanvas.graphics.setColor(16777215);
                        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        MainCanvas.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        // After 24 frames the second logo is centred and the third is revealed
                        // below it by a clip that widens with frame: at frame 36 half the screen
                        // width shows.
                        if (frame > 24) {
                            MainCanvas.graphics.drawImage(logoImages[1], MainCanvas.screenWidth - logoImages[1].getWidth() >> 1, MainCanvas.screenHeight - logoImages[1].getHeight() >> 1, 20);
                            MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth * (frame - 24) / 24, MainCanvas.screenHeight);
                            MainCanvas.graphics.drawImage(logoImages[2], MainCanvas.screenWidth - logoImages[2].getWidth() >> 1, MainCanvas.screenHeight + logoImages[1].getHeight() >> 1, 20);
                        } else {
                            MainCanvas.graphics.drawImage(logoImages[0], 0, 0, 20);
                        }
                        break;
                    }
                    case 1:
                        drawTopBar(true);
                        MainCanvas.graphics.drawImage(splashImages[5], MainCanvas.screenWidth - splashImages[5].getWidth() >> 1, splashImages[3].getHeight(), 20);
                        // Loading bar: 60% of the width, filled frame / 7 of the way, e.g. 3/7
                        // after three batches; its caption switches to string 83 when full.
                        int x = 20 * MainCanvas.screenWidth / 100;
                        int width = 60 * MainCanvas.screenWidth / 100;
                        int y = 90 * MainCanvas.screenHeight / 100 - 2;
                        int height = smallFont.getHeight() + 4;
                        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        MainCanvas.graphics.setColor(2531676);
                        MainCanvas.graphics.fillRoundRect(x, y, width, height, 10, 10);
                        MainCanvas.graphics.setColor(6271837);
                        MainCanvas.graphics.fillRoundRect(x, y, width * frame / 7, height, 10, 10);
                        MainCanvas.graphics.setColor(16776960);
                        MainCanvas.graphics.setFont(smallFont);
                        MainCanvas.graphics.drawString(gameCanvas.menuStrings[frame == 7 ? 83 : 60], MainCanvas.screenWidth >> 1, y + 2, 17);
                        break;
                    case 2: {
                        drawBackground();
                        // effectTimer is the win sprite's frame, so the effect timings in update()
                        // decide which frames play.
                        winSprite.setFrame(effectTimer);
                        winSprite.draw(0, 0);
                        // Barrel fill: the clip's top edge moves up from the frame's bottom by the
                        // share of the current stage done; at stage 1 (thresholds 5 to 10) with
                        // progress 7 it rises 2/5 of the frame height.
                        int v = lastStage > 0 ? starThresholds[lastStage - 1] : 0;
                        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        barrelSprite.drawClipped(0, 0, barrelSprite.frameX[0], (barrelSprite.frameY[0] + barrelSprite.frameHeight[0]) - (barrelSprite.frameHeight[0] * (lastProgress - v)) / (starThresholds[lastStage] - v), barrelSprite.frameWidth[0], barrelSprite.frameHeight[0]);
                        powerIcons.setFrame(lastStage);
                        powerIcons.draw(57, 32);
                        // The mascot shows frame 0 when idle, otherwise frame bonusTimer.
                        mascotSprites[worldIndex].setFrame(bonusType == 0 ? 0 : bonusTimer);
                        mascotSprites[worldIndex].draw(131, 24);
                        if (flashFlag == 1) {
                            pottySprite.setFrame(flashTimer);
                            pottySprite.draw(0, 0);
                        }
                        drawBoardSprites();
                        x = MainCanvas.screenWidth - clockSprite.width >> 1;
                        y = MainCanvas.screenHeight - clockSprite.height;
                        // Clock face step 0-15 from time used: 60 of 90 used gives 60 * 15 / 90 =
                        // 10; from step 13, with 12 or fewer of 90 steps left, the clock shakes
                        // and ticks every fifth frame.
                        height = (timeLimits[levelIndex] - timeLeft) * 15 / timeLimits[levelIndex];

                        if (height > 12) {
                            clockFrame = (clockFrame + 1) % 5;
                            if (clockFrame == 0) {
                                sound.queueTrack(3);
                            }
                        }

                        clockSprite.setFrame(clockFrames[clockFrame]);
                        clockSprite.draw(x, y);
                        timeSprite.setFrame(height);
                        timeSprite.draw(x + clockOffsets[clockFrame], y);
                        resetPaint();

                        for (int i = 0; i < 5; i++) {
                            if (popupTimer[i] < 20) {
                                MainCanvas.graphics.setColor(16711680);
                                // Outline in one colour, then the text over it in another; y rises
                                // by the popup's age.
                                drawOutlinedText(popupTexts[i], popupX[i], popupY[i] - popupTimer[i], 20);
                                MainCanvas.graphics.setColor(16776960);
                                MainCanvas.graphics.drawString(popupTexts[i], popupX[i], popupY[i] - popupTimer[i], 20);
                            }
                        }

                        // Shows banked score plus the level in progress, anchored at the
                        // bottom-right corner.
                        String score = "" + (gameScore + roundScore) + " ";
                        resetPaint();
                        MainCanvas.graphics.setColor(16711680);
                        drawOutlinedText(score, MainCanvas.screenWidth, MainCanvas.screenHeight - 3, 40);
                        MainCanvas.graphics.setColor(16776960);
                        MainCanvas.graphics.drawString(score, MainCanvas.screenWidth, MainCanvas.screenHeight - 3, 40);

                        if (!practiceMode) {
                            // Lives are shown minus the one in play.
                            score = "x" + (lives - 1);
                            MainCanvas.graphics.setColor(16711680);
                            drawOutlinedText(score, MainCanvas.screenWidth >> 2, MainCanvas.screenHeight - 3, 33);
                            MainCanvas.graphics.setColor(16776960);
                            MainCanvas.graphics.drawString(score, MainCanvas.screenWidth >> 2, MainCanvas.screenHeight - 3, 33);
                        }

                        break;
                    }
                    case 3:
                        gameCanvas.renderer.paint();
                        break;
                    case 5:
                        drawResults();
                        break;
                    case 6:
                    case 9:
                    case 10: {
                        drawBackground();
                        drawBorder(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        x = MainCanvas.screenWidth >> 1;
                        // The title sits one big-font height down, with a one-pixel shadow drawn
                        // first.
                        y = height = bigFont.getHeight();
                        resetPaint();
                        MainCanvas.graphics.setColor(10756112);
                        MainCanvas.graphics.drawString(title, x + 1, y + 1, 17);
                        MainCanvas.graphics.setColor(16150784);
                        MainCanvas.graphics.drawString(title, x, y, 17);
                        drawTextLines();
                        drawButtons();
                        drawHud(61, 5);
                        break;
                    }
                    case 7: {
                        drawBackground();
                        drawBorder(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        // The story image is centred and sits one small-font height above the
                        // bottom.
                        MainCanvas.graphics.drawImage(storyImages[storyIndex], MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight - storyImages[storyIndex].getHeight()) - smallFont.getHeight(), 17);
                        drawTextLines();
                        drawButtons();
                        drawHud(61, 5);
                        break;
                    }
                    case 8:
                        drawTutorial();
                        break;
                }
            } catch (Exception e) {
            }
        }
        gameCanvas.paintFinished = true;
    }

    /**
     * Draw the top banner decorations.
     */
    public final void drawTopBar(boolean drawLogo) {
        // Fills the strip left of the top image with a solid colour so the banner spans the
        // screen; the title and second image are added only when drawLogo is set.
        MainCanvas.graphics.setColor(8042982);
        MainCanvas.graphics.fillRect(0, 0, MainCanvas.screenWidth - splashImages[0].getWidth(), splashImages[0].getHeight());
        MainCanvas.graphics.drawImage(splashImages[0], MainCanvas.screenWidth - splashImages[0].getWidth(), 0, 20);
        MainCanvas.graphics.drawImage(splashImages[1], 0, splashImages[0].getHeight(), 20);
        MainCanvas.graphics.drawImage(splashImages[2], splashImages[1].getWidth(), splashImages[0].getHeight(), 20);

        if (drawLogo) {
            MainCanvas.graphics.drawImage(splashImages[3], MainCanvas.screenWidth - splashImages[3].getWidth() >> 1, 0, 20);
            MainCanvas.graphics.drawImage(splashImages[4], 0, 0, 20);
        }
    }

    /**
     * Draw texts in the corner next to the action buttons.
     */
    public final void drawHud(int left, int right) {
        // Draws the left and right labels from menuStrings at the bottom corners, padded with a
        // space; -1 leaves that side empty.
        MainCanvas.graphics.setColor(16776960);
        MainCanvas.graphics.setFont(smallFont);
        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        if (left != -1) {
            MainCanvas.graphics.drawString(" " + gameCanvas.menuStrings[left], 0, MainCanvas.screenHeight - 2, 36);
        }

        if (right != -1) {
            MainCanvas.graphics.drawString(gameCanvas.menuStrings[right] + " ", MainCanvas.screenWidth, MainCanvas.screenHeight - 2, 40);
        }
    }

    /**
     * Draw the rounded action buttons along the bottom.
     */
    private void drawButtons() {
        // Each button is a quarter of the screen wide and one small-font row plus 4 px tall,
        // filled and outlined in the two bottom corners.
        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int halfW = MainCanvas.screenWidth * 25 / 100;
        int btnH = smallFont.getHeight() + 4;
        MainCanvas.graphics.setColor(6215167);
        MainCanvas.graphics.fillRoundRect(0, MainCanvas.screenHeight - btnH, halfW, btnH, 10, 10);
        MainCanvas.graphics.fillRoundRect(MainCanvas.screenWidth - halfW, MainCanvas.screenHeight - btnH, halfW, btnH, 10, 10);
        MainCanvas.graphics.setColor(1487359);
        MainCanvas.graphics.drawRoundRect(0, MainCanvas.screenHeight - btnH, halfW, btnH, 10, 10);
        MainCanvas.graphics.drawRoundRect(MainCanvas.screenWidth - halfW, MainCanvas.screenHeight - btnH, halfW, btnH, 10, 10);
    }

    /**
     * Draw world tiles.
     */
    private void drawBackground() {
        // Top image first, then the tile image repeated from below it to the screen bottom, and
        // the bottom image last so it covers the tiles it overlaps.
        MainCanvas.graphics.drawImage(tileImages[0][worldIndex], 0, 0, 20);

        int x;
        int y;

        for (x = 0, y = tileImages[0][worldIndex].getHeight(); y < MainCanvas.screenHeight; y += tileImages[2][worldIndex].getHeight()) {
            for (; x < MainCanvas.screenWidth; x += tileImages[2][worldIndex].getWidth()) {
                MainCanvas.graphics.drawImage(tileImages[2][worldIndex], x, y, 20);
            }

            x = 0;
        }

        MainCanvas.graphics.drawImage(tileImages[1][worldIndex], 0, MainCanvas.screenHeight - tileImages[1][worldIndex].getHeight(), 20);
    }

    /**
     * Draw a filled box with a sprite frame around it.
     */
    public final void drawBorder(int x, int y, int w, int h) {
        // Fills the inside of the box, then places the eight frames of borderSprite: 0, 2, 6 and 4
        // at the corners, 1 and 5 along the top and bottom, 7 and 3 down the left and right.
        int innerX = x + borderPadX;
        int innerY = y + borderPadY;
        int innerW = w - (borderPadX << 1);
        int innerH = h - (borderPadY << 1);
        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.graphics.setColor(15530239);
        MainCanvas.graphics.fillRect(innerX, innerY, innerW, innerH);
        borderSprite.setFrame(0);
        borderSprite.draw(x, y);
        borderSprite.setFrame(2);
        borderSprite.draw((x + w) - borderPadX, y);
        borderSprite.setFrame(6);
        borderSprite.draw(x, (y + h) - borderPadY);
        borderSprite.setFrame(4);
        borderSprite.draw((x + w) - borderPadX, (y + h) - borderPadY);

        // Edge tiles are laid every borderPadX; a tile that would run into the corner is moved
        // back to end flush with it, overlapping its neighbour: with x 0, w 100 and a 16 px tile,
        // tiles go at 16, 32, 48, 64 and then 68. A box narrower than one tile gets a clipped
        // piece instead.
        for (; innerX < (x + w) - borderPadX; innerX += borderPadX) {
            if (innerX + borderPadX > (x + w) - borderPadX) {
                if (innerW < borderPadX) {
                    borderSprite.setFrame(1);
                    borderSprite.drawClipped(innerX, y, innerX, y, innerW, borderPadY);
                    borderSprite.setFrame(5);
                    borderSprite.drawClipped(innerX, (y + h) - borderPadY, innerX, (y + h) - borderPadY, innerW, borderPadY);
                    break;
                }
                innerX = (x + w) - (borderPadX << 1);
            }
            borderSprite.setFrame(1);
            borderSprite.draw(innerX, y);
            borderSprite.setFrame(5);
            borderSprite.draw(innerX, (y + h) - borderPadY);
        }

        // The same for the sides with borderPadY; the narrow case returns, as nothing follows.
        for (; innerY < (y + h) - borderPadY; innerY += borderPadY) {
            if (innerY + borderPadY > (y + h) - borderPadY) {
                if (innerH < borderPadY) {
                    borderSprite.setFrame(7);
                    borderSprite.drawClipped(x, innerY, x, innerY, borderPadX, innerH);
                    borderSprite.setFrame(3);
                    borderSprite.drawClipped((x + w) - borderPadX, innerY, (x + w) - borderPadX, innerY, borderPadX, innerH);
                    return;
                }
                innerY = (y + h) - (borderPadY << 1);
            }
            borderSprite.setFrame(7);
            borderSprite.draw(x, innerY);
            borderSprite.setFrame(3);
            borderSprite.draw((x + w) - borderPadX, innerY);
        }

    }

    /**
     * Draw the story or tutorial text
     */
    public final void drawTextLines() {
        int y = textOffsetY + textY;
        int x = textX + (textW >> 1);
        MainCanvas.graphics.setColor(38132);
        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.graphics.setFont(smallFont);

        for (int i = 0; i < visibleLines; i++) {
            if (scrollPos > 0 && i == 0) {
                arrowSprite.setFrame(1);
                arrowSprite.draw(x - (arrowSprite.width >> 1), y);
            } else if (scrollPos < maxScroll && i == visibleLines - 1) {
                arrowSprite.setFrame(0);
                arrowSprite.draw(x - (arrowSprite.width >> 1), y);
            } else {
                MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                MainCanvas.graphics.drawString(textLines[i + scrollPos], x, y, 17);
            }

            y += smallFont.getHeight();
        }

    }

    /**
     * Draws the text four times, one pixel off diagonally each way, in the current colour; callers
     * then draw it once more unshifted in another colour to get an outline.
     */
    public static void drawOutlinedText(String text, int x, int y, int anchor) {
        MainCanvas.graphics.drawString(text, x + 1, y + 1, anchor);
        MainCanvas.graphics.drawString(text, x - 1, y + 1, anchor);
        MainCanvas.graphics.drawString(text, x + 1, y - 1, anchor);
        MainCanvas.graphics.drawString(text, x - 1, y - 1, anchor);
    }

    /**
     * Draw the tutorial screen
     */
    private void drawTutorial() {
        // Tiles the whole screen, then draws the text box, the tutorial image at the bottom, the
        // text and the key labels (string 78 on page 0, string 10 later).
        int x;
        int y;

        for (x = 0, y = 0; y < MainCanvas.screenHeight; y += tileImages[2][worldIndex].getHeight()) {
            for (; x < MainCanvas.screenWidth; x += tileImages[2][worldIndex].getWidth()) {
                MainCanvas.graphics.drawImage(tileImages[2][worldIndex], x, y, 20);
            }

            x = 0;
        }

        drawBorder(textX, textY, textW, textH);
        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.graphics.drawImage(storyImages[8], MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - storyImages[8].getHeight(), 17);
        drawTextLines();
        drawHud(77, tutorialPage == 0 ? 78 : 10);
        // Demo pages also draw the board and, until the follow-up text shows, the looping hand at
        // the target cell's bottom-right corner.
        if (tutorialPages[tutorialPage][0] != -1) {
            drawBoardSprites();
            if (!showingText) {
                animFrame++;
                if (animFrame >= handSprite.frameCount) {
                    animFrame = 0;
                }
                handSprite.setFrame(animFrame);
                MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                handSprite.draw(cellX[targetRow][targetCol] + tileWidth, cellY[targetRow][targetCol] + tileHeight);
            }
        }
    }

    /**
     * Draw the score summary
     */
    private void drawResults() {
        // Results page: border, the world's results image, a heading, the counting score rows and
        // the two buttons.
        drawBorder(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.graphics.drawImage(storyImages[4 + worldIndex], MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight - storyImages[4 + worldIndex].getHeight()) - smallFont.getHeight(), 17);
        // levelIndex was already advanced, so the finished level is (levelIndex - 1) % 3 + 1:
        // after level index 4, levelIndex is 5 in world index 1, giving 2-2.
        String text = gameCanvas.menuStrings[64] + (practiceMode ? " " : " " + (worldIndex + 1) + "-" + ((levelIndex - 1) % 3 + 1) + " ") + gameCanvas.menuStrings[62];
        int x = MainCanvas.screenWidth >> 1;
        int y = bigFont.getHeight();
        int height = y;
        resetPaint();
        MainCanvas.graphics.setColor(10756112);
        MainCanvas.graphics.drawString(text, x + 1, y + 1, 17);
        MainCanvas.graphics.setColor(16150784);
        MainCanvas.graphics.drawString(text, x, y, 17);
        MainCanvas.graphics.setColor(12076055);
        y += height;
        height = smallFont.getHeight();
        MainCanvas.graphics.setFont(smallFont);
        x = tileImages[0][worldIndex].getWidth() / 10;
        int right = tileImages[0][worldIndex].getWidth() * 9 / 10;

        for (int i = 0; i < scoreRows; i++) {
            // A row appears once its count-up has started, or at once when its target is 0, so
            // rows show up one after another.
            if (scoreTable[i][1] > 0L || scoreTable[i][0] == 0L) {
                MainCanvas.graphics.drawString(scoreLabels[i], x, y, 20);
                text = "" + scoreTable[i][1];
                MainCanvas.graphics.drawString(text, right, y, 24);
                y += height;
            }
        }

        if (practiceMode) {
            // Practice adds two lines of text below the rows.
            y = (bigFont.getHeight() << 1) + (scoreRows + 1) * height;
            MainCanvas.graphics.drawString(gameCanvas.menuStrings[85], MainCanvas.screenWidth >> 1, y, 17);
            MainCanvas.graphics.drawString(gameCanvas.menuStrings[38] + "!", MainCanvas.screenWidth >> 1, y + height, 17);
        }

        drawButtons();
        // The continue label waits for the count-up to finish.
        drawHud(scoreDone ? 61 : -1, 5);
    }

    /**
     * Draw all active pieces, cursor, and effects
     */
    private void drawBoardSprites() {
        // Drawn in layers: cell rings, the board frame, ordinary pieces, the cursor, then
        // power-ups on top; every layer adds the shake offset.
        int x = 0;
        byte frame = 0;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                byte state = cellTimer[r][c];
                // Growing and shrinking rings step through frames 0-3 by cellTimer, while a full
                // ring holds frame 3.
                switch (cellState[r][c]) {
                    case 0:
                        frame = 0;
                        break;
                    case 1:
                        frame = ringFrames[state];
                        break;
                    case 2:
                        frame = ringFramesRev[state];
                        break;
                    case 3:
                        frame = 3;
                        break;
                }
                cellSprites[worldIndex].setFrame(frame);
                cellSprites[worldIndex].draw(cellX[r][c] + offsetX, cellY[r][c] + offsetY);
            }
        }

        // Corner frames 0-3 go clockwise from top-left; a failure while drawing the frame is
        // ignored so the pieces still draw.
        try {
            borderSprites[0][worldIndex].setFrame(0);
            borderSprites[0][worldIndex].draw((cellX[0][0] - borderSprites[0][worldIndex].width) + offsetX, (cellY[0][0] - borderSprites[0][worldIndex].height) + offsetY);
            borderSprites[0][worldIndex].setFrame(1);
            borderSprites[0][worldIndex].draw((cellX[rows - 1][0] + tileWidth) + offsetX, (cellY[0][0] - borderSprites[0][worldIndex].height) + offsetY);
            borderSprites[0][worldIndex].setFrame(2);
            borderSprites[0][worldIndex].draw((cellX[rows - 1][0] + tileWidth) + offsetX, (cellY[rows - 1][cols - 1] + tileHeight) + offsetY);
            borderSprites[0][worldIndex].setFrame(3);
            borderSprites[0][worldIndex].draw((cellX[0][0] - borderSprites[0][worldIndex].width) + offsetX, (cellY[0][cols - 1] + tileHeight) + offsetY);
            int hx = cellX[0][0] + offsetX;
            int hy = (cellY[0][0] - borderSprites[1][worldIndex].height) + offsetY;
            int farEdge = (cellY[0][cols - 1] + tileHeight) + offsetY;

            // One horizontal edge piece per r column, above and below the board.
            for (int r = 0; r < rows; r++) {
                borderSprites[1][worldIndex].setFrame(0);
                borderSprites[1][worldIndex].draw(hx, hy);
                borderSprites[1][worldIndex].setFrame(1);
                borderSprites[1][worldIndex].draw(hx, farEdge);
                hx += tileWidth;
            }

            // Here hx carries y and hy carries x: one vertical edge piece per c row, left and
            // right of the board.
            hx = (cellY[0][0] + offsetY);
            hy = ((cellX[0][0] - borderSprites[2][worldIndex].width) + offsetX);
            farEdge = ((cellX[rows - 1][0] + tileWidth) + offsetX);

            for (int c = 0; c < cols; c++) {
                borderSprites[2][worldIndex].setFrame(0);
                borderSprites[2][worldIndex].draw(hy, hx);
                borderSprites[2][worldIndex].setFrame(1);
                borderSprites[2][worldIndex].draw(farEdge, hx);
                hx += tileHeight;
            }
        } catch (Exception borderException) {
        }

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                byte cellId;

                // Ordinary pieces take their frame from their sequence, replaced by a
                // direction-specific frame for sliding kinds, which also add a dx or dy offset.
                if ((cellId = explodeMap[r][c]) != -1 && (cellType[cellId] & 8) == 0) {
                    int dx = 0;
                    int dy = 0;
                    byte animFrame = cellAnim[cellId];
                    byte kind = cellFrames[cellId][animFrame];
                    switch (cellKind[cellId]) {

                        case 4:
                            switch (cellDir[cellId]) {
                                case 0:
                                    kind = frameDirA[animFrame];
                                    break;
                                case 1:
                                    kind = frameDirB[animFrame];
                                    break;
                                case 2:
                                    kind = frameDirC[animFrame];
                                    break;
                                case 3:
                                    kind = frameDirD[animFrame];
                                    break;
                            }
                            break;
                        case 5:
                            // Kind 5 slides dist * anim / 4 tiles toward the centre, reaching the
                            // full distance on its last frame; when kindLimits for the type is 1
                            // the divisor grows to dist * 16, so a tile of 20, dist 3 and anim 4
                            // give 60 px normally but 5 px when limited.
                            x = 1;
                            if ((cellType[cellId] & 8) == 0 && kindLimits[worldIndex * 3 + cellType[cellId]] == 1) {
                                x = cellDist[cellId] << 2;
                            }

                            switch (cellDir[cellId]) {

                                case 0:
                                    kind = stoneFramesA[animFrame];
                                    dx = -tileWidth * cellDist[cellId] * cellAnim[cellId] / (x * 4);
                                    break;
                                case 1:
                                    kind = stoneFramesB[animFrame];
                                    dx = tileWidth * cellDist[cellId] * cellAnim[cellId] / (x * 4);
                                    break;
                                case 2:
                                    kind = stoneFramesC[animFrame];
                                    dy = -tileHeight * cellDist[cellId] * cellAnim[cellId] / (x * 4);
                                    break;
                                case 3:
                                    kind = stoneFramesD[animFrame];
                                    dy = tileHeight * cellDist[cellId] * cellAnim[cellId] / (x * 4);
                                    break;
                            }
                            break;
                        case 7:
                            switch (cellDir[cellId]) {

                                case 0:
                                    kind = frameDirB[animFrame];
                                    break;
                                case 1:
                                    kind = frameDirA[animFrame];
                                    break;
                                case 2:
                                    kind = frameDirD[animFrame];
                                    break;
                                case 3:
                                    kind = frameDirC[animFrame];
                                    break;
                            }
                            break;
                        case 8:
                            switch (cellDir[cellId]) {
                                case 0:
                                    kind = leftFrames[animFrame];
                                    // Pushed pieces move dist * anim / 4 tiles; the frame-14 step
                                    // in tick() then puts them in their new cell.
                                    dx = -tileWidth * cellDist[cellId] * cellAnim[cellId] / 4;
                                    break;
                                case 1:
                                    kind = rightFrames[animFrame];
                                    dx = tileWidth * cellDist[cellId] * cellAnim[cellId] / 4;
                                    break;
                                case 2:
                                    kind = upFrames[animFrame];
                                    dy = -tileHeight * cellDist[cellId] * cellAnim[cellId] / 4;
                                    break;
                                case 3:
                                    kind = downFrames[animFrame];
                                    dy = tileHeight * cellDist[cellId] * cellAnim[cellId] / 4;
                                    break;
                            }
                            break;
                        case 17:
                            // Kind 17 holds where kind 5 ended: the full distance, or a quarter
                            // tile for limited types; with dist 0 the guard avoids dividing by
                            // zero and the piece stays put.
                            x = 1;
                            if ((cellType[cellId] & 8) == 0 && kindLimits[worldIndex * 3 + cellType[cellId]] == 1) {
                                x = cellDist[cellId] << 2;
                            }

                            if (x == 0) {
                                x = 1;
                            }

                            switch (cellDir[cellId]) {

                                case 0:
                                    dx = -tileWidth * cellDist[cellId] / x;
                                    break;
                                case 1:
                                    dx = tileWidth * cellDist[cellId] / x;
                                    break;
                                case 2:
                                    dy = -tileHeight * cellDist[cellId] / x;
                                    break;
                                case 3:
                                    dy = tileHeight * cellDist[cellId] / x;
                                    break;
                            }
                            break;
                    }

                    // Kind 10 pieces stay hidden while their ring shrinks.
                    if (cellKind[cellId] == 10) {
                        continue;
                    }

                    byte type = cellType[cellId];
                    // Centres the sprite in the tile; the type picks the sprite set for this
                    // world.
                    int px = tileWidth - pieceSprites[type][worldIndex].width >> 1;
                    int py = tileHeight - pieceSprites[type][worldIndex].height >> 1;
                    pieceSprites[type][worldIndex].setFrame(kind);
                    pieceSprites[type][worldIndex].draw((((cellX[r][c] + px) + dx) + offsetX), (((cellY[r][c] + py) + dy) + offsetY));
                }
            }
        }
        // The cursor slides a third of a tile per moving frame (moveFrame 6 to 8) toward the
        // target cell, using tileHeight for both axes.
        int hx = tileWidth - cursorSprite.width >> 1;
        int hy = tileHeight - cursorSprite.height >> 1;
        if (moveDir != 0) {
            switch (moveDir) {
                case 1:
                    hy -= tileHeight * (moveFrame - 6) / 3;
                    break;
                case 2:
                    hy += tileHeight * (moveFrame - 6) / 3;
                    break;
                case 3:
                    hx -= tileHeight * (moveFrame - 6) / 3;
                    break;
                case 4:
                    hx += tileHeight * (moveFrame - 6) / 3;
                    break;
            }
        }
        cursorSprite.setFrame(moveFrame);
        cursorSprite.draw(cellX[cursorRow][cursorCol] + hx, cellY[cursorRow][cursorCol] + hy);

        // Power-ups are drawn after the cursor so they stay on top; they flip between frames 0 and
        // 1 with blink, or play their sequence while firing (kind 18).
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                byte cellId;

                if ((cellId = explodeMap[r][c]) != -1 && (cellType[cellId] & 8) != 0) {
                    int dx = 0;
                    int dy = 0;
                    byte kind = blink;
                    if (cellKind[cellId] == 8) {
                        switch (cellDir[cellId]) {
                            case 0:
                                dx = -tileWidth * cellDist[cellId] * cellAnim[cellId] / 4;
                                break;
                            case 1:
                                dx = tileWidth * cellDist[cellId] * cellAnim[cellId] / 4;
                                break;
                            case 2:
                                dy = -tileHeight * cellDist[cellId] * cellAnim[cellId] / 4;
                                break;
                            case 3:
                                dy = tileHeight * cellDist[cellId] * cellAnim[cellId] / 4;
                                break;
                        }
                    }

                    // powerSprites starts at index 0 for type 8.
                    byte type = (byte) (cellType[cellId] - 8);
                    if (cellKind[cellId] == 18) {
                        kind = cellFrames[cellId][cellAnim[cellId]];
                    }

                    hx = tileWidth - powerSprites[type].width >> 1;
                    hy = tileHeight - powerSprites[type].height >> 1;
                    powerSprites[type].setFrame(kind);
                    powerSprites[type].draw((((cellX[r][c] + hx) + dx) + offsetX), (((cellY[r][c] + hy) + dy) + offsetY));
                }
            }
        }
    }

    /**
     * Restores the full-screen clip, black and the big font before text drawing.
     */
    private void resetPaint() {
        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.setFont(bigFont);
    }

    // Swap the images and sprites of the current world for those of another one.
    private void loadWorldAssets(int n) {
        // Nothing happens when n is already the current world, which is why callers that must
        // force a load change worldIndex first.
        if (n == worldIndex) {
            return;
        }

        // Free previous map images.
        tileImages[1][worldIndex] = null;
        tileImages[0][worldIndex] = null;
        tileImages[2][worldIndex] = null;
        // Free previous sprites.
        pieceSprites[0][worldIndex] = null;
        pieceSprites[1][worldIndex] = null;
        pieceSprites[2][worldIndex] = null;
        pieceSprites[3][worldIndex] = null;
        borderSprites[0][worldIndex] = null;
        borderSprites[1][worldIndex] = null;
        borderSprites[2][worldIndex] = null;
        mascotSprites[worldIndex] = null;
        cellSprites[worldIndex] = null;
        storyImages[worldIndex] = null;
        storyImages[4 + worldIndex] = null;
        // Collecting before the new world loads frees the old images first.
        System.gc();

        // Exceptions are swallowed, leaving any slot that failed to load null.
        try {
            tileImages[1][n] = Image.createImage("/res/l" + (n + 1) + "/down.png");
            tileImages[0][n] = Image.createImage("/res/l" + (n + 1) + "/up.png");
            tileImages[2][n] = Image.createImage("/res/l" + (n + 1) + "/tile.png");
            storyImages[n] = Image.createImage("/res/story/in" + (n + 1) + ".png");
            storyImages[n + 4] = Image.createImage("/res/story/out" + (n + 1) + ".png");

            // The piece sprites loaded per world match typeCounts: two, three, three and four
            // types.
            switch (n) {
                case 0:
                    pieceSprites[0][0] = new Sprite("/res/bfly", true);
                    pieceSprites[1][0] = new Sprite("/res/bee", true);
                    borderSprites[0][0] = new Sprite("/res/border/corner1", true);
                    borderSprites[1][0] = new Sprite("/res/border/horiz1", true);
                    borderSprites[2][0] = new Sprite("/res/border/vert1", true);
                    mascotSprites[0] = new Sprite("/res/pig", true);
                    cellSprites[0] = new Sprite("/res/cell1", true);
                    break;
                case 1:
                    pieceSprites[0][1] = new Sprite("/res/dragonfly", true);
                    pieceSprites[1][1] = new Sprite("/res/frog", true);
                    pieceSprites[2][1] = new Sprite("/res/turtle", true);
                    borderSprites[0][1] = new Sprite("/res/border/corner2", true);
                    borderSprites[1][1] = new Sprite("/res/border/horiz2", true);
                    borderSprites[2][1] = new Sprite("/res/border/vert2", true);
                    mascotSprites[1] = new Sprite("/res/tigra", true);
                    cellSprites[1] = new Sprite("/res/cell2", true);
                    break;
                case 2:
                    pieceSprites[0][2] = new Sprite("/res/pumpkin", true);
                    pieceSprites[1][2] = new Sprite("/res/marrow", true);
                    pieceSprites[2][2] = new Sprite("/res/carrot", true);
                    borderSprites[0][2] = new Sprite("/res/border/corner3", true);
                    borderSprites[1][2] = new Sprite("/res/border/horiz3", true);
                    borderSprites[2][2] = new Sprite("/res/border/vert3", true);
                    mascotSprites[2] = new Sprite("/res/rabbit", true);
                    cellSprites[2] = new Sprite("/res/cell3", true);
                    break;
                case 3:
                    pieceSprites[0][3] = new Sprite("/res/bird_red", true);
                    pieceSprites[1][3] = new Sprite("/res/bird_yellow", true);
                    pieceSprites[2][3] = new Sprite("/res/snowman", true);
                    pieceSprites[3][3] = new Sprite("/res/squirrel", true);
                    borderSprites[0][3] = new Sprite("/res/border/corner4", true);
                    borderSprites[1][3] = new Sprite("/res/border/horiz4", true);
                    borderSprites[2][3] = new Sprite("/res/border/vert4", true);
                    mascotSprites[3] = new Sprite("/res/roo", true);
                    cellSprites[3] = new Sprite("/res/cell4", true);
                    break;
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Creates the fonts, sound player, sprite and image arrays, splash and logo images, popups and
     * text buffers, then loads saved settings or writes defaults; it must run before any screen is
     * updated or painted.
     */
    public final void loadResources() {
        try {
            bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            sound = new SoundPlayer(gameCanvas);
            cellSprites = new Sprite[4];
            mascotSprites = new Sprite[4];
            tileImages = new Image[3][4];
            powerSprites = new Sprite[5];
            pieceSprites = new Sprite[4][4];
            borderSprites = new Sprite[3][4];
            menuImages = new Image[7];
            splashImages = new Image[6];
            storyImages = new Image[9];
            splashImages[0] = Image.createImage("/res/Spl/back_top.png");
            splashImages[2] = Image.createImage("/res/Spl/back_center.png");
            splashImages[1] = Image.createImage("/res/Spl/back_left.png");
            splashImages[5] = Image.createImage("/res/Spl/chara.png");
            splashImages[3] = Image.createImage("/res/Spl/text.png");
            splashImages[4] = Image.createImage("/res/Spl/dis.png");
            logoImages = new Image[3];
            logoImages[2] = Image.createImage("/res/escape.png");
            logoImages[1] = Image.createImage("/res/tikgames.png");
            logoImages[0] = Image.createImage("/res/disney.png");
            popupTexts = new String[5];
            popupX = new int[5];
            popupY = new int[5];
            popupTimer = new byte[5];
            highScores = new int[5];
            textLines = new String[100];
            // Every popup slot starts free (timer 20).
            for (byte i = 0; i < 5; i++) {
                popupTexts[i] = "";
                popupX[i] = 0;
                popupY[i] = 0;
                popupTimer[i] = 20;
            }
            // When no saved record is found, defaults are reset instead.
            boolean foundRecord = gameCanvas.loadSettings((byte) 7);
            if (!foundRecord) {
                gameCanvas.resetSettings();
            }
        } catch (Exception ex) {
            System.out.println("Error in sprite: splbg " + ex);
        }
    }

    /**
     * With done false it requests a repaint with repaintPending set and blocks, polling every 10
     * ms, until paint() has started and finished; with done true, called from that paint(), it
     * clears the flag and draws the loading box.
     */
    private void flushFrame(boolean done) {
        if (done) {
            repaintPending = false;
            drawPopupMessage(60);
        } else {
            repaintPending = true;
            gameCanvas.repaint();

            try {
                while (!gameCanvas.painted) {
                    Thread.sleep(10L);
                }
                while (!gameCanvas.paintFinished) {
                    Thread.sleep(10L);
                }
            } catch (InterruptedException ex) {
            }
            // Cleared so the next flush waits for a fresh paint.
            gameCanvas.painted = false;
        }
    }

    /**
     * Draws menuStrings[index] centred on screen in a rounded box 10 px larger than the text.
     */
    private void drawPopupMessage(int index) {
        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.graphics.setColor(15530239);
        int boxH = this.smallFont.getHeight() + 10;
        int boxW = this.smallFont.stringWidth(this.gameCanvas.menuStrings[index]) + 10;
        int px = MainCanvas.screenWidth - boxW >> 1;
        int py = MainCanvas.screenHeight - boxH >> 1;
        MainCanvas.graphics.fillRoundRect(px, py, boxW, boxH, 10, 10);
        MainCanvas.graphics.setColor(255);
        MainCanvas.graphics.drawRoundRect(px, py, boxW, boxH, 10, 10);
        MainCanvas.graphics.setColor(12076055);
        MainCanvas.graphics.setFont(this.smallFont);
        MainCanvas.graphics.drawString(this.gameCanvas.menuStrings[index], px + 5, py + 5, 20);
    }

    /**
     * Saves the screen and frame so exitTutorial() can return to them, then shows page 0 with
     * sound paused.
     */
    public final void enterTutorial() {
        // Enter the tutorial in the first world.
        savedFrame = frame;
        savedScreen = screen;
        screen = 8;
        frame = 0;
        tutorialPage = 0;
        // Assets are loaded while worldIndex still names the old world, so they really are
        // swapped.
        loadWorldAssets(0);
        worldIndex = 0;
        showTutorialPage(tutorialPage);
        sound.pause();
    }

    /**
     * Returns to the saved screen and frame; the next tutorial starts from page 0.
     */
    private void exitTutorial() {
        tutorialPage = 0;
        showingText = false;
        frame = savedFrame;
        screen = savedScreen;
    }

    /**
     * Builds tutorial page `page`: for a demo page a small board from tutorialBoards and
     * tutorialCells plus a text box beside it, for a text page a full-screen box; -1 or one past
     * the last page leaves the tutorial.
     */
    private void showTutorialPage(int page) {
        if (page != tutorialPages.length && page != -1) {
            showingText = false;
            reachedGoal = false;
            cols = 0;
            rows = 0;
            cellCount = 0;
            phase = 4;
            typeCount = typeCounts[worldIndex];
            int demo = tutorialPages[page][0];
            if (demo != -1) {
                cols = tutorialBoards[demo][1];
                rows = tutorialBoards[demo][0];
                cellCount = cols * rows;
                tileHeight = cellSprites[worldIndex].height;
                tileWidth = cellSprites[worldIndex].width;

                // Board placement bits: 1 puts the board at the top just below its frame, else it
                // is centred vertically; 8 puts it at the left, 4 at the right, else centred.
                if ((tutorialBoards[demo][2] & 1) != 0) {
                    boardY = 3 + borderSprites[1][worldIndex].height;
                } else {
                    boardY = (gameCanvas.screenHeight - tileHeight * cols) >> 1;
                }

                if ((tutorialBoards[demo][2] & 8) != 0) {
                    boardX = 3 + borderSprites[2][worldIndex].width;
                } else if ((tutorialBoards[demo][2] & 4) != 0) {
                    boardX = (gameCanvas.screenWidth - tileWidth * rows - 3 - borderSprites[2][worldIndex].width);
                } else {
                    boardX = (gameCanvas.screenWidth - tileWidth * rows) >> 1;
                }

                // initBoard() leaves every cell empty, so only cells with a piece bit get one.
                initBoard();
                byte idx = 0;

                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        int cell;
                        // Cell bits: 1 starting cursor, 16 target of the hand, 2 a type 0 piece, 4
                        // a type 1 piece, 8 a type 10 power-up; e.g. 21 = 16 + 4 + 1 is a type 1
                        // piece under both cursor and hand.
                        if (((cell = tutorialCells[demo][r * cols + c]) & 1) != 0) {
                            cursorRow = selRow = (byte) r;
                            cursorCol = selCol = (byte) c;
                        }

                        if ((cell & 16) != 0) {
                            targetRow = (byte) r;
                            targetCol = (byte) c;
                        }

                        if ((cell & 2) != 0) {
                            cellType[idx] = 0;
                            explodeMap[r][c] = idx++;
                        }

                        if ((cell & 4) != 0) {
                            cellType[idx] = 1;
                            explodeMap[r][c] = idx++;
                        }

                        if ((cell & 8) != 0) {
                            cellType[idx] = 10;
                            explodeMap[r][c] = idx++;
                        }
                    }
                }

                // Text placement bits: 2 puts the box below the board, else at the top; 4 to the
                // right of the board, 8 to its left, else full width. Board 0, {5, 1, 1, 2}, is a
                // five-cell strip at the top with text under it.
                if ((tutorialBoards[demo][3] & 2) != 0) {
                    textY = (boardY + tileHeight * cols) + 3 + borderSprites[1][worldIndex].height;
                    textH = gameCanvas.screenHeight - textY - 3 - smallFont.getHeight();
                } else {
                    textY = 3;
                    textH = gameCanvas.screenHeight - textY - 3 - smallFont.getHeight();
                }

                if ((tutorialBoards[demo][3] & 4) != 0) {
                    textX = (boardX + tileWidth * rows) + 3 + borderSprites[2][worldIndex].width;
                    textW = gameCanvas.screenWidth - textX - 3;
                } else if ((tutorialBoards[demo][3] & 8) != 0) {
                    textX = 3;
                    textW = ((boardX - 3) - textX) - borderSprites[2][worldIndex].width;
                } else {
                    textX = 3;
                    textW = gameCanvas.screenWidth - textX - 3;
                }
            } else {
                // Text-only page: the box fills the screen less 3 px margins and one font row at
                // the bottom for the key labels.
                textY = 3;
                textX = 3;
                textW = (gameCanvas.screenWidth - 3) - 3;
                textH = (gameCanvas.screenHeight - smallFont.getHeight()) - 3 - 3;
            }
            // Wraps the page's opening text to the box width less a quarter border tile.
            textLines = MainCanvas.splitText(gameCanvas.menuStrings[tutorialPages[page][1]], smallFont, textW - (borderPadX >> 2));
            updateText();
        } else {
            exitTutorial();
        }
    }


    /**
     * Restores the default table 250, 200, 150, 100, 50, clears the highlight and saves.
     */
    public final void resetScores() {
        for (int i = 0; i < 5; i++) {
            highScores[i] = 50 * (5 - i);
        }
        highlightIndex = -1;
        gameCanvas.saveSettings((byte) 4);
    }

}
