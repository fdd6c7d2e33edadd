package ch.dallarix.commons.security;

/**
 * Interface supplying methods based on a secret key.
 * 
 *
 */
public interface SecureApplication {

	// base interface constants
	static final String SEC_KEY_SEED				= "secret_key_seed"; 
	
	/**
	 * retrieve the internal key of this application
	 * 
	 * @return key
	 */
	public String 				getInternalSecurityKey();

	/**
	 * retrieve the unique key of this application
	 * 
	 * @return key
	 */
	public String 				getUniqueSecurityKey();
	
	/**
	 * returns a passphrase to be used when creating secure data. 
	 * if no passphrase is used, pass a zero-length string like ""
	 * 
	 * @return passphrase
	 */
	public String 				getPassphrase();
	
}
