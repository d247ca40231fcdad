/*
 * Runs a board-game screen in which a head sprite walks along a strip of cells read from a
 * per-difficulty byte resource, one byte per board position. run() builds the scene through
 * init(), then loops at no less than 20 ms per frame, calling tick() and repainting, while
 * onKeyPressed() feeds die rolls through handleFire(). tick() is a state machine over shared
 * fields: a rolled or saved step count is walked one 45-pixel tile at a time while tiles and lanes
 * scroll beneath the head, then the landed cell is shown on the cursor and sets the next step
 * count, a score change or the end of play. When play ends, run() either hands off to a screen
 * chosen by the cell value or reports the result and resets the static level.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends BaseScreen implements java.lang.Runnable {
    /**
     * started gates key input and ready gates painting; both become true only after init() has
     * run.
     */
    private boolean started = false;
    private boolean ready = false;
    public static boolean loaded;
    private Sprite cursor, head, header, die;
    private Sprite[] lanes;
    private Sprite[] tiles;
    private Counter scoreCounter;
    private boolean moving;
    private boolean finished;
    private boolean endAfterMove;
    /**
     * pendingMoves counts board steps still to walk; moveTicks counts down the cursor display and
     * blocks rolls while above 0; direction is nonzero only during a turn animation, negative to
     * face backward and positive to face forward again.
     */
    private int moveTicks, stepTimer, pauseTicks, direction, pendingMoves;
    private byte[] sequence;
    /**
     * pieceIndex is the lowest sequence index held by the tile ring, which covers
     * sequence[pieceIndex..pieceIndex+5]; limit bounds how far forward level may go.
     */
    private int pieceIndex, limit, introFrames;
    /**
     * Static, so the board position survives from one GameScene to the next; init() derives a
     * start position only when it is 0, and run() sets it back to 0 when play ends with a result.
     */
    public static int level = 0;
    private int[] buffer; // never initialized


    /**
     * Only resets finished and shows a message; sprites are built later by init() on the run()
     * thread.
     */
    public GameScene() {
        super();

        finished = false;
        System.gc();
        BaseScreen.showMessage("d2");

        System.gc();
    }

    public void init() {
        System.gc();

        lanes = new Sprite[3];
        super.fillSpritesAt(lanes, "f", 104, 1, true);

        for (int i = 0; i < 3; ++i) {
            // Lanes start side by side at x = -104, 0 and 104; tick() scrolls them and wraps each
            // by 312, three lane widths.
            lanes[i].x = (i - 1) * 104;
        }

        System.gc();
        head = new Sprite("m1", 1);
        head.setPosition(30, 89);

        System.gc();
        tiles = new Sprite[6];
        super.fillSprites(tiles, "k", 1);

        System.gc();
        die = new Sprite("o", 2);
        die.setPosition(140, 58);
        die.setFrame(6);
        System.gc();
        header = new Sprite("q2", 1);
        header.setPosition(8, 4);

        System.gc();

        cursor = new Sprite(tiles[0], 0);
        cursor.setPosition(127, 58);

        System.gc();

        // A fresh game starts at level 3 + difficulty, e.g. 4 for difficulty 1; a level kept from
        // a previous scene is left as is.
        byte stage = BaseScreen.midlet.difficulty;
        if (level == 0) {
            level = 3 + stage;
        }

        pieceIndex = level - 2;

        // Forward walking stops on reaching level limit - 4, so limit sets the board length per
        // difficulty.
        switch (stage) {
            case 1:
                limit = 29;
                break;
            case 2:
                limit = 49;
                break;
            default:
                limit = 19;
                break;
        }

        // The board for difficulty n is the resource named by the digit n + 1; sequence[k] is the
        // cell value at board position k.
        sequence = super.readResource(String.valueOf(stage + 1));

        // Init positions and the first 6 tiles
        for (int i = 0; i < 6; ++i) {
            // Six 45-pixel slots from x = -38 to 187, 270 pixels in all; slot i shows
            // sequence[level - 2 + i], so slot 2 at x = 52 holds the current cell.
            tiles[i].setPosition(7 + (i - 1) * 45, 146);
            tiles[i].setFrame(sequence[level - 2 + i]);
        }

        scoreCounter = new Counter("x", 5, BaseScreen.midlet.totalScore, 10, 5, 61, 0, 1);
        System.gc();

        moving = false;
        // A nonzero saved step count is resumed at once through startMove(), a negative count
        // meaning backward.
        pendingMoves = BaseScreen.midlet.stars;
        if (pendingMoves != 0) {
            startMove();
        }

        pauseTicks = 1;
        direction = 0;

        System.gc();

        ready = true;

        introFrames = 0;

    }

    /**
     * Resumes a saved walk. The cursor shows the cell that grants that many steps, 6 + 2(n - 1)
     * forward or one lower backward, since the shift binds looser than the subtraction: 3 saved
     * steps give frame 10, or 9 if reversed. The backward case flips the head and shifts it 22
     * pixels as the turn in tick() does. moveTicks is set to 12 without setting moving, so it does
     * not count down and rolls stay blocked until the walk ends.
     */
    private void startMove() {
        if (pendingMoves < 0) {
            // negative saved moves mean the head walks backwards (mirrored)
            head.transform = 8192;
            head.setFrame(head.frame + 11);
            head.x += 22;
            pendingMoves = -pendingMoves;
            cursor.setFrame(5 + (pendingMoves - 1 << 1));
        }  else {
            cursor.setFrame(6 + (pendingMoves - 1 << 1));
        }

        moving = false;
        // Hiding the die sends tick() into walking instead of die animation; stepTimer 1 takes the
        // first step on the next tick.
        die.visible = 0;
        cursor.visible = 1;
        moveTicks = 12;
        stepTimer = 1;
    }

    private void handleFire() {
        // A die.visible of 2 means the die is animating and waiting for the player to roll.
        // Presses at any other time are dropped.
        if (die.visible != 2) {
            return;
        }

        // Marking the die as rolled (1) stops its animation and lets tick() walk the new count.
        // The frame is the roll minus one, e.g. a roll of 4 shows frame 3, below the rolling
        // frames that start at 6.
        die.visible = 1;
        pendingMoves = 1 + super.nextRandom(6);
        die.setFrame(pendingMoves - 1);
        stepTimer = 1;
    }

    /**
     * Order matters each frame: a running cursor display is counted down and returns until done;
     * then either the die animates while waiting for a roll, or on each stepTimer expiry one step
     * is taken, a turn if direction is set, a walk phase if steps remain, otherwise the landed
     * cell is revealed and applied.
     */
    private void tick() {
        if (moving) {
            --moveTicks;
            if (moveTicks != 0) {
                // During the last ticks of the 12-tick display the cursor blinks, toggling at
                // counts 8, 6, 4 and 2.
                if (moveTicks < 10 && moveTicks % 2 == 0) {
                    cursor.visible ^= 1;
                }

                return;
            }

            moving = false;
            // A cell that ends play (below 5, 20 or 23) finishes the scene only after the display
            // runs out; run() then leaves its loop.
            if (endAfterMove) {
                finished = true;

                return;
            }

            // With no steps granted the die returns to waiting for a roll; otherwise the walk
            // continues on the next tick.
            if (pendingMoves == 0) {
                cursor.visible = 0;
                die.visible = 2;
            } else {
                cursor.visible = 1;
            }
        }

        if (die.visible == 2) {
            if (--pauseTicks == 0) {
                pauseTicks = 1;
                // pauseTicks is reset to 1, so the die advances a frame every tick and loops back
                // to frame 6.
                if (die.nextFrame() >= die.columns) {
                    die.setFrame(6);
                }
            }
        } else if (--stepTimer == 0) {
            stepTimer = 1;
            // head.visible doubles as the animation phase: the next frame is derived from it, and
            // during turns it is stored back one above the frame index.
            int state = head.visible;
            // A turn shows frames 10, 9, 8, 9, 10, 0 and flips the head on the second frame 9;
            // turning backward moves it 1 + 22 + 2 = 25 pixels right, turning forward the same 25
            // pixels left, then direction returns to 0.
            if (direction != 0) {
                if (direction < 0) {
                    switch (state) {
                        case 1:
                            state = 10;
                            break;
                        case 9:
                            state = 9;
                            head.transform = 8192;
                            head.x += 22;
                            break;
                        case 10:
                            if (head.transform != 0) {
                                state = 10;
                                head.x += 2;
                            } else {
                                state = 8;
                            }
                            break;
                        case 11:
                            if (head.transform == 0) {
                                state = 9;
                                ++head.x;
                            } else {
                                state = 0;
                                direction = 0;
                            }
                            break;
                        default:
                            ;
                    }
                } else {
                    switch (state) {
                        case 1:
                            state = 10;
                            break;
                        case 9:
                            state = 9;
                            head.transform = 0;
                            head.x -= 22;
                            break;
                        case 10:
                            if (head.transform == 0) {
                                state = 10;
                                head.x -= 2;
                            } else {
                                state = 8;
                            }
                            break;
                        case 11:
                            if (head.transform != 0) {
                                state = 9;
                                --head.x;
                            } else {
                                state = 0;
                                direction = 0;
                            }
                            break;
                        default:
                            ;
                    }
                }

                head.setFrame(state);
                head.visible = state+1;
            } else if (pendingMoves != 0) {
                // Walk phases 1 to 8 scroll the board by 0, 3, 5, 7, 10, 8, 7, 5 pixels, 45 in
                // total or exactly one tile, while showing frames 0, 2, 4, 6, 7, 5, 3, 0.
                int shift = 0;
                int tileX;
                switch (state) {
                    case 1:
                        shift = 0;
                        state = 0;
                        break;
                    case 2:
                        shift = 3;
                        state = 2;
                        break;
                    case 3:
                        shift = 5;
                        state = 4;
                        break;
                    case 4:
                        shift = 7;
                        state = 6;
                        break;
                    case 5:
                        shift = 10;
                        state = 7;
                        break;
                    case 6:
                        shift = 8;
                        state = 5;
                        break;
                    case 7:
                        shift = 7;
                        state = 3;
                        break;
                    // The eighth phase completes a step: level moves one cell the way the head
                    // faces, and reaching limit - 4 forward or 2 backward cancels any remaining
                    // steps.
                    case 8:
                        shift = 5;
                        state = 0;
                        --pendingMoves;
                        if (head.transform == 0) {
                            ++level;
                            if (level == limit - 4) {
                                pendingMoves = 0;
                            }
                        } else {
                            --level;
                            if (level == 2) {
                                pendingMoves = 0;
                            }
                        }

                        // Zeroed so the increment below restarts the phase at 1; case 8 falls
                        // through to default, which only breaks.
                        head.visible = 0;
                        // On the last step a forward-facing head landing on 5, 7, 9, 11, 13, 15 or
                        // 19 turns backward, and a backward-facing head landing on any other value
                        // turns forward; the turn plays before the cell is applied.
                        if (pendingMoves == 0) {
                            byte cell = this.sequence[level];
                            if (head.transform == 0) {
                                if (cell == 5 || cell == 7 || cell == 9 || cell == 11 || cell == 13 || cell == 15 || cell == 19) {
                                    direction = -1;
                                }
                            } else if (cell != 5 && cell != 7 && cell != 9 && cell != 11 && cell != 13 && cell != 15 && cell != 19) {
                                direction = 1;
                            }
                        }
                    default:
                        break;

                }

                // Shifts are negated when facing forward, so forward walking scrolls the board
                // left.
                if (head.transform == 0) {
                    shift = -shift;
                }

                head.setFrame(state);
                ++head.visible;
                // With no steps left the phase is held at 1, where the turn and the next walk
                // start.
                if (pendingMoves == 0) {
                    head.visible = 1;
                }

                // Tiles form a 270-pixel ring: before a leftward shift the tile at -83 jumps to
                // 187 and takes sequence[pieceIndex + 6], before a rightward shift the tile at 187
                // jumps to -83 and takes sequence[pieceIndex - 1]. Tile 0 starts at -38, reaches
                // -83 after one forward step and wraps on the next step's first nonzero shift.
                for (int j = 0; j < 6; ++j) {
                    tileX = tiles[j].x;
                    if (shift < 0 && tileX == -83) {
                        tileX += 270;
                        tiles[j].setFrame(sequence[pieceIndex + 6]);
                        ++pieceIndex;
                    } else if (shift > 0 && tileX == 187) {
                        tileX -= 270;
                        tiles[j].setFrame(sequence[pieceIndex - 1]);
                        --pieceIndex;
                    }

                    tiles[j].x = tileX + shift;
                }

                for (int j = 0; j < 3; ++j) {
                    lanes[j].x += shift;
                    if (lanes[j].x <= -104) {
                        lanes[j].x += 312;
                    } else if (lanes[j].x >= 208) {
                        lanes[j].x -= 312;
                    }
                }
            } else {
                // No steps and no turn pending: the landed cell is shown on the cursor for 12
                // ticks and applied; the die gets a random rolling frame from 6 on for when it
                // reappears.
                moving = true;
                cursor.setFrame(sequence[level]);
                cursor.visible = 1;
                die.visible = 0;
                die.setFrame(6 + super.nextRandom(12));

                moveTicks = 12;
                // Values below 5 end play and pick the screen run() loads; 5 to 15 grant (value -
                // 3) / 2 steps, odd values with sound 2 while facing backward, even ones with
                // sound 1; 18 and 21 add or take 100 points; 20 and 23 end play with a result; 17,
                // 19 and 22 grant nothing.
                if (sequence[level] < 5) {
                    endAfterMove = true;
                    playSound(11);
                } else {
                    switch (sequence[level]) {
                        case 5:
                            pendingMoves = 1;
                            playSound(2);
                            break;
                        case 6:
                            pendingMoves = 1;
                            playSound(1);
                            break;
                        case 7:
                            pendingMoves = 2;
                            playSound(2);
                            break;
                        case 8:
                            pendingMoves = 2;
                            playSound(1);
                            break;
                        case 9:
                            pendingMoves = 3;
                            playSound(2);
                            break;
                        case 10:
                            pendingMoves = 3;
                            playSound(1);
                            break;
                        case 11:
                            pendingMoves = 4;
                            playSound(2);
                            break;
                        case 12:
                            pendingMoves = 4;
                            playSound(1);
                            break;
                        case 13:
                            pendingMoves = 5;
                            playSound(2);
                            break;
                        case 14:
                            pendingMoves = 5;
                            playSound(1);
                            break;
                        case 15:
                            pendingMoves = 6;
                            playSound(2);
                            break;
                        case 17:
                        case 22:
                            die.visible = 0;
                            break;
                        case 18:
                            scoreCounter.adjust(100);
                            die.visible = 0;
                            playSound(3);
                            break;
                        case 19:
                            pendingMoves = 0;
                            die.visible = 0;
                            playSound(2);
                            break;
                        case 20:
                        case 23:
                            endAfterMove = true;
                            die.visible = 0;
                            break;
                        case 21:
                            scoreCounter.adjust(-100);
                            die.visible = 0;
                            playSound(9);
                            break;
                    }
                }
            }


        }
    }

    /**
     * Ignored until run() has built the scene. While loopActive is set, any key only clears it;
     * otherwise -7 and -6 request quitting, and -5 or 53 roll the die once moveTicks has reached
     * 0, so no roll is taken during a walk or the cell display.
     */
    public void onKeyPressed(int key) {
        if (!started) {
            return;
        }

        if (finished && !super.loopActive) {
            return;
        }

        if (!super.loopActive) {
            switch (key) {
                case -7:
                case -6:
                    super.requestQuit();
                    return;
                case -5:
                case 53:
                    if (moveTicks > 0) {
                        return;
                    }

                    handleFire();
                case -4:
                case -3:
                default:
                    break;
            }

            if (moveTicks > 0) {
                return;
            }
        } else {
            super.loopActive = false;
        }
    }

    /**
     * Draws back to front, with the head last on top; nothing is drawn before init() completes or
     * after play finishes.
     */
    public void paint(Graphics g) {
        if (BaseScreen.graphics == null) {
            BaseScreen.graphics = g;
        }

        // While overlayShown is set, only the overlays are painted.
        if (BaseScreen.overlayShown) {
            BaseScreen.directGraphics = DirectUtils.getDirectGraphics(g);
            paintOverlays(g);
            return;
        }

        // Only draw once initialized.
        if (!ready) {
            return;
        }

        if (finished) {
            return;
        }

        for (int i = 0; i < 3; ++i) {
            lanes[i].drawOnCanvas();
        }

        header.draw();
        scoreCounter.draw();

        for (int i = 0; i < 6; ++i) {
            tiles[i].draw();
        }

        die.draw();
        cursor.draw();
        head.draw();
        // Undoes any translation left by sprite drawing and restores a full 176 x 208 clip, so
        // later painting starts from the origin.
        BaseScreen.graphics.translate(-BaseScreen.graphics.getTranslateX(), -BaseScreen.graphics.getTranslateY());
        BaseScreen.graphics.setClip(0, 0, 176, 208);

    }

    /**
     * Owns the scene's lifetime on its own thread: one repaint, then init(), then the frame loop
     * until play finishes or a quit is confirmed.
     */
    public void run() {
        System.gc();
        BaseScreen.midlet.canvas.repaint();
        BaseScreen.midlet.canvas.serviceRepaints();
        super.clearScreens();
        this.init();
        this.started = true;
        super.playSound(7);
        BaseScreen.midlet.canvas.repaint();
        BaseScreen.midlet.canvas.serviceRepaints();

        while (!finished) {
            // While the canvas is hidden no tick or repaint runs, so the game holds its state.
            if (!BaseScreen.midlet.canvas.visible) {
                continue;
            }

            try {
                long ts = System.currentTimeMillis();
                // The first 10 frames only repaint, holding the board still before the first tick.
                if (introFrames < 10) {
                    ++introFrames;
                } else {
                    tick();
                }

                BaseScreen.midlet.canvas.repaint();
                BaseScreen.midlet.canvas.serviceRepaints();

                // Each frame lasts at least 20 ms, the remaining time spent collecting garbage and
                // yielding.
                while (System.currentTimeMillis() - ts < 20) {
                    System.gc();
                    Thread.yield();
                }
            } catch (Exception e) {
                // ignore
            }

            // When waitForQuit() returns false the scene is torn down and run() returns without
            // saving the score, resetting level or loading another screen.
            if (!super.waitForQuit()) {
                ready = false;

                for (int i = 0; i < 3; ++i) {
                    lanes[i] = null;
                }

                header = null;
                scoreCounter = null;
                for (int i = 0; i < 6; ++i) {
                    tiles[i] = null;
                }
                die = null;
                cursor = null;
                head = null;
                BaseScreen.graphics = null;
                System.gc();
                return;
            }
        }

        ready = false;

        for (int i = 0; i < 3; ++i) {
            lanes[i] = null;
        }

        header = null;

        for (int i = 0; i < 6; ++i) {
            tiles[i] = null;
        }

        die = null;
        cursor = null;
        head = null;
        System.gc();
        // A cell below 5 hands off to the screen that value picks, keeping the static level and
        // carrying the score in totalScore, from which a later GameScene starts its counter.
        if (sequence[level] < 5) {
            BaseScreen.midlet.totalScore = scoreCounter.getValue();
            scoreCounter = null;
            BaseScreen.graphics = null;
            System.gc();
            BaseScreen.midlet.loadScreen(sequence[level], true);
        } else {
            // Any other ending cell is 20 or 23, the only values that set endAfterMove here, and
            // 20 counts as failure; level 0 makes the next game start from the difficulty, and
            // saved steps are cleared.
            boolean success = sequence[level] != 20;
            level = 0;
            BaseScreen.midlet.stars = 0;
            BaseScreen.midlet.inCampaign = false;

            super.showResult(success);
            BaseScreen.midlet.canvas.repaint();
            BaseScreen.midlet.canvas.serviceRepaints();
            super.clearScreens();

            if (success) {
                super.showStats(scoreCounter.getValue(), 0, success);
            }

            BaseScreen.graphics = null;
            scoreCounter = null;
            System.gc();
            BaseScreen.midlet.levelFinished(true);
        }

    }
}
