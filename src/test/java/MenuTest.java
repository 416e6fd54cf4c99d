/*
 * Drives the main, game and high-score menus by key presses on the running game, and checks each
 * item's effect on GameScreen and on the saved record. Each instance first returns to the main
 * menu, so every test starts from menu 1 whatever an earlier test left behind. record reads record
 * 1 of the winni store, where the settings are written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    private final MainCanvas canvas = start();
    private final GameScreen world = Phone.world;
    private final SceneRenderer menu = canvas.renderer;

    private static MainCanvas start() {
        Phone.toMenu();
        return Phone.canvas;
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("winni", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void newGameOpensTheFirstStoryPage() {
        Phone.choose(38);
        Phone.waitFor("the story page", () -> world.screen == 7);
        assertEquals(0, world.levelIndex);
        assertEquals(3, world.lives);
        assertEquals(0, world.gameScore);
    }

    @Test
    public void helpOverTheStoryPageGivesTheStoryBackItsText() {
        Phone.choose(38);
        Phone.waitFor("the story page", () -> world.screen == 7);
        String[] story = world.textLines;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(3);
        // Only the first eight characters are compared, because splitText breaks the help string
        // into lines.
        assertEquals(Phone.label(18).substring(0, 8), world.textLines[0].substring(0, 8));
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(7, world.screen);
        // assertSame shows that keepText gave back the story's own line array.
        assertSame(story, world.textLines);
    }

    @Test
    public void practicePlaysARandomLevel() {
        Phone.choose(12);
        Phone.waitFor("play", () -> world.screen == 2);
        assertTrue(world.practiceMode);
    }

    @Test
    public void tutorialOpensAndBackLeavesItForTheMenu() {
        Phone.choose(15);
        Phone.waitFor("the tutorial", () -> world.screen == 8);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, world.screen);
        assertEquals(1, menu.currentMenu);
    }

    @Test
    public void continueIsSkippedWithNoGameAndLoadsTheSavedLevel() {
        Phone.choose(13);
        Phone.press(Phone.RIGHT_SOFT);
        // Continue is disabled only while levelIndex is 0. From High scores at position 4, Down
        // then skips position 5 and lands on Help at position 6.
        if (world.levelIndex == 0) {
            assertEquals(Phone.label(13), Phone.selected());
            Phone.press(Phone.DOWN);
            assertEquals("Continue skipped", Phone.label(3), Phone.selected());
        }
        Phone.play(4);
        // Opens the game menu during play; the test then goes back to the main menu through item
        // 17 and expects Continue to load level 4.
        Phone.press('#');
        Phone.choose(17);
        Phone.choose(61);
        Phone.waitFor("play", () -> world.screen == 2);
        assertEquals(4, world.levelIndex);
    }

    @Test
    public void soundTogglesAndIsSaved() throws Exception {
        boolean before = MainCanvas.soundOn;
        Phone.choose(7);
        assertEquals(!before, MainCanvas.soundOn);
        // Byte 0 of the record is 1 when sound is now on.
        assertEquals(before ? 0 : 1, record()[0]);
        // Toggles the sound again, so later tests start with the setting they found.
        Phone.press(Phone.FIRE);
        assertEquals(before, MainCanvas.soundOn);
    }

    @Test
    public void resetScoresRestoresTheDefaults() throws Exception {
        world.highScores[0] = 999;
        Phone.choose(13);
        Phone.choose(16);
        assertArrayEquals(new int[] {250, 200, 150, 100, 50}, world.highScores);
        // The top score is stored low byte first: 250 gives 250 in byte 7 and 0 in byte 8.
        assertEquals(250, (record()[7] & 0xFF) + (record()[8] << 8));
    }

    @Test
    public void gameMenuResumesPlayAndBackAtItsRootDoesToo() {
        Phone.play(0);
        Phone.press('#');
        assertEquals(2, menu.currentMenu);
        Phone.choose(11);
        assertEquals(2, world.screen);
        // The pair opens the game menu again and leaves it by back at its root, which the test
        // expects to resume play as well.
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(2, world.screen);
    }

    @Test
    public void backAtTheMainMenuStaysAndTheCursorWraps() {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menu.currentMenu);
        assertEquals(3, world.screen);
        Phone.select(38);
        // Up from position 0 wraps to the last item, Exit, and Down wraps back to New game.
        Phone.press(Phone.UP);
        assertEquals(Phone.label(9), Phone.selected());
        Phone.press(Phone.DOWN);
        assertEquals(Phone.label(38), Phone.selected());
    }

    @Test
    public void aNewHighScoreOpensTheTableAndLeavingItClearsTheMark() {
        Phone.play(0);
        world.lives = 1;
        // A score far above every default must take place 0 of the table.
        world.gameScore = 100000;
        world.timeLeft = -1;
        Phone.waitFor("game over", () -> world.screen == 10);
        // Left soft on the game-over screen opens menu 14 above menu 13, so back lands on 13 and
        // clears the mark.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, menu.currentMenu);
        assertEquals(0, world.highlightIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, menu.currentMenu);
        assertEquals(-1, world.highlightIndex);
    }
}
