package ch.dallarix.commons.application;

/**
 * Base of registration versions: the key registration version is the registration version, and
 * no salt is used.
 * 
 */
public abstract class AbstractVersion implements RegistrationVersion {

	@Override
	public String getKeyRegistrationVersion() {
		return getRegistrationVersion();
	}

	@Override
	public String getRegistrationSalt() {
		return "";
	}
}
