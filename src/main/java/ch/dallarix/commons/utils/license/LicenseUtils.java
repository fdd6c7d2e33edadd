package ch.dallarix.commons.utils.license;

import ch.dallarix.registration.DefaultLicenseHandler;

/**
 * Factory of the license handler; keeps the handler it created last.
 * 
 */
public final class LicenseUtils {

	private static LicenseHandler 		handler 	= null;

	private LicenseUtils() {
	}

	/**
	 * Creates the default license handler.
	 * 
	 * @param desktopEnv true keeps failures non-fatal, false makes the checks exit on failure
	 * @return the new handler
	 */
	public static LicenseHandler createHandler(boolean desktopEnv) {
		handler = new DefaultLicenseHandler(desktopEnv);
		return handler;
	}

	public static LicenseHandler getHandler() {
		return handler;
	}
}
