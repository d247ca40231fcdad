import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs one level on its own thread. run() loads everything, then steps and repaints the game until
 * it ends or quit is confirmed. Anything with a world x is drawn at that x minus
 * background.getSourceX(), so it stays put on the scrolling map.
 */
public final class GameScreen3 extends BaseScreen implements Runnable {
    private TileLayer background;
    private boolean started;
    private Mover player;
    private Counter scoreCounter, timerCounter;
    private Sprite[] lives;
    private int lifeCount, frameCounter;
    private Sprite[] effects;
    private int effectCount;
    private byte[] effectTimers;
    protected int spareCount;
    protected int[][] spareGrid;
    private Sprite[] hitEffects;
    private int[] hitEffectX;
    /**
     * Enemy state lives in visible. 0 is free and i+1 is the first pose of slot i. Adding 5 gives
     * the other pose (6 to 9), adding 9 gives striking (10 to 18), and 24+i means destroyed. Slots
     * 0 and 1 share one image, as do slots 2 and 3.
     */
    private Sprite[] enemies;
    private Sprite powerUp;
    private int powerUpX;
    private int enemyCount, spawnCooldown;
    /**
     * Per slot, the left, top, right and bottom of the hit box, inclusive, relative to the enemy's
     * world x and sprite y.
     */
    private int[][] enemyBounds;
    /**
     * enemyX holds each enemy's world x. enemyTimers counts frames until that enemy's
     * next strike.
     */
    private int[] enemyX, enemyTimers;
    private Counter[] bullets;
    private byte[] bulletTimers;
    /**
     * World x of each bullet, used the same way as enemyX.
     */
    private int[] bulletX;
    private int shakeActive, shakeFrames;
    public boolean ready;

    public static boolean loaded;

    private boolean gameOver = false;

    /* constructor */ public GameScreen3() {
        // ready stays false until initGame finishes, so paint draws nothing while loading.
        ready = false;
        started = false;
        gameOver = false;

        System.gc();
        showMessage("r1");
        System.gc();
    }

    /* prepare one game level */ private void initGame() {
        System.gc();

        /* load the background */
        background = new TileLayer("t1", true);
        System.gc();

        /* initialize the enemies/items arrays */
        enemies = new Sprite[5];
        enemyBounds = new int[5][4];
        enemyX = new int[5];
        enemyTimers = new int[5];

        /* load the enemies */
        enemies[0] = new Sprite("f1", 0);
        System.gc();
        enemies[1] = new Sprite(enemies[0], 0);

        enemies[2] = new Sprite("i1", 0);
        System.gc();
        enemies[3] = new Sprite(enemies[2], 0);
        enemies[4] = new Sprite("j1", 0);

        /* the power up */
        System.gc();
        powerUp = new Sprite("p", 0);
        System.gc();
        // The power-up sits at world x 243 (254 - 11), y 113. It appears only while slot 0 is in
        // state 1.
        powerUpX = 254 - 11;
        powerUp.y = 113;

        /* the hit effects */
        hitEffects = new Sprite[5];
        hitEffects[0] = new Sprite("y1", 0);
        System.gc();
        hitEffects[1] = new Sprite(hitEffects[0], 0);
        hitEffects[2] = new Sprite(hitEffects[0], 0);
        hitEffects[3] = new Sprite(hitEffects[0], 0);
        hitEffects[4] = new Sprite("z1", 0);
        System.gc();
        hitEffectX = new int[5];

        /* no enemies yet */
        enemyCount = 0;
        spawnCooldown = 10;

        /* create the player */
        player = new Mover("a2", 21, 21, 0, 291, 0, 187, 78, 254 - 160);

        /* lives counter */
        lives = new Sprite[6];
        fillSprites(lives, "a", 1);
        System.gc();

        resetLives();

        /* create the score counter */
        scoreCounter = new Counter("x", 5, 0, 11, 1, 1, 0, 1);

        /* create the clock counter */
        timerCounter = new Counter(scoreCounter, 4, 90, 11, 132, 1, 2, 1);
        System.gc();

        /* create the keys */
        effects = new Sprite[3];
        fillSprites(effects, "e1", 1);
        effectCount = 3;
        effectTimers = new byte[3];
        // Keys sit at x 1, 18 and 35, y 184.
        for (int i = 0; i < 3; i++) effects[i].setPosition(1 + (i * 17), 184);
        updateEffects();

        /* create the fire gauges */
        bullets = new Counter[8];
        fillGauges(bullets, "v", 3, 0, 8, 0, 0, 0, 0);
        bulletTimers = new byte[8];
        bulletX = new int[8];

        gameOver = false;
        shakeActive = 0;
        // Set last, because paint dereferences every object above once ready is true.
        ready = true;
        System.gc();
    }

