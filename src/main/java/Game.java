/*
 * Runs a timed catching round in which pieces of four kinds fall along fixed paths read from a
 * resource. The player picks a kind with number keys, and each piece reaching the end of its path
 * scores if it matches the selection and otherwise costs points and fills a miss slot. run drives
 * everything on its own thread: it builds the sprites in initGame, then loops repainting about
 * every 63 ms, ending when the 90-second clock runs out, on the fifth miss, or on quit.
 * onKeyPressed and paint act only once started and active are set, and run releases the objects
 * before reporting the result.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class Game extends BaseScreen implements Runnable {
    public static boolean loaded;
    private boolean active = false;
    private int bonus;
    private Counter timerCounter;
    private Counter scoreCounter;
    /**
     * Number of misses so far, which also indexes the next slot sprite to reveal.
     */
    private int filled;
    private int lastKind;
    private boolean paused;
    private boolean playing;
    /**
     * Free piece slots, i.e. 4 minus the active pieces; it must change together with
     * pieces[i].visible going to and from zero.
     */
    private int remaining;
    private boolean started;
    private Sprite[] slots;
    private Sprite flash;
    private int[][][] pattern;
    private byte[] steps;
    /**
     * pieces[i].visible holds the piece kind plus one (0 means free), and steps[i] is that piece's
     * index into its kind's path.
     */
    private Sprite[] pieces;
    /**
     * cursor.visible holds the selected kind 1 to 4 and is compared against the piece kinds.
     */
    private Sprite cursor;
    private TileLayer background;

    public Game() {
        started = false;
        paused = false;
        System.gc();

        // A 176 by 208 pixel buffer; pieces parked at (176, 208) sit just outside it.
        pixels = new short[176 * 208];
        showMessage("b1");
        System.gc();
    }

    private void initGame() {
        System.gc();

        background = new TileLayer("c");

        System.gc();

        cursor = new Sprite("n1", 1);
        cursor.setPosition(51, 79);

        System.gc();

        // The score has five slots (sign plus four digits, max 9999); the timer copies the score's
        // sprite and uses four mode-2 slots counting down from 90 seconds.
        scoreCounter = new Counter("y", 5, 0, 11, 1, 191, 0, 1);

        System.gc();

        timerCounter = new Counter(scoreCounter, 4, 90, 11, 132, 191, 2, 1);

        System.gc();

        flash = new Sprite("q", 0);
        // The flash keeps this y, and tick sets its x on each miss.
        flash.y = 142;

        System.gc();

        pieces = new Sprite[4];

        fillSprites(pieces, "r", 0);

        System.gc();


        slots = new Sprite[5];
        fillSprites(slots, "g", 0);

        System.gc();

        pattern = new int[4][][];
        steps = new byte[4];

        byte[] dataIn = readResource("s");

        int val = 0;


        // Each piece kind has a fall path: one row of x positions and one row of y positions
        for (int piece = 0; piece < 4; piece++) {

            // -1 so that the first increment in tick lands on path index 0.
            steps[piece] = -1;

            // Kinds 0 and 1 have ten steps and kinds 2 and 3 have nine; the resource is read in
            // order as each kind's x row and then its y row, 76 bytes in all, each taken as an
            // unsigned 0 to 255 coordinate.
            int fallLen = piece < 2 ? 10 : 9;
            pattern[piece] = new int[2][fallLen];

            for (int axis = 0; axis < 2; axis++) {

                for (int pos = 0; pos < fallLen; pos++) {
                    pattern[piece][axis][pos] = toUnsigned(dataIn[val]);
                    val++;
                }
            }
        }

        dataIn = null;


        remaining = 4;
        filled = 0;
        bonus = 20;


        for (int i = 0; i < 5; i++) {
            // Miss slots sit at x 48, 64, 80, 96 and 112 on y 190, hidden until filled.
            slots[i].setPosition(112 + 16 * (i - 4), 190);
            slots[i].visible = 0;
        }


        lastKind = -1;
        playing = true;
        active = true;
        System.gc();
    }

    // More pieces may fall at once as the clock runs down
    private boolean canSpawn() {
        // allowed is 1 plus one for each of the 75, 50 and 25 second marks passed, and active
        // pieces number 4 - remaining, so with 60 s left a second piece may spawn while one falls;
        // bonus drops to 18, 16 or 15 only on the exact second of each mark.
        int allowed = 1;
        int clockVal = timerCounter.getValue();
        if (clockVal <= 75) {
            allowed++;
            if (clockVal == 75) {
                bonus = 18;
            }
            if (clockVal <= 50) {
                allowed++;
                if (clockVal == 50) {
                    bonus = 16;
                }
                if (clockVal <= 25) {
                    allowed++;
                    if (clockVal == 25) {
                        bonus = 15;
                    }
                }
            }
        }

        return 4 - remaining < allowed;
    }

    protected boolean tick(boolean evenFrame) {
        int i;
        if (evenFrame && canSpawn()) {
            i = 0;
            // canSpawn allows a spawn only while fewer than four pieces are active, so a free slot
            // exists as long as remaining matches the visible flags.
            while (i < 4 && pieces[i].visible != 0) {
                i++;
            }


            int newKind = nextRandom(4);
            // A kind equal to the last spawned one is dropped for this frame, so consecutive
            // pieces never share a kind.
            if (newKind != lastKind) {
                pieces[i].visible = newKind + 1;
                pieces[i].setFrame(nextRandom(7));
                steps[i] = -1;
                remaining--;
                lastKind = newKind;
            }
        }
        i = 0;
        while (i < 4) {
            boolean clause = pieces[i].visible != 0;

            if (clause) {

                // Each tick turns the piece through its 8 frames and advances it one path step.
                pieces[i].setFrame((pieces[i].frame + 1) % 8);
                steps[i]++;
                pieces[i].setPosition(pattern[pieces[i].visible - 1][0][steps[i]],
                        pattern[pieces[i].visible - 1][1][steps[i]]);


                clause = false;

                // The end step is the last path index: 9 for kinds 1 and 2 and 8 for kinds 3 and
                // 4.
                if (pieces[i].visible < 3) {
                    if (steps[i] == 9) {
                        clause = true;
                    }
                } else if (steps[i] == 8) {
                    clause = true;
                }
                if (clause) {
                    // A match frees the slot and adds 5; the piece is parked off the buffer and
                    // its step is reset.
                    if (pieces[i].visible == cursor.visible) {
                        remaining++;
                        pieces[i].visible = 0;
                        pieces[i].setPosition(176, 208);
                        steps[i] = -1;

                        playSound(0);
                        scoreCounter.adjust(5);
                    } else {
                        playSound(9);

                        flash.visible = 1;

                        // The flash goes to x 47 for kinds 1 and 3 and to x 102 for kinds 2 and 4.
                        flash.x = (pieces[i].visible - 1) % 2 == 0 ? 47 : 102;
                        remaining++;
                        pieces[i].visible = 0;
                        pieces[i].setPosition(176, 208);
                        steps[i] = -1;

                        scoreCounter.adjust(-40);
                        // Each miss costs 40 and reveals the next slot; the fifth returns false at
                        // once, leaving the later pieces in this tick unmoved, and run takes that
                        // as the end of the round.
                        if (filled < 5) {

                            slots[filled].visible = 1;
                            if (++filled == 5) {
                                return false;
                            }
                        }
                    }
                }
            }
            i++;
        }
        return true;
    }

    public void onKeyPressed(int key) {
        // Keys are ignored until run has finished initGame, since cursor and pieces are null
        // before that.
        if (!started) {
            return;
        }
        // While the superclass loopActive flag is set or play has stopped, any key only clears
        // that flag.
        if (!loopActive && playing) {
            if (key == -6 || key == -7) {
                requestQuit();
                return;
            }
            // Key codes 49 to 54 are the digits 1 to 6: 1 selects kind 1, 2 or 3 selects kind 2, 4
            // selects kind 3, and 5 or 6 selects kind 4, with the cursor frame equal to the kind
            // minus one.
            switch (key) {
                case 49:
                    cursor.setFrame(0);
                    cursor.setPosition(51, 79);
                    cursor.visible = 1;
                    break;
                case 50:
                case 51:
                    cursor.setFrame(1);
                    cursor.setPosition(62, 79);
                    cursor.visible = 2;
                    break;
                case 52:
                    cursor.setFrame(2);
                    cursor.setPosition(49, 80);
                    cursor.visible = 3;
                    break;
                case 53:
                case 54:
                    cursor.setFrame(3);
                    cursor.setPosition(62, 80);
                    cursor.visible = 4;
                    break;
                default:
                    break;
            }
        } else {
            loopActive = false;
        }
    }

    public void paint(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Overlays replace the game frame entirely, and nothing is drawn before initGame sets
        // active or after run clears it.
        if (overlayShown) {
            paintOverlays(g);

            return;
        }
        if (!active) {
            return;
        }

        if (playing) {
            background.drawClipped();
            for (int i = 0; i < 4; i++) {
                pieces[i].blit();
            }
            cursor.blit();
            flash.blit();
            for (int i = 0; i < 5; i++) {
                slots[i].blit();
            }
            scoreCounter.blit();
            timerCounter.blit();
            // drawPixels runs only after all sprites and counters have been blitted for the frame.
            drawPixels();
        }
    }

    public void run() {
        System.gc();

        // Repaints before loading, so the screen the constructor's showMessage call prepared is
        // shown while initGame runs.
        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();

        clearScreens();

        initGame();

        boolean timeUp = false;
        int frame = 0;
        System.gc();
        int sec = 0;
        // updateClock measures from startTime, so it must be set first, and the call here fills
        // the clock slots before the first paint; because the clock follows wall time, time while
        // the canvas is hidden still counts.
        startTime = System.currentTimeMillis();
        timerCounter.updateClock();

        started = true;
        playSound(7);

        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();
        while (playing) {
            boolean keepRunning = midlet.canvas.visible;
            if (keepRunning) {
                // sec holds the last clock value seen, so sound 4 plays once per second during the
                // final seconds.
                if (timerCounter.getValue() != sec) {
                    sec = timerCounter.getValue();
                    if (sec < 6) {
                        playSound(4);
                    }
                }
                // When time runs out, this pass still ticks and repaints once before the loop
                // exits.
                if (timerCounter.updateClock()) {
                    timeUp = true;
                    playing = false;
                }
                try {

                    // Spawns are considered only on even frames; after the fifth miss the 1.5 s
                    // pause keeps the final state on screen.
                    keepRunning = tick(frame % 2 == 0);
                    if (!keepRunning) {
                        try {
                            midlet.canvas.repaint();
                            midlet.canvas.serviceRepaints();
                            Thread.sleep(1500L);
                        } catch (Exception ignored) {
                        }
                        playing = false;
                    }

                    if (flash.visible != 0) {
                        // flash.visible also counts frames: it climbs from 1 and hides at 11, so a
                        // flash lasts ten frames.
                        if (++flash.visible == 11) {
                            flash.visible = 0;
                        }
                    }
                    midlet.canvas.repaint();
                    midlet.canvas.serviceRepaints();
                    // The 63 ms sleep paces the loop at about 16 frames per second, less the time
                    // spent ticking and painting.
                    Thread.sleep(63L);
                } catch (Exception ignored) {
                }
                keepRunning = waitForQuit();
                // Quitting tears everything down and returns without showing a result or calling
                // levelFinished.
                if (!keepRunning) {
                    active = false;
                    background = null;
                    for (int i = 0; i < 4; i++) {
                        pieces[i] = null;
                    }
                    for (int i = 0; i < 5; i++) {
                        slots[i] = null;
                    }
                    flash = null;
                    cursor = null;
                    timerCounter = null;
                    pattern = null;
                    steps = null;
                    scoreCounter = null;
                    pixels = null;
                    graphics = null;
                    System.gc();

                    return;
                }
            }
            frame++;
        }

        active = false;
        background = null;
        for (int i = 0; i < 4; i++) {
            pieces[i] = null;
        }
        for (int i = 0; i < 5; i++) {
            slots[i] = null;
        }

        flash = null;
        cursor = null;
        timerCounter = null;
        pattern = null;
        steps = null;
        System.gc();

        if (!midlet.inCampaign) {
            // A win needs the clock to have run out with a positive score; filling all five slots
            // ends the round as a loss even with points.
            showResult(timeUp && scoreCounter.getValue() > 0);
            midlet.canvas.repaint();
            midlet.canvas.serviceRepaints();

            clearScreens();
        } else {
            // Campaign play also passes a bonus of 100 per unused miss slot, so 2 misses give 300.
            showStats(scoreCounter.getValue(), (5 - filled) * 100, timeUp && scoreCounter.getValue() > 0);
        }
        // scoreCounter is released only here because both result paths read its value.
        scoreCounter = null;
        pixels = null;
        System.gc();
        midlet.levelFinished(false);
    }
}
