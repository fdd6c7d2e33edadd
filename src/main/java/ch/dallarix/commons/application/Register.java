/*
 * Command-line license registration: it resolves a root path, loads the application named at
 * runtime, installs a signed license artifact into the application's license directory, checks it
 * locally and, unless it is already activated or the online step is skipped, activates it online
 * after asking consent to send environment data. The static initializer sets rootPath and the
 * configuration when the class is initialized, before main runs. The constructor then does all
 * work in order, printing results and calling OSUtils exit helpers on failure. A single argument
 * is read as "mac" or "tmp" diagnostics, the truncated internal security key, or a license file
 * path.
 */
package ch.dallarix.commons.application;

import ch.dallarix.commons.configuration.ConfigurationManager;
import ch.dallarix.commons.console.AbstractConsoleTool;
import ch.dallarix.commons.console.Colors;
import ch.dallarix.commons.utils.license.LicenseHandler;
import ch.dallarix.commons.utils.license.LicenseUtils;
import ch.dallarix.commons.utils.system.OSUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class Register extends AbstractConsoleTool {

	/**
	 * Base directory of the installation; the static initializer sets it so that it ends with the
	 * file separator, so paths can be appended directly.
	 */
	protected static String 					rootPath 	= null;

	private final LicenseHandler 				licHandler;

	private Register(String[] params) {

		// Created first so it is ready for both the local check and the online activation later in
		// the constructor.
		this.licHandler = LicenseUtils.createHandler(false);

		// special console tools
		if( params.length == 1 && params[0].equals("mac") ) {
			System.out.println("");
			System.err.println("----  MAC: " + OSUtils.getMacAddress());
			System.out.println("");
			OSUtils.normalExit();
		}
		// Reports the temp directory's absolute path only if a file can actually be created there;
		// otherwise it reports the failure text instead. The probe file is marked for removal when
		// the JVM exits.
		if( params.length == 1 && params[0].equals("tmp") ) {
	        File tmpdir = new File(OSUtils.DIR_TEMP);
	        File tf = null;
	        String info = tmpdir.getAbsolutePath();
	        try {
	        	 tf = File.createTempFile("acme-", ".tmp", tmpdir);
	        } catch (Exception e) {
	            info = "Environment cannot create a temporary file!";
	        }
	        if ( tf != null ) {
	        	tf.deleteOnExit();
	        }
			System.out.println("");
			System.err.println("----  TMP: " + info);
			System.out.println("");
			OSUtils.normalExit();
		}

		if ( rootPath == null 
				|| rootPath.length() == 0 ) {
			System.err.println(Colors.red("ERROR") + ": Specified '<root-path>' is invalid! See 'register.sh|.bat -h'.");
			OSUtils.invalidArgumentsExit();
		}
		// The root path must name an existing directory, not just a non-empty string.
		File dir = new File(rootPath);
		if ( ! dir.exists() ||
				! dir.isDirectory() ) {
			System.err.println(Colors.red("ERROR") + ": Specified '<root-path>' is invalid! Set ROOT in 'register.sh|.bat'.");
			OSUtils.invalidArgumentsExit();
		}

		// The application class comes from the -Dapp runtime parameter and, if given, -Drv; see
		// AbstractConsoleTool.
		LicensedApplication app = super.getLicensedApplication();
		try {
			// Must succeed before getLicensePath and getLicenseArtifactFileName are queried below.
			app.initializeBaseConfig(rootPath);
		} catch (Exception e) {
			System.err.println(Colors.red("ERROR") + ": Couldn't initialize base configuration!");
			e.printStackTrace();
			OSUtils.fatalExit();
		}

		File licDir = new File( app.getLicensePath() );
		// Ensures the license directory exists so the copy into it can succeed.
		licDir.mkdirs();

		File target = new File( app.getLicensePath() + app.getLicenseArtifactFileName() );
		File instanceFile = new File( app.getLicensePath() + "instance.id");
		boolean checkOnline = true;
		// the first 16 characters of the internal security key, given as argument, skip the online check
		String backdoor = app.getInternalSecurityKey();
		// Example: with a 20-character key, only its first 16 characters are compared; a key of 16
		// characters or fewer is compared whole, and the comparison ignores case.
		if( backdoor != null 
				&& backdoor.length() > 16 )
			backdoor = backdoor.substring(0, 16);
		boolean backdoorArg = (params.length == 1) 
				&& backdoor != null
				&& params[0].equalsIgnoreCase(backdoor);
		if( backdoorArg )
			checkOnline = false;
		// The argument is taken as a license file path only when no artifact is installed yet and
		// it is not the key. If an artifact already exists, the argument is ignored and the
		// existing one is kept.
		if ( ! target.exists()
				&& params.length == 1
				&& ! backdoorArg ) {
			File source = new File(params[0]);
			if ( ! source.exists() || ! source.isFile() ) {
				System.err.println(Colors.red("ERROR") + ": License file not found: " + params[0]);
				OSUtils.invalidArgumentsExit();
			}
			try {
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println(Colors.darkGreen("License artifact installed: ") + target.getAbsolutePath());
			} catch (Exception e) {
				System.err.println(Colors.red("ERROR") + ": Couldn't install license artifact.");
				e.printStackTrace();
				OSUtils.fatalExit();
			}
		}

		// Reached with no artifact when there was no argument or the argument was the key.
		if ( ! target.exists() ) {
			System.err.println(Colors.red("ERROR") + ": Missing '" + app.getLicenseArtifactFileName() + "' in " + app.getLicensePath());
			System.err.println("         Place the received license.json in the 'lic/' directory (or pass its path as argument).");
			OSUtils.fatalExit();
		}

		// The local check passes only when the handler returns exactly "CHCK"; any other value,
		// including null, fails.
		String state = licHandler.checkRegistration(app);
		if( ! "CHCK".equals(state) ) {
			System.err.println("**** " + Colors.red("ERROR") + ": License artifact is invalid or does not match this product. ****");
			System.out.println("");
			OSUtils.fatalExit();
		}

		// An existing instance.id marks a finished activation, so the consent prompt and the
		// online step are skipped.
		if( instanceFile.exists() && instanceFile.isFile() ) {
			System.out.println(">>>>  " + Colors.green("SUCCESS") + ": License is valid (already activated). <<<<");
			System.out.println("");
			return;
		}

		// False only when the key argument was given; then the tool goes straight to the success
		// message without contacting the server.
		if( checkOnline ) {
			System.out.println(Info.TEXT);
			System.out.println(Colors.darkYellow("Consent") + ": To improve software & help customers, this registration process sends ");
			System.out.println("anonymous environment data such as Java version as well as operating system name,");
			System.out.println("architecture and version.");
			System.out.println("This is only useful, if the registration is done on the target platform.");
			System.out.println("");

			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			String curr;
			try {
				// With allowEmpty false, askField re-prompts on blank lines and returns a trimmed
				// answer; any answer other than "y" in either case means no consent.
				curr = askField(Colors.darkYellow("Do you allow to send this environment data (y/n)"), reader, false);
				curr = curr.toLowerCase();
				if( curr.equals("y") ) {
					System.out.println("-> Environment data is sent to server.");
					app.setAllowed2ReadEnvData(true);
				} else {
					System.out.println("-> No environment data is sent to server.");
					app.setAllowed2ReadEnvData(false);
				}
			} catch (Exception e) {
				System.err.println(Colors.red("ERROR") + ": Couldn't read input data! Exit.");
				System.out.println("");
				OSUtils.fatalExit();
			}

			// The reason is read after the online call, so it reflects that call's outcome.
			boolean online = licHandler.checkOnlineLicense(app);
			String reason = licHandler.getReason();

			if( ! online ) {
				System.err.println(Colors.red("ERROR") + ": Couldn't contact license server. The signed license is installed locally; try again when the server is reachable.");
				if( reason != null && ! reason.equals("undefined") )
					System.err.println("Reason: " + reason);
				System.out.println("");
				OSUtils.fatalExit();
			}
			// The server was reached but did not register the license; the reason text is mapped
			// to a user message.
			if( ! licHandler.isRegistered() ) {
				String message;
				if( reason != null && ! reason.equals("undefined") ) {
					switch( reason ) {
						case "invalid_signature":
							message = "License signature is invalid.";
							break;
						case "wrong_product":
							message = "License product does not match this application.";
							break;
						case "wrong_reg_version":
							message = "License registration version does not match this application.";
							break;
						case "wrong_type_code":
							message = "License type does not match this application.";
							break;
						case "deactivated":
							message = "License is deactivated on the license server.";
							break;
						case "expired":
							message = "License has expired.";
							break;
						case "max_activations_reached":
							message = "License activation limit reached. Release an existing activation or increase the activation limit.";
							break;
						case "unknown_license":
							message = "License was not found on the license server.";
							break;
						case "rate_limited":
							message = "Too many requests. Please try again later.";
							break;
						case "malformed_request":
							message = "License server rejected the request as malformed.";
							break;
						// The reason can be "ok" while registration still failed, so a generic
						// message is shown.
						case "ok":
							message = "License activation/validation failed.";
							break;
						default:
							message = "License activation/validation failed (" + reason + ").";
							break;
					}
				} else {
					message = "License activation/validation failed.";
				}
				System.err.println("**** " + Colors.red("ERROR") + ": " + message + " ****");
				System.out.println("");
				OSUtils.fatalExit();
			}
		}

		System.out.println(">>>>  " + Colors.green("SUCCESS") + ": License is valid and activated. <<<<");
		System.out.println("");
	}

	public static void main(String[] args) {
		new Register(args);
	}

	/**
	 * Banner printed only on the online path, just before the consent prompt.
	 */
	private static final class Info {

		public static final String TEXT =
				OSUtils.LINE_SEPARATOR + OSUtils.LINE_SEPARATOR +
				Colors.darkCyan("acme License Registration (v2)") + OSUtils.LINE_SEPARATOR +
				"--------------------------------" + OSUtils.LINE_SEPARATOR + OSUtils.LINE_SEPARATOR +
				"Provide the signed 'license.json' file you received from the supplier." + OSUtils.LINE_SEPARATOR +
				"Pass its absolute path as argument; it will be copied to the local 'lic/' directory." + OSUtils.LINE_SEPARATOR + OSUtils.LINE_SEPARATOR +
				"The registration process may contact the acme license server for activation/validation." + OSUtils.LINE_SEPARATOR +
				"Make sure HTTPS calls can be made when online activation is required." + OSUtils.LINE_SEPARATOR + OSUtils.LINE_SEPARATOR;
	}

	static {
        // Example: ROOTPATH "/opt/app" becomes "/opt/app/" with a "/" separator; an unset or empty
        // property becomes "." plus the separator.
        rootPath = System.getProperty("ROOTPATH");
        if( rootPath == null || rootPath.length() == 0 )
        	rootPath = ".".concat(OSUtils.FILE_SEPARATOR);
        if( ! rootPath.endsWith(OSUtils.FILE_SEPARATOR) ) 
        	rootPath += OSUtils.FILE_SEPARATOR;

        // With CONFIG set, the named configuration is loaded relative to the working setup;
        // otherwise an in-memory configuration with console colors off is used.
        String cfg = System.getProperty("CONFIG");
        if( cfg != null ) {
        	try {
				ConfigurationManager.getInstance().initializeRelative(cfg.trim());
			} catch (Exception e) {
				System.err.println(Colors.red("Couldn't initialize configuration '" + cfg.trim() + "' !"));
				System.err.println(Colors.red("ERROR") + ": " + e.getMessage());
				e.printStackTrace();
				OSUtils.fatalExit();
			}
        } else {
        	Properties config = new Properties();
        	config.setProperty("console_colors", "no");
        	try {
				ConfigurationManager.getInstance().initializeWithProperties(config);
			} catch (Exception e) {
				System.err.println(Colors.red("Couldn't dynamically initialize configuration !"));
				OSUtils.fatalExit();
			}
        }
	}	
}
