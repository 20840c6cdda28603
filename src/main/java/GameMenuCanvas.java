/*
 * Full-screen menu that picks a difficulty and starts the game through GameController. menuIndex
 * doubles as the mode: 0 to 3 highlight a main-menu entry, 4 shows a two-line text screen and 5
 * shows the level list, where levelIndex is the highlight. keyPressed moves the highlight with
 * wrap-around and acts on FIRE, and paint draws whichever mode menuIndex names.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameMenuCanvas extends Canvas {

    /**
     * screenWidth and screenHeight are read before full-screen mode is set, and sizeChanged
     * replaces them; only the background fill uses them, while labels are placed with getWidth and
     * getHeight.
     */
    private int menuIndex = 0, levelIndex = 0, screenWidth, screenHeight;
    private String[] menuLabels, levelLabels;
    private GameController controller;

    public GameMenuCanvas(GameController ctrl) {
        controller = ctrl;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        try {
            setFullScreenMode(true);
            // Menu labels
            menuLabels = new String[4];
            menuLabels[0] = "Start";
            menuLabels[1] = "Level";
            menuLabels[2] = "More";
            menuLabels[3] = "Exit";
            // Level labels
            levelLabels = new String[4];
            levelLabels[0] = "Slow";
            levelLabels[1] = "Fast";
            levelLabels[2] = "Faster";
            levelLabels[3] = "Back";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void keyPressed(int keyCode) {
        // Any value below 5, including the text screen's 4, takes this branch; anything else takes
        // the level branch.
        if (menuIndex < 5) { // main menu
            switch (getGameAction(keyCode)) {
                case UP:
                    // UP from the first entry wraps to Exit, and DOWN from Exit wraps to Start.
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = menuLabels.length - 1;
                    }
                    break;
                case DOWN:
                    menuIndex++;
                    if (menuIndex > menuLabels.length - 1) {
                        menuIndex = 0;
                    }
                    break;
                case FIRE:
                    switch (menuIndex) {
                        case 0:
                            controller.startGame();
                            break; // Start
                        case 1:
                            // Switches to the level list; levelIndex keeps its last value unless
                            // Back reset it.
                            menuIndex = 5;
                            break; // Level
                        case 2:
                            try {
                                // Opens the shared address in MainMenuCanvas.homeUrl; if the
                                // platform cannot handle it, the exception is dropped and the menu
                                // stays.
                                controller.midlet.platformRequest(MainMenuCanvas.homeUrl);
                            } catch (ConnectionNotFoundException ignored) {
                            }
                            break;
                        case 3:
                            controller.showMainMenu();
                            break; // Exit
                        case 4:
                            // FIRE on the text screen returns to the main menu with Exit
                            // highlighted.
                            menuIndex = menuLabels.length - 1;
                            break;
                    }
                    break;
            }
        } else { // level menu
            switch (getGameAction(keyCode)) {
                case UP:
                    levelIndex--;
                    if (levelIndex < 0) {
                        levelIndex = levelLabels.length - 1;
                    }
                    break;
                case DOWN:
                    levelIndex++;
                    if (levelIndex > levelLabels.length - 1) {
                        levelIndex = 0;
                    }
                    break;
                case FIRE:
                    switch (levelIndex) {
                        case 0:
                            // Each preset sets speed, fallSpeed and scrollSpeed, which startGame
                            // copies into the new GameScreen; Slow differs from Fast only in
                            // scroll speed (2 against 4). menuIndex stays 5, so showing this
                            // canvas again opens the level list.
                            controller.speed = 3;
                            controller.fallSpeed = 3;
                            controller.scrollSpeed = 2;
                            controller.startGame();
                            break;
                        case 1:
                            controller.speed = 3;
                            controller.fallSpeed = 3;
                            controller.scrollSpeed = 4;
                            controller.startGame();
                            break;
                        case 2:
                            controller.speed = 4;
                            controller.fallSpeed = 4;
                            controller.scrollSpeed = 5;
                            controller.startGame();
                            break;
                        case 3:
                            // Back returns to the main menu with Level highlighted and the level
                            // highlight reset to Slow.
                            levelIndex = 0;
                            menuIndex = 1;
                            break;
                    }
                    break;
            }
        }
        // Repaints after every key, including keys that change nothing.
        repaint();
    }

    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    public final void paint(Graphics g) {
        if (menuIndex < 4) {
            // background
            g.setColor(0x603913);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.clipRect(0, 0, screenWidth, screenHeight);

            for (int i = 0; i < menuLabels.length; i++) {
                if (i == menuIndex) {
                    g.setColor(0xDADADA);
                    // Rows sit at sixths of the height: on a 320-pixel-high screen h / 6 is 53, so
                    // the four labels start at y = 53, 106, 159 and 212.
                    g.drawString(menuLabels[i], getWidth() / 2, (getHeight() / 6) * (i + 1), Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.setColor(0xC69C6D);
                    g.drawString(menuLabels[i], getWidth() / 2, (getHeight() / 6) * (i + 1), Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (menuIndex == 4) {
            // background
            g.setColor(0x603913);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.clipRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xC69C6D);
            // The two lines sit at one fifth and two fifths of the height; the shift doubles h /
            // 5.
            g.drawString("kkkkkkkk", getWidth() / 2, getHeight() / 5, Graphics.HCENTER | Graphics.TOP);
            g.drawString("lllllll", getWidth() / 2, (getHeight() / 5) << 1, Graphics.HCENTER | Graphics.TOP);
        } else if (menuIndex == 5) {
            // background
            g.setColor(0x603913);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.clipRect(0, 0, screenWidth, screenHeight);
            // Draw level labels
            for (int i = 0; i < levelLabels.length; i++) {
                if (i == levelIndex) {
                    g.setColor(0xDADADA); // highlighted
                    g.drawString(levelLabels[i], getWidth() / 2, (getHeight() / 6) * (i + 1), Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.setColor(0xC69C6D); // normal
                    g.drawString(levelLabels[i], getWidth() / 2, (getHeight() / 6) * (i + 1), Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }
}
