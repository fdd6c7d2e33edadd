/*
 * Contract for the license workflow an application drives: setting the run mode, checking the
 * runtime license against base properties, tracking registration state, creating, validating and
 * storing license keys and registrant details, and querying or adjusting an online license count.
 * Registrant details always travel as six strings in the order firstname, lastname, city, company,
 * country, email, matching the REG_ENTRY_* keys. The dummy App shows the call order:
 * checkRuntimeLicense, checkRegistration then isRegistered, checkOnlineLicense, loadLicenseInfo,
 * decreaseOnlineLicense, getStartupOnlineLicState, then getLicenseKey and updateLicenseKeyFile
 * when the state is bad.
 */
package ch.dallarix.commons.utils.license;

import ch.dallarix.commons.application.LicensedApplication;

import java.io.IOException;
import java.util.Properties;

/**
 * Interface to handling of a license.
 * 
 */
public interface LicenseHandler {

	/**
	 * Equal to LicensedApplication.BASE_CFG_FILE and LIC_PATH there; keep both interfaces in step.
	 */
	static final String BASE_CFG 					= "base.ifc";

	static final String LIC_PATH 					= "lic/";
	
	/**
	 * App compares the state returned by getStartupOnlineLicState with INV and CHCK, and passes
	 * INV to updateLicenseKeyFile to mark the stored key as invalidated.
	 */
	static final String REG_STATE_INIT 				= "INIT";
	static final String REG_STATE_INV 				= "INV";
	static final String REG_STATE_CHCK 				= "CHCK";
	/**
	 * Property keys for the registrant fields, declared in the same order as the six detail
	 * parameters below.
	 */
	static final String REG_ENTRY_FNAME 			= "registration.firstname";
	static final String REG_ENTRY_LNAME 			= "registration.lastname";
	static final String REG_ENTRY_CITY 				= "registration.city";
	static final String REG_ENTRY_COMP 				= "registration.company";
	static final String REG_ENTRY_COUNTRY 			= "registration.country";
	static final String REG_ENTRY_EMAIL 			= "registration.email";
	
	void 								runsOnDesktop(boolean run_desktop);
	void 								runsInServerOrConsole(boolean run_server_console);
	void 								register();
	void 								unregister();	
	boolean 							isRegistered();	
	
	boolean 							checkRuntimeLicense(final LicensedApplication app, final Properties baseprops, final String baseCfgFile) throws Exception;
	
	/**
	 * App ignores the returned string and calls isRegistered() afterwards to read the outcome.
	 */
	String 								checkRegistration(final LicensedApplication app);
	/**
	 * App takes element 0 of the returned array as the license key.
	 */
	String[] 							getLicenseKey(final LicensedApplication app);
	boolean 							validateLicenseKey(final LicensedApplication app, final String license, final String firstname, final String lastname, final String city, final String company, final String country, final String email);
	Properties 							loadLicenseInfo(final LicensedApplication app);
	void 								storeLicenseInfo(final LicensedApplication app, final String firstname, final String lastname, final String city, final String company, final String country, final String email);
	
	String 								createRegKey(final LicensedApplication app, final String firstname, final String lastname, final String city, final String company, final String country, final String email);
	void 								makeLicenseKeyFile(final LicensedApplication app, final String firstname, final String lastname, final String city, final String company, final String country, final String email, final String licKey);
	void 								updateLicenseKeyFile(final LicensedApplication app, final String licenseKey, String state);
	
	// online registration check
	boolean 							checkOnlineLicense(final LicensedApplication app);
	boolean 							checkStartupOnlineLicense(final LicensedApplication app);
	/**
	 * The three overloads of each query accept explicit details, a Properties store, or only the
	 * app; App reads element 0 as the state and element 1 as the license type.
	 */
	String[] 							getOnlineLicState(final LicensedApplication app, final String firstname, final String lastname, final String city, final String company, final String country, final String email);
	String[] 							getOnlineLicState(final LicensedApplication app, final Properties store);
	String[] 							getOnlineLicState(final LicensedApplication app);
	String[] 							getStartupOnlineLicState(final LicensedApplication app, final String firstname, final String lastname, final String city, final String company, final String country, final String email);
	String[] 							getStartupOnlineLicState(final LicensedApplication app, final Properties store);
	String[] 							getStartupOnlineLicState(final LicensedApplication app);
	/**
	 * App treats the IOException as fatal and exits.
	 */
	boolean 							decreaseOnlineLicense(final LicensedApplication app) throws IOException;	
	
	String 								getReason();
}
