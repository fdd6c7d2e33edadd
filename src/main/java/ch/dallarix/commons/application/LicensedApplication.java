/*
 * Declares what a licensed application must supply to the license code: the configuration keys and
 * file and folder names under which license data is found, plus accessors for title, version,
 * product key, license and runtime type, server URL, API key and public keys. Because it extends
 * SecureApplication, an implementer also supplies the internal and unique security keys and the
 * passphrase. LicenseHandler takes an implementation of this type as the app argument of each of
 * its application-aware methods.
 */
package ch.dallarix.commons.application;

import ch.dallarix.commons.security.SecureApplication;
import ch.dallarix.commons.utils.license.InlineChecks;

/**
 * Interface defining methodes for an application requiring license key support.
 * 
 */
public interface LicensedApplication extends SecureApplication {
	// cfg key constants
	static final String INLINE_CHECKS_KEY			= "ic";	
	static final String LIC_TYPE_KEY 				= "lc_type";
	static final String RT_TYPE_KEY 				= "rt_type";
	static final String PROD_KEY	 				= "prod_key";
	static final String LICENSE_PUBLIC_KEY			= "license_public_key";
	static final String LICENSE_SIGN_PUBLIC_KEY		= "license_sign_public_key";
	static final String AP_LS_AD_KEY				= "ap_ls_ad";
	static final String AP_LS_AK_KEY				= "ap_ls_ak";
	
	static final String FILE_REG_SOURCE 			= "registration.tmp";
	static final String LIC_INFO_FILE 				= "license.info";
	
	/**
	 * Both folder names end in a slash, so a file name can be appended directly, e.g. "lic/" +
	 * "license.info" gives "lic/license.info".
	 */
	static final String LIC_PATH 					= "lic/";
	static final String CONFIG_PATH					= "cfg/";
	static final String CONFIG_DEFAULT_FILE 		= "app.cfg";
	/**
	 * Same value as LicenseHandler.BASE_CFG, and LIC_PATH here equals LicenseHandler.LIC_PATH;
	 * change them together.
	 */
	static final String BASE_CFG_FILE 				= "base.ifc";
	static final String BASE_CFG_JAR 				= "base.jar";
	
	/**
	 * Holds the ten digits, both 26-letter alphabets and punctuation; the "\\" in the literal is a
	 * single backslash character.
	 */
	static final String LIC_CHARS 					= "!?#$&+-0123456789.,:;@()[]{}/|\\_~"
														+"ABCDEFGHIJKLMNOPQRSTUVWXYZ"
														+"abcdefghijklmnopqrstuvwxyz";
	
	public void 				initializeBaseConfig(String params) throws Exception;
	public RegistrationVersion 	getRegVersion();
	public String 				getAppTitle();
	public String 				getAppVersion();
	
	public String 				getProductKey();
	public String 				getLicInfoTitle();
	
	public boolean				isAllowed2ReadEnvData();
	public void					setAllowed2ReadEnvData(boolean readEnvData);
	
	public String 				getRuntimeType();
	
	public String 				getLicType();
	public InlineChecks 		getInlineChecks();
	
	public String 				getLicSrvUrl();
	public String 				getApiKey();

	public String 				getPublicKey();
	
	/**
	 * Base64 Ed25519 key that verifies the signed license artifact and the server's replies.
	 */
	public String				getLicenseSignPublicKey();
	
	public String				getLicensePath();
	public String				getLicenseArtifactFileName();
}
