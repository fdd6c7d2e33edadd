/*
 * Decides whether an application may run, using three checks. The first is an offline runtime-type
 * string check that can turn a trial into a dated "limited" entry in a properties file. The second
 * is a local Ed25519-signed JSON artifact whose product, registration version and type code must
 * match the application. The third is an online call that seals a request with SealedBoxEncryptor,
 * posts it and verifies the server's Ed25519-signed reply. State shared across calls: the
 * registered flag, the exitOnFailure mode and the last server reason. Status strings are "CHCK"
 * for valid, "INV" for invalid and "INIT" when the online call reaches no verdict.
 */
package ch.dallarix.registration;

import ch.dallarix.commons.application.LicensedApplication;
import ch.dallarix.commons.utils.security.CryptUtils;
import ch.dallarix.commons.utils.system.OSUtils;
import ch.dallarix.commons.utils.web.RESTUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseChecker {

    protected static final Logger LOG = LoggerFactory.getLogger(LicenseChecker.class.getName());

    /**
     * Used for the connect, connection-request and socket timeouts of every server call, so each
     * phase may wait up to 30 seconds.
     */
    private static final int REQUEST_TIMEOUT_MS = 30_000;

    /**
     * The only expiry date an "unlimited" runtime type may carry; the same date is written back
     * under the "limited" keyword.
     */
    private static final String UNLIMITED_DATE = "01.01.2199";

    /**
     * Keys of the license key and its state in the license info file, beside the registration.*
     * fields.
     */
    private static final String REG_ENTRY_LICENSE = "registration.license";
    private static final String REG_ENTRY_STATE = "registration.state";

    /**
     * Set by checkRegistration, checkOnlineLicense, register and unregister, and read only through
     * isRegistered; no check method consults it.
     */
    private boolean registered = false;

    /**
     * When true, failures in checkRuntimeLicense call an OSUtils exit method instead of returning
     * false; defaults to false, which is the desktop behaviour.
     */
    private boolean exitOnFailure = false;

    /**
     * Reset to "undefined" at the start of every server call and replaced by the server's "reason"
     * field only after a reply whose signature verified; null until the first call.
     */
    private String reason = null;


    public LicenseChecker() {
    }

    /**
     * Passing true keeps failures non-fatal (methods return false); false makes them exit.
     */
    public LicenseChecker(boolean desktopEnv) {
        exitOnFailure = !desktopEnv;
    }

    public void runsOnDesktop(boolean runsOnDesktop) {
        exitOnFailure = !runsOnDesktop;
    }

    /**
     * Has the same effect as runsOnDesktop with the opposite argument; whichever of the two is
     * called last decides the mode.
     */
    public void runsInServerOrConsole(boolean serverOrConsole) {
        exitOnFailure = serverOrConsole;
    }

    public void register() {
        registered = true;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void unregister() {
        registered = false;
    }

    /**
     * Expects the runtime type as "vs:dd.MM.yyyy:key" with exactly three parts and the third equal
     * to the application's internal security key. vs is a number of trial days, "limited" or
     * "unlimited". Returns true when the checks pass or when no branch applies. For example, a
     * numeric vs with a date still in the future matches no branch and returns true without
     * writing anything. Every failure logs a tagged message and then either exits or returns
     * false, depending on exitOnFailure.
     */
    public boolean checkRuntimeLicense(final LicensedApplication licApp,
            Properties props, String licPropsFilePathName) throws Exception {

        final String myVar = licApp.getRuntimeType();
        final String appTitle = licApp.getAppTitle();
        final String key = licApp.getInternalSecurityKey();

        String[] parts = null;
        String vs = null;
        Date myDate = null;
        Date nDate = null;
        FileOutputStream fos = null;

        try {
            if (myVar.contains(":")) {
                parts = myVar.split(":");

                final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

                // String.split drops trailing empty strings, so "14:01.01.2000:" yields two parts
                // and fails here rather than at the key comparison.
                if (parts.length != 3) {
                    LOG.error("****  Your license of {} is invalid! Quit. [RT1] ****", appTitle);
                    if (exitOnFailure)
                        OSUtils.fatalExit();
                    else
                        return false;
                }

                vs = parts[0];
                // A date that does not parse throws ParseException, which the outer catch reports
                // as RTX.
                myDate = sdf.parse(parts[1]);

                if (!parts[2].equals(key)) {
                    LOG.error("****  Your license of {} is invalid! Quit. [RT2] ****", appTitle);
                    if (exitOnFailure)
                        OSUtils.fatalExit();
                    else
                        return false;
                }

                nDate = new Date();

                // Trial conversion only happens once the stored date has passed and vs is not a
                // keyword. Example: "14:<past date>:K" gives an expiry of today plus 14 days,
                // stored as the encoded "limited:<that date>:K" wrapped in braces under rt_type. A
                // non-numeric vs makes parseInt throw and ends in RTX.
                if (myDate.compareTo(nDate) < 0 && !vs.equals("limited") && !vs.equals("unlimited")) { // trial usage
                    final int trialdays = Integer.parseInt(vs);
                    Calendar c = Calendar.getInstance();
                    c.setTime(nDate);
                    c.add(Calendar.DAY_OF_YEAR, trialdays);
                    myDate = c.getTime();

                    // Opening the stream truncates the properties file before store writes it; the
                    // stream is closed in finally.
                    fos = new FileOutputStream(licPropsFilePathName);
                    props.setProperty("rt_type",
                            "{" + CryptUtils.encode(1, "limited:" + sdf.format(myDate) + ":" + key, licApp, true) + "}");
                    props.store(fos, "Modified: " + sdf.format(nDate));
                } else if (vs.equals("limited")) { // do we have time left ?
                    // The parsed date is midnight at the start of its day, so a limited license
                    // counts as expired from the first moment of its own stated date.
                    if (!(myDate.compareTo(nDate) >= 0)) {
                        LOG.error("****  Your TRIAL version of {} has been expired! Quit. [RT3] ****", appTitle);
                        if (exitOnFailure)
                            OSUtils.errorExit();
                        else
                            return false;
                    }
                } else if (vs.equals("unlimited")) { // unlimited license must carry the lock date
                    final SimpleDateFormat lockDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                    final Date tempDate = lockDateFormat.parse(UNLIMITED_DATE); // that is the lock date 01.01.2199
                    // The date must equal the lock date exactly; any other date with "unlimited"
                    // is rejected as RT4.
                    if (tempDate.compareTo(myDate) != 0) {
                        LOG.error("****  Your license of {} is invalid! Quit. [RT4] ****", appTitle);
                        if (exitOnFailure) {
                            OSUtils.fatalExit();
                            return true;
                        } else
                            return false;
                    }
                    // The unlimited license is re-stored in the "limited" form with the lock date,
                    // so it passes the limited expiry test from then on.
                    fos = new FileOutputStream(licPropsFilePathName);
                    props.setProperty("rt_type",
                            "{" + CryptUtils.encode(1, "limited:01.01.2199:" + key, licApp, true) + "}");
                    props.store(fos, "Modified: " + sdf.format(nDate));
                }
            } else {
                LOG.error("****  Your license of {} is invalid! Quit. [RT5] ****", appTitle);
                if (exitOnFailure)
                    OSUtils.fatalExit();
                else
                    return false;
            }
        } catch (Exception e) {
            // Catches parse, number, encoding and file errors alike, so any of them is reported as
            // an invalid license (RTX).
            LOG.error("****  Your license of {} is invalid! Quit. [RTX] ****", appTitle);
            e.printStackTrace();
            if (exitOnFailure)
                OSUtils.fatalExit();
            else
                return false;
        } finally {
            // Close errors are swallowed so they cannot change the result already decided above.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                }
            }
        }

        return true;
    }

    /**
     * <p>
     * Checks the signed license artifact in the license path.
     * </p>
     * <p>
     * Returns one of:
     * <ul>
     * <li>CHCK = valid / registered</li>
     * <li>INV = invalid</li>
     * <li>null = No artifact found (= Demo)</li>
     * </ul>
     * </p>
     **/
    public String checkRegistration(final LicensedApplication licApp) {
        JSONObject payload = readLicenseArtifact(licApp);
        if (payload == null) {
            registered = false;
            return null;
        }
        JSONObject verified = verifyLicenseArtifact(licApp, payload);
        if (verified == null) {
            registered = false;
            return "INV";
        }

        // minimal binding checks (product/version/type)
        String product = verified.optString("product", "");
        String regVer = verified.optString("reg_version", "");
        String typeCode = verified.optString("type_code", "");
        // All three values must match exactly; a field missing from the payload is compared as the
        // empty default and makes the check fail whenever the application's value differs.
        if (product.equals(licApp.getAppTitle()) && regVer.equals(licApp.getRegVersion().getRegistrationVersion())
                && typeCode.equals(licApp.getLicType())) {
            registered = true;
            return "CHCK";
        }
        registered = false;
        return "INV";
    }

    /**
     *
     * <p>
     * Returns license id and status, e.g.
     * </p>
     * <p>
     * <code>(id,[CHCK|INV])</code>
     * </p>
     *
     * @param licApp - licensed application info
     * @return license key and status: [0]=key, [1]=status
     */
    public synchronized String[] getLicenseKey(final LicensedApplication licApp) {
        // Only the signature is checked here; product, version and type are not compared as they
        // are in checkRegistration. Returns {null,null} without an artifact, {null,"INV"} on a bad
        // signature, otherwise the lic_id (or "v2") with "CHCK".
        JSONObject payload = readLicenseArtifact(licApp);
        if (payload == null)
            return new String[] { null, null };
        JSONObject verified = verifyLicenseArtifact(licApp, payload);
        if (verified == null)
            return new String[] { null, "INV" };
        // use the payload's lic_id if available, else "v2"
        String jti = verified.optString("lic_id", "v2");
        return new String[] { jti, "CHCK" };
    }

    private java.nio.file.Path getLicenseArtifactPath(LicensedApplication licApp) {
        // The directory and file name are joined by plain string concatenation, so getLicensePath
        // must already end with a separator.
        return FileSystems.getDefault().getPath(licApp.getLicensePath() + licApp.getLicenseArtifactFileName());
    }

    private java.nio.file.Path getInstanceIdPath(LicensedApplication licApp) {
        // kept next to the license artifact
        return FileSystems.getDefault().getPath(licApp.getLicensePath() + "instance.id");
    }

    /**
     * Returns null when the file is missing or contains only whitespace; read errors propagate as
     * IOException to callLicenseServer, whose catch turns them into INIT.
     */
    private String readInstanceId(LicensedApplication licApp) throws IOException {
        java.nio.file.Path p = getInstanceIdPath(licApp);
        if (Files.exists(p)) {
            String id = Files.readString(p, StandardCharsets.UTF_8).trim();
            return id.isEmpty() ? null : id;
        }
        return null;
    }

    private void writeInstanceId(LicensedApplication licApp, String instanceId) throws IOException {
        java.nio.file.Path p = getInstanceIdPath(licApp);
        // Creates the license directory if needed; an existing id file is overwritten.
        Files.createDirectories(p.getParent());
        Files.writeString(p, instanceId, StandardCharsets.UTF_8);
    }

    public Properties loadLicenseInfo(final LicensedApplication licApp) {
        // if we can verify the artifact we can show basic fields;
        // otherwise return empty properties.
        Properties props = new Properties();
        try {
            JSONObject payload = readLicenseArtifact(licApp);
            // A missing artifact gives a null payload, which verifyLicenseArtifact turns into
            // null, so both cases return empty properties.
            JSONObject verified = verifyLicenseArtifact(licApp, payload);
            if (verified == null)
                return props;

            // we may have optional payload hints
            JSONObject customer = verified.optJSONObject("customer");
            putLicenseField(props, "registration.firstname", customer, verified, "firstname");
            putLicenseField(props, "registration.lastname", customer, verified, "lastname");
            putLicenseField(props, "registration.company", customer, verified, "company");
            putLicenseField(props, "registration.city", customer, verified, "city");
            putLicenseField(props, "registration.country", customer, verified, "country");
            putLicenseField(props, "registration.email", customer, verified, "email");
        } catch (Exception e) {
            LOG.warn("Could not load license info.", e);
        }
        return props;
    }

    /**
     * Prefers the value in the nested customer object and falls back to the top-level payload
     * field. Blank values are never stored. Example: customer city " " and payload city "X" store
     * "X"; both blank leave the key absent.
     */
    private static void putLicenseField(Properties props, String propKey,
            JSONObject customer, JSONObject attributes, String fieldName) {
        String val = null;
        if (customer != null)
            val = customer.optString(fieldName, null);
        if ((val == null || val.isBlank()) && attributes != null)
            val = attributes.optString(fieldName, null);
        if (val != null && !val.isBlank())
            props.setProperty(propKey, val);
    }

    /**
     * Stores the registration fields in the license info file; a key and state already stored
     * there are kept.
     */
    public void storeLicenseInfo(final LicensedApplication licApp, final String fn, final String ln,
            final String c, final String pc, final String ct, final String em) {
        updateLicenseInfoFile(licApp, registrationEntries(fn, ln, c, pc, ct, em, null, null));
    }

    /**
     * Stores the registration fields with the license key and the state INIT.
     */
    public void makeLicenseKeyFile(final LicensedApplication licApp, final String fn, final String ln,
            final String c, final String pc, final String ct, final String em, final String licKey) {
        updateLicenseInfoFile(licApp, registrationEntries(fn, ln, c, pc, ct, em, licKey, "INIT"));
    }

    private static String[][] registrationEntries(final String fn, final String ln, final String c,
            final String pc, final String ct, final String em, final String licKey, final String state) {
        return new String[][] { { "registration.firstname", fn }, { "registration.lastname", ln },
                { "registration.city", c }, { "registration.company", pc }, { "registration.country", ct },
                { "registration.email", em }, { REG_ENTRY_LICENSE, licKey }, { REG_ENTRY_STATE, state } };
    }

    public void updateLicenseKeyFile(final LicensedApplication licApp, final String licenseKey, String state) {
        updateLicenseInfoFile(licApp, new String[][] { { REG_ENTRY_LICENSE, licenseKey }, { REG_ENTRY_STATE, state } });
    }

    /**
     * Loads the license info file (none yet gives empty properties), sets the given entries and
     * stores it again, creating the license directory. Entries with a null value are left as they
     * are.
     */
    private void updateLicenseInfoFile(final LicensedApplication licApp, final String[][] entries) {
        Path p = FileSystems.getDefault().getPath(licApp.getLicensePath() + LicensedApplication.LIC_INFO_FILE);
        Properties props = new Properties();
        try {
            if (Files.exists(p)) {
                try (InputStream in = Files.newInputStream(p)) {
                    props.load(in);
                }
            }
            for (String[] entry : entries) {
                if (entry[1] != null)
                    props.setProperty(entry[0], entry[1]);
            }
            Files.createDirectories(p.toAbsolutePath().getParent());
            try (OutputStream out = Files.newOutputStream(p)) {
                props.store(out, licApp.getLicInfoTitle());
            }
        } catch (IOException e) {
            LOG.error("Could not store license info.", e);
        }
    }

    /**
     * The registration key a customer sends to the supplier: the key registration version and the
     * fields, one per line, encoded with the application's internal key. It grants nothing; null
     * when it cannot be encoded.
     */
    public String createRegKey(final LicensedApplication licApp, final String fn, final String ln,
            final String c, final String pc, final String ct, final String em) {
        try {
            String text = String.join("\n", licApp.getRegVersion().getKeyRegistrationVersion(), fn, ln, c, pc, ct, em);
            return CryptUtils.encode(1, text, licApp, true);
        } catch (Exception e) {
            LOG.error("Could not create registration key.", e);
            return null;
        }
    }

    /**
     * True only when the signed artifact verifies, its license id equals the given license and
     * each given field equals the one in the artifact.
     */
    public boolean validateLicenseKey(final LicensedApplication licApp, final String license, final String fn,
            final String ln, final String c, final String pc, final String ct, final String em) {
        String[] key = getLicenseKey(licApp);
        if (key[0] == null || !key[0].equals(license))
            return false;
        Properties info = loadLicenseInfo(licApp);
        return Objects.equals(fn, info.getProperty("registration.firstname"))
                && Objects.equals(ln, info.getProperty("registration.lastname"))
                && Objects.equals(c, info.getProperty("registration.city"))
                && Objects.equals(pc, info.getProperty("registration.company"))
                && Objects.equals(ct, info.getProperty("registration.country"))
                && Objects.equals(em, info.getProperty("registration.email"));
    }

    /**
     * A missing file returns null silently; an unreadable file or non-JSON content is logged and
     * also returns null, so callers cannot tell the two apart.
     */
    private JSONObject readLicenseArtifact(final LicensedApplication licApp) {
        try {
            java.nio.file.Path artifact = getLicenseArtifactPath(licApp);
            if (!Files.exists(artifact))
                return null;

            String data = Files.readString(artifact, StandardCharsets.UTF_8);
            return new JSONObject(data);
        } catch (Exception e) {
            LOG.warn("Could not load license artifact.", e);
            return null;
        }
    }

    /**
     * Returns {status, typeCode}. The result is {"CHCK", type code} only for a signature-verified
     * "valid" reply. It is {"INV", null} for a local binding mismatch or any other server status.
     * It is {"INIT", null} for a missing or unverifiable artifact, a missing URL or key, a missing
     * or bad reply signature, or any exception.
     */
    private String[] callLicenseServer(LicensedApplication licApp, String action, boolean tumblemode) {
        try {
            reason = "undefined";

            // we need a license
            JSONObject payload = readLicenseArtifact(licApp);
            JSONObject signed = verifyLicenseArtifact(licApp, payload);
            if (payload == null || signed == null)
                return new String[] { "INIT", null };
            // verify license, which is requiered to send to the server for validation
            String product = signed.optString("product", "");
            String regVer = signed.optString("reg_version", "");
            String typeCode = signed.optString("type_code", "");
            if (product.equals(licApp.getAppTitle()) &&
                    regVer.equals(licApp.getRegVersion().getRegistrationVersion()) &&
                    typeCode.equals(licApp.getLicType())) {
                // OK, proceed execution
            } else {
                return new String[] { "INV", null };
            }

            // ---- v2 secure envelope call ----
            final String licSrvUrl = licApp.getLicSrvUrl();
            if (licSrvUrl == null || licSrvUrl.isBlank())
                return new String[] { "INIT", null };
            // Rewrites an endpoint URL to the requested action, or appends it to a base URL. For
            // example, ".../licenses/check" with "validate" becomes ".../licenses/validate", and a
            // base "X/api//" has its trailing slashes stripped to become
            // "X/api/licenses/validate".
            final String url = licSrvUrl
                    .replace("/licenses/securecheck", "/licenses/" + action)
                    .replace("/licenses/check", "/licenses/" + action);
            // If someone configured the base URL, append endpoint.
            final String urlFinal = url.contains("/licenses/" + action) ? url
                    : url.replaceAll("/+$", "") + "/licenses/" + action;

            // We include original license payload for binding verification on the server.
            Map<String, Object> req = new LinkedHashMap<>();
            req.put("action", action);
            req.put("product", licApp.getAppTitle());
            req.put("app_version", licApp.getAppVersion());
            req.put("reg_version", licApp.getRegVersion().getRegistrationVersion());
            req.put("type_code", licApp.getLicType());

            // Without a stored id, a fresh random UUID is sent on every call until a "valid"
            // activate or validate reply persists it; deactivate never persists one.
            boolean needPersistInstanceId = false;
            String instanceId = readInstanceId(licApp);
            if (instanceId == null || instanceId.isEmpty()) {
                instanceId = UUID.randomUUID().toString();
                needPersistInstanceId = true;
            }
            req.put("instance_id", instanceId);
            // Sends the whole artifact (encoded payload and signature) so the server can verify it
            // again.
            req.put("license", payload.toMap());

            // Host details are added only when the application allows reading environment data.
            if (licApp.isAllowed2ReadEnvData()) {
                Map<String, String> env = new LinkedHashMap<>();
                env.put("os_arch", System.getProperty("os.arch"));
                env.put("os_name", System.getProperty("os.name"));
                env.put("os_version", System.getProperty("os.version"));
                env.put("java_vm_name", System.getProperty("java.vm.name"));
                env.put("java_vm_vendor", System.getProperty("java.vm.vendor"));
                env.put("java_version", System.getProperty("java.version"));
                env.put("mac_address", OSUtils.getMacAddress());
                try {
                    env.put("host_name", InetAddress.getLocalHost().getHostName());
                } catch (Exception e) {
                    env.put("host_name", "<UNKNOWN>");
                }
                req.put("env", env);
            }

            // seal request as additional conf
            String inner = new JSONObject(req).toString();
            final String publicKey = licApp.getPublicKey();
            if (publicKey == null || publicKey.isBlank())
                return new String[] { "INIT", null };
            // The server key must decode to exactly 32 bytes, or seal2 throws and the outer catch
            // returns INIT.
            byte[] encrypted = SealedBoxEncryptor.seal2(inner.getBytes(StandardCharsets.UTF_8),
                    Base64.getDecoder().decode(publicKey.trim()));
            Map<String, Object> req2 = new LinkedHashMap<>();
            req2.put("payload", Base64.getEncoder().encodeToString(encrypted));

            // post request
            HttpPost post = RESTUtils.createJSONPost(urlFinal);
            post.setEntity(RESTUtils.createJSONStringEntity(new JSONObject(req2).toString()));

            var rc = RequestConfig.custom();
            rc.setConnectTimeout(REQUEST_TIMEOUT_MS);
            rc.setConnectionRequestTimeout(REQUEST_TIMEOUT_MS);
            rc.setSocketTimeout(REQUEST_TIMEOUT_MS);

            post.setConfig(rc.build());
            CloseableHttpClient httpClient = HttpClients.createDefault();
            CloseableHttpResponse response = httpClient.execute(post);

            try {
                // Any exception from the response checks or parsing below leaves through finally,
                // which still closes the response and client, and then reaches the outer catch as
                // INIT.
                RESTUtils.checkHttpResponse(response);
                JSONObject spl = RESTUtils.getJsonObjectFromResponse(response);
                String payloadB64 = spl.optString("payload_b64", null);
                String sigB64 = spl.optString("signature_b64", null);
                if (payloadB64 == null || sigB64 == null)
                    return new String[] { "INIT", null };

                byte[] body = Base64.getDecoder().decode(payloadB64);
                byte[] sig = Base64.getDecoder().decode(sigB64);
                // The reply is verified with the same signing key as the local artifact; a failed
                // check yields INIT, not INV.
                byte[] rawPub = Base64.getDecoder().decode(licApp.getLicenseSignPublicKey().trim());
                Ed25519PublicKeyParameters pub = new Ed25519PublicKeyParameters(rawPub, 0);
                Ed25519Signer verifier = new Ed25519Signer();
                verifier.init(false, pub);
                verifier.update(body, 0, body.length);
                if (!verifier.verifySignature(sig))
                    return new String[] { "INIT", null };

                JSONObject corePayload = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // A reply without a status counts as "invalid" and yields INV.
                String status = corePayload.optString("status", "invalid");
                reason = corePayload.optString("reason", "undefined");

                if ("valid".equals(status)) {
                    // persist a newly created instance id after a successful activation or validation
                    if (needPersistInstanceId && ("activate".equals(action) || "validate".equals(action))) {
                        writeInstanceId(licApp, instanceId);
                    }
                    return new String[] { "CHCK", typeCode };
                }
                return new String[] { "INV", null };
            } finally {
                response.close();
                httpClient.close();
            }
        } catch (Exception e) {
            LOG.error("Cannot check online license (v2).", e);
            return new String[] { "INIT", null };
        }
    }

    public String[] activateOnlineWithFields(LicensedApplication licApp, String fn, String ln, String c, String pc,
            String ct, String em) {
        return callLicenseServer(licApp, "activate", false);
    }

    public String[] validateOnlineWithFields(LicensedApplication licApp, String fn, String ln, String c, String pc,
            String ct, String em) {
        return callLicenseServer(licApp, "validate", true);
    }

    public String[] activateOnlineFromProperties(LicensedApplication licApp, Properties props) {
        return activateOnlineWithFields(
                licApp,
                props.getProperty("registration.firstname"),
                props.getProperty("registration.lastname"),
                props.getProperty("registration.city"),
                props.getProperty("registration.company"),
                props.getProperty("registration.country"),
                props.getProperty("registration.email"));
    }

    public String[] activateOnline(LicensedApplication licApp) {
        return callLicenseServer(licApp, "activate", false);
    }

    public String[] validateOnlineFromProperties(LicensedApplication licApp, Properties props) {
        return validateOnline(licApp);
    }

    public String[] validateOnline(LicensedApplication licApp) {
        return callLicenseServer(licApp, "validate", true);
    }

    /**
     * True only when the server answers the deactivate action with a valid status.
     */
    private boolean deactivateOnline(LicensedApplication licApp, String fn, String ln, String c,
            String pc, String ct, String em) throws IOException {
        String[] ls = callLicenseServer(licApp, "deactivate", false);
        return ls != null && "CHCK".equals(ls[0]);
    }

    public boolean decreaseOnlineLicense(LicensedApplication licApp) throws IOException {
        return deactivateOnline(licApp, null, null, null, null, null, null);
    }

    /**
     *
     * <p>
     * Checks the signed artifact locally, then activates against the server endpoint sending
     * the encrypted payload and verifying a signed reply.
     * </p>
     *
     * @param licApp - licensed application info
     * @return true = the server answered with a valid or invalid state (registration updated accordingly);
     *         false = no answer could be obtained
     */
    public boolean checkOnlineLicense(LicensedApplication licApp) {
        // INIT leaves the registered flag unchanged and returns false.
        String[] ls = activateOnline(licApp);
        if (ls == null)
            return false;
        if ("CHCK".equals(ls[0])) {
            registered = true;
            return true;
        }
        if ("INV".equals(ls[0])) {
            registered = false;
            return true;
        }
        return false;
    }

    /**
     * Only INV blocks startup; CHCK and INIT both return true, so an unreachable server, a missing
     * URL or a missing artifact does not stop the application.
     */
    public boolean checkStartupOnlineLicense(LicensedApplication licApp) {
        String[] ls = validateOnline(licApp);
        return ls != null && !"INV".equals(ls[0]);
    }

    /**
     * Expects JSON with payload_b64 and signature_b64; the signature covers the decoded payload
     * bytes, and the parsed payload is returned. Bad Base64, a key that is not a valid 32-byte
     * Ed25519 key, or a payload that is not JSON is logged and returns null, the same as a failed
     * signature.
     */
    private JSONObject verifyLicenseArtifact(final LicensedApplication licApp, final JSONObject artifact) {
        try {
            if (artifact == null)
                return null;
            String payloadB64 = artifact.optString("payload_b64", null);
            String sigB64 = artifact.optString("signature_b64", null);
            if (payloadB64 == null || sigB64 == null)
                return null;

            byte[] body = Base64.getDecoder().decode(payloadB64);
            byte[] sig = Base64.getDecoder().decode(sigB64);

            String licPub = licApp.getLicenseSignPublicKey(); // base64 32-byte Ed25519 public key
            if (licPub == null || licPub.isBlank())
                return null;
            byte[] rawPub = Base64.getDecoder().decode(licPub.trim());
            Ed25519PublicKeyParameters pub = new Ed25519PublicKeyParameters(rawPub, 0);
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, pub);
            verifier.update(body, 0, body.length);
            if (!verifier.verifySignature(sig))
                return null;

            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.warn("Could not verify license artifact.", e);
            return null;
        }
    }

    public String getReason() {
        return reason;
    }
}
