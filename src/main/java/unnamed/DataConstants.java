package unnamed;

/**
 * A holder for one static field; it has no instance members.
 */
public final class DataConstants {
	// Sized by GameDataLoader.loadConfig to the config item count; nothing reads it yet.
	public static Frame[] itemTypes;
}
