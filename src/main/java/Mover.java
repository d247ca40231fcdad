/**
 * Moves a sprite inside a fixed rectangle in response to key codes, and the movement speeds up
 * while a direction stays set. setDirection records the axes and reset stops the motion and resets
 * the speed. move is called once per frame with the horizontal view offset: it applies the motion
 * and returns the offset adjusted to keep the mover in view.
 */
public class Mover extends Sprite {
    public static boolean loaded;
    public int posX;
    public int posY;
    private int dx;
    private int dy;
    private int step;
    private int delay;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    public Mover(String resId, int frameCount, int group, int minX, int maxX, int minY, int maxY, int startX, int startY, boolean cacheImage) {
        super(resId, frameCount, 1, cacheImage);
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        posX = startX;
        posY = startY;
        delay = 1;
        step = 0;
        setPosition(posX, posY);
    }

    public Mover(String resId, int frameCount, int group, int minX, int maxX, int minY, int maxY, int startX, int startY) {
        super(resId, 1);
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        posX = startX;
        posY = startY;
        delay = 1;
        step = 0;
        setPosition(posX, posY);
    }

    /**
     * Each code sets only the axes it names, so calls combine: right then up gives a diagonal
     * until reset clears both.
     */
    public void setDirection(int dir) {
        switch (dir) {
            case -4:
            case 54:
                dx = 1;
                break;
            case -3:
            case 52:
                dx = -1;
                break;
            case -2:
            case 56:
                dy = 1;
                break;
            case -1:
            case 50:
                dy = -1;
                break;
            case 49:
                dx = -1;
                dy = -1;
                break;
            case 51:
                dx = 1;
                dy = -1;
                break;
            default:
                break;
            case 55:
                dx = -1;
                dy = 1;
                break;
            case 57:
                dx = 1;
                dy = 1;
        }

    }

    public void reset(int key) {

        dx = 0;
        dy = 0;
        step = 0;
        delay = 1;
    }

    public void onIdle(int state) {
    }

    // Accelerates while a direction is held and scrolls the view offset to keep the mover in sight
    public int move(int dx) {
        // Here dx is the view-offset parameter and this.dx is the horizontal direction; delay goes
        // back to 1, so the mover advances on every call, with a speed one pixel higher each call
        // up to 8: holding right from 100 gives 101, 103, 106.
        if ((this.dx != 0 || dy != 0) && --delay == 0) {
            if (step != 8) {
                ++step;
            }

            delay = 1;
            posX = clamp(posX + step * this.dx, minX, maxX);
            posY = clamp(posY + step * dy, minY, maxY);
        }

        // Keeps the mover within a 155-pixel span of the view: with posX 300 and offset 100 the
        // offset becomes 145 and the sprite is drawn at x 155.
        if (dx > posX) {
            dx = posX;
        } else if (dx + 155 < posX) {
            dx = posX - 155;
        }

        setPosition(posX - dx, posY);
        return dx;
    }

    private int clamp(int val, int min, int max) {
        return val < min ? min : (val > max ? max : val);
    }
}
