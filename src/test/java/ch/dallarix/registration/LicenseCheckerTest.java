/*
 * Drives the license handler the way App and Register use it, each test on a temporary root
 * holding a modified copy of cfg/base.ifc. The runtime tests check that trial and unlimited types
 * are stored encoded and read back, and that expired, wrongly keyed or malformed types are refused
 * without touching the file. The registration tests check every answer of an unregistered handler
 * without or with a badly signed artifact. The last test follows the license.info file through
 * store, make and update, and decodes a registration key.
 */
package ch.dallarix.registration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dallarix.commons.utils.license.LicenseHandler;
import ch.dallarix.commons.utils.license.LicenseUtils;
import ch.dallarix.commons.utils.security.CryptUtils;
import ch.dallarix.registration.dummy.App;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Properties;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The license handler as App and Register use it, with the desktop flag so failures return false.
 */
class LicenseCheckerTest {

	private static final String KEY = "INTERNAL_SECURITY_KEY_PLACEHOLDER";

	@TempDir
	Path root;

	/**
	 * JUnit creates a new test instance per method, so each test gets its own handler; the desktop
	 * flag makes failures return false instead of exiting.
	 */
	private final LicenseHandler handler = LicenseUtils.createHandler(true);

	/** An App on a copy of cfg/base.ifc whose entries are replaced or added by key=value pairs. */
	private App app(String... entries) throws Exception {
		Path cfg = root.resolve("cfg").resolve("base.ifc");
		Files.createDirectories(cfg.getParent());
		String text = Files.readString(Path.of("cfg", "base.ifc"));
		for( String entry : entries )
			text = text.replaceAll("(?m)^" + entry.substring(0, entry.indexOf('=')) + "=.*$", "") + "\n" + entry;
		Files.writeString(cfg, text);
		App app = new App();
		app.initializeBaseConfig(root.toString());
		return app;
	}

