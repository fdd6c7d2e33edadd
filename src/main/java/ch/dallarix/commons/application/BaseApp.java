package ch.dallarix.commons.application;

import ch.dallarix.commons.utils.license.InlineChecks;
import ch.dallarix.commons.utils.security.CryptUtils;
import ch.dallarix.commons.utils.system.OSUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of a licensed application: reads the base configuration 'cfg/base.ifc' below the root
 * path and answers the license getters from it. Title, version, passphrase, internal key and
 * registration version come from the application.
 * 
 */
public abstract class BaseApp implements LicensedApplication {

	private static final Logger LOG = LoggerFactory.getLogger(BaseApp.class.getName());

	public Properties 				baseProps 			= new Properties();
	public String 					baseCfgFile 		= null;

	private String 					licensePath 		= null;
	private boolean 				allowed2ReadEnvData = false;
	private final InlineChecks 		inlineChecks 		= new InlineChecks();

	public BaseApp() {
	}

	/**
	 * Initializes the base configuration below the root path given by the system property
	 * 'ROOTPATH' (default "./"), then the application.
	 * 
	 * @param params program arguments
	 */
	public BaseApp(String[] params) {
		String rootPath = System.getProperty("ROOTPATH");
		if( rootPath == null || rootPath.length() == 0 )
			rootPath = ".".concat(OSUtils.FILE_SEPARATOR);
		try {
			initializeBaseConfig(rootPath);
		} catch (Exception e) {
			LOG.error("Couldn't initialize base configuration below '" + rootPath + "'!", e);
		}
		initialize(params);
	}

	protected abstract void initialize(String[] params);

	@Override
	public void initializeBaseConfig(String rootPath) throws Exception {
		if( ! rootPath.endsWith(OSUtils.FILE_SEPARATOR) )
			rootPath += OSUtils.FILE_SEPARATOR;
		baseCfgFile = rootPath + CONFIG_PATH + BASE_CFG_FILE;
		licensePath = rootPath + LIC_PATH;
		Properties props = new Properties();
		try( InputStream in = new FileInputStream(baseCfgFile) ) {
			props.load(in);
		}
		baseProps = props;
	}

	@Override
	public String getLicType() {
		return baseProps.getProperty(LIC_TYPE_KEY);
	}

	/**
	 * A value in braces is the encoded form that the runtime check writes; it is returned decoded.
	 */
	@Override
	public String getRuntimeType() {
		String rtType = baseProps.getProperty(RT_TYPE_KEY);
		if( rtType != null && rtType.startsWith("{") && rtType.endsWith("}") ) {
			try {
				return CryptUtils.decode(1, rtType.substring(1, rtType.length() - 1), this, true);
			} catch (Exception e) {
				LOG.warn("Couldn't decode the runtime type.", e);
			}
		}
		return rtType;
	}

	@Override
	public String getProductKey() {
		return baseProps.getProperty(PROD_KEY);
	}

	@Override
	public String getPublicKey() {
		return baseProps.getProperty(LICENSE_PUBLIC_KEY);
	}

	@Override
	public String getLicenseSignPublicKey() {
		return baseProps.getProperty(LICENSE_SIGN_PUBLIC_KEY);
	}

	@Override
	public String getLicSrvUrl() {
		return baseProps.getProperty(AP_LS_AD_KEY);
	}

	@Override
	public String getApiKey() {
		return baseProps.getProperty(AP_LS_AK_KEY);
	}

	@Override
	public String getUniqueSecurityKey() {
		return baseProps.getProperty(SEC_KEY_SEED);
	}

	@Override
	public InlineChecks getInlineChecks() {
		return inlineChecks;
	}

	@Override
	public String getLicensePath() {
		return licensePath;
	}

	@Override
	public String getLicenseArtifactFileName() {
		return "license.json";
	}

	@Override
	public String getLicInfoTitle() {
		return getAppTitle();
	}

	@Override
	public boolean isAllowed2ReadEnvData() {
		return allowed2ReadEnvData;
	}

	@Override
	public void setAllowed2ReadEnvData(boolean readEnvData) {
		this.allowed2ReadEnvData = readEnvData;
	}
}
