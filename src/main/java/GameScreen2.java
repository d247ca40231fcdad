/*
 * Runs one timed level of a falling-target shooting game. run() builds the assets in initialize(),
 * then runs a loop about every 65 ms: it updates life icons, enemies, ammo slots and shots,
 * scrolls the background from the player's move, and repaints, until gameOver is set. Key
 * callbacks steer the player and call fireShot(), which spends a slot and scores against the
 * enemies. Enemies, overlays and labels share indexes 0–4, and shots share indexes with shotTimers
 * and shotStartX. After the loop, everything except scoreCounter is released before the result or
 * stats are shown.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends BaseScreen implements Runnable {
	/**
	 * Enemies whose y reaches this value leave play; an unhit one also costs a life.
	 */
	private static final int GROUND_Y = 232;

	private final static int crossPenalty = -50;

	/**
	 * Offset of each label from its enemy's top-left corner, reapplied every tick in
	 * updateEnemies.
	 */
	private final static int labelDx = -2;
	private final static int labelDy = -24;

	public static boolean loaded;

	private boolean ready = false;
	private boolean started;
	private boolean gameOver;

	private TileLayer background;
	private Sprite labels[];
	private Sprite enemies[];
	private Sprite overlays[];
	private Sprite slots[];
	private Sprite lifeIcons[];
	private Mover player;
	private Counter scoreCounter;
	private Counter timerCounter;
	private Counter shots[];

	private int enemyCount;
	private byte shotTimers[];
	private int shotStartX[];
	private int enemyX[];
	private int enemyStep[];
	private int enemyTimers[];
	private int enemyPeriods[];
	private int lifeCount;
	private byte lifeTimers[];
	/**
	 * Number of loaded ammo slots, from 6 down to 0; fireShot spends slots[slotTop - 1], so the
	 * highest index goes first.
	 */
	private int slotTop;

	public GameScreen2() {
		started = false;
		System.gc();
		BaseScreen.showMessage("s1");
		System.gc();
	}

	public void initialize() {
		System.gc();
		background = new TileLayer("v1", true);
		System.gc();
		labels = new Sprite[5];
		for(int i = 0; i < 3; i++) labels[i] = new Sprite("w" + (char)(49 + i), 0);
		labels[3] = new Sprite(labels[nextRandom(3)], 0);
		labels[4] = new Sprite(labels[nextRandom(3)], 0);
		System.gc();
		enemies = new Sprite[5];
		fillSprites(enemies, "o1", 0);
		System.gc();
		overlays = new Sprite[5];
		fillSprites(overlays, "u", 0);
		slots = new Sprite[6];
		fillSprites(slots, "a", 1);
		initSlots();
		scoreCounter = new Counter("x", 5, 0, 11, 1, 1, 0, 1);
		System.gc();
		timerCounter = new Counter(scoreCounter, 4, 90, 11, 132, 1, 2, 1);
		System.gc();
		player = new Mover("a2", 21, 21, 0, 291, 0, 187, 78, 94);
		System.gc();
		lifeIcons = new Sprite[3];
		fillSprites(lifeIcons, "e1", 1);
		lifeCount = 3;
		lifeTimers = new byte[3];
		for(int i = 0; i < 3; i++) lifeIcons[i].setPosition(1 + i * 17, 184);
		updateLifeIcons();
		shots = new Counter[8];
		fillGauges(shots, "v", 3, 0, 8, 0, 0, 0, 0);
		shotTimers = new byte[8];
		shotStartX = new int[8];
		enemyX = new int[5];
		enemyStep = new int[5];
		enemyTimers = new int[5];
		enemyPeriods = new int[5];
		enemyCount = 0;
		gameOver = false;
		System.gc();
		ready = true;
	}

	private void initSlots() {
		// Slot 0 sits at x 158 and slot 5 at x 88, each 14 px further left.
		slotTop = 6;
		for(int slot = 0; slot < 6; slot++) {
			slots[slot].setPosition(172 - 14 * (slot + 1), 186);
			slots[slot].visible = 1;
			slots[slot].setFrame(0);
		}
	}

	public void onKeyPressed(int key) {
		if (!started) return;
		// While loopActive or gameOver is set, a key press only clears loopActive and does nothing
		// else.
		if (super.loopActive || gameOver) {
			super.loopActive = false;
			return;
		}
		if (key == -6 || key == -7) {
			requestQuit();
			return;
		}
		if (player != null) player.setDirection(key);
		if (key == 53 || key == -5) fireShot();
		// Key '0' reloads every slot, but only once all six are spent.
		if (key == 48 && slotTop == 0) {
			playSound(3);
			initSlots();
		}
	}

	public void onKeyReleased(int key) {
		if (!started) return;
		if (player != null) player.reset(key);
	}

	public void onKeyRepeated(int key) {
		if (!started) return;
		if (player != null) player.onIdle(key);
	}

	private void fireShot() {
		// With no slots left, only a sound plays and no enemy is tested.
		if (slotTop == 0) {
			playSound(2);
			return;
		}
		slots[slotTop - 1].visible = 2;
		slotTop--;
		playSound(9);
		for(int i = 0; i < 5; i++) {
			// Only enemies in state 1 or 2 are tested, which are those not yet hit. The loop stops
			// at the first enemy whose zone contains the player's centre.
			if (enemies[i].visible != 1 && enemies[i].visible != 2) continue;
			int playerX = player.posX + 11;
			int playerY = player.posY + 11;
			// inner hit zone, then the two outer zones that count as a graze
			int hitX = enemyX[i] + 20;
			int hitY = enemies[i].y + 25;
			int hitW = 17;
			int hitH = 16;
			int edgeX = enemyX[i] + 15;
			int edgeY = enemies[i].y + 12;
			int edgeW = 27;
			int edgeH = 29;
			int missX = enemyX[i] - 2;
			int missY = enemies[i].y - 22;
			int missW = 56;
			int missH = 22;
			// Example: an enemy with enemyX 100 and y 50 has its inner zone at x 120–137, y 75–91.
			// A hit moves its state to 3 or 4, so crossing the ground no longer costs a life, and
			// step 4 makes it fall faster.
			if (playerX >= hitX && playerX <= hitX + hitW && playerY >= hitY && playerY <= hitY + hitH) {
				enemies[i].visible += 2;
				overlays[i].visible = 2;
				enemyStep[i] = 4;
				scoreCounter.adjust(30);
				spawnShot(1);
				return;
			}
			// A graze gives the enemy a type-1 overlay and a fall step of 3, and costs 5 points.
			if (playerX >= edgeX && playerX <= edgeX + edgeW && playerY >= edgeY && playerY <= edgeY + edgeH || playerX >= missX && playerX <= missX + missW && playerY >= missY && playerY <= missY + missH) {
				overlays[i].visible = 1;
				enemyStep[i] = 3;
				scoreCounter.adjust(-5);
				spawnShot(2);
				return;
			}
		}
	}

	private void spawnShot(int kind) {
		int slot;
		// Takes the first free of the 8 shot slots; if all are busy, nothing is shown, although
		// fireShot has already changed the score.
		for(slot = 0; slot < 8 && shots[slot].visible != 0; slot++);
		if (slot == 8) return;
		shots[slot].visible = 1;
		// Kind 2 starts 4 px left of kind 1. The world x is kept so that moveShots can follow the
		// scroll.
		shotStartX[slot] = player.posX - (kind - 1) * 4;
		shots[slot].x = player.x - (kind - 1) * 4;
		shots[slot].y = player.y - 8;
		shotTimers[slot] = 1;
		shots[slot].setValue(kind == 1 ? 20 : -5);
		playSound(kind == 1 ? 6 : 5);
	}

	private void moveShots() {
		for(int i = 0; i < 8; i++) {
			if (shots[i].visible == 0) continue;
			// The screen x is recomputed from world x minus scroll, so shots move with the
			// background.
			shots[i].x = shotStartX[i] - background.getSourceX();
			if (--shotTimers[i] != 0) continue;
			shots[i].y -= 3;
			// The timer is reset to 1, so a shot rises 3 px each tick until its y reaches -8 or
			// less, when it is hidden.
			if (shots[i].y > -8) shotTimers[i] = 1;
			else shots[i].visible = 0;
		}
	}

	private void updateEnemies() {
		// more enemies may be on screen as the remaining value drops
		int limit = 1;
		int timeLeft = timerCounter.getValue();
		// Example: a value of 60 allows 2 enemies, 40 allows 3 and 20 allows 4.
		if (timeLeft < 70) {
			limit++;
			if (timeLeft < 50) {
				limit++;
				if (timeLeft < 25) limit++;
			}
		}
		int slot = nextRandom(5);
		// At most one spawn is tried per tick, into a random slot, and only if that slot is empty.
		if (enemyCount < limit && enemies[slot].visible == 0) {
			int startX = nextRandom(252);
			int spawnY = -46;
			boolean free = true;
			for(int j = 0; j < 5; j++) {
				// A spawn is rejected if any other live enemy is within 60 px vertically or 80 px
				// horizontally.
				if (slot != j && enemies[j].visible != 0 && (Math.abs(spawnY - enemies[j].y) < 60 || Math.abs(startX - enemyX[j]) < 80)) {
					free = false;
					break;
				}
			}
			if (free) {
				enemies[slot].y = spawnY;
				enemyX[slot] = startX;
				enemies[slot].visible = 1 + nextRandom(2);
				labels[slot].visible = 1;
				enemies[slot].setFrame(nextRandom(8));
				enemyStep[slot] = nextRandom(8);
				// The draw from nextRandom(8) picks the fall speed: above 4 gives 2 px per tick,
				// otherwise 1 px.
				if (enemyStep[slot] > 4) enemyStep[slot] = 2;
				else enemyStep[slot] = 1;
				enemyPeriods[slot] = 1;
				enemyTimers[slot] = enemyPeriods[slot];
				enemyCount++;
			}
		}
		for(int i = 0; i < 5; i++) {
			if (enemies[i].visible != 0) {
				if (--enemyTimers[i] == 0) {
					// States 1 and 3 step frames down to 0, then become 2 or 4. Those step up to
					// the last column, flip transform bit 8192 and step back, so the animation
					// runs back and forth and is mirrored on each turn.
					if (enemies[i].visible == 1 || enemies[i].visible == 3) {
						if (enemies[i].frame == 0) {
							enemies[i].visible++;
							enemies[i].nextFrame();
						} else enemies[i].prevFrame();
					} else {
						if (enemies[i].frame == enemies[i].columns - 1) {
							enemies[i].transform ^= 8192;
							enemies[i].visible--;
							enemies[i].prevFrame();
						} else enemies[i].nextFrame();
					}
					enemyTimers[i] = enemyPeriods[i];
				}
				enemies[i].y += enemyStep[i];
				if (enemies[i].y >= GROUND_Y) {
					// A life is lost only for an enemy that was never hit, and only while lives
					// remain. The removal and the enemyCount decrement happen in every case.
					if ((enemies[i].visible == 1 || enemies[i].visible == 2) && lifeCount != 0) {
						lifeCount--;
						lifeIcons[lifeCount].visible = 2;
						lifeTimers[lifeCount] = 1;
						scoreCounter.adjust(crossPenalty);
						playSound(11);
					}
					enemies[i].visible = 0;
					enemyCount--;
				}
				enemies[i].x = enemyX[i] - background.getSourceX();
			}
			if (enemies[i].visible == 0) {
				labels[i].visible = 0;
				overlays[i].visible = 0;
			} else {
				if (overlays[i].visible != 0) {
					// Graze overlays use frames 0–7 and hit overlays frames 8–15; for example,
					// enemy frame 3 with a hit overlay gives frame 11.
					overlays[i].setFrame(enemies[i].frame + 8 * (overlays[i].visible - 1));
					overlays[i].transform = enemies[i].transform;
					overlays[i].setPosition(enemies[i].x + 21, enemies[i].y + 8);
				}
				labels[i].setPosition(enemies[i].x + labelDx, enemies[i].y + labelDy);
				labels[i].setFrame(enemies[i].frame);
				labels[i].transform = enemies[i].transform;
			}
		}
	}

	private void updateLifeIcons() {
		boolean active = false;
		for(int i = 0; i < 3; i++) {
			if (lifeIcons[i].visible == 2) {
				active = true;
				if (--lifeTimers[i] == 0) {
					lifeTimers[i] = 1;
					// A lost life's icon slides down 1 px per tick from y 184 and is hidden at
					// 208.
					if (++lifeIcons[i].y == 208) lifeIcons[i].visible = 0;
				}
			}
			// gameOver is set once lifeCount is 0 and no icon checked so far in this pass is still
			// falling.
			if (!active && lifeCount == 0) gameOver = true;
		}
	}

	private void updateSlots() {
		for(int i = 0; i < 6; i++) {
			if (slots[i].visible >= 2) {
				// visible doubles as an animation counter that starts at 2 and adds 5 per tick.
				// For example, slot 3 has its base x at 116, so its first step draws at x 118,
				// y 185.
				slots[i].x = 172 - 14 * (i + 1) + slots[i].visible;
				slots[i].y = 186 - slots[i].visible * 2 / 3;
				slots[i].visible += 5;
				// When nextFrame reports columns, the frame goes back to 1, so frame 0, the idle
				// frame set by initSlots, is not used in flight.
				if (slots[i].nextFrame() == slots[i].columns) slots[i].setFrame(1);
				// Slots are removed once they pass x 176, the width that paint uses as its clip.
				if (slots[i].x > 176) slots[i].visible = 0;
			}
		}
	}

	public void paint(Graphics g) {
		if (BaseScreen.graphics == null) BaseScreen.graphics = g;
		// While BaseScreen.overlayShown is set, only paintOverlays draws. Otherwise nothing is
		// drawn until initialize has set ready.
		if (BaseScreen.overlayShown) {
			BaseScreen.directGraphics = DirectUtils.getDirectGraphics(g);
			paintOverlays(g);
		} else {
			if (!ready) return;
			if (!gameOver) {
				background.drawScrolled();
				for(int i = 0; i < 5; i++) {
					enemies[i].draw();
					overlays[i].draw();
					labels[i].draw();
				}
				for(int i = 0; i < 8; i++) shots[i].draw();
				scoreCounter.draw();
				timerCounter.draw();
				for(int i = 0; i < 3; i++) lifeIcons[i].draw();
				for(int i = 0; i < 6; i++) slots[i].draw();
				// The player is drawn last, so it is on top of enemies and HUD.
				player.draw();
				// Translation and clip are reset to the full 176x208 area, so translations left by
				// the draws do not carry into the next paint.
				BaseScreen.graphics.translate(-BaseScreen.graphics.getTranslateX(), -BaseScreen.graphics.getTranslateY());
				BaseScreen.graphics.setClip(0, 0, 176, 208);
			}
		}
	}

	public void run() {
		boolean won;
		System.gc();
		BaseScreen.midlet.canvas.repaint();
		BaseScreen.midlet.canvas.serviceRepaints();
		clearScreens();
		initialize();
		System.gc();
		BaseScreen.startTime = System.currentTimeMillis();
		timerCounter.updateClock();
		int lastValue = 0;
		won = false;
		// started is set only after initialize, so the key handlers ignore input until the sprites
		// and arrays exist.
		started = true;
		playSound(7);
		BaseScreen.midlet.canvas.repaint();
		BaseScreen.midlet.canvas.serviceRepaints();
		while (!gameOver) {
			if (!BaseScreen.midlet.canvas.visible) continue;
			try {
				long stepStart = System.currentTimeMillis();
				if (timerCounter.getValue() != lastValue) {
					lastValue = timerCounter.getValue();
					// Once the timer value falls below 6, a warning sound plays on each change.
					if (lastValue < 6) playSound(4);
				}
				// When updateClock reports that the clock has finished, the level ends as won by
				// time.
				if (timerCounter.updateClock()) {
					won = true;
					gameOver = true;
				}
				updateLifeIcons();
				updateEnemies();
				updateSlots();
				moveShots();
				// player.move takes the current scroll offset and returns the new one.
				background.setSourceX(player.move(background.getSourceX()));
				BaseScreen.midlet.canvas.repaint();
				BaseScreen.midlet.canvas.serviceRepaints();
				// Waits until 65 ms have passed since the step began; a step of 20 ms therefore
				// waits 45 ms.
				while (System.currentTimeMillis() - stepStart < 65) {
					System.gc();
					Thread.yield();
				}
			} catch (Exception _ex) {}
			// If waitForQuit returns false, the method exits early: no result or stats are shown
			// and levelFinished is not called.
			if (!waitForQuit()) {
				ready = false;
				releaseResources();
				scoreCounter = null;
				BaseScreen.graphics = null;
				System.gc();
				return;
			}
		}
		// scoreCounter is kept until after the result is read.
		ready = false;
		releaseResources();
		if (!BaseScreen.midlet.inCampaign) {
			// A win needs the clock to finish with scoreCounter still above zero.
			showResult(won && scoreCounter.getValue() > 0);
			BaseScreen.midlet.canvas.repaint();
			BaseScreen.midlet.canvas.serviceRepaints();
			clearScreens();
		} else showStats(scoreCounter.getValue(), lifeCount * 50, won && scoreCounter.getValue() > 0);
		BaseScreen.graphics = null;
		scoreCounter = null;
		System.gc();
		BaseScreen.midlet.levelFinished(false);
	}

	/**
	 * Drops the sprite, counter and array references. It keeps scoreCounter and lifeCount, which
	 * run reads afterward.
	 */
	private void releaseResources() {
		background = null;
		for(int i = 0; i < 5; i++) {
			enemies[i] = null;
			overlays[i] = null;
			labels[i] = null;
		}
		for(int i = 0; i < 8; i++) shots[i] = null;
		timerCounter = null;
		for(int i = 0; i < 3; i++) lifeIcons[i] = null;
		for(int i = 0; i < 6; i++) slots[i] = null;
		player = null;
		shotTimers = null;
		shotStartX = null;
		enemyX = null;
		enemyStep = null;
		enemyTimers = null;
		enemyPeriods = null;
		System.gc();
	}

	// limits value to the range [min, max]
	private int clamp(int value, int min, int max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

}
