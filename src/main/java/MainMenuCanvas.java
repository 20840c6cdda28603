/*
 * Draws the first screen after the splash: a background image with ten text entries, one
 * highlighted, moved with UP and DOWN and acted on with FIRE. The first entry goes to the game
 * menu through Man.StartTheGame, the last ends the MIDlet, and the others ask the platform to open
 * a fixed web address. The constructor picks font, spacing and background size once from the
 * screen width, and paint lays out the rows from those values.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuCanvas extends Canvas {

    private Image backgroundImage;
    private int selectedIndex = 0;
    private Man midlet;
    private String[] menuItems;
    private final Font font;
    private String currentLabel;
    private int textX; // left x of the menu text
    private int textY;
    private int topOffset;
    private int lineSpacing;

    public MainMenuCanvas(Man midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        menuItems = new String[10];
        try {
            // If the image is missing, the IOException is dropped and backgroundImage stays null.
            backgroundImage = Image.createImage("/menubg.png");
        } catch (IOException e) {
        }
        menuItems[0] = "Start Game";
        menuItems[1] = "More Game / Application";
        menuItems[2] = "Chat";
        menuItems[3] = "Music / MP3";
        menuItems[4] = "+18";
        menuItems[5] = "Pal Finder";
        menuItems[6] = "Portal.Example Free Wap Site";
        menuItems[7] = "Pixpoll Picture Voting";
        menuItems[8] = "More";
        menuItems[9] = "Quit";
        // Screens narrower than 240 pixels get the small font with rows 18 pixels apart starting 5
        // down; wider ones get the medium font, 25-pixel rows from 15 down, and the image at its
        // own size.
        if (getWidth() < 240) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            textX = 7;
            topOffset = 5;
            lineSpacing = 18;
            // Scale the background to the screen width, keeping its aspect ratio
            int bgWidth = backgroundImage.getWidth();
            int bgHeight = backgroundImage.getHeight();
            int screenWidth = getWidth();
            // For a 320 by 480 image on a 176-pixel-wide screen, the height is 176 * 480 / 320 =
            // 264; multiplying before dividing keeps integer precision.
            int screenHeight = screenWidth * bgHeight / bgWidth;
            Image scaled = scaleImage(backgroundImage, screenWidth, screenHeight);
            backgroundImage = scaled;
            // Without this return, the final font would be assigned twice, which does not compile,
            // and the narrow spacing would be overwritten.
            return;
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        textX = 7;
        topOffset = 15;
        lineSpacing = 25;
    }

    protected final void paint(Graphics g) {
        // MIDP treats anchor 0 as TOP | LEFT, so the image corner sits at the screen origin.
        g.drawImage(backgroundImage, 0, 0, 0);

        g.setColor(0xFFFFFF);
        g.setFont(font);

        for (int i = 0; i < menuItems.length; i++) {
            if (i == selectedIndex) {
                g.setColor(0xFFD700);
            } else {
                g.setColor(0xFFFFFF);
            }

            currentLabel = menuItems[i];
            // Row i sits at (i + 1) * lineSpacing + topOffset: the small layout runs from y = 23
            // to 185, the medium one from 40 to 265.
            textY = ((i + 1) * lineSpacing) + topOffset;

            g.drawString(currentLabel, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = menuItems.length - 1;
                }
                break;

            case DOWN:
                selectedIndex++;
                if (selectedIndex > menuItems.length - 1) {
                    selectedIndex = 0;
                }
                break;

            case FIRE: // center/select
                switch (selectedIndex) {
                    case 0: // Start Game
                        midlet.StartTheGame();
                        break;
                    case 1: // GameMore
                        // Entries 1 to 8 hand a fixed address to platformRequest; a
                        // ConnectionNotFoundException is dropped, so an unsupported request leaves
                        // the menu as it is.
                        try {
                            midlet.platformRequest("http://gamemoreurl.portal.example");
                        } catch (ConnectionNotFoundException ignored) {
                        }
                        break;
                    case 2: // GameChat
                        try {
                            midlet.platformRequest("http://gamechaturl.portal.example");
                        } catch (ConnectionNotFoundException ignored) {
                        }
                        break;
                    case 3: // GameMusic
                        try {
                            midlet.platformRequest("http://gamemusicurl.portal.example");
                        } catch (ConnectionNotFoundException ignored) {
                        }
                        break;
                    case 4: // Game18
                        try {
                            midlet.platformRequest("http://game18url.portal.example");
                        } catch (ConnectionNotFoundException ignored) {
                        }
                        break;
                    case 5: // Pal Finder
                        try {
                            midlet.platformRequest("http://palfinder.portal.example");
                        } catch (ConnectionNotFoundException ignored) {
                        }
                        break;
                    case 6: // Wap site
                        try {
                            midlet.platformRequest("http://site.portal.example");
                        } catch (ConnectionNotFoundException ignored) {
                        }
                        break;
                    case 7: // Picture voting
                        try {
                            midlet.platformRequest("http://pixpoll.portal.example");
                        } catch (ConnectionNotFoundException ignored) {
                        }
                        break;
                    case 8: // More
                        try {
                            midlet.platformRequest(homeUrl);
                        } catch (ConnectionNotFoundException ignored) {
                        }
                        break;
                    case 9: // Quit
                        // destroyApp is called first because the platform does not call it when a
                        // MIDlet announces its own end with notifyDestroyed.
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                        break;
                }
                break;
        }
        repaint();
    }

    /**
     * Nearest-neighbour resize: destination pixel (x, y) copies source pixel (x * srcWidth /
     * dstWidth, y * srcHeight / dstHeight). Integer division rounds down, so indices stay below
     * the source size; shrinking 320 to 176 wide maps x = 175 to 318. Both pixel arrays are held
     * at once, and the result keeps alpha.
     */
    private static Image scaleImage(Image src, int dstWidth, int dstHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        // Get pixel data
        int[] srcRGB = new int[srcWidth * srcHeight];
        src.getRGB(srcRGB, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        int[] dstRGB = new int[dstWidth * dstHeight];

        // Nearest-neighbour sampling
        for (int y = 0; y < dstHeight; y++) {
            int yy = y * srcHeight / dstHeight;
            int srcRow = yy * srcWidth;
            int dstRow = y * dstWidth;
            for (int x = 0; x < dstWidth; x++) {
                int xx = x * srcWidth / dstWidth;
                dstRGB[dstRow + x] = srcRGB[srcRow + xx];
            }
        }

        return Image.createRGBImage(dstRGB, dstWidth, dstHeight, true);
    }
    /**
     * Shared with GameMenuCanvas, whose More entry opens the same address.
     */
    public static String homeUrl = "http://panic.portal.example";
}
