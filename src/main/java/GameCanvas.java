/*
 * A full-screen Nokia canvas that passes painting and key presses, releases and repeats to the
 * game's current screen, when one is set. Its hide and show callbacks flip the visible flag and
 * adjust BaseScreen's timing so that time spent hidden is left out.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
{
    // Volatile: the game threads spin on it while the canvas is hidden and must see it change.
    public volatile boolean visible;
    /**
     * Static, so the canvas callbacks always reach the screen of the most recently constructed
     * game.
     */
    public static MHPS game;
    
    /**
     * Moves BaseScreen.startTime forward by the time since hideNotify stamped frameTime. For
     * example, hidden at 10000 ms and shown at 13000 ms adds 3000, so the hidden span is not
     * counted.
     */
    protected void showNotify() {
        this.visible = true;
        BaseScreen.startTime += System.currentTimeMillis() - BaseScreen.frameTime;
    }
    
    protected void hideNotify() {
        this.visible = false;
        BaseScreen.frameTime = System.currentTimeMillis();
    }
    
    public GameCanvas(final MHPS game) {
        this.visible = true;
        GameCanvas.game = game;
    }
    
    public void paint(final Graphics currentGraphics) {
        if (GameCanvas.game.screen != null) {
            GameCanvas.game.screen.paint(currentGraphics);
        }
    }
    
    /**
     * Raw key codes go to the screen unchanged.
     */
    protected void keyPressed(final int n) {
        if (GameCanvas.game.screen != null) {
            GameCanvas.game.screen.onKeyPressed(n);
        }
    }
    
    protected void keyReleased(final int n) {
        if (GameCanvas.game.screen != null) {
            GameCanvas.game.screen.onKeyReleased(n);
        }
    }
    
    protected void keyRepeated(final int n) {
        if (GameCanvas.game.screen != null) {
            GameCanvas.game.screen.onKeyRepeated(n);
        }
    }
    
}
