package unnamed;

/**
 * Start-up hook of the menu logo; the logo images are loaded by CGame.loadLogo.
 */
public final class CMenuLogo {
	private CMenuLogo() {
	}

	/**
	 * An empty body: a call has no effect beyond loading the class.
	 */
	public static void init() {
	}
}
