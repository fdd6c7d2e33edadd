/*
 * Base class for console tools: builds the licensed application by reflection from the -Dapp and
 * optional -Drv runtime parameters, and reads validated answers from a reader. A tool such as
 * Register calls getLicensedApplication once during setup and then askField for each prompt.
 */
package ch.dallarix.commons.console;

import ch.dallarix.commons.application.LicensedApplication;
import ch.dallarix.commons.application.RegistrationVersion;
import ch.dallarix.commons.security.SecureApplication;
import ch.dallarix.commons.utils.system.OSUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConsoleTool {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractConsoleTool.class.getName());


	protected AbstractConsoleTool() {
	}

	/**
	 * With both -Dapp and -Drv set, the -Drv class is made through its no-argument constructor and
	 * passed to the -Dapp class's constructor that takes a RegistrationVersion. With only -Dapp,
	 * it falls back to getApplication. Without -Dapp it returns null.
	 */
	public final LicensedApplication getLicensedApplication() {
		String appStr = (String) OSUtils.getRuntimeParameters().get("-Dapp");
		String rvStr  = (String) OSUtils.getRuntimeParameters().get("-Drv");
		if( appStr != null && appStr.length() > 0 ) {
			try {
				Class<?> c = Class.forName(appStr);
				if( rvStr != null && rvStr.length() > 0 ) {
					Class<?> rv = Class.forName (rvStr);
					RegistrationVersion regVersion = (RegistrationVersion) rv.getDeclaredConstructor().newInstance();
					Constructor<?> con = c.getConstructor(RegistrationVersion.class);
				    return (LicensedApplication) con.newInstance(regVersion);
				} else {
					return getApplication();
				}
			} catch (Exception e) {
				LOG.error("Couldn't access secure application '" + appStr + "', quit!", e);
				OSUtils.fatalExit();
				return null;
			}
		}
		return null;
	}
	
	public final SecureApplication getSecureApplication() {
		return getApplication();
	}
	
	/**
	 * Needs a public or accessible no-argument constructor in the -Dapp class; any reflection or
	 * cast failure is logged before fatalExit is called.
	 */
	protected LicensedApplication getApplication() {
		String appStr = (String) OSUtils.getRuntimeParameters().get("-Dapp");
		if( appStr != null && appStr.length() > 0 ) {
			try {
				Class<?> c = Class.forName(appStr);
				return (LicensedApplication) c.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				LOG.error("Couldn't access application '" + appStr + "', quit!", e);
				OSUtils.fatalExit();
				return null;
			}
		} else {
			return null;
		}

	}
	
	protected String askField(String name, BufferedReader reader, boolean allowEmpty) throws IOException {
		return askField(name, reader, 0, allowEmpty);
	}

	protected String askField(String name, BufferedReader reader, int length, boolean allowEmpty) throws IOException {
		String answer = null;
		while( answer == null ) {
			if( length >= 1 ) {
				// strip ANSI color codes to measure the visible length
				String nameWithoutColors = name.replaceAll("\u001b\\[[;\\d]*m", "");
				int len = nameWithoutColors.length();
				// Example: a visible name of 4 characters with length 10 gets 6 spaces, so the
				// colons line up; a name at or over length gets one space.
				int spaces = 0;
				if( len < length )
					spaces = length - len;
				else if( len >= length )
					spaces = 1;
				String filler = "";
				for( int i = 0; i < spaces; i ++ )
					filler = filler + " ";
				System.out.print(name + filler + ": ");
			} else
				System.out.print(name + " : ");
			answer = reader.readLine();
			// End of input ends the prompt loop with an exception instead of looping forever on
			// null.
			if( answer == null )
				throw new EOFException("End of input while asking '" + name + "'");
			if( ! allowEmpty ) {
				if( answer.trim().length() == 0 ) {
					System.out.println(Colors.darkRed("-> Invalid input, try again..."));
					answer = null;
				}
			}
		}
		// Leading and trailing blanks are removed even when empty answers are allowed.
		return answer.trim();
	}
}
