/*
 * Plays the campaign board through the Phone helpers. Each test opens the easiest board, loads the
 * die with Phone.die so every roll shows a known face, then checks where the head goes, what stars
 * the MIDlet records, and how the board ends. The before-step clears any stored high score, so the
 * winning test can expect exactly 100. The after-step puts back a fair die, because the die field
 * is static and would otherwise stay loaded for later test classes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 14: the board game on the easiest board, with the die loaded by the test. */
public class CampaignTest
{
    @Before
    public void start()
    {
        Phone.start();
        Phone.select(2);
        // The reset command is read by reflection and can be null, since MenuTest shows there is
        // none for a score of 0, so it is only issued when present.
        Command reset = (Command) Phone.field(Phone.midlet, "resetCommand");
        if (reset != null) {
            Phone.command(reset);
        }
        Phone.back();
    }

    @After
    public void fairDie()
    {
        Phone.die(0);
    }

    /** Opens the campaign on the easiest board and waits for its first roll. */
    private static GameScene board()
    {
        Phone.select(0);
        List difficulty = (List) Phone.current();
        assertEquals("Difficulty", difficulty.getTitle());
        assertEquals("Easy", difficulty.getString(0));
        Phone.select(0);
        GameScene board = (GameScene) Phone.midlet.screen;
        // The board must report ready and its overlay must be gone before any key is pressed.
        Phone.waitFor("the board", () -> (Boolean) Phone.field(board, "ready") && !BaseScreen.overlayShown);
        assertEquals("the head starts on cell 3", 3, GameScene.level);
        Phone.look();
        return board;
    }

    /** Rolls the die, loaded to show face, whenever the board waits for a roll, until it ends. */
    private static GameScene playToTheEnd(int face, int sound)
    {
        GameScene board = board();
        Phone.die(face);
        // Each poll presses 53 (the 5 key) and waits 50 ms, so the roll key repeats until
        // currentSound becomes 10 (won) or 8 (lost), the codes GamesTest names.
        Phone.waitFor("the end of the board", () -> {
            Phone.key(53);
            Phone.pause(50);
            return board.currentSound == 10 || board.currentSound == 8;
        });
        assertEquals(sound == 10 ? "won" : "lost", sound, board.currentSound);
        return board;
    }

    @Test
    public void aGameCellPlaysItsGameAndItsStarsMoveTheHead()
    {
        GameScene board = board();
        // Face 1 moves the head from cell 3 to cell 4, whose game opens. The die is made fair
        // again before that game starts, so the game itself gets ordinary random numbers.
        Phone.die(1);
        Phone.key(53);
        Phone.waitFor("the game of cell 4", () -> Phone.midlet.screen instanceof GameScreen);
        BaseScreen game = Phone.midlet.screen;
        Phone.die(0);
        Phone.waitFor("the game to start", () -> (Boolean) Phone.field(game, "ready") && !BaseScreen.overlayShown);
        assertTrue("played from the board", Phone.midlet.inCampaign);
        // This pushes the game clock 150 seconds forward, so it runs out with no input and a score
        // of 0.
        Phone.passTime(150);

        Phone.waitFor("the stats screen", () -> game.loopActive);
        Phone.look();
        assertEquals("a score of 0 gives a star backwards", -1, Phone.midlet.stars);
        Phone.key(53);
        Phone.waitFor("the board again", () -> Phone.midlet.screen instanceof GameScene);
        Phone.waitFor("the head to walk back one cell", () -> GameScene.level == 3);
        assertSame(Phone.midlet.canvas, Phone.current());

        // Key -6 opens the in-game menu, and its entry 3 is End game, as GamesTest checks.
        Phone.key(-6);
        Phone.waitFor("the in-game menu", () -> Phone.current() instanceof List);
        Phone.select(3);
        assertTrue(Phone.isMainMenu(Phone.current()));
    }

    @Test
    public void theFinishWinsAndSetsTheHighScore()
    {
        GameScene board = playToTheEnd(6, 10);
        Phone.waitFor("the stats screen", () -> board.loopActive);
        Phone.look();
        Phone.key(53);
        Phone.waitFor("the main menu", () -> Phone.isMainMenu(Phone.current()));
        Phone.select(2);
        // Phone.text joins the form's string items, so this compares the whole Scores text.
        assertEquals("the 100 of cell 9", "High score: 100", Phone.text((Form) Phone.current()));
        Phone.back();
    }

    @Test
    public void theLosingCellEndsTheBoard()
    {
        GameScene board = playToTheEnd(5, 8);
        Phone.waitFor("the main menu", () -> Phone.isMainMenu(Phone.current()));
        assertFalse("no stats after a loss", board.loopActive);
    }
}
