/*
 * Checks the rules below the screens directly, without driving the menus: a Counter's clamping and
 * the digit frames it keeps, the countdown clock, clipping of a turned Sprite, how MHPS.addScore
 * turns scores into stars, bonus and high score, and how a Mover accelerates and scrolls. Tests
 * that need the MIDlet use Phone.start. Each resets the static fields it changes, so later tests
 * see the usual state.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the games and the board rest on: counters, the clock, stars and the cross. */
public class RulesTest
{
    @Test
    public void counterClampsToItsCells()
    {
        Counter score = new Counter("x", 5, 0, 10, 6, 186, 0, 1);
        assertEquals(9999, score.getMax());
        // adjust adds to the value and returns it clamped. 0 + 12000 gives 9999 and so does a much
        // larger step, while 9999 - 10000 gives -1 and -1 - 20000 clamps to -9999.
        assertEquals(9999, score.adjust(12000));
        assertEquals("two orders past the cells", 9999, score.adjust(200000));
        assertEquals(-1, score.adjust(-10000));
        assertEquals(-9999, score.adjust(-20000));
        assertArrayEquals("minus sign, then the digits' frames", new int[] { 12, 10, 10, 10, 10 }, (int[]) Phone.field(score, "digits"));
        score.setValue(305);
        // Each digit's frame is the digit plus one, so 305 gives 4, 1, 6, with 0 in the unused
        // cells.
        assertArrayEquals(new int[] { 0, 4, 1, 6, 0 }, (int[]) Phone.field(score, "digits"));
    }

    @Test
    public void aTurnedSpriteIsCutAtTheScreenEdgesByItsTurnedSize()
    {
        // Blit draws into this static buffer, so it is set to a clean 176 by 208 screen first and
        // cleared after the test.
        BaseScreen.pixels = new short[176 * 208];
        Sprite fall = new Sprite("i", 1);
        assertEquals("24 wide and 16 high, so 16 wide and 24 high when turned", 24, fall.frameWidth);
        fall.transform = 90;
        // Turned, the sprite is 16 wide and 24 high, so at (166, 204) only 10 by 4 pixels fall on
        // screen. The loop then checks that exactly that corner is drawn.
        fall.setPosition(166, 204);
        fall.blit();
        for (int y = 0; y < 208; y++) {
            for (int x = 0; x < 176; x++) {
                assertEquals("drawn at " + x + ", " + y, x >= 166 && y >= 204, BaseScreen.pixels[y * 176 + x] != 0);
            }
        }
        BaseScreen.pixels = null;
    }

    @Test
    public void clockCountsDownAsMinutesAndSeconds()
    {
        Counter clock = new Counter("x", 4, 90, 10, 126, 186, 2, 1);
        // Started 3.2 seconds ago, the 90-second clock shows 87 whole seconds, which is 1:27. The
        // digits are again stored as each digit plus one.
        BaseScreen.startTime = System.currentTimeMillis() - 3200;
        assertFalse(clock.updateClock());
        assertEquals(87, clock.getValue());
        assertArrayEquals("1:27", new int[] { 2, 11, 3, 8 }, (int[]) Phone.field(clock, "digits"));
        BaseScreen.startTime = System.currentTimeMillis() - 91000;
        // Past 90 seconds the clock stops at 0, and updateClock reports that time is up.
        assertTrue("time is up", clock.updateClock());
        assertEquals(0, clock.getValue());
    }

    private static void score(MHPS midlet, int game, int score, int bonus, boolean won)
    {
        Phone.set(midlet, "selectedGame", game);
        midlet.addScore(score, bonus, won);
    }

    @Test
    public void gameScoresBecomeStarsAndBonus()
    {
        MHPS midlet = Phone.start();
        midlet.totalScore = 0;
        // Each pair is a spy game score and the stars it must give. For example, 250 gives 2,
        // while 0 and 50 both give -1.
        int[][] spy = { { 250, 2 }, { 50, -1 }, { 0, -1 }, { -350, -3 }, { 1000, 3 } };
        for (int[] c : spy) {
            score(midlet, 0, c[0], 0, false);
            assertEquals("stars for " + c[0], c[1], midlet.stars);
        }
        int[][] cards = { { 0, -3 }, { 40, -2 }, { 70, -1 }, { 100, 1 }, { 140, 2 }, { 141, 3 } };
        for (int[] c : cards) {
            score(midlet, 4, c[0], 0, false);
            assertEquals("stars for cards " + c[0], c[1], midlet.stars);
        }
        midlet.totalScore = 0;
        // The bonus of 300 counts only for a won game: 30 first, then 30 + 30 + 300 = 360.
        score(midlet, 2, 30, 300, false);
        assertEquals("no bonus for a lost game", 30, midlet.totalScore);
        score(midlet, 2, 30, 300, true);
        assertEquals(360, midlet.totalScore);
        midlet.totalScore = 0;
    }

    @Test
    public void onlyAWonBoardSetsAHigherHighScore()
    {
        MHPS midlet = Phone.start();
        Phone.set(midlet, "highScore", 500);
        // The 900 does not count because the game is lost, and a won 400 does not count because it
        // is below 500. Only a won 900 replaces the record.
        score(midlet, 5, 900, 0, false);
        assertEquals(500, Phone.field(midlet, "highScore"));
        score(midlet, 5, 400, 0, true);
        assertEquals(500, Phone.field(midlet, "highScore"));
        score(midlet, 5, 900, 0, true);
        assertEquals(900, Phone.field(midlet, "highScore"));
        assertEquals("the new-record line", 9999, Phone.field(midlet, "bonus"));
        Phone.set(midlet, "highScore", 0);
    }

    @Test
    public void crossAcceleratesInsideItsBoxAndScrollsTheView()
    {
        Mover cross = new Mover("a2", 21, 21, 0, 291, 0, 187, 78, 94);
        cross.setDirection(54);
        int view = 0;
        // The speed rises by one per move up to 8. After these 14 moves the cross has gone 36 + 6
        // * 8 = 84 pixels, so posX is 162. The view scrolls by 7, so its screen x stays at 155.
        int[] steps = { 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8, 8, 8 };
        int x = 78;
        for (int step : steps) {
            view = cross.move(view);
            x += step;
            assertEquals(x, cross.posX);
        }
        assertEquals("the view follows past 155", 7, view);
        assertEquals(155, cross.x);
        for (int i = 0; i < 40; i++) {
            view = cross.move(view);
        }
        // Forty more moves reach the right edge of the box, 291, and it stops there.
        assertEquals("stops at the right edge", 291, cross.posX);
        cross.reset(54);
        cross.setDirection(50);
        cross.move(view);
        // After reset and an up direction, the y position goes from 94 to 93 and the x position
        // keeps its 291.
        assertEquals("up, and no more sideways", 93, cross.posY);
        assertEquals(291, cross.posX);
    }
}
