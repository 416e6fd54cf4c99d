/*
 * Plays boards set up through reflection on GameScreen's private arrays. Phone.board assigns piece
 * types by a rule, puts a ring (state 3) on every cell and moves the cursor, then each test fires
 * and checks the score, rings, time or screen. Covers story scrolling, a match of two runs, a lone
 * piece, power-ups 8 to 12, and finishing a level and a world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    private final GameScreen world = Phone.game();

    private long roundScore() {
        return (Long) Phone.get(world, "roundScore");
    }

    @Test
    public void theStoryPageScrollsAndLeftSoftStartsPlay() {
        Phone.toMenu();
        Phone.choose(38);
        Phone.waitFor("the story page", () -> world.screen == 7);
        // maxScroll is forced to 1: the first Down scrolls to 1, the second is clamped there, and
        // Up returns to 0.
        world.maxScroll = 1;
        Phone.press(Phone.DOWN);
        assertEquals(1, world.scrollPos);
        Phone.press(Phone.DOWN, Phone.UP);
        assertEquals(0, world.scrollPos);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, world.screen);
    }

    @Test
    public void aPieceBetweenTwoAlikeMatchesTheRunsAndScoresByWorld() {
        Phone.play(4);
        // Row 3 is type 2 and the other cells alternate 0 and 1 by (r + c) % 2; the cursor goes to
        // row 1, column 0.
        Phone.board((r, c) -> r == 3 ? 2 : (r + c) % 2, 1, 0);
        // Only the cells in column 0 of rows 0 to 2 lose their rings, so the match leaves the ring
        // at 3, 0 in place.
        for (int r = 0; r < 3; r++) {
            Phone.cells("cellState")[r][0] = 0;
        }
        Phone.press(Phone.FIRE);
        // Two pieces in the runs, at world 2: (5 + 5) * 2.
        assertEquals(20, roundScore());
        String[] popups = (String[]) Phone.get(world, "popupTexts");
        assertEquals("20", popups[0]);
        Phone.waitFor("the match to end", () -> Phone.phase() == 0);
        // The score is checked again after the match ends, to show that nothing was added later.
        assertEquals(20, roundScore());
        assertEquals(3, Phone.cells("cellState")[3][0]);
    }

    @Test
    public void aLonePieceIsOnlySelected() {
        Phone.play(0);
        // In the alternating pattern, both neighbours of 0, 0 have the other type, so firing there
        // finds no run.
        Phone.board((r, c) -> (r + c) % 2, 0, 0);
        Phone.press(Phone.FIRE);
        byte id = Phone.cells("explodeMap")[0][0];
        // Kind 14 is what marks the fired piece as selected.
        assertEquals(14, ((byte[]) Phone.get(world, "cellKind"))[id]);
        Phone.waitFor("the selection to end", () -> Phone.phase() == 0);
        assertEquals(0, roundScore());
        // The piece is still in its cell after the selection ends, so nothing was removed.
        assertEquals(id, Phone.cells("explodeMap")[0][0]);
    }

    // Plays power-up type at 1, 1 of level 0 and returns which cells lost their ring.
    private boolean[][] powerUp(int type) {
        Phone.play(0);
        // The power-up sits at 1, 1 among alternating types, and the cursor is placed on it.
        Phone.board((r, c) -> r == 1 && c == 1 ? type : (r + c) % 2, 1, 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the power-up to end", () -> Phone.phase() == 0);
        boolean[][] cleared = new boolean[4][4];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                cleared[r][c] = Phone.cells("cellState")[r][c] == 0;
            }
        }
        return cleared;
    }

    @Test
    public void eachPowerUpClearsItsCells() {
        int[][] types = new int[4][4];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                types[r][c] = (r + c) % 2;
            }
        }
        for (int type = 9; type <= 12; type++) {
            boolean[][] cleared = powerUp(type);
            int kind = -1;
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 4; c++) {
                    // Power-up 12 clears one whole type, so which type it picked is read from any
                    // cleared cell other than its own.
                    if (type == 12 && cleared[r][c] && (r != 1 || c != 1)) {
                        kind = types[r][c];
                    }
                }
            }
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 4; c++) {
                    // Expected cells: 9 clears the 3x3 square around 1, 1, 10 column 1, 11 row 1,
                    // and 12 every cell of the picked type. 1, 1 itself is always cleared.
                    boolean expected = r == 1 && c == 1
                            || type == 9 && r <= 2 && c <= 2
                            || type == 10 && c == 1
                            || type == 11 && r == 1
                            || type == 12 && types[r][c] == kind;
                    assertEquals("power-up " + type + " at " + r + "," + c, expected, cleared[r][c]);
                }
            }
        }
    }

    @Test
    public void theTimePowerUpAddsThirtySecondsUpToTheLevelsLimit() {
        Phone.play(0);
        Phone.board((r, c) -> r == 0 && c == 0 ? 8 : (r + c) % 2, 0, 0);
        world.timeLeft = 40;
        Phone.press(Phone.FIRE);
        // 40 + 30 = 70.
        assertEquals(70, world.timeLeft);
        assertEquals(Phone.label(63), ((String[]) Phone.get(world, "popupTexts"))[0]);
        Phone.waitFor("the power-up to end", () -> Phone.phase() == 0);
        Phone.board((r, c) -> r == 1 && c == 0 ? 8 : (r + c) % 2, 1, 0);
        world.timeLeft = 80;
        Phone.press(Phone.FIRE);
        // 80 + 30 = 110, capped at 90, the level's limit; LivesTest also sees 90 on a retry.
        assertEquals(90, world.timeLeft);
    }

    @Test
    public void clearingTheLastRingEndsTheLevelAndANewWorldOpensWithItsStory() {
        Phone.play(0);
        Phone.clearBoard();
        assertEquals(1, world.levelIndex);
        Phone.waitFor("the tally", () -> (Boolean) Phone.get(world, "scoreDone"));
        long[][] table = (long[][]) Phone.get(world, "scoreTable");
        // Row 5 of the tally holds the total, which must equal the game score.
        assertEquals(table[5][0], world.gameScore);
        assertNotEquals(0, table[2][0]);
        // Level 1 is in the same world as level 0, so left soft goes straight to play.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, world.screen);
        assertEquals(1, world.levelIndex);

        Phone.play(2);
        Phone.clearBoard();
        Phone.waitFor("the tally", () -> (Boolean) Phone.get(world, "scoreDone"));
        Phone.press(Phone.LEFT_SOFT);
        // Finishing level 2 leads to level 3 in world 1, which opens on its story page, screen 7.
        assertEquals(7, world.screen);
        assertEquals(3, world.levelIndex);
        assertEquals(1, world.worldIndex);
        assertTrue(world.textLines[0].length() > 0);
    }
}
