/*
 * Plays each mini-game alone, starting it from the Games list, and works the in-game menu. play()
 * opens a game from the main menu, records its list name in the static name field, and waits out
 * the intro overlay. The test then drives the game with canvas keys and reads its private fields
 * by reflection. Phone.passTime runs the clock out, and result() waits for the win or loss sound
 * and returns to the main menu. The test for the in-game menu depends on name having been set by
 * play() first.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 8-13: each game played on its own from the games list, and the in-game menu. */
public class GamesTest
{
    /**
     * Sound codes a game leaves in currentSound when it ends: 10 for a win, 8 for a loss.
     */
    private static final int WON = 10;
    private static final int LOST = 8;

    /** The name the games list shows for the game last chosen from it. */
    private static String name;

    @Before
    public void start()
    {
        Phone.start();
    }

    /** Starts games list entry from the main menu and waits through its intro overlay. */
    private static BaseScreen play(int entry, Class type, String ready)
    {
        // Main menu entry 1 is Games. The chosen game's own menu has the game's name as its title,
        // and its entry 0 starts the game.
        Phone.select(1);
        name = ((List) Phone.current()).getString(entry);
        Phone.select(entry);
        assertEquals(name, Phone.current().getTitle());
        Phone.select(0);
        BaseScreen game = Phone.midlet.screen;
        assertSame(type, game.getClass());
        // Straight after Start, the intro overlay must already be up; only once it clears does the
        // field named by ready, which differs between game classes, become true.
        assertTrue("intro overlay", BaseScreen.overlayShown && BaseScreen.messageOverlay != null);
        Phone.waitFor("the game to start", () -> (Boolean) Phone.field(game, ready) && !BaseScreen.overlayShown);
        Phone.look();
        return game;
    }

    /** Waits for the result overlay and its sound, then for the games list. */
    private static void result(BaseScreen game, int sound)
    {
        // The result is the first point where currentSound holds one of the two end codes.
        Phone.waitFor("the result", () -> game.currentSound == WON || game.currentSound == LOST);
        assertTrue("result overlay", BaseScreen.overlayShown && BaseScreen.messageOverlay != null);
        Phone.look();
        assertEquals(sound == WON ? "won" : "lost", sound, game.currentSound);
        // The game's thread shows the list and then finishes with it; a player's Back comes after.
        Phone.waitFor("the games list", () -> "Games".equals(Phone.current().getTitle()) && !game.gameThread.isAlive());
        // Back from the Games list leads to the main menu, so each test ends where the next
        // start() expects.
        Phone.back();
    }

    private static int value(BaseScreen game, String counter)
    {
        // The score and other counters are Counter objects; their shown value comes from getValue.
        return ((Counter) Phone.field(game, counter)).getValue();
    }

    /** Fires the six rounds one by one, then 0 reloads them. */
    private static void fireAllAndReload(BaseScreen game, String rounds)
    {
        // Counting i down from 6 means the rounds field must read 5, 4, 3, 2, 1, 0 after each
        // press of 53.
        for (int i = 6; i > 0; i--) {
            Phone.key(53);
            assertEquals("a round spent", i - 1, Phone.field(game, rounds));
        }
        // 48 is the 0 key; one press must refill all six rounds.
        Phone.key(48);
        assertEquals("0 reloads", 6, Phone.field(game, rounds));
    }

    @Test
    public void spyFiresReloadsAndIsStruckThenTheClockRunsOut()
    {
        BaseScreen game = play(0, GameScreen3.class, "started");
        fireAllAndReload(game, "lifeCount");
        // The player does nothing, so the score only changes when an enemy strikes; the wait ends
        // at a score of -75.
        Phone.waitFor("a strike", () -> value(game, "scoreCounter") == -75);
        assertEquals("a strike costs a key", 2, Phone.field(game, "effectCount"));
        assertTrue("the striking enemy counts against the spawn limit", (Integer) Phone.field(game, "enemyCount") > 0);
        // Ninety seconds ahead is enough to empty the clock; RulesTest shows a 90-second clock at
        // 0 after 91 seconds.
        Phone.passTime(90);
        result(game, LOST);
    }

    @Test
    public void trooperFiresAndReloadsAndLosesALifeThenTheClockRunsOut()
    {
        BaseScreen game = play(1, GameScreen2.class, "started");
        fireAllAndReload(game, "slotTop");
        int x = ((Mover) Phone.field(game, "player")).posX;
        // Held rather than tapped, because this game reads the 6 key inside its own loop.
        Phone.hold(54);
        assertTrue("the cross moves right", ((Mover) Phone.field(game, "player")).posX > x);
        Phone.waitFor("an enemy to land", () -> (Integer) Phone.field(game, "lifeCount") == 2);
        assertEquals("a landed enemy costs 50", -50, value(game, "scoreCounter"));
        Phone.passTime(90);
        result(game, LOST);
    }

    @Test
    public void incubatorCatchesAPieceAndWinsWhenTheClockRunsOut()
    {
        BaseScreen game = play(2, Game.class, "started");
        Sprite[] pieces = (Sprite[]) Phone.field(game, "pieces");
        // A piece's visible value 1 to 4 picks the key to press: 49, 50, 52 or 53 (keys 1, 2, 4,
        // 5). For example, visible 3 presses 52. Index 0 is never used, because hidden pieces are
        // skipped.
        int[] keys = { 0, 49, 50, 52, 53 };
        Phone.waitFor("a catch", () -> {
            for (int i = 0; i < 4; i++) {
                if (pieces[i].visible != 0) {
                    Phone.key(keys[pieces[i].visible]);
                }
            }
            return value(game, "scoreCounter") > 0;
        });
        Phone.passTime(90);
        result(game, WON);
    }

