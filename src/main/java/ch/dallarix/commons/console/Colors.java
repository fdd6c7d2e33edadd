/*
 * Wraps text in ANSI escape sequences for bold or dark colors, each ending with the reset sequence
 * so later output is uncolored, unless the shared configuration turns colors off.
 */
package ch.dallarix.commons.console;

import ch.dallarix.commons.configuration.ConfigurationManager;

/**
 * ANSI console colors; text stays plain when the configuration sets 'console_colors' to 'no'.
 * 
 */
public final class Colors {

	private static final String RESET 		= "\u001b[0m";

	private Colors() {
	}

	public static String red(String text) {
		return color("\u001b[1;31m", text);
	}

	public static String darkRed(String text) {
		return color("\u001b[31m", text);
	}

	public static String green(String text) {
		return color("\u001b[1;32m", text);
	}

	public static String darkGreen(String text) {
		return color("\u001b[32m", text);
	}

	public static String darkYellow(String text) {
		return color("\u001b[33m", text);
	}

	public static String darkCyan(String text) {
		return color("\u001b[36m", text);
	}

	private static String color(String code, String text) {
		// The setting is read on every call, so a configuration loaded later takes effect at once;
		// a missing key gives null, which is not "no", so colors stay on.
		if( "no".equalsIgnoreCase(ConfigurationManager.getInstance().getProperty("console_colors")) )
			return text;
		return code + text + RESET;
	}
}
