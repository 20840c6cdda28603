/*
 * Holds the difficulty values picked in the game menu and switches the display between the main
 * menu, the game menu and a new game screen, copying those values into each new game screen. Two
 * static helpers keep two integer scores in a record store and draw one rectangle of a larger
 * image.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameController {

     Man midlet;
     public GameMenuCanvas menuCanvas;
    public GameScreen gameCanvas;
     public int speed = 3;
     public int fallSpeed = 3;
    public int scrollSpeed = 4;

    /**
     * Leaves midlet and menuCanvas null, so the display methods need the other constructor.
     */
    public GameController() {}

     public void showMainMenu() {
        Display.getDisplay(midlet).setCurrent(midlet.tmenu);
    }

     public GameController(Man midlet) {
        this.midlet = midlet;
        menuCanvas = new GameMenuCanvas(this);
    }

     public void showMenu() {
        midlet.display.setCurrent(menuCanvas);
    }

     public void startGame() {
        // A new GameScreen is built on every start, and setSpeed writes into gameCanvas, so it
        // must come after this line.
        gameCanvas = new GameScreen(this,midlet);
        setSpeed(speed,fallSpeed,scrollSpeed);
        midlet.display.setCurrent(gameCanvas);
    }

    // Copies the level settings into the game screen.
    public void setSpeed(int s, int d, int i) {
        this.gameCanvas.speed = s;
        this.gameCanvas.fallSpeed = d;
        this.gameCanvas.scrollSpeed = i;
    }

    /**
     * Returns {first, second}, with 0 for any score not stored; records 1 and 2 each hold one
     * big-endian int from saveScores. If the store is absent, openRecordStore with false throws
     * and both zeros come back, and a failure part way keeps the scores already read.
     */
    public static int[] loadScores() {
        int[] scores = new int[2];
        scores[0] = 0;
        scores[1] = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("Test", false);
            for (int i = 1; i <= rs.getNumRecords(); ++i) {
                byte[] data = rs.getRecord(i);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                int score = dis.readInt();
                dis.close();
                scores[i -1] = score;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return scores;
    }

    public static void saveScores(int firstScore, int secondScore) {
        try {
            RecordStore rs = RecordStore.openRecordStore("Test", true);

            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(ba);
            dos.writeInt(firstScore);
            dos.close();

            ByteArrayOutputStream ba2 = new ByteArrayOutputStream();
            DataOutputStream dos2 = new DataOutputStream(ba2);
            dos2.writeInt(secondScore);
            dos2.close();

            // A store that already has records is taken to hold IDs 1 and 2 and is overwritten in
            // place; an empty new store gets two records, numbered 1 and 2.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, ba.toByteArray(), 0, ba.size());
                rs.setRecord(2, ba2.toByteArray(), 0, ba2.size());
            } else {
                rs.addRecord(ba.toByteArray(), 0, ba.size());
                rs.addRecord(ba2.toByteArray(), 0, ba2.size());
            }
            rs.closeRecordStore();

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
    /**
     * Shows the width by height region of src whose top-left is (xSource, ySource) at (xDest,
     * yDest) by clipping to the destination and shifting the whole image. For source (16, 0) and
     * destination (50, 20), the image is drawn at (34, 20). The clip is replaced, not intersected,
     * and stays set after the call.
     */
    public static void drawClipped(Graphics g, Image src,
                                    int xSource, int ySource,
                                    int xDest, int yDest,
                                    int width, int height) 
        {
                g.setClip(xDest, yDest, width, height);
                g.drawImage(src, xDest - xSource, yDest - ySource, Graphics.TOP | Graphics.LEFT);
        }
}
