/*
 * Runs the game on a full-screen canvas and its own thread, and keeps the game's settings,
 * progress and high scores. The constructor loads the menu strings and builds the GameScreen and
 * then the SceneRenderer, and start() launches run(). Each frame of run() ticks and updates the
 * world while not paused, handles keys, asks for a repaint and waits for it. The painted and
 * paintFinished flags are its handshake with paint(), which hands the Graphics to the world
 * through a static field. Key presses land in static fields that the world reads. saveSettings and
 * loadSettings work on one 27-byte record, choosing parts of it by a bit mask.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Set on each paint so that world.paint can draw with it; it is only valid while paint is
     * running.
     */
    static Graphics graphics;
    private Thread thread;
    String version = "";
    static boolean soundDefault = false;
    boolean soundSupported = true;
    boolean stopped = false;
    boolean paused = false;
    /**
     * Set by paint() and cleared by run() after each frame, so run waits for a fresh paint every
     * frame.
     */
    boolean painted = false;
    boolean paintFinished = false;

    /**
     * Only the latest press is kept, so a second press in the same frame replaces the first;
     * pauseApp clears keyPending.
     */
    static int lastKey = 0;
    static boolean keyPending = false;

    private long prevFrameTime = 0;
    private long frameTime = 0;

    private long elapsedTime = 0;

    static int screenHeight = 0;
    static int screenWidth = 0;

    String[] menuStrings;
    static boolean soundOn = false;
    GameScreen world;
    SceneRenderer renderer;

    /**
     * run() reseeds only rngState1 from the clock; the other three words keep these starting
     * values.
     */
    private int rngState1 = 123456789;
    private int rngState2 = 362436069;
    private int rngState3 = 521288629;
    private int rngState4 = 88675123;

    // xorshift random number in [0, range)
    final int nextRandom(int range) {
        // Returns 0 without advancing the state, and keeps the modulo below from dividing by zero.
        if(0 == range) {
            return 0;
        }

        int temp = rngState1 ^ (rngState1 << 11);
        rngState1 = rngState2;
        rngState2 = rngState3;
        rngState3 = rngState4;
        rngState4 = rngState4 ^ (rngState4 >> 19) ^ temp ^ (temp >> 8);

        // For a positive range the remainder lies in (-range, range), so abs puts it in [0,
        // range): rngState4 = -7 and range 5 give -7 % 5 = -2, so 2.
        return Math.abs(rngState4 % range);
    }
    
    /**
     * Full-screen mode is set before the size is read so that the stored width and height are the
     * full-screen ones; the world and its resources exist before the renderer that takes them.
     */
    MainCanvas() {
        setFullScreenMode(true);
        screenHeight = getHeight();
        screenWidth = getWidth();
        loadMenuStrings();
        frameTime = System.currentTimeMillis();
        world = new GameScreen(this);
        world.loadResources();
        renderer = new SceneRenderer(this, world);
    }
    
    public final void keyPressed(int key) {
        keyPending = true;
        lastKey = key;
    }
    
    public final void keyReleased(int key) {}
    
    protected final void paint(Graphics g) {
        painted = true;
        paintFinished = false;
        graphics = g;
        world.paint();
        if (world.cheatEnabled) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.setFont(world.smallFont);
            // The star threshold of the previous stage, or 0 at stage 0, is subtracted so that bi
            // shows progress within the current stage.
            byte minProgress = world.stage > 0 ? GameScreen.starThresholds[world.stage - 1] : (byte)0;
            graphics.drawString("t="+world.timeLeft+" bi="+(world.progress - minProgress)+" S="+(world.worldIndex + 1)+" L="+(world.levelIndex + 1), 0, 0, 0);
        }

        paintFinished = true;
    }
    
    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        long startTime = 0;
        long sleepTime = 0;
        rngState1 = (int)System.currentTimeMillis();

        while(!stopped) {
            startTime = System.currentTimeMillis();
            if(!paused) {
                prevFrameTime = frameTime;
                frameTime = System.currentTimeMillis();
                // frameTime is not updated while paused, so the first frame after a pause adds the
                // whole paused span and fires onTick at once if that span was over a second.
                elapsedTime += (frameTime - prevFrameTime);

                // About once a second world.onTick runs. Any time
                // beyond 1000 ms is dropped, so 1040 ms loses 40.
                if (elapsedTime > 1000) {
                    elapsedTime = 0;
                    world.onTick();
                }

                world.update();
            }

            // Runs even while paused, so key input is still handled then.
            world.handleKeys();
            repaint();
            try {
                // Blocks until the display has started and then finished painting the canvas.
                while (!painted) {
                    Thread.sleep(10);
                }
                while (!paintFinished) {
                    Thread.sleep(10);
                }
                // Keeps frames at about 80 ms: a frame whose work took 30 ms sleeps 50 ms, and one
                // that took 80 ms or more does not sleep.
                if((sleepTime = 80 - (System.currentTimeMillis() - startTime)) > 0) {
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException e) {}
            painted = false;
        }

        // Reached once stopped is set: sound stops, the canvas, world and renderer drop their
        // links to each other, and the MIDlet is ended.
        world.sound.pause();
        world.gameCanvas = null;
        renderer.gameCanvas = null;
        world = null;
        renderer = null;
        ThePooh.quit();
    }

    /**
     * Reads a count byte, then for each string a two-byte big-endian length and that many UTF-8
     * bytes; strings go to indices 1..count and index 0 stays null.
     */
    private void loadMenuStrings() {
        int bytesRead = 0;
        int chunkLength;

        InputStream is = this.getClass().getResourceAsStream("res/strings.utt");
        try {
            int stringCount = is.read();

            this.menuStrings = new String[stringCount+1];
            for (int idx = 0; idx < stringCount; idx++) {
                int strLen = (is.read() << 8) | is.read();
                byte[] strData = new byte[strLen];
                chunkLength = 0;
                bytesRead = 0;
                // A single read may return fewer bytes than asked for, so reading repeats until
                // the string is full or the stream ends.
                do {
                    bytesRead = is.read(strData, chunkLength, strData.length - chunkLength);
                    chunkLength += bytesRead;
                } while (bytesRead != -1 && chunkLength < strData.length);
                this.menuStrings[idx+1] = new String(strData, "UTF-8");
            }
        } catch (Exception ex) {
            // On failure the strings read so far stay in place and the rest stay null.
            System.out.println("Failed to load menus strings "+ex);
        }

        try {
            is.close();
        } catch (Exception ex2) {
        }
    }

    /**
     * Wraps text into lines no wider than about maxWidth, breaking at the last space or at a
     * newline; the lines are gathered in a 100-slot buffer.
     */
    static String[] splitText(String text, Font font, int maxWidth) {
        String[] lines = new String[100];
        int len = text.length();
        int start = 0, wordBreak = 0, idx = 0, width = 0, curIdx = 0;

        while (idx < len) {
            // Skips one newline and then any leading spaces, so a line never starts with them.
            if (text.charAt(idx) == '\n') {
                idx++;
            }
            while (idx < len && text.charAt(idx) == ' ') {
                idx++;
            }

            start = idx;
            width = 0;

            char c;
            // Width is checked before a character is added, so the character that crosses maxWidth
            // is still counted.
            while (width < maxWidth && idx < len) {
                if ((c = text.charAt(idx)) == '\n') {
                    wordBreak = idx;
                    break;
                }
                if (c == ' ') {
                    wordBreak = idx;
                }
                width += font.charWidth(c);
                idx++;
            }

            // break the line at the last space unless the text ended
            if (wordBreak - start > 0 && idx != len) {
                idx = wordBreak;
            }

            // An empty line, as between two newlines, is stored as a single space.
            if (start == idx) {
                lines[curIdx] = " ";
            } else {
                lines[curIdx] = text.substring(start, idx);
            }
            curIdx++;
        }

        String[] result = new String[curIdx];
        for (int idx2 = 0; idx2 < curIdx; idx2++) {
            result[idx2] = lines[idx2];
        }
        return result;
    }

    /**
     * Overwrites record 1 when the store has any record and otherwise adds the first one; any
     * exception makes the result false.
     */
    private static boolean saveRecord(byte[] data) {
        RecordStore rs = null;
        String recordId = "winni";
        boolean saved = true;

        try {
            rs = RecordStore.openRecordStore(recordId, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            saved = false;
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex2) {
        }

        return saved;
    }

    /**
     * Returns null when the store cannot be opened, record 1 cannot be read, or its size is not 27
     * bytes.
     */
    private static byte[] loadRecord() {
        RecordStore rs = null;
        byte[] out = new byte[27];
        String recordId = "winni";
        
        try {
            rs = RecordStore.openRecordStore(recordId, false);
            int readLen = rs.getRecordSize(1);
            int count = rs.getNumRecords();
            if (count >= 1 && readLen > 0) {
                if (readLen != out.length) {
                    rs.closeRecordStore();
                    return null;
                }
                out = rs.getRecord(1);
            }
        } catch (Exception ex) {
            out = null;
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex2) {
        }
        return out;
    }

    // record layout: [0] sound, [1] lives, [2] level, [3..6] score, [7..26] high scores
    public final void saveSettings(byte mask) {
        // Reads the stored record first, so that parts not chosen by the mask keep their saved
        // values; with no record they start at zero.
        byte[] buf = loadRecord();
        if (buf == null) {
            buf = new byte[27];
        }
        int idx = 0;

        // Mask bits: 1 is sound, 2 is lives, level and score, 4 is the high scores; 7 writes all
        // of them.
        if ((mask & 1) != 0) {
            buf[0] = (byte)(soundOn ? 1 : 0);
        }
        if ((mask & 2) != 0) {
            buf[1] = world.lives;
            buf[2] = world.levelIndex;
            // Stored little-endian: a score of 0x01020304 is written as 04, 03, 02, 01.
            buf[3] = (byte)(world.gameScore & 0xFF);
            buf[4] = (byte)((world.gameScore >> 8) & 0xFF);
            buf[5] = (byte)((world.gameScore >> 16) & 0xFF);
            buf[6] = (byte)((world.gameScore >> 24) & 0xFF);
        }
        if ((mask & 4) != 0) {
            idx = 7;
            for (int i = 0; i < 5; i++) {
                buf[idx++] = (byte)world.highScores[i];
                buf[idx++] = (byte)(world.highScores[i] >> 8);
                buf[idx++] = (byte)(world.highScores[i] >> 16);
                buf[idx++] = (byte)(world.highScores[i] >>> 24);
            }
        }

        saveRecord(buf);
    }

    /**
     * Returns false when there is no valid record, leaving every field unchanged.
     */
    final boolean loadSettings(byte mask) {
        byte[] buf = loadRecord();
        if (buf == null) {
            return false;
        }
        int idx = 0;
        if ((mask & 1) != 0) {
            soundOn = buf[0] != 0;
        }
        if ((mask & 2) != 0) {
            world.lives = buf[1];
            world.levelIndex = buf[2];
            // The & 0xFF stops sign extension: a stored byte of -1 adds 255 rather than -1.
            world.gameScore = (buf[3] & 0xFF) + ((buf[4] & 0xFF) << 8) + ((buf[5] & 0xFF) << 16) + ((buf[6] & 0xFF) << 24);

        }
        if ((mask & 4) != 0) {
            idx = 7;
            for (int w = 0; w < 5; w++) {
                // Java evaluates the operands left to right, so the four idx++ reads take the
                // bytes in stored order.
                world.highScores[w] = (buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8) + ((buf[idx++] & 0xFF) << 16) + ((buf[idx++] & 0xFF) << 24);
            }
        }
        return true;
    }

    /**
     * Defaults give high scores of 250, 200, 150, 100 and 50, and mask 7 writes everything.
     */
    final void resetSettings() {
        soundOn = soundDefault;
        world.lives = 3;
        world.levelIndex = 0;
        world.gameScore = 0;

        for (int idx = 0; idx < 5; idx++) {
            world.highScores[idx] = 50 * (5-idx);
        }

        saveSettings((byte)7);
    }
    
    /**
     * Pauses the game through the MIDlet, which sets paused and stops the sound; showNotify leaves
     * paused set.
     */
    public final void hideNotify() {
        ThePooh.instance.pauseApp();
    }
    
    public final void showNotify() {
    }
}
