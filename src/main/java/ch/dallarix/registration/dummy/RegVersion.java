package ch.dallarix.registration.dummy;

import ch.dallarix.commons.application.AbstractVersion;

/**
 * App uses this by default. Only the version and key are overridden here, and the other
 * RegistrationVersion methods come from AbstractVersion.
 */
public class RegVersion extends AbstractVersion {
	
	/**
	 * before checking regKey (self) or licKey (developer), there
	 * must be at least the following value (accordingly to current
	 * setup). This value must be set accordingly to setups used for
	 * licKey/regKey creation.
	 * 
	 * @return String
	 */
	@Override
	public String getRegistrationVersion() {
		return "1.0.0";
	}

	@Override
	public String getRegistrationKey() {
		return "REGISTRATION_KEY_PLACEHOLDER";
	}
}
