package game;

/**
 * The game's service object (a singleton).
 */
public final class GameService {
    private static GameService instance;

    private GameService() {
    }

    /**
     * Created on the first call and the same object is returned after that.
     */
    public static GameService getInstance() {
        if (instance == null) {
            instance = new GameService();
        }
        return instance;
    }

    /**
     * Sets the pending gift (kind, amount). The gift offer is off (DebugFlags.gift), so nothing
     * is kept.
     */
    public void setGift(int kind, int amount) {
    }

    /**
     * Starts the pending gift; nothing to start while the gift offer is off.
     */
    public void startGift() {
    }
}
