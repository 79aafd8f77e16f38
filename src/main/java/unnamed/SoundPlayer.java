package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects over MMAPI. Sound id n is the resource "/sound/n.mid" (MIDI): 0-3
 * background music, 4-12 attack sounds, then the constants below. A sound played with loops -1
 * is music and replaces the music; any other is an effect and replaces the effect.
 * Nothing plays while sound is off or when the resource is missing, and no error reaches the game.
 */
public final class SoundPlayer {
	public static final int levelUpSound = 13;
	public static final int potionSound = 14;
	/** The enemy hit sound. */
	public static final int enemyHitSound = 15;

	/** Sound on or off. */
	public static boolean enabled;
	/** The music last asked for, played again when the game resumes from pause. */
	public static int musicId;

	private static Player music;
	private static Player effect;

	private SoundPlayer() {
	}

	/**
	 * Plays sound id loops times; loops -1 repeats it until stopped.
	 */
	public static void play(int id, int loops) {
		if (loops < 0) {
			// The old player of the same kind is closed even while sound is off, so a new request
			// always silences the previous one. musicId is kept, so the music can resume later.
			music = close(music);
			musicId = id;
		} else {
			effect = close(effect);
		}
		if (!enabled) {
			return;
		}
		Player p = null;
		try {
			InputStream in = SoundPlayer.class.getResourceAsStream("/sound/" + id + ".mid");
			if (in == null) {
				return;
			}
			p = Manager.createPlayer(in, "audio/midi");
			p.realize();
			p.prefetch();
			// Loops 0 keeps the default single play, since MMAPI rejects setLoopCount(0).
			if (loops != 0) {
				p.setLoopCount(loops);
			}
			p.start();
		} catch (Throwable e) {
			// On any failure the half-made player is closed and null is stored.
			p = close(p);
		}
		if (loops < 0) {
			music = p;
		} else {
			effect = p;
		}
	}

	/** Stops the music and the effect. */
	public static void stop() {
		music = close(music);
		effect = close(effect);
	}

	private static Player close(Player p) {
		if (p != null) {
			try {
				p.close();
			} catch (Throwable e) {
			}
		}
		return null;
	}
}
