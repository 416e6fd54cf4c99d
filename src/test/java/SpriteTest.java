/*
 * Checks what reaches the screen's pixels: the board of cells once play starts, and a barrel
 * sprite drawn through drawClipped so that only a six-row band at the bottom of its first frame
 * shows. Both tests read colours back from a flat RGB array.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    /**
     * Expected 24-bit colours: the cell fill, the barrel fill, and the white of a new mutable
     * image where nothing was drawn.
     */
    private static final int CELL = 0x3C783C, BARREL = 0xA06428, WHITE = 0xFFFFFF;

    private static int at(int[] pixels, int x, int y) {
        // The array is row-major, so with a width of 240, (5, 2) is index 2*240+5 = 485. The mask
        // drops the alpha byte so the value can be compared with the constants.
        return pixels[y * MainCanvas.screenWidth + x] & 0xFFFFFF;
    }

    @Test
    public void playDrawsTheBoardOfCells() {
        Phone.play(0);
        int[][] cellX = (int[][]) Phone.get(Phone.world, "cellX");
        int[][] cellY = (int[][]) Phone.get(Phone.world, "cellY");
        int[] pixels = Phone.snapshot();
        // One pixel just inside the corner of cell (3,3) and one 18 pixels in on both axes of cell
        // (3,0) must both show the cell colour.
        assertEquals(CELL, at(pixels, cellX[3][3] + 1, cellY[3][3] + 1));
        assertEquals(CELL, at(pixels, cellX[3][0] + 18, cellY[3][0] + 18));
    }

    @Test
    public void theBarrelShowsOnlyItsClippedFill() {
        Phone.start();
        final Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        final int[] pixels = new int[MainCanvas.screenWidth * MainCanvas.screenHeight];
        final Sprite[] barrel = new Sprite[1];
        // The one-element array carries the sprite out of the lambda, which can only capture
        // effectively final locals.
        Phone.onEventThread(() -> {
            try {
                barrel[0] = new Sprite("/res/barrel", true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Sprite b = barrel[0];
            // Drawing is pointed at the off-screen image so that getRGB can read it back.
            MainCanvas.graphics = image.getGraphics();
            // The clip starts six rows above the frame's bottom edge, so only rows bottom-6 to
            // bottom-1 of the frame can be painted.
            b.drawClipped(0, 0, b.frameX[0], b.frameY[0] + b.frameHeight[0] - 6, b.frameWidth[0], b.frameHeight[0]);
            image.getRGB(pixels, 0, MainCanvas.screenWidth, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        });
        Sprite b = barrel[0];
        int x = b.frameX[0] + 2;
        int bottom = b.frameY[0] + b.frameHeight[0];
        // Rows bottom-1 and bottom-6 are the two edges inside the clip. The row just above the
        // band and the row just below the frame must stay white.
        assertEquals(BARREL, at(pixels, x, bottom - 1));
        assertEquals(BARREL, at(pixels, x, bottom - 6));
        assertEquals(WHITE, at(pixels, x, bottom - 7));
        assertEquals(WHITE, at(pixels, x, bottom));
    }
}