	private static String date(int daysFromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, daysFromToday);
		return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
	}

	@Test
	void trialAndUnlimitedAreWrittenEncodedAndReadBack() throws Exception {
		// A day count as first field becomes "limited" with an expiry that many days from today,
		// and "unlimited" reads back as "limited" with its date kept.
		String[][] cases = { { "14:01.01.2000:" + KEY, "limited:" + date(14) + ":" + KEY },
				{ "unlimited:01.01.2199:" + KEY, "limited:01.01.2199:" + KEY } };
		for( String[] c : cases ) {
			App app = app("rt_type=" + c[0]);
			assertTrue(handler.checkRuntimeLicense(app, app.baseProps, app.baseCfgFile));
			String stored = Files.readString(Path.of(app.baseCfgFile));
			// The stored value must be the encoded form, so the plain type never appears in the
			// file.
			assertFalse(stored.contains("limited:"), stored);

			App again = new App();
			again.initializeBaseConfig(root.toString());
			// A fresh App reads the file again, so this checks the stored form decodes through
			// getRuntimeType, not only the in-memory properties.
			assertEquals(c[1], again.getRuntimeType());
			assertTrue(handler.checkRuntimeLicense(again, again.baseProps, again.baseCfgFile));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "limited:01.01.2020:" + KEY, "unlimited:01.01.2100:" + KEY, "14:01.01.2000:WRONG",
			"14:01.01.2000:", "{bm90IGVuY29kZWQ=}", "x:01.01.2000:" + KEY })
	void expiredWrongOrMalformedRuntimeTypesAreRefused(String rtType) throws Exception {
		App app = app("rt_type=" + rtType);
		// The file is compared before and after to prove a refused type is not rewritten.
		String before = Files.readString(Path.of(app.baseCfgFile));
		assertFalse(handler.checkRuntimeLicense(app, app.baseProps, app.baseCfgFile));
		assertEquals(before, Files.readString(Path.of(app.baseCfgFile)));
	}

	/** A valid Ed25519 point drawn at random: no private key for it is known. */
	private static String randomPublicKey() {
		SecureRandom random = new SecureRandom();
		byte[] key = new byte[32];
		// Draws 32 bytes until they form a valid curve point, because the parameter constructor
		// throws IllegalArgumentException otherwise.
		while( true ) {
			random.nextBytes(key);
			try {
				new Ed25519PublicKeyParameters(key, 0);
				return Base64.getEncoder().encodeToString(key);
			} catch (IllegalArgumentException e) {
				// not a point on the curve, draw again
			}
		}
	}

	private void assertRefused(App app, String state, String[] licenseKey) {
		assertEquals(state, handler.checkRegistration(app));
		assertFalse(handler.isRegistered());
		assertArrayEquals(licenseKey, handler.getLicenseKey(app));
		assertTrue(handler.loadLicenseInfo(app).isEmpty());
		assertFalse(handler.validateLicenseKey(app, licenseKey[0], null, null, null, null, null, null));
		assertFalse(handler.checkOnlineLicense(app));
		assertEquals("undefined", handler.getReason());
		// An unregistered handler reports the startup online state as INIT and still lets startup
		// continue.
		assertArrayEquals(new String[] { "INIT", null }, handler.getStartupOnlineLicState(app));
		assertTrue(handler.checkStartupOnlineLicense(app));
	}

	@Test
	void missingOrBadlySignedArtifactIsRefused() throws Exception {
		// The online checks are expected to fail against this local address.
		App app = app("license_sign_public_key=" + randomPublicKey(), "ap_ls_ad=http://127.0.0.1:9/api",
				"license_public_key=" + Base64.getEncoder().encodeToString(new byte[32]));
		handler.register();
		assertRefused(app, null, new String[] { null, null });

		byte[] signature = new byte[64];
		new SecureRandom().nextBytes(signature);
		String payload = "{\"product\":\"Dummy\",\"reg_version\":\"1.0.0\",\"type_code\":\"STANDARD\",\"lic_id\":\"L1\","
				+ "\"customer\":{\"firstname\":\"Ada\"}}";
		Files.createDirectories(root.resolve("lic"));
		// The signature is random bytes, so it cannot verify against the random public key above.
		Files.writeString(root.resolve("lic").resolve("license.json"), "{\"payload_b64\":\""
				+ Base64.getEncoder().encodeToString(payload.getBytes()) + "\",\"signature_b64\":\""
				+ Base64.getEncoder().encodeToString(signature) + "\"}");
		handler.register();
		// A present but unverifiable artifact gives state INV instead of null, and the license key
		// carries INV as its second entry.
		assertRefused(app, "INV", new String[] { null, "INV" });
		assertFalse(handler.decreaseOnlineLicense(app));
	}

	private Properties licenseInfo(App app) throws Exception {
		Properties props = new Properties();
		try( InputStream in = Files.newInputStream(Path.of(app.getLicensePath(), "license.info")) ) {
			props.load(in);
		}
		return props;
	}

	@Test
	void licenseInfoAndKeyFilesAreWrittenAndUpdated() throws Exception {
		App app = app();
		handler.storeLicenseInfo(app, "Ada", "Lovelace", "London", "Engines", "UK", "ada@example.org");
		assertEquals("Lovelace", licenseInfo(app).getProperty(LicenseHandler.REG_ENTRY_LNAME));

		// Making the key file replaces the stored last name and adds the license id with state
		// INIT.
		handler.makeLicenseKeyFile(app, "Ada", "Byron", "London", "Engines", "UK", "ada@example.org", "L1");
		Properties info = licenseInfo(app);
		assertEquals("Byron", info.getProperty(LicenseHandler.REG_ENTRY_LNAME));
		assertEquals("L1", info.getProperty("registration.license"));
		assertEquals(LicenseHandler.REG_STATE_INIT, info.getProperty("registration.state"));

		// Updating only changes the state; the stored e-mail survives.
		handler.updateLicenseKeyFile(app, "L1", LicenseHandler.REG_STATE_INV);
		info = licenseInfo(app);
		assertEquals(LicenseHandler.REG_STATE_INV, info.getProperty("registration.state"));
		assertEquals("ada@example.org", info.getProperty(LicenseHandler.REG_ENTRY_EMAIL));

		String regKey = handler.createRegKey(app, "Ada", "Byron", "London", "Engines", "UK", "ada@example.org");
		// The registration key is the registration version followed by the six fields, joined by
		// newlines and encoded with the internal key in version 1.
		assertEquals("1.0.0\nAda\nByron\nLondon\nEngines\nUK\nada@example.org", CryptUtils.decode(1, regKey, app, true));
	}
}