    /* resets the lives counter */ private void resetLives() {
        /* reset the lives icons */
        lifeCount = 6;
        for (int i = 0; i < 6; i++) {
            lives[i].setPosition(172 - 14 * (i + 1), 254 - 68);
            lives[i].visible = 1;
            lives[i].setFrame(0);
        }
    }

    /* sets the initial data for an enemy */ private void setEnemy(int index, int x, int y,  int origX, int origY, int origW, int origH) {
        enemies[index].y = y;
        enemyX[index] = x;
        setEnemyBounds(index, origX, origY, origW, origH);
    }

    /* sets the hit box of an enemy */ private void setEnemyBounds(int index, int origX, int origY, int origW, int origH) {
        // Edges are inclusive. For example, setEnemy(0, 255, 108, 1, 3, 18, 39) gives x 1 to 19
        // and y 3 to 42.
        enemyBounds[index][0] = origX;
        enemyBounds[index][1] = origY;
        enemyBounds[index][2] = origX + origW;
        enemyBounds[index][3] = origY + origH;
    }

    /* on key pressed */ public void onKeyPressed(int key) {
        // Input is ignored until run() has built the level and set started.
        if (!started) return;

        // While loopActive is set or the game is over, a key only clears loopActive and does
        // nothing else.
        if (loopActive || gameOver) {
            loopActive = false;
            return;
        }

        // -6 and -7 are the two soft keys on Nokia devices.
        if (key == -6 || key == -7) {
            /* ask to quit the game */
            requestQuit();
            return;
        }

        if (player != null) player.setDirection(key);

        // 53 is the 5 key and -5 the centre select key.
        if ((key == 53) || (key == -5)) tryFire();

        /* restore lives */
        if ((key == 48) && (lifeCount == 0)) {
            playSound(3);
            resetLives();
        }
    }

    public void onKeyReleased(int key) {
        if (!started) return;
        if (player != null) player.reset(key);
    }

    /* on key repeated */ public void onKeyRepeated(int key) {
        if (!started) return;
        if (player != null) player.onIdle(key);
    }

    /* tries to fire */ private void tryFire() {
        /* not enough lives to shoot */
        if (lifeCount == 0) {
            playSound(2);
            return;
        }
        
        playSound(5);

        /* destroy one life */
        lives[lifeCount - 1].visible = 2;
        lifeCount--;

        /* test for hits on all enemies */
        for (int i = 0; i < 5; i++) {
            // Only visible 1 to 23 are targets. The test point is the player position plus 11 on
            // each axis, moved into the enemy's box coordinates.
            if ((enemies[i].visible != 0) && (enemies[i].visible < 24)) {
                int x = player.posX + 11 - (enemyX[i]);
                int y = player.posY + 11 - (enemies[i].y);

                if (x < enemyBounds[i][0] || (x > enemyBounds[i][2])) continue;

                if (y < enemyBounds[i][1] || (y > enemyBounds[i][3])) continue;

                /* hit the enemy */
                playSound(6);
                // Only the first enemy in slot order under the test point is hit per shot.
                scoreCounter.adjust(40);
                enemies[i].visible = 24 + i;

                /* fire a bullet */
                spawnBullet(1);
                return;
            }
        }
    }

