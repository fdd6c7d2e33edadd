/*
 * Supplies registration version strings plus a registration key and salt, obtained through
 * LicensedApplication.getRegVersion().
 */
package ch.dallarix.commons.application;

/**
 * registration/licence key version methods.
 * 
 *
 */
public interface RegistrationVersion {
	public String 	getKeyRegistrationVersion();
	
	public String 	getRegistrationVersion();
	
	public String 	getRegistrationKey();
	
	public String 	getRegistrationSalt();
}
