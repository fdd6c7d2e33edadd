/*
 * Implements LicenseHandler by forwarding each call to one LicenseChecker created in the
 * constructor. All state (registered flag, exit mode, last reason) lives in that checker. The
 * getOnlineLicState overloads map to the activate action and the getStartupOnlineLicState
 * overloads to the validate action, so callers choose between activation and startup validation by
 * which group they call.
 */
package ch.dallarix.registration;

import ch.dallarix.commons.application.LicensedApplication;
import ch.dallarix.commons.utils.license.LicenseHandler;

import java.io.IOException;
import java.util.Properties;

public class DefaultLicenseHandler implements LicenseHandler {

	private LicenseChecker licenseChecker = null;

	public DefaultLicenseHandler() {
		licenseChecker = new LicenseChecker();
	}

	/**
	 * True selects non-fatal failures (methods return false); false makes the checker exit on
	 * failure.
	 */
	public DefaultLicenseHandler(boolean desktopEnv) {
		licenseChecker = new LicenseChecker(desktopEnv);
	}

	@Override
	public void runsOnDesktop(boolean runsOnDesktop) {
		licenseChecker.runsOnDesktop(runsOnDesktop);
	}

	@Override
	public void runsInServerOrConsole(boolean serverOrConsole) {
		licenseChecker.runsInServerOrConsole(serverOrConsole);
	}

	@Override
	public void register() {
		licenseChecker.register();
	}

	@Override
	public boolean isRegistered() {
		return licenseChecker.isRegistered();
	}

	@Override
	public void unregister() {
		licenseChecker.unregister();
	}

	@Override
	public boolean checkRuntimeLicense(LicensedApplication licApp, Properties props, String licPropsFilePathName) throws Exception {
		return licenseChecker.checkRuntimeLicense(licApp, props, licPropsFilePathName);
	}

	@Override
	public String checkRegistration(LicensedApplication licApp) {
		return licenseChecker.checkRegistration(licApp);
	}

	@Override
	public Properties loadLicenseInfo(LicensedApplication licApp) {
		return licenseChecker.loadLicenseInfo(licApp);
	}

	@Override
	public synchronized String[] getLicenseKey(LicensedApplication licApp) {
		return licenseChecker.getLicenseKey(licApp);
	}

	@Override
	public boolean validateLicenseKey(LicensedApplication licApp, String license, String firstname, String lastname, String city, String company, String country, String email) {
		return licenseChecker.validateLicenseKey(licApp, license, firstname, lastname, city, company, country, email);
	}

	@Override
	public void storeLicenseInfo(LicensedApplication licApp, String firstname, String lastname, String city, String company, String country, String email) {
		licenseChecker.storeLicenseInfo(licApp, firstname, lastname, city, company, country, email);
	}

	@Override
	public String createRegKey(LicensedApplication licApp, String firstname, String lastname, String city, String company, String country, String email) {
		return licenseChecker.createRegKey(licApp, firstname, lastname, city, company, country, email);
	}

	@Override
	public void makeLicenseKeyFile(LicensedApplication licApp, String firstname, String lastname, String city, String company, String country, String email, String licKey) {
		licenseChecker.makeLicenseKeyFile(licApp, firstname, lastname, city, company, country, email, licKey);
	}

	@Override
	public void updateLicenseKeyFile(LicensedApplication licApp, String licenseKey, String state) {
		licenseChecker.updateLicenseKeyFile(licApp, licenseKey, state);
	}

	@Override
	public boolean checkOnlineLicense(LicensedApplication licApp) {
		return licenseChecker.checkOnlineLicense(licApp);
	}

	@Override
	public boolean checkStartupOnlineLicense(LicensedApplication licApp) {
		return licenseChecker.checkStartupOnlineLicense(licApp);
	}

	@Override
	public String[] getOnlineLicState(LicensedApplication licApp, String firstname, String lastname, String city, String company, String country, String email) {
		// Performs an online activation; the result array is {status, type code} as produced by
		// the checker.
		return licenseChecker.activateOnlineWithFields(licApp, firstname, lastname, city, company, country, email);
	}

	@Override
	public String[] getOnlineLicState(LicensedApplication licApp, Properties props) {
		// The checker reads the registration.* keys from props before activating.
		return licenseChecker.activateOnlineFromProperties(licApp, props);
	}

	@Override
	public String[] getOnlineLicState(LicensedApplication licApp) {
		return licenseChecker.activateOnline(licApp);
	}

	@Override
	public String[] getStartupOnlineLicState(LicensedApplication licApp, String firstname, String lastname, String city, String company, String country, String email) {
		// Performs an online validation, which the checker uses for startup checks.
		return licenseChecker.validateOnlineWithFields(licApp, firstname, lastname, city, company, country, email);
	}

	@Override
	public String[] getStartupOnlineLicState(LicensedApplication licApp, Properties props) {
		return licenseChecker.validateOnlineFromProperties(licApp, props);
	}

	@Override
	public String[] getStartupOnlineLicState(LicensedApplication licApp) {
		return licenseChecker.validateOnline(licApp);
	}

	@Override
	public boolean decreaseOnlineLicense(LicensedApplication licApp) throws IOException {
		// True only when the server confirms the deactivate call with a valid status.
		return licenseChecker.decreaseOnlineLicense(licApp);
	}

	@Override
	public String getReason() {
		// Returns the reason from the last server reply whose signature verified, or "undefined"
		// when none did.
		return licenseChecker.getReason();
	}
}
