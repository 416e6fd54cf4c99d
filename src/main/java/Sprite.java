import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * An image with a table of frames. Each frame is an area of the image, drawn at an offset
 * (frameX, frameY) from the point given to draw. width and height are the extent of all frames
 * from that point.
 */
public final class Sprite {
    private Image image;
    private int[] imageX;
    private int[] imageY;
    int[] frameX;
    int[] frameY;
    int[] frameWidth;
    int[] frameHeight;
    int frameCount = 1;
    int width = 0;
    int height = 0;
    private int currentFrame = 0;

    // Loads name.png and, when framed, the frame table name.dat: a one-byte frame count, then
    // for each frame six shorts: image x, image y, width, height, offset x, offset y.
    Sprite(String name, boolean framed) throws Exception {
        image = Image.createImage(name + ".png");
        DataInputStream in = null;
        if (framed) {
            in = new DataInputStream(getClass().getResourceAsStream(name + ".dat"));
            frameCount = in.readUnsignedByte();
        }
        imageX = new int[frameCount];
        imageY = new int[frameCount];
        frameX = new int[frameCount];
        frameY = new int[frameCount];
        frameWidth = new int[frameCount];
        frameHeight = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            if (in != null) {
                imageX[i] = in.readShort();
                imageY[i] = in.readShort();
                frameWidth[i] = in.readShort();
                frameHeight[i] = in.readShort();
                frameX[i] = in.readShort();
                frameY[i] = in.readShort();
            } else {
                frameWidth[i] = image.getWidth();
                frameHeight[i] = image.getHeight();
            }
            width = Math.max(width, frameX[i] + frameWidth[i]);
            height = Math.max(height, frameY[i] + frameHeight[i]);
        }
        if (in != null) {
            in.close();
        }
    }

    final void setFrame(int frame) {
        currentFrame = frame;
    }

    final void draw(int x, int y) {
        int f = currentFrame;
        drawClipped(x, y, x + frameX[f], y + frameY[f], frameWidth[f], frameHeight[f]);
    }

    // Draws the current frame at x, y showing only the part inside the given clip.
    final void drawClipped(int x, int y, int clipX, int clipY, int clipW, int clipH) {
        int f = currentFrame;
        MainCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
        MainCanvas.graphics.clipRect(x + frameX[f], y + frameY[f], frameWidth[f], frameHeight[f]);
        MainCanvas.graphics.drawImage(image, x + frameX[f] - imageX[f], y + frameY[f] - imageY[f], 20);
    }
}
