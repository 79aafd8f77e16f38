package game;

/**
 * Debug switches (all off in a release build) and the gift switch.
 */
public final class DebugFlags {
    /** Debug output and checks. */
    public static final boolean debug = false;
    /** The gift offer (HUD gift icon and its touch area). */
    public static final boolean gift = false;
    /** Logs animation changes. */
    public static boolean logAnims = false;
    /** Count of active actor shells. */
    public static int activeCount;

    private DebugFlags() {
    }

    /**
     * Logs the message when the condition is false; it never throws.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            log(message);
        }
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /**
     * Counts an actor shell as active.
     */
    public static void onActivate() {
        // Counts whether or not debug is on; only the log line depends on the flag.
        activeCount++;
        // debug is a constant, so this log runs only when the flag is switched on in the source.
        if (debug) {
            log(" ++ _active_actors_count " + activeCount);
        }
    }
}