    /* spawns a bullet in the first free slot */ private void spawnBullet(int count) {
        /* find an empty position */
        int i;
        // With all 8 bullet slots busy, the call returns before playing any sound.
        for (i = 0; i < 8 && bullets[i].visible != 0; i++) {}
        if (i == 8) return;

        /* use this position for the bullet */
        bullets[i].visible = 1;
        // count 1 places the bullet at the player's own x; each extra count shifts it 4 px left.
        bulletX[i] = player.posX - (count - 1) * 4;
        bullets[i].x = player.x - (count - 1) * 4;
        bullets[i].y = player.y - 8;
        bulletTimers[i] = 1;
        bullets[i].setValue((count == 1) ? 20 : -5);
        playSound((count == 1) ? 6 : 5);
    }

    /* updates the bullets */ private void updateBullets() {
        /* update all bullets on screen */
        for (int i = 0; i < 8; i++) {
            if (bullets[i].visible == 0) continue;

            // Bullets follow the scroll, move up 3 px every frame (the timer is reset to 1 each
            // time) and are freed once y reaches -8 or less.
            bullets[i].x = bulletX[i] - background.getSourceX();
            if (--bulletTimers[i] == 0) {
                bullets[i].y -= 3;
                if (bullets[i].y > -8) bulletTimers[i] = 1;
                else bullets[i].visible = 0;
            }
        }
    }

    /* updates the hit effects */ private void updateHitEffects() {
        for (int i = 0; i < 5; i++) {
            // visible doubles as a countdown. A strike sets it to 5, so the effect shows for 5
            // frames.
            if (hitEffects[i].visible != 0) {
                hitEffects[i].x = hitEffectX[i] - background.getSourceX();
                hitEffects[i].visible--;
            }
        }
    }

