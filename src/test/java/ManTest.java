/*
 * Runs the game MIDlet end to end in a headless emulator, drives its canvases with key presses,
 * and reads or sets their private fields by reflection. Each test reaches a known screen through
 * mainMenu, gameMenu or startGame, which reuse the MIDlet in the static man field and relaunch it
 * only after a test has ended it. The MIDlet, the static requests list and the "Test" record store
 * are shared across tests, so each test must leave a screen the helpers can navigate from. waitFor
 * polls because screens change on other threads.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Drives the MIDlet in MicroEmulator's headless host: one test a job of shared/JOBS.md, then the
 * rules that the jobs rest on.
 */
public class ManTest {

    /**
     * The host puts this prefix before the URL in each message text, so tests compare against the
     * prefix joined to a URL.
     */
    static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    // What the host was asked to open with platformRequest.
    static final List<String> requests = new Vector<String>();
    /**
     * Shared by all tests; mainMenu compares it with the bridge's current MIDlet to decide whether
     * to launch again.
     */
    static Man man;

    static {
        // Registered once when the class loads, so every host message text is appended, not only
        // URL requests; tests clear the list before counting.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
    }

    // ---- Helpers -----------------------------------------------------------

    static void start() {
        // man is read from the bridge right after main returns, so the MIDlet must already be
        // current by then.
        Headless.main(new String[] {"--appclassloader", "system", "Man"});
        man = (Man) MIDletBridge.getCurrentMIDlet();
    }

    // The MIDlet on its main menu; it is started again only when a test has ended it.
    static Man mainMenu() throws Exception {
        // A null field means nothing has started yet, and a different current MIDlet means a test
        // quit the last one; a key press with code 0 is then sent to leave the splash.
        if (man == null || MIDletBridge.getCurrentMIDlet() != man) {
            start();
            waitFor(() -> current() instanceof SplashScreen);
            ((SplashScreen) current()).keyPressed(0);
        }
        // tmenu may still be null just after launch, so the wait comes before closeman; the
        // following wait checks that the main menu is actually displayed before returning.
        waitFor(() -> man.tmenu != null);
        man.closeman();
        waitFor(() -> current() == man.tmenu);
        return man;
    }

    // The game menu through "Start Game", on its list of four.
    static GameMenuCanvas gameMenu() throws Exception {
        MainMenuCanvas menu = mainMenu().tmenu;
        select(menu, "selectedIndex", 0);
        press(menu, Canvas.FIRE);
        waitFor(() -> current() == controller().menuCanvas);
        GameMenuCanvas g = controller().menuCanvas;
        // Cursor value 5 means the menu was left on its level list; choosing level item 3 there
        // returns to the list of four, as levelsStoreTheirValuesStartAGameAndBackReturns checks.
        if ((Integer) get(g, "menuIndex") == 5) {
            select(g, "levelIndex", 3);
            press(g, Canvas.FIRE);
        }
        return g;
    }

    static GameScreen startGame() throws Exception {
        GameMenuCanvas g = gameMenu();
        select(g, "menuIndex", 0);
        press(g, Canvas.FIRE);
        // gameCanvas is read only after the fire press, so the wait is for the new game rather
        // than an earlier one.
        return shownGame();
    }

    static GameScreen shownGame() throws Exception {
        GameScreen s = controller().gameCanvas;
        waitFor(() -> current() == s);
        return s;
    }

    // A started game whose ticks are stopped, so that each paint is one landing step.
    static GameScreen stoppedGame() throws Exception {
        GameScreen s = startGame();
        set(s, "running", false);
        ((Thread) get(s, "thread")).join();
        // The join guarantees no tick runs alongside later steps, and flushing pending paints here
        // makes each later paint exactly one step.
        s.serviceRepaints();
        return s;
    }

    // One landing step, painted by the host: platform 0 of a type at y 100 under the man, the
    // others out of reach.
    static void step(GameScreen s, int type, int manY) {
        // Platforms 1 to 15 are placed at y 1030 up to 1450 (1000 + 30 * i), so only platform 0 at
        // y 100 can be reached.
        int[] y = (int[]) get(s, "obstacleY");
        for (int i = 0; i < 16; i++) {
            y[i] = 1000 + 30 * i;
        }
        y[0] = 100;
        ((int[]) get(s, "obstacleType"))[0] = type;
        ((int[]) get(s, "obstacleX"))[0] = (Integer) get(s, "manX");
        set(s, "manY", manY);
        // serviceRepaints runs the requested paint before returning, and that paint applies the
        // landing step.
        s.repaint();
        s.serviceRepaints();
    }

