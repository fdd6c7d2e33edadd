package ch.dallarix.commons.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the tool configuration (a properties file or given properties).
 * 
 */
public final class ConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	private Properties properties = new Properties();

	private ConfigurationManager() {
	}

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads the properties file, relative to the working directory.
	 * 
	 * @param file path of the configuration file
	 * @throws IOException if the file can't be read
	 */
	public void initializeRelative(String file) throws IOException {
		Properties props = new Properties();
		try( InputStream in = new FileInputStream(file) ) {
			props.load(in);
		}
		properties = props;
	}

	public void initializeWithProperties(Properties props) {
		properties = props;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
