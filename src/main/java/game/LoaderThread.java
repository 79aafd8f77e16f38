package game;

/**
 * Loads a scene in the background: steps CGame.advanceLoad() until the load step reaches 100.
 */
final class LoaderThread extends Thread {
    public void run() {
        while (CGame.getLoadStep() < 100) {
            CGame.advanceLoad();
            // Gives other threads a chance to run between load steps.
            Thread.yield();
        }
    }
}
