/*
 * Sample runtime application on BaseApp that reports a fixed title, version, passphrase and
 * internal key, and whose main runs the license steps in order, stopping with exit status 1 when a
 * checked step fails. The steps are the runtime license, registration, the online check and
 * counter decrease, then a start-up state query that invalidates the local key file on INV or on a
 * license-type mismatch.
 */
package ch.dallarix.registration.dummy;

import ch.dallarix.commons.application.BaseApp;
import ch.dallarix.commons.application.RegistrationVersion;
import ch.dallarix.commons.utils.license.LicenseHandler;
import ch.dallarix.commons.utils.license.LicenseUtils;

import java.io.IOException;

public class App extends BaseApp {

	/**
	 * Defaults to RegVersion; only the constructor taking a RegistrationVersion replaces it.
	 */
	private RegistrationVersion regVersion = new RegVersion();
	
	public App () {
		super();
	}
	
	/**
	 * The field initializer runs before this body, so the argument overrides the default; a null
	 * argument makes getRegVersion() return null.
	 */
	public App (RegistrationVersion regVersion) {
		this.regVersion = regVersion;
	}
	
	public App (String[] params) {		
		super(params);
	}	
	
	protected void initialize(String[] params) {
	}

	@Override
	public String getAppVersion() {
		return "1.0.0";
	}

	@Override
	public String getAppTitle() {
		return "Dummy";
	}

	@Override
	public String getPassphrase() {
		return "PASSPHRASE_PLACEHOLDER";
	}

	@Override
	public String getInternalSecurityKey() {
		return "INTERNAL_SECURITY_KEY_PLACEHOLDER";
	}

	@Override
	public RegistrationVersion getRegVersion() {
		return this.regVersion;
	}
	
	/**
	 * Example of a license check implementation for the runtime application. 
	 * 
	 * @param args program arguments
	 */	
	public static void main(String[] args) {
		// Uses the String[] constructor; baseProps and baseCfgFile read below are fields inherited
		// from BaseApp.
		App app = new App(args);
		
		// create the license handler instance (LicenseUtils is a factory class)
		LicenseUtils.createHandler(false);

		// runtime checks first
		boolean rtChecks = false;
		
		// Any exception from the runtime check prints its trace and exits with status 1; a false
		// result exits the same way.
		try {
			rtChecks = LicenseUtils.getHandler().checkRuntimeLicense(app, app.baseProps, app.baseCfgFile);
		} catch (Exception e1) {
			e1.printStackTrace();
			System.err.println("Something went wrong! Exit.");				
			System.exit(1);			
		}
		if (!rtChecks) {
			System.err.println("Runtime license is not ok! Exit.");				
			System.exit(1);			
		} else {
			System.err.println("Runtime license is OK.");
		}
		
		// we can work with 1st level license checks
		LicenseUtils.getHandler().checkRegistration(app);
		
		// The registration state is read from the handler after checkRegistration, so an
		// unregistered app exits before any online call.
		boolean registered = LicenseUtils.getHandler().isRegistered();
		System.out.println("App registered?: " + registered);
		if (!registered) {
			System.err.println("License is not registered! Exit.");
			System.exit(1);			
		}
		
		// check online license and increase available deployment number
		boolean onlineCheck = LicenseUtils.getHandler().checkOnlineLicense(app);
		if (onlineCheck) {
			System.out.println("Online license check successful and online license increased.");
		} else {
			System.err.println("Couldn't call online check!");
			System.err.println("Stopping here! Exit.");
			System.exit(1);			
		}
		
		// retrieve user/developer info
		LicenseUtils.getHandler().loadLicenseInfo(app);
		
		// IOException from the counter decrease is fatal.
		try {
			// example: decrease online license counter on deployment
			LicenseUtils.getHandler().decreaseOnlineLicense(app);
			System.out.println("Online license decreased.");
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("Something went wrong! Exit.");
			System.exit(1);
		}
		
		// do an online 'state' check at application start-up; returns state and license type
		String[] stateInfo = LicenseUtils.getHandler().getStartupOnlineLicState(app);
		// Assumes the returned array has at least two elements: state at index 0, license type at
		// index 1.
		String newState = stateInfo[0];
		String licType = stateInfo[1];
		
		System.out.println("Online check called: STATE -> '" + newState + "', LIC-TYPE -> '" + licType + "'.");
		
		// The messages treat checkOnlineLicense as raising the online counter and this start-up
		// query as leaving it unchanged.
		System.out.println("Online license NOT increased.");
		
		String licKey = LicenseUtils.getHandler().getLicenseKey(app)[0];
		
		// INV: unregister, rewrite the key file with the server state and exit.
		if (newState.equals(LicenseHandler.REG_STATE_INV)) {
			// online license has been invalidated		
			LicenseUtils.getHandler().unregister();			
			LicenseUtils.getHandler().updateLicenseKeyFile(app, licKey, newState);					

			System.err.println("****  Check result: invalid registration, " + app.getAppTitle() + " has been invalidated! ");
			System.err.println("                    This can have many reasons, contact supplier! ****");			
			System.exit(1);
			
		} else if (newState.equals(LicenseHandler.REG_STATE_CHCK)) {
			
			// CHCK: the configured license type must equal the server's; on mismatch the key file
			// is marked INV. Any other state, such as INIT, falls through to success.
			if (!app.getLicType().equals(licType)) {
				// licTypes don't match!
				LicenseUtils.getHandler().unregister();			
				LicenseUtils.getHandler().updateLicenseKeyFile(app, licKey, LicenseHandler.REG_STATE_INV);		
				
				System.err.println("****  Check result: invalid license type,  " + app.getAppTitle() + " has been invalidated! ****");			
				System.exit(1);
			} 
		}
				
		System.out.println("Uff, all good!");
	}		
}