    /* updates the enemies and items */ private void updateEnemies() {
        /* spawn enemies */
        if (spawnCooldown != 0) spawnCooldown--;
        else {
            // Less time left allows more enemies at once: 70 or more gives 1, 50 to 69 gives 2, 25
            // to 49 gives 3, and below 25 gives 4.
            int i, spawnLimit = 1, j = timerCounter.getValue();
            if (j < 70) {
                spawnLimit++;
                if (j < 50) {
                    spawnLimit++;
                    if (j < 25) spawnLimit++;
                }
            }

            if ((enemyCount < spawnLimit) && (nextRandom(j * 2) < 20)) {
                // Up to five random slot picks are made, and the first free slot is used. If every
                // pick lands on a busy slot, spawnCooldown stays 0 and the next frame tries again.
                for (i = 0; i < 5; i++) {
                    int index = nextRandom(5);

                    if (enemies[index].visible == 0) {
                        int x = 0, y = 0;

                        enemies[index].visible = index + 1;
                        enemyCount++;
                        enemies[index].setFrame(0);
                        // The strike delay in frames is 90 plus a random part, with 50 more for
                        // slot 4.
                        enemyTimers[index] = 90 + nextRandom(50) + ((index == 4) ? 50 : 0);
                        spawnCooldown = 75;

                        switch (index) {
                            case 0: {
                                setEnemy(0, 255, 108, 1, 3, 18, 39);
                                break;
                            }

                            case 1: {
                                setEnemy(1, 28, 133, 1, 3, 18, 39);
                                break;
                            }

                            case 2: {
                                // Slots 2 and 4 pick one of several fixed map spots; the other
                                // slots always use the same spot.
                                switch (nextRandom(4)) {
                                    case 0: {
                                        x = 134;
                                        y = 129;
                                        break;
                                    }

                                    case 1: {
                                        x = 161;
                                        y = 137;
                                        break;
                                    }

                                    case 2: {
                                        x = 218;
                                        y = 148;
                                        break;
                                    }

                                    case 3: {
                                        x = 241;
                                        y = 163;
                                        break;
                                    }
                                }
                                setEnemy(2, x, y, 8, 5, 18, 29);
                                break;
                            }

                            case 3: {
                                setEnemy(3, 41, 149, 8, 5, 18, 29);
                                break;
                            }

                            case 4: {
                                switch (nextRandom(7)) {
                                    case 0: {
                                        x = 89;
                                        y = 50;
                                        break;
                                    }

                                    case 1: {
                                        x = 139;
                                        y = 61;
                                        break;
                                    }

                                    case 2: {
                                        x = 231;
                                        y = 113;
                                        break;
                                    }

                                    case 3: {
                                        x = 31;
                                        y = 32;
                                        break;
                                    }

                                    case 4: {
                                        x = 61;
                                        y = 28;
                                        break;
                                    }

                                    case 5: {
                                        x = 83;
                                        y = 107;
                                        break;
                                    }

                                    case 6: {
                                        x = 29;
                                        y = 138;
                                        break;
                                    }
                                }
                                setEnemy(4, x,  y, 1, 1, 8, 10);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

        /* update all enemies/items */
        for (int i = 0; i < 5; i++) {
            int visible = enemies[i].visible;
            if (visible == 0) continue;

            // On destruction, 24 (slot 0) also hides the power-up, and 25 and 28 vanish at once.
            // 26 and 27 first jump to frame 12, then step every other frame and are freed on
            // reaching 16.
            if (visible >= 24/*destroyed*/) {
                switch (visible) {
                    case 24: {
                        powerUp.visible = 0;
                        enemies[i].visible = 0;
                        enemyCount--;
                        break;
                    }                    
                    case 25:
                    case 28: {
                        enemies[i].visible = 0;
                        enemyCount--;
                        break;
                    }

                    case 26:
                    case 27: {
                        if (enemies[i].frame < 12) {
                            enemies[i].frame = 12;
                            break;
                        }
                        
                        if ((frameCounter % 2 == 0) && (enemies[i].nextFrame() == 16)) {
                            enemies[i].setFrame(0);
                            enemies[i].visible = 0;
                            enemyCount--;
                        }
                        break;
                    }
                }
            }

            else if (visible > 9/*hitting*/) {
                playSound(9);
                scoreCounter.adjust(-75);
                if (effectCount != 0) {
                    // Keys are lost from the end of the row; updateEffects makes them fall.
                    effects[--effectCount].visible = 2;
                    effectTimers[effectCount] = 1;
                }
                shakeActive = 1;
                shakeFrames = 10;
                enemyTimers[i] = 30 + nextRandom(25);
                enemies[i].visible -= 9;
                hitEffects[i].visible = 5;

                int xLeft, yTop;

                // Offsets place the strike effect by state: 10, 11, 15 and 16 are slots 0 and 1;
                // 12, 13, 17 and 18 are slots 2 and 3; 14 is slot 4.
                switch (visible) {
                    case 10: case 11: case 15: case 16: {
                        xLeft = -8;
                        yTop = 2;
                        break;
                    }

                    case 14: {
                        xLeft = -7;
                        yTop = -3;
                        break;
                    }

                    case 12: case 13: case 17: case 18: {
                        xLeft = 5;
                        yTop = 8;
                        break;
                    }

                    default: {
                        xLeft = yTop = 0;
                        break;
                    }
                }

                hitEffectX[i] = enemyX[i] + xLeft;
                hitEffects[i].y = enemies[i].y + yTop;
            }

            else {
                // States 1 and 2 animate forward to the last column and switch to 6 and 7. Those
                // step back to columns minus 3 and return to 1 and 2. States 3 and 4 advance every
                // third frame up to frame 11, then switch to 8 and 9, which step back and hold at
                // frame 3. State 5 has no animation.
                switch (visible) {
                    case 1: 
                    case 2: {
                        if ((visible == 1) && (powerUp.visible == 0)) powerUp.visible = 1;

                        if (frameCounter % 2 == 0) {
                            if (enemies[i].frame != (enemies[i].columns - 1)) enemies[i].nextFrame();
                            else enemies[i].visible += 5;
                        }
                        break;
                    }

                    case 3: 
                    case 4: {
                        if ((frameCounter % 3 == 1) && (enemies[i].nextFrame() == 11)) enemies[i].visible += 5;
                        break;
                    }

                    case 6: 
                    case 7: {
                        if (frameCounter % 2 == 0) {
                            if (enemies[i].frame != (enemies[i].columns - 3)) enemies[i].prevFrame();
                            else enemies[i].visible -= 5;
                        }
                        break;
                    }

                    case 8: 
                    case 9: {
                        if ((frameCounter % 3 == 1) && (enemies[i].frame != 3)) enemies[i].prevFrame();
                        break;
                    }
                }
                if (--enemyTimers[i] == 0) enemies[i].visible += 9;
            }

            if (powerUp.visible != 0) powerUp.x = powerUpX - background.getSourceX();
            enemies[i].x = enemyX[i] - background.getSourceX();
        }
    }

    /* moves the lost keys and checks for game over */ private void updateEffects() {
        boolean effectsAlive = false;

        /* test for death */
        for (int i = 0; i < 3; i++) {
            // A lost key (visible 2) drops 1 px per frame from y 184 and is hidden at y 208, the
            // bottom edge of the screen.
            if (effects[i].visible == 2) {
                effectsAlive = true;
                if (--effectTimers[i] == 0) {
                    effectTimers[i] = 1;
                    if (++effects[i].y == 208) effects[i].visible = 0;
                }
            }
            if ((effectsAlive == false) && (effectCount == 0)) gameOver = true;
        }
    }

    private void updateLifeIcons() {
        /* animate lives counter */
        for (int i = 0; i < 6; i++) {
            if (lives[i].visible < 2) continue;

            // The spent icon starts at its rest x, 172 - 14 * (i + 1), and drifts right by
            // visible and up by two thirds of it, while visible grows by 5 each frame. For
            // example, the sixth icon (i 5) starts at x 172 - 84 + 2 = 90, y 186 - 1 = 185.
            lives[i].x = 172 - 14 * (i + 1) + lives[i].visible;
            lives[i].y = 186 - (lives[i].visible * 2) / 3;

            lives[i].visible += 5;
            // Frame 0 is the resting icon, so the spend animation loops over frames 1 and up.
            if (lives[i].nextFrame() == lives[i].columns) lives[i].setFrame(1);
            // The icon is freed once it passes the right edge at x 176.
            if (lives[i].x > 176) lives[i].visible = 0;
        }
    }

    /* paints the current game frame */ public void paint(Graphics g) {
        if (graphics == null) graphics = g;

        if (overlayShown) {
            directGraphics = DirectUtils.getDirectGraphics(g);
            paintOverlays(g);
        }

        else {
            if (!ready) return;

            // Drawn back to front, so the player is always on top.
            if (!gameOver) {
                /* draw the background */
                background.drawScrolled();
                /* draw the items/enemies */
                powerUp.draw();
                for (int i = 0; i < 5; i++) enemies[i].draw();
                /* draw the bullets */
                for (int i = 0; i < 8; i++) bullets[i].draw();
                for (int i = 0; i < 5; i++) hitEffects[i].draw();
                /* draw the score counter */
                scoreCounter.draw();
                /* draw the clock counter */
                timerCounter.draw();
                /* draw the keys */
                for (int i = 0; i < 3; i++) effects[i].draw();
                /* draw the lives icons */
                for (int i = 0; i < 6; i++) lives[i].draw();
                /* draw the player */
                player.draw();

                // Undoes any translation and clip left by the draws above, so later painting
                // starts from the full 176 by 208 screen.
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }

    public void run() {
        int timeUp = 0, lastTime = 0;

        System.gc();
        // Repaints before the slow load in initGame.
        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();
        this.clearScreens();

         /* initializations */
        this.initGame();
        System.gc();

        /* reset the timer */
        startTime = System.currentTimeMillis();
        timerCounter.updateClock();
        // Set only after initGame, so the key handlers never reach objects that are not yet built.
        started = true;
        playSound(7);
        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();

        /* game loop */
        frameCounter = 0;
        while (gameOver == false) {
            // While the canvas is inactive nothing moves, but frameCounter still counts.
            if (midlet.canvas.visible == false/*not active*/) {
                frameCounter++;
                continue;
            }

            /* limit the speed */
            long now = System.currentTimeMillis();

            // Each change in the time left below 6 plays a warning sound.
            if (timerCounter.getValue() != lastTime) {
                lastTime = timerCounter.getValue();
                if (lastTime < 6) playSound(4);
            }

            // When the clock runs out the level ends with timeUp set. It counts as won only if
            // the score is still above 0.
            if (timerCounter.updateClock()) {
                timeUp = 1;
                gameOver = true;
            }

            try {   
                /* update the map */               
                background.setSourceX(player.move(background.getSourceX()));

                /* update the lost keys */
                updateEffects();

                /* shake the screen */
                if (shakeActive == 1) {
                    if (--shakeFrames == 0) shakeActive = 0;
                    else {
                        int sourceX = background.getSourceX();
                        // Pulls the offset 2 px in from either end before the 2-px jitter. At the
                        // left end this keeps it at 0 or more: 0 becomes 2, then 0 or 4.
                        if (sourceX < 2) sourceX += 2;
                        else if (sourceX > 350) sourceX -= 2;
                        background.setSourceX(sourceX + (2 * ((frameCounter % 2 == 0) ? 1 : -1)));
                    }
                }

                /* update the lives icons */
                updateLifeIcons();

                /* update the enemies/items */
                updateEnemies();

                /* update the bullets */
                updateBullets();

                /* update the hit effects */
                updateHitEffects();

                midlet.canvas.repaint();
                midlet.canvas.serviceRepaints();

                /* pause between frames */
                while ((System.currentTimeMillis() - now) < 35) {
                    System.gc();
                    Thread.yield();
                }
            } catch (Exception e) {

            }

             /* ask to quit the game */
            if (!this.waitForQuit()) {
                this.ready = false;

                /* free all binary data and images */
                background = null;
                for (int i = 0; i < 5; i++) enemies[i] = null;
                powerUp = null;
                for (int i = 0; i < 8; i++) bullets[i] = null;
                for (int i = 0; i < 5; i++) hitEffects[i] = null;
                timerCounter = null;
                for (int i = 0; i < 3; i++) effects[i] = null;
                for (int i = 0; i < 6; i++) lives[i] = null;
                player = null;
                enemyBounds = null;
                enemyX = null;
                enemyTimers = null;
                effectTimers = null;
                bulletTimers = null;
                bulletX = null;
                scoreCounter = null;
                graphics = null;

                /* take a break to free memory */
                System.gc();
                return;
            }

            frameCounter++;
        }

        // After game over the level objects are dropped, but scoreCounter is kept because the
        // result still reads it.
        this.ready = false;

        /* free all binary data and images */
        background = null;
        for (int i = 0; i < 5; i++) enemies[i] = null;
        powerUp = null;
        for (int i = 0; i < 8; i++) bullets[i] = null;
        for (int i = 0; i < 5; i++) hitEffects[i] = null;
        timerCounter = null;
        for (int i = 0; i < 3; i++) effects[i] = null;
        for (int i = 0; i < 6; i++) lives[i] = null;
        player = null;
        enemyBounds = null;
        enemyX = null;
        enemyTimers = null;
        effectTimers = null;
        bulletTimers = null;
        bulletX = null;

        System.gc();

        /* show the result */
        if (midlet.inCampaign == false) {
            // The won flag needs the clock to have run out with the score above 0. The next level
            // gets the current score and 50 points per key left.
            showResult((timeUp != 0 && scoreCounter.getValue() > 0));
            midlet.canvas.repaint();
            midlet.canvas.serviceRepaints();
            this.clearScreens();
        }

        /* play the next level */
        else showStats(scoreCounter.getValue(), 50 * effectCount, (timeUp != 0 && scoreCounter.getValue() > 0));

        scoreCounter = null;
        graphics = null;

        /* take a break to free memory */
        System.gc();

        midlet.levelFinished(false);
    }
}
