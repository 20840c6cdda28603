/*
 * MIDlet entry point: builds the game controller and takes the display, shows a new splash screen
 * on each startApp, and when splashScreenDone is called shows the main menu and runs StartupTasks.
 * MainMenuCanvas calls back here to open the game menu or quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Man extends MIDlet {

    private GameController gameController;
    public Display display;
    public MainMenuCanvas tmenu;

    public Man() {
        gameController = new GameController(this);
        display = Display.getDisplay(this);
    }

    public void startApp() {
        display.setCurrent(new SplashScreen(this));
    }

    public void splashScreenDone() {
        tmenu = new MainMenuCanvas(this);
        Display.getDisplay(this).setCurrent(tmenu);
        StartupTasks.run();
    }

    public void StartTheGame() {
        gameController.showMenu();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
    }

    public void closeman(){
        Display.getDisplay(this).setCurrent(tmenu);
    }

}
