/*
 * A vertical-scrolling platform game drawn on a full-screen GameCanvas. A background thread ticks
 * about every 100 ms: it reads the keys, moves the man sideways, counts toward the next level,
 * scrolls the walls and the 16 obstacle slots upward, recycles slots that pass the top, and asks
 * for a repaint. paint draws the HUD, obstacles, walls and man, then runs checkCollision and the
 * bounds checks, so landing, falling and losing lives happen in the paint pass. Both paths read
 * and write the same position, lives and game-over fields, and a menu command or a key after game
 * over hands the display back to owner.menuCanvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * The man sprite is 16x16 px. Every platform strip is obstacleWidth wide, margin is the width
     * of each side wall, rowHeight is the height of one wall tile, and maxLives caps the life
     * bonus.
     */
    private static int manWidth = 16;
    private static int manHeight = 16;
    private static int obstacleWidth = 48;
    private static int margin = 8;
    private static int rowHeight = 16;
    private static int maxLives = 15;
    private int viewWidth;
    private int viewHeight;
    /**
     * speed is the sideways step per tick, fallSpeed is the drop per paint when nothing holds the
     * man, and scrollSpeed is the upward shift per tick of the obstacles and walls.
     */
    public int speed;
    public int fallSpeed;
    public int scrollSpeed;
    private Random random = new Random();
    private GameController owner;
    private Man midlet;
    private Image manImage;
    private Image obstacleImage;
    private Image sideImage;
    private Image topImage;
    private Thread thread = new Thread(this);
    /**
     * Cycles 0..3 once per tick and picks the frame of animated platforms and of the walking
     * sprite.
     */
    private int animFrame = 0;
    /**
     * obstacleX, obstacleY and obstacleType are parallel arrays indexed by slot, and the slots are
     * chained 30 px apart vertically.
     */
    private int[] obstacleX = new int[16];
    private int[] obstacleY = new int[16];
    private int manX;
    private int manY;
    private int scrollOffset = 0;
    /**
     * 0 idle, 1 left, 2 right; set in run and used by paint to pick the sprite row.
     */
    private int moveState = 0;
    /**
     * 0 while standing on a platform, 1 while airborne after a fall or a spring bounce.
     */
    private int pose = 0;
    /**
     * 0 normal, 1 hurt after hitting the ceiling or a type 5 platform; it shifts the sprite
     * source.
     */
    private int frame = 0;
    /**
     * A step counter for both crumbling (type 3) and spring (type 4) platforms, so progress on one
     * carries over to the other.
     */
    private int spikeStep = 0;
    private int lives;
    private int level = 0;
    /**
     * Counts consecutive paints in which some platform holds the man and is reset when he falls,
     * so the life bonus or penalty applies only on the first paint of each landing.
     */
    private int hitCount = 0;
    private int levelTicks = 0;
    private int[] obstacleType = new int[16];
    private boolean gameOver = false;
    private boolean running = true;

    /**
     * super(true) suppresses key events for game keys, so input is polled with getKeyStates in
     * run. The view size is read before resetObstacles, which needs it. If an image fails to load,
     * the exception is printed and the thread still starts.
     */
    public GameScreen(GameController owner, Man midlet) {
        super(true);
        this.owner = owner;
        this.midlet = midlet;
        setFullScreenMode(true);
        viewWidth = getWidth();
        viewHeight = getHeight();

        try {
            lives = maxLives;
            manImage = Image.createImage("/man.png");
            obstacleImage = Image.createImage("/obj1.png");
            sideImage = Image.createImage("/side.png");
            topImage = Image.createImage("/top.png");
            resetObstacles(16);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        thread.start();
        addCommand(new Command("Menu", Command.EXIT, 1));
        setCommandListener(this);
    }

    public final void run() {
        try {
            // Each pass is one tick of about 100 ms, so roughly ten ticks per second.
            while (running) {
                animFrame++;
                animFrame %= 4;
                Thread.sleep(100);

                int keys = getKeyStates();
                if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
                    // At the left wall he snaps to margin instead of moving. A step of speed can
                    // still overshoot below margin, and paint clamps it back.
                    if (manX < margin) {
                        manX = margin;
                    } else {
                        manX -= speed;
                    }
                    moveState = 1;
                } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
                    // With viewWidth 176 the limit is 151, so any manX of 152 or more snaps to
                    // 152, flush with the right wall.
                    if (manX > viewWidth - manWidth - margin - 1) {
                        manX = viewWidth - manWidth - margin;
                    } else {
                        manX += speed;
                    }
                    moveState = 2;
                } else if ((keys & GameCanvas.GAME_A_PRESSED) == 0 && (keys & GameCanvas.GAME_B_PRESSED) == 0 && (keys & GameCanvas.GAME_C_PRESSED) == 0
                        && (keys & GameCanvas.GAME_D_PRESSED) == 0 && (keys & GameCanvas.FIRE_PRESSED) == 0 && (keys & GameCanvas.UP_PRESSED) == 0
                        && (keys & GameCanvas.DOWN_PRESSED) == 0 || !gameOver) {
                    // Because of the trailing || !gameOver, this branch always runs while the game
                    // is on. After game over it runs only when no other key is held, so any other
                    // key goes to the else branch.
                    moveState = 0;
                } else {
                    // any other key after game over returns to the menu
                    running = false;
                    // running is cleared, but the rest of this iteration, including repaint, still
                    // runs before the loop exits.
                    Display.getDisplay(midlet).setCurrent(owner.menuCanvas);
                }

                levelTicks++;
                // level goes up once every viewHeight/3 ticks. A 208 px screen gives 69 ticks,
                // about 6.9 seconds.
                if (levelTicks / (viewHeight / 3) == 1) {
                    levelTicks = 0;
                    level++;
                }

                // scroll the side walls
                scrollOffset -= scrollSpeed;
                // The offset wraps to 0 once it passes -14, so the wall pattern never shifts by a
                // full tile, and paint draws one extra tile row to cover the gap.
                if (scrollOffset < -rowHeight + 2) scrollOffset = 0;

                // move obstacles up, regenerate those that left the top below the last one
                for (int i = 0; i < 16; ++i) {
                    obstacleY[i] -= scrollSpeed;
                    // A slot is recycled when its top rises above y 15. It is placed 30 px below
                    // the previous slot, which has already moved this tick. Slot 0 instead reads
                    // slot 15, which has not moved yet.
                    if (obstacleY[i] < manHeight - 1) {
                        // The unsigned shift drops the sign bit, so % 6 gives a type in 0..5.
                        obstacleType[i] = (random.nextInt() >>> 1) % 6;
                        if (i == 0) {
                            obstacleY[0] = obstacleY[15] + 30;
                            obstacleType[0] = (random.nextInt() >>> 1) % 6;
                        } else {
                            obstacleY[i] = obstacleY[i - 1] + 30;
                            obstacleType[i] = (random.nextInt() >>> 1) % 6;
                        }
                        // x lies on a 12 px grid, margin + k*12 with k from 0 to viewWidth/12-2.
                        // With width 176 that is 8..152, and any x above 120 is pulled back by 56,
                        // so 128 becomes 72 and the strip stays inside the right wall.
                        obstacleX[i] = margin + (random.nextInt() >>> 1) % (viewWidth / 12 - 1) * 12;
                        if (obstacleX[i] > viewWidth - obstacleWidth - margin) {
                            obstacleX[i] -= obstacleWidth + margin;
                        }
                    }
                }
                // Collision and life handling happen in paint, so the game advances only when this
                // repaint is actually served.
                repaint();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    // ---- Lifecycle ----------------------------------------------------------

    protected final void sizeChanged(int w, int h) {
        // Only the stored size changes; obstacles already placed keep their coordinates.
        viewWidth = w;
        viewHeight = h;
    }

    // ---- Game logic --------------------------------------------------------

    private void resetObstacles(int headroom) {
        for (int i = 0; i < 16; ++i) {
            if (i == 0) {
                obstacleX[0] = (viewWidth - obstacleWidth) / 2;
                obstacleY[0] = viewHeight;
                manX = (viewWidth - manWidth) / 2;
                manY = viewHeight - manHeight;
                obstacleType[0] = 0;
                continue;
            }
            obstacleX[i] = margin + (random.nextInt() >>> 1) % (viewWidth / 12 - 1) * 12;
            if (obstacleX[i] > viewWidth - obstacleWidth - margin) {
                obstacleX[i] -= obstacleWidth + margin;
            }
            obstacleY[i] = obstacleY[i - 1] + 30;
            obstacleType[i] = (random.nextInt() >>> 1) % 6;
        }
    }

    /**
     * The order of steps matters: background, HUD, obstacles, top bar, walls, man, then collision.
     * checkCollision draws platform frames over what was already painted, and the bounds checks
     * act on the position it leaves.
     */
    public final void paint(final Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.viewWidth, this.viewHeight);
        g.clipRect(0, 0, this.viewWidth, this.viewHeight);
        g.setColor(255, 0, 0);
        g.drawString("Can:" + this.lives, 8, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("   Bölüm: " + this.level, 70, 0, Graphics.TOP | Graphics.LEFT);
        if (this.gameOver) {
            // On game over, levelTicks is overwritten with the reached level only so that it can
            // be printed below.
            this.levelTicks = this.level;
            g.drawString("Kaybettiniz", this.viewWidth / 2, this.viewHeight / 3, Graphics.TOP | Graphics.HCENTER);
            g.drawString("kaldığınız Bölüm: " + this.levelTicks, this.viewWidth / 2, this.viewHeight / 3 + 20, Graphics.TOP | Graphics.HCENTER);
        } else {
            for (int i = 0; i < 16; ++i) {
                // Each type picks its strip by vertical offset in obstacleImage. Types 1 and 2
                // step through four 8 px frames with animFrame (24..48 and 56..80). Type 4 is 6 px
                // tall and type 5 is 15 px tall. Unknown types are skipped.
                switch (this.obstacleType[i]) {
                    case 0: {
                        GameController.drawClipped(g, this.obstacleImage, 0, 16, this.obstacleX[i], this.obstacleY[i], obstacleWidth, 8);
                        break;
                    }
                    default: {
                        continue;
                    }
                    case 1: {
                        GameController.drawClipped(g, this.obstacleImage, 0, 24 + animFrame * 8, this.obstacleX[i], this.obstacleY[i], obstacleWidth, 8);
                        continue;
                    }
                    case 2: {
                        GameController.drawClipped(g, this.obstacleImage, 0, 56 + animFrame * 8, this.obstacleX[i], this.obstacleY[i], obstacleWidth, 8);
                        continue;
                    }
                    case 3: {
                        GameController.drawClipped(g, this.obstacleImage, 0, 88, this.obstacleX[i], this.obstacleY[i], obstacleWidth, 8);
                        continue;
                    }
                    case 4: {
                        GameController.drawClipped(g, this.obstacleImage, 0, 141, this.obstacleX[i], this.obstacleY[i], obstacleWidth, 6);
                        continue;
                    }
                    case 5: {
                        GameController.drawClipped(g, this.obstacleImage, 0, 0, this.obstacleX[i], this.obstacleY[i], obstacleWidth, 15);
                        continue;
                    }
                }
            }
        }
        // 8 px tiles are laid just under the text line. One extra tile covers a width that is not
        // a multiple of 8.
        final int columns = this.viewWidth / 8;
        for (int i = 0; i < columns + 1; ++i) {
            GameController.drawClipped(g, this.topImage, 0, 0, i * 8, g.getFont().getHeight() + 3, 8, 8);
        }
        final int rows = this.viewHeight / rowHeight;
        // Each row draws the left half of sideImage at x 0 and its right half at the right wall.
        // Starting from scrollOffset (0 to -14) needs rows+1 tiles to reach the bottom.
        for (int i = 0; i < rows + 1; ++i) {
            int y = this.scrollOffset + rowHeight * i;
            GameController.drawClipped(g, this.sideImage, 0, 0, 0, y, margin, rowHeight);
            GameController.drawClipped(g, this.sideImage, margin, 0, this.viewWidth - margin, y, margin, rowHeight);
        }
        // Sprite column and row come from pose, moveState, frame and animFrame. Idle standing uses
        // x 128 with row frame*16. Walking uses column frame*4+animFrame, so frame 1 and animFrame
        // 2 give x 96. Airborne uses rows 32, 48 and 64.
        switch (this.pose) {
            default: {
                break;
            }
            case 0: {
                switch (this.moveState) {
                    default: {
                        break;
                    }
                    case 0: {
                        GameController.drawClipped(g, this.manImage, 8 * manWidth, this.frame << 4, this.manX, this.manY, manWidth, manHeight);
                        break;
                    }
                    case 1: {
                        GameController.drawClipped(g, this.manImage, (this.frame << 2) * manWidth + manWidth * this.animFrame, 0, this.manX, this.manY, manWidth, manHeight);
                        break;
                    }
                    case 2: {
                        GameController.drawClipped(g, this.manImage, (this.frame << 2) * manWidth + manWidth * this.animFrame, 16, this.manX, this.manY, manWidth, manHeight);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.moveState) {
                    default: {
                        break;
                    }
                    case 0: {
                        GameController.drawClipped(g, this.manImage, (this.frame << 2) * manWidth + manWidth * this.animFrame, 48, this.manX, this.manY, manWidth, manHeight);
                        break;
                    }
                    case 1: {
                        GameController.drawClipped(g, this.manImage, (this.frame << 2) * manWidth + manWidth * this.animFrame, 32, this.manX, this.manY, manWidth, manHeight);
                        break;
                    }
                    case 2: {
                        GameController.drawClipped(g, this.manImage, (this.frame << 2) * manWidth + manWidth * this.animFrame, 64, this.manX, this.manY, manWidth, manHeight);
                        break;
                    }
                }
                break;
            }
        }
        // collision
        // Landing tolerance is half of fallSpeed plus scrollSpeed. With fallSpeed 4 and
        // scrollSpeed 2 it is 3 px. The man is lifted fallSpeed above a platform.
        checkCollision(g, 2, (fallSpeed + scrollSpeed) / 2, fallSpeed);
        // The ceiling lies 2 px below the top tile row. Touching it costs three lives, pushes the
        // man down by fallSpeed and shows the hurt sprite.
        final int barBottom = g.getFont().getHeight() + 5;
        final int crashCost = 3;
        if (this.manY <= barBottom) {
            this.lives -= crashCost;
            this.manY = barBottom + fallSpeed;
            this.frame = 1;
        }
        if (this.lives <= 0) {
            this.gameOver = true;
            // Moving him a full screen down makes the bottom check below fire in this same paint,
            // which zeroes lives.
            this.manY += this.viewHeight;
        }

        // fell below the screen -> game over
        if (this.manY > viewHeight - manHeight) {
            this.lives = 0;
            this.gameOver = true;
            this.manY = viewHeight + manHeight + fallSpeed;
        }

        // Clamping here also undoes the 1 px pushes from type 1 and 2 platforms.
        if (this.manX < margin + 1) {
            this.manX = margin;
        }
        final int rightmost = this.viewWidth - manWidth - margin;
        if (this.manX > rightmost - 1) {
            this.manX = rightmost;
        }
    }
    /**
     * Checks only obstacles that overlap the man horizontally, with 2 px slack on each side. If
     * none holds him, he falls by fallSpeed.
     */
    private void checkCollision(Graphics g, int stop, int reach, int lift) {
        boolean falling = true;
        for (int i = 0; i < 16; ++i) {
            int py;
            // Horizontal overlap with 2 px slack. A man at x 60 overlaps a platform at x 72, since
            // 74 ≥ 72 and 60 ≤ 118.
            if (manX + manWidth - 2 < obstacleX[i]) continue;
            if (manX > obstacleX[i] + obstacleWidth - 2) continue;
            switch (obstacleType[i]) {
                case 0: { // plain platform
                    // The gap is the platform top minus the man's feet; he lands only if it lies
                    // within ±reach.
                    if (obstacleY[i] - manY - manHeight < -reach || obstacleY[i] - manY - manHeight > reach) break;
                    // Gives one life per landing, on the first supported paint only, and never
                    // above maxLives.
                    if (++hitCount == 1 && lives < maxLives) lives++;
                    // This leaves a gap of lift. With lift 4, one 2 px scroll brings it to 2,
                    // inside a reach of 3, so he keeps standing. Several overlapping platforms can
                    // each set manY, and the last slot checked wins.
                    manY = obstacleY[i] - 16 - lift;
                    falling = false;
                    pose = 0;
                    frame = 0;
                    break;
                }
                case 1: { // platform pushing right
                    if (obstacleY[i] - manY - manHeight < -reach || obstacleY[i] - manY - manHeight > reach) break;
                    if (++hitCount == 1 && lives < maxLives) lives++;
                    manY = obstacleY[i] - 16 - lift;
                    falling = false;
                    ++manX;
                    pose = 0;
                    frame = 0;
                    break;
                }
                case 2: { // platform pushing left
                    if (obstacleY[i] - manY - manHeight < -reach || obstacleY[i] - manY - manHeight > reach) break;
                    if (++hitCount == 1 && lives < maxLives) lives++;
                    manY = obstacleY[i] - 16 - lift;
                    falling = false;
                    --manX;
                    pose = 0;
                    frame = 0;
                    break;
                }
                case 3: { // platform that gives way after four steps
                    if (obstacleY[i] - manY - manHeight < -reach || obstacleY[i] - manY - manHeight > reach) break;
                    if (++hitCount == 1 && lives < maxLives) lives++;
                    manY = obstacleY[i] - manHeight - lift;
                    falling = false;
                    // Steps 1 to 3 draw the crumbling frames over the platform. Step 4 draws the
                    // plain strip again, moves the man down by lift+2 and restarts the cycle.
                    spikeStep++;
                    pose = 0;
                    frame = 0;
                    if (spikeStep == 1) {
                        GameController.drawClipped(g, obstacleImage, 0, 96, obstacleX[i], obstacleY[i] - 3, 2 * 24, 14);
                        break;
                    }
                    if (spikeStep == 2) {
                        GameController.drawClipped(g, obstacleImage, 0, 110, obstacleX[i], obstacleY[i] - 1 - 3, 2 * 24, 16);
                        break;
                    }
                    if (spikeStep == 3) {
                        GameController.drawClipped(g, obstacleImage, 0, 126, obstacleX[i], obstacleY[i] - 3, 2 * 24, 15);
                        break;
                    }
                    if (spikeStep == 1 + 3) {
                        GameController.drawClipped(g, obstacleImage, 0, 88, obstacleX[i], obstacleY[i], 2 * 24, 8);
                        manY = manY + lift + 2;
                        spikeStep = 0;
                    }
                    break;
                }
                case 4: { // spring that launches the man upwards
                    // The counter is bumped before the stage checks and undone at the end of the
                    // case if no stage matched. py is the feet gap. The three stages accept gaps
                    // of -3..3, 2..7 and 7..12, set him 16, 21 and 26 px above the top, then raise
                    // him another 2*scrollSpeed and switch to the airborne pose.
                    ++spikeStep;
                    py = obstacleY[i] - manY - 16;
                    if (spikeStep == 1 && py >= -3 && py <= 3) {
                        if (++hitCount == 1 && lives < maxLives) lives++;
                        manY = obstacleY[i] - 16;
                        falling = false;
                        GameController.drawClipped(g, obstacleImage, 0, 147, obstacleX[i], obstacleY[i] - 2, 2 * 24, 8);
                        manY -= scrollSpeed << 1;
                        pose = 1;
                        frame = 0;
                        break;
                    }
                    if (spikeStep == 2 && py >= 2 && py <= 7) {
                        if (++hitCount == 1 && lives < maxLives) lives++;
                        manY = obstacleY[i] - 16 - 2 - 3;
                        falling = false;
                        GameController.drawClipped(g, obstacleImage, 0, 155, obstacleX[i], obstacleY[i] - 3, 2 * 24, 8 + 1);
                        manY -= scrollSpeed << 1;
                        pose = 1;
                        frame = 0;
                        break;
                    }
                    if (spikeStep == 3 && py >= 7 && py <= 12) {
                        if (++hitCount == 1 && lives < maxLives) lives++;
                        manY = obstacleY[i] - 16 - 5 - 3 - 2;
                        falling = false;
                        GameController.drawClipped(g, obstacleImage, 0, 164, obstacleX[i], obstacleY[i] - 4, 2 * 24, 8 + 2);
                        manY -= scrollSpeed << 1;
                        spikeStep = 0;
                        pose = 1;
                        frame = 0;
                        break;
                    }
                    --spikeStep;
                    pose = 0;
                    frame = 0;
                    break;
                }
                case 5: { // harmful platform: costs three lives
                    // Measured from the man's middle rather than his feet, so he is held half-sunk
                    // into the strip. The three-life loss applies only on the first paint of
                    // contact.
                    if (obstacleY[i] - manY - (manHeight / 2) < -reach || obstacleY[i] - manY - (manHeight / 2) > reach) break;
                    if (++hitCount == 1) {
                        lives -= 3;
                        if (lives <= 0) {
                            manY += viewHeight;
                            gameOver = true;
                        }
                    }
                    manY = obstacleY[i] - (manHeight / 2) - 1;
                    falling = false;
                    pose = 0;
                    frame = 1;
                    break;
                }
            }
        }
        // Clearing hitCount makes the next landing count as a new one for the life bonus or
        // penalty.
        if (falling) { // no platform -> fall
            manY += fallSpeed;
            hitCount = 0;
            pose = 1;
            frame = 0;
        }
    }

    // ---- MIDP/MIDP2 boilerplate --------------------------------------------

    public final void commandAction(final Command command, final Displayable displayable) {
        // Setting gameOver stops obstacle drawing, and clearing running ends the tick thread.
        gameOver = true;
        running = false;
        // The tick thread has stopped by now, so returning to this screen does not resume the
        // game.
        Display.getDisplay(midlet).setCurrent(owner.menuCanvas);
    }
}
