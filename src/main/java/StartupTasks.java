public class StartupTasks {

    // Reads the saved scores and writes them back, so the record store "Test" exists from the
    // first start with records 1 and 2; a later start keeps what is stored.
    public static void run() {
        int[] scores = GameController.loadScores();
        GameController.saveScores(scores[0], scores[1]);
    }
}
