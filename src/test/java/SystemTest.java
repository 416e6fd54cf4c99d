/*
 * Runs system-level checks on the live game: pausing on hideNotify, sound track queueing, the
 * settings record, and the cheat key sequences. Each test first reaches a level or the menu
 * through Phone. Most then hide the canvas, so the game is paused while its fields are set
 * directly, and press left soft at the end to resume. Private fields are read through Phone.get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SystemTest {
    /**
     * JUnit builds a new instance for each test method, so this is fetched again for every test.
     */
    private final GameScreen world = Phone.game();

    // Pauses the game as the phone does when it takes the screen away.
    private void hide() {
        Phone.canvas.hideNotify();
        // The pause is waited for rather than checked at once after hideNotify.
        Phone.waitFor("the pause", () -> Phone.canvas.paused);
    }

    @Test
    public void hidingPausesTheGameAndLeftSoftResumesIt() throws Exception {
        Phone.play(0);
        hide();
        int time = world.timeLeft;
        // While paused, timeLeft must hold still for 1.3 seconds. After left soft it must start
        // dropping again.
        Thread.sleep(1300);
        assertEquals(time, world.timeLeft);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(Phone.canvas.paused);
        Phone.waitFor("the clock", () -> world.timeLeft < time);
    }

    @Test
    public void tracksPlayByWeightAndPauseAndResumeRestartThePausedOne() {
        Phone.toMenu();
        hide();
        SoundPlayer sound = world.sound;
        boolean soundWas = MainCanvas.soundOn;
        // Sound is switched on for this test, and the earlier setting is put back before it ends.
        MainCanvas.soundOn = true;
        sound.queueTrack(1);
        sound.queueTrack(0);
        assertEquals("a heavier track replaces", 0, Phone.get(sound, "queuedTrack"));
        // Traced: 1 then 0 leaves 0 queued. Then 2 replaces 0, and 3, of equal weight to 2, leaves
        // 2 queued.
        sound.queueTrack(2);
        sound.queueTrack(3);
        assertEquals("an equal weight does not", 2, Phone.get(sound, "queuedTrack"));
        sound.playQueued();
        assertEquals(2, Phone.get(sound, "currentTrack"));
        Player player = (Player) Phone.get(sound, "player");
        assertEquals(Player.STARTED, player.getState());
        // Track 1 is queued while 2 is playing, but it does not cut in.
        sound.queueTrack(1);
        sound.playQueued();
        assertEquals("a lighter track waits for the end", 2, Phone.get(sound, "currentTrack"));
        sound.pause();
        assertNotEquals(Player.STARTED, player.getState());
        sound.resume();
        assertEquals(Player.STARTED, player.getState());
        sound.pause();
        MainCanvas.soundOn = soundWas;
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void theSettingsRecordRoundTripsAndAnotherSizeIsRefused() throws Exception {
        Phone.toMenu();
        hide();
        MainCanvas canvas = Phone.canvas;
        MainCanvas.soundOn = true;
        world.lives = 2;
        world.levelIndex = 7;
        // Each byte of this value differs, so a byte lost or swapped in the record would show up
        // after the load.
        world.gameScore = 0x01020304;
        int[] scores = {90000, 700, 300, 2, 1};
        System.arraycopy(scores, 0, world.highScores, 0, 5);
        canvas.saveSettings((byte) 7);
        // Every saved field is overwritten, so only a successful load can bring the values back.
        MainCanvas.soundOn = false;
        world.lives = 0;
        world.levelIndex = 0;
        world.gameScore = 0;
        world.highScores[0] = 0;
        assertTrue(canvas.loadSettings((byte) 7));
        assertTrue(MainCanvas.soundOn);
        assertEquals(2, world.lives);
        assertEquals(7, world.levelIndex);
        assertEquals(0x01020304, world.gameScore);
        assertArrayEquals(scores, world.highScores);

        // The existing store is opened without being created, and record 1 is replaced by 10
        // bytes. A record of that size is refused, and the fields loaded before are left as they
        // were.
        RecordStore store = RecordStore.openRecordStore("winni", false);
        store.setRecord(1, new byte[10], 0, 10);
        store.closeRecordStore();
        assertFalse(canvas.loadSettings((byte) 7));
        assertEquals(7, world.levelIndex);
        MainCanvas.soundOn = false;
        canvas.resetSettings();
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void cheatsSkipTheLevelFinishItAndShowTheOverlay() {
        Phone.play(0);
        Phone.press('*', '1', '1', '0');
        assertEquals(1, world.levelIndex);
        assertEquals(2, world.screen);
        Phone.press('*', '4', '4', '0');
        assertTrue(world.cheatEnabled);
        int[] pixels = Phone.snapshot();
        int dark = 0;
        // Counts pure black pixels in the top eight rows. More than 20 is taken as the overlay's
        // text.
        for (int i = 0; i < MainCanvas.screenWidth * 8; i++) {
            dark += (pixels[i] & 0xFFFFFF) == 0 ? 1 : 0;
        }
        assertTrue("the overlay's text", dark > 20);
        Phone.press('*', '4', '4', '0');
        assertFalse(world.cheatEnabled);
        Phone.press('*', '2', '2', '0');
        // The 2-2 sequence lands on screen 5 with levelIndex 2, one level past the 1 reached by
        // the 1-1 sequence.
        assertEquals(5, world.screen);
        assertEquals(2, world.levelIndex);
    }
}