    @Test
    public void sorterSendsABlockToItsShelfAndWins()
    {
        BaseScreen game = play(3, GameScreen.class, "ready");
        Sprite[] blocks = (Sprite[]) Phone.field(game, "blocks");
        Sprite cursor = (Sprite) Phone.field(game, "cursor");
        Phone.waitFor("a block under the carrier", () -> {
            for (int i = 0; i < 9; i++) {
                // A block counts as under the carrier when its x lies in [cursor.x - 9, cursor.x +
                // 20). Key 49 + i / 3 sends blocks 0-2 to key 1, 3-5 to key 2 and 6-8 to key 3;
                // for example, block 7 gives 49 + 2 = 51.
                if (blocks[i].visible == 1 && blocks[i].x >= cursor.x - 9 && blocks[i].x < cursor.x + 20) {
                    Phone.hold(49 + i / 3);
                    return true;
                }
            }
            return false;
        });
        assertTrue("the block scores", value(game, "scoreCounter") > 0);
        Phone.passTime(90);
        result(game, WON);
    }

    @Test
    public void cardsFindEveryPair()
    {
        BaseScreen game = play(4, MemoryGame.class, "started");
        Sprite[] cards = (Sprite[]) Phone.field(game, "cards");
        Sprite cursor = ((Sprite[]) Phone.field(game, "cursors"))[0];
        // Pairs are only sought once the cursor shows, that is, once visible is 1.
        Phone.waitFor("the cards turned down", () -> cursor.visible == 1);
        // A one-element array, so that moveTo can update the cursor position the loop shares. It
        // starts at cell 0, which assumes the cursor starts there too.
        int[] cursorCell = { 0 };
        for (int a = 0; a < 30; a++) {
            // Only cards whose visible is 0 start a search. The first later card with the same
            // frame is taken as the partner, both are chosen, and the search for a moves on.
            if (cards[a].visible != 0) {
                continue;
            }
            for (int b = a + 1; b < 30; b++) {
                if (cards[b].frame == cards[a].frame) {
                    for (int card : new int[] { a, b }) {
                        moveTo(cursorCell, card);
                        Phone.key(53);
                    }
                    int score = value(game, "scoreCounter");
                    // The score is captured before the wait, and a found pair must add exactly 10.
                    Phone.waitFor("the pair", () -> value(game, "scoreCounter") == score + 10);
                    break;
                }
            }
        }
        result(game, WON);
    }

    /** Walks the cards' cursor with 4, 6, 2 and 8 from one cell to another. */
    private static void moveTo(int[] cell, int target)
    {
        // The grid is 5 cells wide: the column is cell % 5 and the row is cell / 5. Columns are
        // walked first, then rows. For example, going from 0 to 13 presses 6 three times (to cell
        // 3), then 8 twice (to 13).
        for (; cell[0] % 5 < target % 5; cell[0]++) {
            Phone.key(54);
        }
        for (; cell[0] % 5 > target % 5; cell[0]--) {
            Phone.key(52);
        }
        for (; cell[0] / 5 < target / 5; cell[0] += 5) {
            Phone.key(56);
        }
        for (; cell[0] / 5 > target / 5; cell[0] -= 5) {
            Phone.key(50);
        }
    }

    @Test
    public void inGameMenuResumesTheSameGameAndEndsIt() throws Exception
    {
        BaseScreen game = play(4, MemoryGame.class, "started");
        Sprite cursor = ((Sprite[]) Phone.field(game, "cursors"))[0];
        // Key -6 opens the in-game menu, whose title is the name play() stored.
        Phone.key(-6);
        Phone.waitFor("the in-game menu", () -> name.equals(Phone.current().getTitle()));
        List menu = (List) Phone.current();
        assertEquals("Continue", menu.getString(0));
        assertEquals("End game", menu.getString(3));

        // Entry 1 shows the game's help and entry 2 the sound list; after each, Back must return
        // to the same menu.
        Phone.select(1);
        assertTrue(Phone.text((Form) Phone.current()).startsWith("Thirty cards"));
        Phone.back();
        Phone.select(2);
        assertEquals("Sound", Phone.current().getTitle());
        Phone.back();
        assertEquals(name, Phone.current().getTitle());

        Phone.pause(500);
        Phone.select(0);
        assertSame(Phone.midlet.canvas, Phone.current());
        assertSame(game, Phone.midlet.screen);
        // Continue must restart the clock: its timeLeft has to change from the value read here.
        byte time = (Byte) Phone.field(game, "timeLeft");
        Phone.waitFor("the game to go on", () -> (Byte) Phone.field(game, "timeLeft") != time);
        Phone.waitFor("the cards turned down", () -> cursor.visible == 1);
        Phone.key(54);
        // One press of 6 moves the cursor to x 40, which shows the game takes keys again.
        assertEquals("the game takes keys again", 40, cursor.x);

        // Calls pauseApp and startApp directly, as the application manager does around an
        // interruption, to check that the running game is kept.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
        phone.pauseApp();
        phone.startApp();
        assertSame("a resume after a pause keeps the game", game, Phone.midlet.screen);

        // Key -7 opens the same menu as -6.
        Phone.key(-7);
        Phone.waitFor("the in-game menu", () -> name.equals(Phone.current().getTitle()));
        Phone.select(3);
        assertTrue(Phone.isMainMenu(Phone.current()));
        // After End game the game's ready flag must drop to false.
        Phone.waitFor("the game to stop", () -> !(Boolean) Phone.field(game, "ready"));
    }
}
