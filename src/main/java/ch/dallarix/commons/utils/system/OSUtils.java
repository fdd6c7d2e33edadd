package ch.dallarix.commons.utils.system;

import java.lang.management.ManagementFactory;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Operating system constants, environment lookups and exit codes.
 * 
 */
public final class OSUtils {

	public static final String LINE_SEPARATOR 		= System.lineSeparator();
	public static final String FILE_SEPARATOR 		= System.getProperty("file.separator");
	public static final String DIR_TEMP 			= System.getProperty("java.io.tmpdir");

	private static final int EXIT_NORMAL 			= 0;
	private static final int EXIT_ERROR 			= 1;
	private static final int EXIT_INVALID_ARGUMENTS = 2;
	private static final int EXIT_FATAL 			= 3;

	private OSUtils() {
	}

	/**
	 * Hardware address of the first network interface that has one, e.g. "00-1A-2B-3C-4D-5E";
	 * "<UNKNOWN>" when no interface has one.
	 * 
	 * @return MAC address
	 */
	public static String getMacAddress() {
		try {
			for( NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()) ) {
				byte[] mac = ni.getHardwareAddress();
				if( mac == null || mac.length == 0 )
					continue;
				StringBuilder sb = new StringBuilder();
				for( int i = 0; i < mac.length; i++ ) {
					if( i > 0 )
						sb.append('-');
					sb.append(String.format("%02X", mac[i]));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			// fall through to unknown
		}
		return "<UNKNOWN>";
	}

	/**
	 * The JVM's '-D...=...' start arguments, keyed by the part before '=' (e.g. "-Dapp").
	 * 
	 * @return runtime parameters
	 */
	public static Map<String, Object> getRuntimeParameters() {
		Map<String, Object> params = new HashMap<String, Object>();
		for( String arg : ManagementFactory.getRuntimeMXBean().getInputArguments() ) {
			int pos = arg.indexOf('=');
			if( arg.startsWith("-D") && pos > 0 )
				params.put(arg.substring(0, pos), arg.substring(pos + 1));
		}
		return params;
	}

	public static void normalExit() {
		System.exit(EXIT_NORMAL);
	}

	public static void errorExit() {
		System.exit(EXIT_ERROR);
	}

	public static void invalidArgumentsExit() {
		System.exit(EXIT_INVALID_ARGUMENTS);
	}

	public static void fatalExit() {
		System.exit(EXIT_FATAL);
	}
}