    static Displayable current() {
        return Display.getDisplay(man).getCurrent();
    }

    static GameController controller() {
        return (GameController) get(man, "gameController");
    }

    static void press(Canvas c, int action) {
        // Asking the canvas for its key code keeps tests independent of the device's key layout;
        // any canvas other than the main menu is cast to GameMenuCanvas.
        int key = c.getKeyCode(action);
        if (c instanceof MainMenuCanvas) {
            ((MainMenuCanvas) c).keyPressed(key);
        } else {
            ((GameMenuCanvas) c).keyPressed(key);
        }
    }

    // Moves a menu's cursor down to an item.
    static void select(Canvas menu, String cursor, int item) {
        // Presses DOWN until the cursor equals the item; the ten-press cap fails the test instead
        // of looping forever if the item is never reached.
        for (int n = 0; (Integer) get(menu, cursor) != item; n++) {
            assertTrue(n < 10);
            press(menu, Canvas.DOWN);
        }
    }

    static void dropScores() {
        try {
            // Any failure is ignored, so dropping a store that does not exist is harmless.
            RecordStore.deleteRecordStore("Test");
        } catch (Exception ignored) {
        }
    }

    static void waitFor(BooleanSupplier state) throws InterruptedException {
        // Deadline of 20000 ms, polled every 10 ms; running past it fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 20000;
        while (!state.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static Object get(Object o, String name) {
        try {
            // getDeclaredField searches only the object's own class, so a field declared in a
            // superclass ends in a RuntimeException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked so get and set can be called inside BooleanSupplier lambdas,
            // which cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- Jobs --------------------------------------------------------------

    @Test
    public void startShowsSplashThenMainMenuAndMakesTheScoreStore() throws Exception {
        start();
        waitFor(() -> current() instanceof SplashScreen);
        // The store is dropped while the splash shows, so the single store waited for below must
        // be written after the splash.
        dropScores();
        assertEquals(176, ((Image) get(current(), "splashImage")).getWidth());
        waitFor(() -> current() == man.tmenu && man.tmenu != null);
        // listRecordStores can return null when no store exists, hence the null check before
        // reading the length.
        waitFor(() -> RecordStore.listRecordStores() != null && RecordStore.listRecordStores().length == 1);
        RecordStore rs = RecordStore.openRecordStore("Test", false);
        assertEquals(2, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void mainMenuMovesAndWrapsOverTenItemsOnAScaledBackground() throws Exception {
        MainMenuCanvas menu = mainMenu().tmenu;
        select(menu, "selectedIndex", 0);
        press(menu, Canvas.UP);
        // UP from item 0 wraps to 9; two DOWN presses then go 9 to 0 to 1.
        assertEquals(9, get(menu, "selectedIndex"));
        press(menu, Canvas.DOWN);
        press(menu, Canvas.DOWN);
        assertEquals(1, get(menu, "selectedIndex"));
        assertEquals(176, ((Image) get(menu, "backgroundImage")).getWidth());
        assertEquals(Font.SIZE_SMALL, ((Font) get(menu, "font")).getSize());
    }

    @Test
    public void startGameShowsTheOneGameMenuWithItsCursorKept() throws Exception {
        GameMenuCanvas g = gameMenu();
        select(g, "menuIndex", 2);
        // A second trip through Start Game must return the same canvas object with its cursor
        // still on item 2.
        assertSame(g, gameMenu());
        assertEquals(2, get(g, "menuIndex"));
    }

    @Test
    public void mainMenuLinksAskTheHostToOpenEightUrls() throws Exception {
        MainMenuCanvas menu = mainMenu().tmenu;
        requests.clear();
        for (int item = 1; item <= 8; item++) {
            select(menu, "selectedIndex", item);
            press(menu, Canvas.FIRE);
        }
        waitFor(() -> requests.size() == 8);
        // Eight distinct texts show that each link item asks for its own URL, and the main menu
        // stays on screen.
        assertEquals(8, new HashSet<String>(requests).size());
        assertTrue(requests.contains(REQUEST + MainMenuCanvas.homeUrl));
        assertSame(menu, current());
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Man m = mainMenu();
        select(m.tmenu, "selectedIndex", 9);
        press(m.tmenu, Canvas.FIRE);
        // The next mainMenu call sees a different current MIDlet and launches again.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != m);
    }

    @Test
    public void gameMenuStartCopiesTheControllerValuesIntoANewGame() throws Exception {
        // Read before the game starts, so assertNotSame proves Start Game builds a new screen.
        GameScreen before = controller().gameCanvas;
        GameScreen s = startGame();
        GameController c = controller();
        assertNotSame(before, s);
        assertArrayEquals(new int[] {c.speed, c.fallSpeed, c.scrollSpeed}, new int[] {s.speed, s.fallSpeed, s.scrollSpeed});
    }

    @Test
    public void levelsStoreTheirValuesStartAGameAndBackReturns() throws Exception {
        // Rows hold speed, fallSpeed and scrollSpeed for levels 0 to 2; the later plain Start Game
        // still gets row 2, so the last chosen level is kept.
        int[][] values = {{3, 3, 2}, {3, 3, 4}, {4, 4, 5}};
        for (int level = 0; level < 3; level++) {
            GameMenuCanvas g = gameMenu();
            select(g, "menuIndex", 1);
            press(g, Canvas.FIRE);
            select(g, "levelIndex", level);
            press(g, Canvas.FIRE);
            GameScreen s = shownGame();
            assertArrayEquals(values[level], new int[] {s.speed, s.fallSpeed, s.scrollSpeed});
        }
        GameScreen s = startGame();
        assertArrayEquals(values[2], new int[] {s.speed, s.fallSpeed, s.scrollSpeed});
        GameMenuCanvas g = gameMenu();
        select(g, "menuIndex", 1);
        press(g, Canvas.FIRE);
        select(g, "levelIndex", 3);
        press(g, Canvas.FIRE);
        assertEquals(1, get(g, "menuIndex"));
    }

    @Test
    public void gameMenuMoreOpensTheHomeUrl() throws Exception {
        GameMenuCanvas g = gameMenu();
        requests.clear();
        select(g, "menuIndex", 2);
        press(g, Canvas.FIRE);
        waitFor(() -> requests.contains(REQUEST + MainMenuCanvas.homeUrl));
        assertSame(g, current());
    }

    @Test
    public void gameMenuExitShowsTheSameMainMenu() throws Exception {
        GameMenuCanvas g = gameMenu();
        select(g, "menuIndex", 3);
        press(g, Canvas.FIRE);
        waitFor(() -> current() == man.tmenu);
    }

    @Test
    public void gameScrollsThePlatformsCarriesTheManAndMovesHimLeft() throws Exception {
        GameScreen s = startGame();
        int y = ((int[]) get(s, "obstacleY"))[1];
        int manY = (Integer) get(s, "manY");
        waitFor(() -> ((int[]) get(s, "obstacleY"))[1] < y && (Integer) get(s, "manY") < manY - 8);
        // Scrolling moves in whole steps of scrollSpeed, for example a rise of 6 with scrollSpeed
        // 2 is three ticks.
        assertEquals(0, (y - ((int[]) get(s, "obstacleY"))[1]) % s.scrollSpeed);
        int x = (Integer) get(s, "manX");
        MIDletBridge.getGameCanvasKeyAccess(s).recordKeyPressed(s, Canvas.LEFT);
        waitFor(() -> (Integer) get(s, "manX") < x);
        // Released so that later ticks stop moving the man; the distance must again be a whole
        // number of speed steps.
        MIDletBridge.getGameCanvasKeyAccess(s).recordKeyReleased(s, Canvas.LEFT);
        assertEquals(0, (x - (Integer) get(s, "manX")) % s.speed);
        assertFalse((Boolean) get(s, "gameOver"));
    }

    @Test
    public void menuCommandEndsTheGameAndShowsTheGameMenu() throws Exception {
        GameScreen s = startGame();
        s.commandAction(new Command("Menu", Command.EXIT, 1), s);
        waitFor(() -> current() == controller().menuCanvas);
        assertTrue((Boolean) get(s, "gameOver"));
        // The game's tick thread ends too.
        Thread ticks = (Thread) get(s, "thread");
        // A bounded join makes a thread that never ends fail the assert instead of hanging the
        // run.
        ticks.join(20000);
        assertFalse(ticks.isAlive());
    }

    @Test
    public void scoresAreSavedIntoANewStoreAndLoaded() throws Exception {
        mainMenu();
        dropScores();
        // With the store deleted, loading gives two zeros; the save then creates the store again.
        assertArrayEquals(new int[] {0, 0}, GameController.loadScores());
        GameController.saveScores(12, 34);
        assertArrayEquals(new int[] {12, 34}, GameController.loadScores());
    }

    // ---- Rules -------------------------------------------------------------

    @Test
    public void gameMenuAndLevelListWrapAtBothEnds() throws Exception {
        GameMenuCanvas g = gameMenu();
        select(g, "menuIndex", 0);
        press(g, Canvas.UP);
        assertEquals(3, get(g, "menuIndex"));
        press(g, Canvas.DOWN);
        assertEquals(0, get(g, "menuIndex"));
        select(g, "menuIndex", 1);
        press(g, Canvas.FIRE);
        select(g, "levelIndex", 0);
        press(g, Canvas.UP);
        // The level list has four items, 0 to 3, and wraps the same way as the menu.
        assertEquals(3, get(g, "levelIndex"));
        press(g, Canvas.DOWN);
        assertEquals(0, get(g, "levelIndex"));
    }

    @Test
    public void landingGivesALifeOnlyOnItsFirstTickAndNeverAboveFifteen() throws Exception {
        GameScreen s = stoppedGame();
        set(s, "lives", 13);
        // At y 50 the man is above the platform and falls by fallSpeed.
        step(s, 0, 50);
        assertEquals(50 + s.fallSpeed, get(s, "manY"));
        // Two steps at y 84 raise lives only once, from 13 to 14; the step at y 50 afterwards ends
        // that landing, so the next one counts as new.
        step(s, 0, 84);
        step(s, 0, 84);
        assertEquals(14, get(s, "lives"));
        step(s, 0, 50);
        set(s, "lives", 15);
        step(s, 0, 84);
        assertEquals(15, get(s, "lives"));
    }

    @Test
    public void platformsHoldPushGiveWayAndLiftInsideTheWalls() throws Exception {
        GameScreen s = stoppedGame();
        int x = (Integer) get(s, "manX");
        // Type 1 moves the man one to the right, and type 2 moves him back by one.
        step(s, 1, 84);
        assertEquals(x + 1, get(s, "manX"));
        step(s, 2, 84);
        assertEquals(x, get(s, "manX"));
        // Type 3 lifts him by fallSpeed on three steps and gives way on the fourth, leaving y 86.
        for (int tick = 1; tick <= 3; tick++) {
            step(s, 3, 84);
            assertEquals(84 - s.fallSpeed, get(s, "manY"));
        }
        step(s, 3, 84);
        assertEquals(86, get(s, "manY"));
        step(s, 4, 84);
        assertEquals(84 - 2 * s.scrollSpeed, get(s, "manY"));
        set(s, "manX", 0);
        step(s, 0, 84);
        assertEquals(8, get(s, "manX"));
        set(s, "manX", 170);
        step(s, 0, 84);
        assertEquals(152, get(s, "manX"));
    }

    @Test
    public void harmfulPlatformAndStatusBarCostThreeLivesEachUntilGameOver() throws Exception {
        GameScreen s = stoppedGame();
        set(s, "lives", 6);
        step(s, 0, 50);
        // The step at y 50 ends any landing first, then type 5 at y 92 costs three lives, 6 to 3.
        step(s, 5, 92);
        assertEquals(3, get(s, "lives"));
        assertFalse((Boolean) get(s, "gameOver"));
        // y 0 touches the status bar: 3 lives become 0 and the game ends.
        step(s, 0, 0);
        assertEquals(0, get(s, "lives"));
        assertTrue((Boolean) get(s, "gameOver"));
    }

    @Test
    public void fallingBelowTheScreenEndsTheGameAndAKeyReturnsToTheGameMenu() throws Exception {
        GameScreen s = startGame();
        // callSerially applies the change on the event thread, between ticks.
        Display.getDisplay(man).callSerially(() -> set(s, "manY", 5000));
        waitFor(() -> (Boolean) get(s, "gameOver"));
        assertEquals(0, get(s, "lives"));
        MIDletBridge.getGameCanvasKeyAccess(s).recordKeyPressed(s, Canvas.FIRE);
        waitFor(() -> current() == controller().menuCanvas);
    }

    @Test
    public void savingOverwritesRecordsOneAndTwo() throws Exception {
        mainMenu();
        // Two saves still leave exactly two records, and loading returns the later pair.
        GameController.saveScores(1, 2);
        GameController.saveScores(7, 9);
        RecordStore rs = RecordStore.openRecordStore("Test", false);
        assertEquals(2, rs.getNumRecords());
        rs.closeRecordStore();
        assertArrayEquals(new int[] {7, 9}, GameController.loadScores());
    }
}
