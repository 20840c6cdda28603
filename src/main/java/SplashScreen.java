/*
 * Shows a splash image, shrunk to the screen width if it is wider while keeping its aspect ratio.
 * After three seconds or on any key press it tells the midlet through splashScreenDone. The
 * finished flag makes sure that call happens once, even when both the timer and a key fire.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements Runnable {

    private final Man midlet;
    private Image splashImage;
    /**
     * volatile, so the timer thread sees a finish that was triggered by a key press.
     */
    private volatile boolean finished = false;

    public SplashScreen(Man midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        try {
            splashImage = Image.createImage("/splash.png");
            // A 240x320 image on a 176 px wide screen becomes 176x234. Only the width is checked,
            // and images are never enlarged.
            int w, h, imgW = w = splashImage.getWidth(), imgH = h = splashImage.getHeight();
            if (w > getWidth()) {
                h = (w = getWidth()) * imgH / imgW;
            }
            if (w != imgW || h != imgH) {
                splashImage = scaleImage(splashImage, w, h);
            }
            new Thread(this).start();
        } catch (IOException ignored) {
        }
        new Thread(this).start();
    }

    // Waits 3 seconds, then notifies the midlet.
    public final void run() {
        // The wait happens on this object's monitor, and keyPressed is synchronized on the same
        // one, so a key press and the timer never run finish at the same time.
        synchronized (this) {
            try {
                this.wait(3000);  // 3 seconds
            } catch (InterruptedException ignored) {
            }
            finish();
        }
    }

    public final void paint(final Graphics g) {
        final int viewWidth, viewHeight;
        viewWidth = getWidth();
        viewHeight = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.drawImage(splashImage, 0, 0, 0);
    }

    public final synchronized void keyPressed(int keyCode) {
        finish();
    }

    private void finish() {
        if (!finished) {
            finished = true;
            midlet.splashScreenDone();
        }
    }

    /**
     * Nearest-neighbour scaling: every target pixel copies the source pixel at row
     * y*height/targetHeight and column x*sourceWidth/targetWidth, and alpha is kept.
     */
    private static Image scaleImage(Image image, int targetWidth, int targetHeight) {
        int width = image.getWidth();
        int sourceWidth = image.getWidth();
        int height = image.getHeight();
        int[] sourcePixels = new int[sourceWidth * height];
        image.getRGB(sourcePixels, 0, width, 0, 0, sourceWidth, height);
        int[] targetPixels = new int[targetWidth * targetHeight];
        for (int y = 0; y < targetHeight; ++y) {
            int rowOut = y * targetWidth;
            // Going from 320 to 234 rows, target row 100 reads source row 136.
            int rowIn =  y * height / targetHeight * width;
            for (int x = 0; x < targetWidth; ++x) {
                targetPixels[rowOut + x] = sourcePixels[rowIn + x * sourceWidth / targetWidth];
            }
        }
        Image scaled;
        scaled = Image.createRGBImage(targetPixels, targetWidth, targetHeight, true);
        return scaled;
    }
}
