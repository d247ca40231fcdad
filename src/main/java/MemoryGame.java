/*
 * Runs a timed pairs-matching game on a 5-by-6 grid of cards. The constructor shows a loading
 * message; run then builds the board with setupBoard and loops calling updateGame and repainting
 * until finished is set. Key presses move the first cursor and pick cards through selectCard. That
 * sets phase, which updateGame uses to count down the time, flash a chosen pair and settle it.
 * Afterwards run releases the sprites and reports the score, time and success to the midlet.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

// Matching pairs memory game
public final class MemoryGame extends BaseScreen implements Runnable {
  private TileLayer backdrop;
  private boolean started = false;
  /**
   * Game state: 0 intro while the time bar fills, 1 awaiting the first pick, 4 awaiting the
   * second, 2 showing a matched pair, 3 showing a mismatched pair.
   */
  private byte phase;
  private Sprite[] cards;
  private Sprite[] cursors;
  private byte blinkTimer;
  /**
   * Remaining time; paint also uses it directly as the time bar's width.
   */
  private byte timeLeft;
  private Sprite timeBar;
  private int stepDelay;
  /**
   * Frames left in the reveal of a picked pair (phases 2 and 3), started at 12 by selectCard.
   */
  private int revealTimer;
  private Counter scoreCounter;
  private boolean finished = false;
  private boolean solved = false;
  private boolean ready = false;

  public static boolean loaded;

  public MemoryGame() {
    System.gc();
    pixels = new short[36608];
    showMessage("l1");
    System.gc();
  }

  private void setupBoard() {
    System.gc();
    backdrop = new TileLayer("b");
    cards = new Sprite[30];
    fillSprites(cards, "j", 1);

    // Row i, column j maps to index i*5+j. Frame 16 is a placeholder outside the pair frames, so
    // the counting loop below never counts an unassigned card.
    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < 5; j++) {
        cards[i * 5 + j].frameWidth = 30;
        cards[i * 5 + j].setPosition(9 + j * 32, 17 + i * 32);
        cards[i * 5 + j].setFrame(16);
      }
    }

    // Shuffle pair assignments
    for (int i = 0; i < 30; i++) {
      int tries = 2;
      int pick = 0;
      // Draws again while the drawn frame already sits on two cards, so each frame ends up on at
      // most two of the 30 cards.
      while (tries == 2) {
        tries = 0;
        pick = nextRandom(15);
        for (int j = 0; j < 30; j++) {
          if (cards[j].frame == pick) {
            tries++;
          }
        }
      }
      cards[i].setFrame(pick);
    }
    for (int i = 0; i < 100; i++) {
      int a = nextRandom(15);
      // Halving brings this index into the same range as a, so these swaps only exchange frames
      // among those indices.
      int b = nextRandom(30) >> 1;
      if (a != b) {
        int temp = cards[a].frame;
        cards[a].setFrame(cards[b].frame);
        cards[b].setFrame(temp);
      }
    }

    cursors = new Sprite[2];
    fillSprites(cursors, "z", 1);
    for (int i = 0; i < 2; i++) {
      cursors[i].frameWidth = 32;
      cursors[i].visible = 0;
      cursors[i].setFrame(1);
      cursors[i].setPosition(8, 16);
    }

    scoreCounter = new Counter("w", 5, 0, 8, 168, 1, 1, 1);
    timeBar = new Sprite("c2", 1);
    timeBar.setPosition(11, 4);
    phase = 0;
    timeLeft = 0;
    stepDelay = 1;
    System.gc();
    ready = true;
  }

  protected void moveCursorLeft() {
    // Columns sit at x = 8, 40, 72, 104, 136 and rows at y = 16 through 176 in steps of 32, so
    // these bounds keep the cursor on the grid.
    if (cursors[0].x != 8) {
      cursors[0].x -= 32;
    }
  }

  private void moveCursorRight() {
    if (cursors[0].x != 136) {
      cursors[0].x += 32;
    }
  }

  private void moveCursorUp() {
    if (cursors[0].y != 16) {
      cursors[0].y -= 32;
    }
  }

  private void moveCursorDown() {
    if (cursors[0].y != 176) {
      cursors[0].y += 32;
    }
  }

  private int cellIndex(Sprite cursor) {
    // Inverts the cursor placement, e.g. x=72, y=48 gives 2 + 5*1 = 7.
    return (cursor.x - 8) / 32 + 5 * ((cursor.y - 16) / 32);
  }

  private void selectCard() {
    int idx = cellIndex(cursors[0]);
    // A nonzero visible value marks a face-up card. Skipping those stops a revealed or matched
    // card, including the first pick, from being chosen again.
    if (cards[idx].visible == 0) {
      if (phase == 1) {
        // cursors[1] stays on the first pick so updateGame and the second pick can find its cell.
        cursors[1].setPosition(cursors[0].x, cursors[0].y);
        cursors[1].visible = 1;
        cards[idx].visible = cards[idx].frame + 1;
        phase = 4;
      } else if (phase == 4) {
        int other = cellIndex(cursors[1]);
        if (cards[idx].frame == cards[other].frame) {
          phase = 2;
          cursors[0].setFrame(2);
          cursors[1].setFrame(2);
        } else {
          phase = 3;
          cursors[0].setFrame(0);
          cursors[1].setFrame(0);
        }
        revealTimer = 12;
        cards[idx].visible = cards[idx].frame + 1;
      }
    }
  }

  private void updateGame() {
    switch (phase) {
      case 0: // Intro - time bar filling up
        // Adds 2 per loop pass until 122, i.e. 61 passes, then hides every card and starts play.
        stepDelay--;
        if (stepDelay == 0) {
          timeLeft += 2;
          if (timeLeft == 122) {
            phase = 1;
            stepDelay = 5;
            cursors[0].visible = 1;
            blinkTimer = 1;
            for (int i = 0; i < 30; i++) {
              cards[i].visible = 0;
            }
            break;
          }
          stepDelay = 1;
        }
        break;
      case 1: // Waiting for selection
      case 4: // Waiting for second selection
        blinkTimer--;
        if (blinkTimer == 0) {
          blinkTimer = 6;
        }
        // Once play starts, time drops by one every 5 passes. The sound fires for the last values
        // 3, 2, 1 and 0, and finished is set when it is already 0.
        stepDelay--;
        if (stepDelay == 0) {
          if (timeLeft == 0) {
            finished = true;
            break;
          }
          timeLeft--;
          if (timeLeft < 4) {
            playSound(4);
          }
          stepDelay = 5;
        }
        break;
      case 2: // Match found
      case 3: // No match - flip back
        stepDelay--;
        if (stepDelay == 0) {
          if (timeLeft == 0) {
            finished = true;
          } else {
            timeLeft--;
            if (timeLeft < 4) {
              playSound(4);
            }
            stepDelay = 5;
          }
        }
        // Both cells are read from the cursors, which stay in place during the reveal because keys
        // are ignored outside phases 1 and 4.
        int idx = cellIndex(cursors[0]);
        int other = cellIndex(cursors[1]);
        revealTimer--;
        if (revealTimer == 0) {
          // A match keeps both cards face up, adds 10 and ends the game if every card is now face
          // up. A mismatch turns them down and subtracts 1.
          if (phase == 2) {
            cards[idx].visible = cards[idx].frame + 1;
            cards[other].visible = cards[other].frame + 1;
            playSound(1);
            scoreCounter.adjust(10);
            solved = allMatched();
            if (solved) {
              finished = solved;
            }
          } else {
            cards[idx].visible = 0;
            cards[other].visible = 0;
            playSound(2);
            scoreCounter.adjust(-1);
          }
          phase = 1;
          cursors[1].visible = 0;
          cursors[0].setFrame(1);
          break;
        }
        // At revealTimer 6, 4 and 2 the pair toggles face down, up, down, giving a flash before it
        // is settled at 0.
        if (revealTimer < 8 && revealTimer % 2 == 0) {
          if (cards[idx].visible != 0) {
            cards[idx].visible = 0;
            cards[other].visible = 0;
            break;
          }
          cards[idx].visible = cards[idx].frame + 1;
          cards[other].visible = cards[other].frame + 1;
        }
        break;
    }
  }

  protected boolean allMatched() {
    for (int i = 0; i < 30; i++) {
      if (cards[i].visible == 0) {
        return false;
      }
    }
    return true;
  }

  public void onKeyPressed(int key) {
    if (!started) {
      return;
    }
    // When loopActive or finished is set, a key only clears loopActive.
    if (!loopActive && !finished) {
      // Soft keys quit at any phase. Arrow/fire codes and the numeric keys '1' to '9' act only in
      // phases 1 and 4, where 1, 3, 7 and 9 move diagonally.
      if (key == -6 || key == -7) {
        requestQuit();
        return;
      }
      if (phase == 1 || phase == 4) {
        switch (key) {
          case -1:
          case 50:
            moveCursorUp();
            break;
          case -2:
          case 56:
            moveCursorDown();
            break;
          case -3:
          case 52:
            moveCursorLeft();
            break;
          case -4:
          case 54:
            moveCursorRight();
            break;
          case -5:
          case 53:
            selectCard();
            break;
          case 51:
            moveCursorUp();
            moveCursorRight();
            break;
          case 49:
            moveCursorUp();
            moveCursorLeft();
            break;
          case 55:
            moveCursorDown();
            moveCursorLeft();
            break;
          case 57:
            moveCursorDown();
            moveCursorRight();
            break;
        }
        // Plays for every key in these phases, including keys with no action.
        playSound(0);
      }
    } else {
      loopActive = false;
    }
  }

  public void paint(Graphics g) {
    directGraphics = DirectUtils.getDirectGraphics(g);
    if (overlayShown) {
      paintOverlays(g);
      return;
    }
    if (!ready) {
      return;
    }
    // Nothing is drawn once finished, leaving the screen to run's result display.
    if (!finished) {
      backdrop.drawClipped();
      for (int i = 0; i < 30; i++) {
        cards[i].blit();
      }
      scoreCounter.blit();
      // The bar image is blitted on 8 successive rows from y=4, so the bar is 8 pixels tall and
      // timeLeft pixels wide. At zero it is skipped.
      timeBar.frameWidth = timeLeft;
      timeBar.y = 4;
      if (timeLeft != 0) {
        for (int i = 0; i < 8; i++) {
          timeBar.blit();
          timeBar.y++;
        }
      }
      cursors[0].blit();
      cursors[1].blit();
      drawPixels();
    }
  }

  // Main game loop
  public void run() {
    System.gc();
    // The repaint shows the constructor's loading message before the slower board setup. started
    // is set only after setupBoard, so keys cannot reach null sprites.
    midlet.canvas.repaint();
    midlet.canvas.serviceRepaints();
    clearScreens();
    setupBoard();
    System.gc();
    started = true;
    playSound(7);
    midlet.canvas.repaint();
    midlet.canvas.serviceRepaints();
    startTime = System.currentTimeMillis();
    while (!finished) {
      // While the canvas is hidden, updates and timing stop, pausing the game.
      if (!midlet.canvas.visible) {
        continue;
      }
      try {
        updateGame();
        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();
        // The intro runs without a sleep, so the bar fills as fast as the loop turns.
        if (phase != 0) {
          Thread.sleep(47);
        }
      } catch (Exception ex) {
      }
      // A quit releases everything and returns without reporting a result to the midlet.
      if (!waitForQuit()) {
        ready = false;
        backdrop = null;
        for (int i = 0; i < 30; i++) {
          cards[i] = null;
        }
        scoreCounter = null;
        timeBar = null;
        cursors[0] = null;
        cursors[1] = null;
        pixels = null;
        graphics = null;
        System.gc();
        return;
      }
    }
    ready = false;
    backdrop = null;
    for (int i = 0; i < 30; i++) {
      cards[i] = null;
    }
    timeBar = null;
    cursors[0] = null;
    cursors[1] = null;
    System.gc();
    if (!midlet.inCampaign) {
      showResult(solved);
      midlet.canvas.repaint();
      midlet.canvas.serviceRepaints();
      clearScreens();
    } else {
      // Each unit of remaining time is worth 25, e.g. 40 units left gives 1000.
      showStats(scoreCounter.getValue(), timeLeft * 25, solved);
    }
    scoreCounter = null;
    pixels = null;
    System.gc();
    midlet.levelFinished(false);
  }
}
