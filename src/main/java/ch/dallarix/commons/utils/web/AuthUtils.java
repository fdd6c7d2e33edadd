/*
 * Builds Apache HttpClient clients, each paired with an HttpClientContext inside an AuthContext,
 * for requests with no auth, an API key, Basic, Digest or OAuth token authentication. getHost and
 * getAuthHost turn a protocol, host name and port into an HttpHost, which the Basic and Digest
 * factories use as the key of a preemptive auth cache. The Digest and OAuth factories first run a
 * handshake through a separate setup client built with AuthContext.setupTimeout, then build the
 * working client with AuthContext.timeout; both values are seconds, multiplied by 1000 into
 * milliseconds. revokeToken only acts on a context that createOAuthContext filled with a revoke
 * URL, setup client and auth host.
 */
package ch.dallarix.commons.utils.web;

import ch.dallarix.commons.CommonsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthUtils {
    private static final Logger LOG = LoggerFactory.getLogger(AuthUtils.class.getName());


    /**
     * Private so the class is used only through its static factories.
     */
    private AuthUtils() {
    }

    /**
     * Picks one of four HttpHost constructors. Port 0 and no protocol gives HttpHost(hostName)
     * with the library's default scheme and port. Port 0 with a protocol maps "http" to 80 and
     * "https" to 443, comparing trimmed and lower-cased, and throws for any other protocol; for
     * example ("HTTPS", "api", 0) gives port 443 with "HTTPS" passed as the scheme. A non-zero
     * port is used as given, with the protocol as scheme when one is set.
     */
    public static HttpHost getHost(String protocol, String hostName, int port) throws CommonsException {
        HttpHost host = null;
        if (port == 0 &&
                (protocol == null || protocol.length() == 0)) {
            host = new HttpHost(hostName);
        } else
        if (port == 0 &&
                (protocol != null && protocol.length() != 0)) {
            if (protocol.trim().toLowerCase().equals("http"))
                port = 80;
            else if (protocol.trim().toLowerCase().equals("https"))
                port = 443;
            else throw new CommonsException("You need to specify a port (by specifying a valid protocol; http or https)!");
            host = new HttpHost(hostName, port, protocol);
        } else
        if (protocol != null && protocol.length() != 0)
        {
            host = new HttpHost(hostName, port, protocol);
        } else {
            host = new HttpHost(hostName, port);
        }
        return host;
    }

    /**
     * Same branching and port defaults as getHost, applied to authHostName, so the handshake host
     * can differ from the API host.
     */
    public static HttpHost getAuthHost(String protocol, String hostName, String authHostName, int port) throws CommonsException {
        HttpHost authHost = null;
        if (port == 0 &&
                (protocol == null || protocol.length() == 0)) {
            authHost = new HttpHost(authHostName);
        } else
        if (port == 0 &&
                (protocol != null && protocol.length() != 0)) {
            if (protocol.trim().toLowerCase().equals("http"))
                port = 80;
            else if (protocol.trim().toLowerCase().equals("https"))
                port = 443;
            else throw new CommonsException("You need to specify a port (by specifying a valid protocol; http or https)!");
            authHost = new HttpHost(authHostName, port, protocol);
        } else
        if (protocol != null && protocol.length() != 0)
        {
            authHost = new HttpHost(authHostName, port, protocol);
        } else {
            authHost = new HttpHost(authHostName, port);
        }
        return authHost;
    }

    /**
     * A client with no credentials and a fresh context; connect, pool-lease and socket timeouts
     * all equal AuthContext.timeout in seconds, so a value of 30 gives 30000 ms each.
     */
    public static AuthContext createNoAuthContext() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(AuthContext.timeout * 1000)
                .setConnectionRequestTimeout(AuthContext.timeout * 1000)
                .setSocketTimeout(AuthContext.timeout * 1000)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
        return new AuthContext(
                HttpClientBuilder.create()
                    .setDefaultRequestConfig(config)
                    .build(),
                HttpClientContext.create()
        );
    }

    /**
     * Builds the same client and context as createNoAuthContext; no key or header is attached
     * here.
     */
    public static AuthContext createAPIKeyAuthContext() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(AuthContext.timeout * 1000)
                .setConnectionRequestTimeout(AuthContext.timeout * 1000)
                .setSocketTimeout(AuthContext.timeout * 1000)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
        return new AuthContext(
                HttpClientBuilder.create()
                        .setDefaultRequestConfig(config)
                        .build(),
                HttpClientContext.create()
        );
    }

    /**
     * An empty user throws, while an empty password only logs a warning and still builds
     * credentials. The credentials live in the context under AuthScope.ANY, not in the client, so
     * they only take effect on requests executed with this AuthContext's context.
     */
    public static AuthContext createBasicAuthContext(HttpHost authHost, String user, String password) throws CommonsException {
        if (user == null || user.length() == 0)
            throw new CommonsException("User is not set !");
        if (password == null || password.length() == 0) {
            LOG.warn("HTTP AuthContext: Password / Secret is not set. It is unusual, but some APIs with Basic Auth are allowing it ! -> processing...");
        }

        Credentials credentials = new UsernamePasswordCredentials(user, password);
        CredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(
                AuthScope.ANY,
                credentials
        );

        AuthCache authCache = new BasicAuthCache();
        // Caching a BasicScheme for authHost makes the client send the Authorization header on the
        // first request to that host instead of waiting for a 401 challenge; requests to any other
        // HttpHost get no preemptive header.
        authCache.put(authHost, new BasicScheme());
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(provider);
        context.setAuthCache(authCache);

        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(AuthContext.timeout * 1000)
                .setConnectionRequestTimeout(AuthContext.timeout * 1000)
                .setSocketTimeout(AuthContext.timeout * 1000)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();

        AuthContext ac = new AuthContext(
                HttpClientBuilder.create()
                        .setDefaultRequestConfig(config)
                        .build(),
                context
        );
        // User and password are also kept on the AuthContext itself for code that needs them
        // outside the HTTP context.
        ac.setUser(user);
        ac.setPassword(password);

        return ac;
    }

    /**
     * Two phases: an unauthenticated GET to authUrl (default "/") through a short-timeout setup
     * client fetches the server's Digest challenge, then a working client with credentials and a
     * pre-parsed DigestScheme is built. Unlike Basic, an empty password throws.
     */
    public static AuthContext createDigestAuthContext(HttpHost authHost, String authUrl, String user, String password) throws CommonsException {
        if (authUrl == null || authUrl.length() == 0) {
            authUrl = "/";
        }
        if (user == null || user.length() == 0)
            throw new CommonsException("User is not set !");
        if (password == null || password.length() == 0)
            throw new CommonsException("Password is not set !");

        Credentials credentials = new UsernamePasswordCredentials(user, password);
        
        // setup auth-host
        LOG.info("HTTP AuthContext: Challenge: Host='" + authHost.getHostName() + "', Port='" + authHost.getPort() + "', protocol='" + authHost.getSchemeName() + "', url='" + authUrl + "'");
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(AuthContext.setupTimeout * 1000)
                .setConnectionRequestTimeout(AuthContext.setupTimeout * 1000)
                .setSocketTimeout(AuthContext.setupTimeout * 1000)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
        CloseableHttpClient setupClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .build();
        CloseableHttpResponse response = null;
        try {
            // The request is sent without credentials on purpose, so the server answers with a
            // WWW-Authenticate challenge.
            response = setupClient.execute(authHost, new HttpGet(authUrl));
        }
        catch (Exception e) {
            String responseHeaders = "-\n";
            String responseBody = "-\n";
            if (response != null) {
                try {
                    responseBody = RESTUtils.getJsonStringFromResponse(response);
                    if (responseBody == null || responseBody.length() == 0)
                        responseBody = "-\n";

                    Header[] hs = response.getAllHeaders();
                    if (hs.length > 0) {
                        responseHeaders = "";
                        for (int i = 0; i < hs.length; i++) {
                            responseHeaders += hs[i].getName() + ": " + hs[i].getValue() + "\n";
                        }
                    }
                    response.close();
                }
                catch (IOException ex) {
                    // nothing to do
                }
            }
            try {
                setupClient.close();
            }
            catch (IOException ei) {
                LOG.warn("HTTP AuthContext: Couldn't close setup client");
            }
            throw new CommonsException("Handshake with '" + authHost.getHostName() + "', port '" + authHost.getPort() + "' and protocol '" + authHost.getSchemeName() + "' failed!\nResponse Header:\n" + responseHeaders + "Response Body:\n" + responseBody, e);
        }

        // Without a WWW-Authenticate header there is no challenge to parse, so both response and
        // setup client are closed and the handshake is reported as failed.
        Header challengeHeader = response.getFirstHeader("WWW-Authenticate");
        if (challengeHeader == null) {
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(setupClient);
            throw new CommonsException("Handshake with '" + authHost.getHostName() + "', port '" + authHost.getPort() + "' and protocol '" + authHost.getSchemeName() + "' failed !");
        }
        // Diagnostics run only with debug enabled; reading the entity consumes it, and a read
        // failure closes everything and aborts the setup.
        if (LOG.isDebugEnabled()) {
            LOG.info("HTTP AuthContext: Challenge-Status: " + response.getStatusLine());
            try {
                LOG.info("HTTP AuthContext: Challenge-Response: " + EntityUtils.toString(response.getEntity()));
            }
            catch (Exception e) {
                HttpClientUtils.closeQuietly(response);
                HttpClientUtils.closeQuietly(setupClient);
                throw new CommonsException("Couldn't unzip challenge response !", e);
            }
            Header[] allHeaders = response.getAllHeaders();
            for (int i=0; i<allHeaders.length; i++) {
                LOG.info("HTTP AuthContext: Header " + (i+1) + " >> " + allHeaders[i].getName() + " : " + allHeaders[i].getValue());
            }
        }

        // setup auth-context
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // Credentials are scoped to the auth host's name and port, so the working client only
        // answers challenges from that exact host and port, unlike the Basic factory's
        // AuthScope.ANY.
        credsProvider.setCredentials(
                new AuthScope(authHost.getHostName(), authHost.getPort()),
                credentials
        );
        config = RequestConfig.custom()
                .setConnectTimeout(AuthContext.timeout * 1000)
                .setConnectionRequestTimeout(AuthContext.timeout * 1000)
                .setSocketTimeout(AuthContext.timeout * 1000)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
        // Here the credentials provider sits on the client, while the context only carries the
        // auth cache.
        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setDefaultCredentialsProvider(credsProvider)
                .build();
        AuthCache authCache = new BasicAuthCache();
        DigestScheme digestAuth = new DigestScheme();
        try {
            // processChallenge reads realm, nonce and the other challenge parameters from the
            // header, so the cached scheme can answer on the first request of the working client;
            // a malformed header closes the setup client and throws.
            digestAuth.processChallenge(challengeHeader);
        }
        catch (MalformedChallengeException e) {
            try {
                setupClient.close();
            }
            catch (IOException ei) {
                LOG.warn("HTTP AuthContext: Couldn't close setup client");
                // nothing else to do
            }
            throw new CommonsException("HTTP AuthContext: Digest Challenge failed !", e);
        }

        // The cache is keyed by authHost, so preemptive Digest applies only when requests target
        // that same HttpHost.
        authCache.put(authHost, digestAuth);

        HttpClientContext localContext = HttpClientContext.create();
        localContext.setAuthCache(authCache);

        AuthContext ac = new AuthContext(httpClient, localContext);
        ac.setUser(user);
        ac.setPassword(password);
        ac.setAuthHost(authHost);
        // The setup client is stored, still open, on the returned context rather than closed here.
        ac.setSetupClient(setupClient);

        return ac;
    }


    /**
     * Posts a form to the token endpoint through a setup client, stores access token and token
     * type on the AuthContext, then attaches a fresh working client and context. grant_type
     * defaults to "client_credentials" and an empty authUrl to "/".
     */
    public static AuthContext createOAuthContext(HttpHost authHost, String authUrl, String user, String password, String authMethod, String grantType, List<String[]> body) throws CommonsException {
        AuthContext authContext = new AuthContext();
        authContext.setUser(user);
        authContext.setPassword(password);
        authContext.setAuthHost(authHost);

        if (grantType == null || grantType.length() == 0) {
            grantType = "client_credentials";
        }

        if (authUrl == null || authUrl.length() == 0) {
            authUrl = "/";
        }

        // authUrl may hold "tokenUrl;revokeUrl"; after this call only the token part remains, and
        // any revoke part sits on authContext.
        authUrl = extractRevokeUrlIfAny(authUrl, authContext);

        // setup oauth-context
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(AuthContext.setupTimeout * 1000)
                .setConnectionRequestTimeout(AuthContext.setupTimeout * 1000)
                .setSocketTimeout(AuthContext.setupTimeout * 1000)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
        CloseableHttpClient setupClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .build();
        CloseableHttpResponse response = null;
        HttpPost httpPost = new HttpPost(authUrl);
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        try {
            // The credential checks run inside the try, so a missing user or password also closes
            // the setup client and is rethrown by the catch below with the handshake message.
            if (user == null || user.length() == 0)
                throw new Exception("User / Client ID is not set !");
            if (password == null || password.length() == 0)
                throw new CommonsException("Password is not set !");

            // "oauth-ba" sends the client credentials as a Basic header built from "user:password"
            // in the platform default charset; "oauth" sends them as client_id and client_secret
            // form fields; any other method sends neither.
            if (authMethod.equals("oauth-ba")) {
                String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
                httpPost.setHeader("Authorization", "Basic " + auth);
            }

            httpPost.setHeader(RESTUtils.HTTP_HEADER_ACCEPT_JSON[0], RESTUtils.HTTP_HEADER_ACCEPT_JSON[1]);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (authMethod.equals("oauth")) {
                params.add(new BasicNameValuePair("client_id", user));
                params.add(new BasicNameValuePair("client_secret", password));
            }
            // grant_type is always added after the credential fields; each extra body entry adds
            // pair[0] as name and pair[1] as value in list order, so an entry needs at least two
            // elements, and duplicate names become separate fields.
            params.add(new BasicNameValuePair("grant_type", grantType));

            if (body != null) {
                Iterator<String[]> iterator = body.iterator();
                while (iterator.hasNext()) {
                    String[] pair = iterator.next();
                    params.add(new BasicNameValuePair(pair[0], pair[1]));
                }
            }

            httpPost.setEntity(new UrlEncodedFormEntity(params));
            response = setupClient.execute(authHost, httpPost);
            RESTUtils.checkHttpResponse(response);

            // With org.json, get throws a JSONException when access_token is absent, and a
            // non-string value fails the cast; both reach the catch below and fail the handshake.
            JSONObject json = RESTUtils.getJsonObjectFromResponse(response);
            // The response must contain access_token. A missing or empty token_type falls back to "Bearer".
            String token = (String) json.get("access_token");
            authContext.setAccessToken(token);
            String tokenType = json.optString("token_type");
            if (tokenType == null || tokenType.length() == 0)
                authContext.setTokenType("Bearer");
            else
                authContext.setTokenType(tokenType);

            // The setup client is kept only on success, as revokeToken later sends through it.
            authContext.setSetupClient(setupClient);
        }
        catch (Exception e) {
            String responseHeaders = "-\n";
            String responseBody = "-\n";
            if (response != null) {
                try {
                    responseBody = RESTUtils.getJsonStringFromResponse(response);
                    if (responseBody == null || responseBody.length() == 0)
                        responseBody = "-\n";

                    Header[] hs = response.getAllHeaders();
                    if (hs.length > 0) {
                        responseHeaders = "";
                        for (int i = 0; i < hs.length; i++) {
                            responseHeaders += hs[i].getName() + ": " + hs[i].getValue() + "\n";
                        }
                    }
                    response.close();
                }
                catch (IOException ex) {
                    // nothing to do
                }
            }
            try {
                setupClient.close();
            }
            catch (IOException ei) {
                LOG.warn("HTTP AuthContext: Couldn't close setup client!\nResponse body:\n" + responseBody, e);
            }
            throw new CommonsException("Handshake with '" + authHost.getHostName() + "' failed!\nResponse Header:\n" + responseHeaders + "Response Body:\n" + responseBody, e);
        }

        // The working client gets the normal timeout and a plain context; neither carries the
        // token, which is only available through the AuthContext's token fields.
        config = RequestConfig.custom()
                .setConnectTimeout(AuthContext.timeout * 1000)
                .setConnectionRequestTimeout(AuthContext.timeout * 1000)
                .setSocketTimeout(AuthContext.timeout * 1000)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
        authContext.setClient(
                HttpClientBuilder.create()
                        .setDefaultRequestConfig(config)
                        .build()
        );
        authContext.setContext(HttpClientContext.create());

        return authContext;
    }

    /**
     * Does nothing unless revoke URL, setup client and auth host are all set, which holds only
     * after a successful createOAuthContext whose authUrl had a non-empty part after ';'. It
     * always uses Basic auth from the stored user and password, whatever method obtained the
     * token, and sends the token as the "token" form field. Success closes only the response and
     * leaves the setup client open; failure closes the setup client and throws.
     */
    public static void revokeToken(AuthContext authContext) throws CommonsException {
        if (authContext.getRevokeUrl() != null && authContext.getSetupClient() != null && authContext.getAuthHost() != null) {
            CloseableHttpResponse response = null;
            try {
                HttpPost httpPost = new HttpPost(authContext.getRevokeUrl());
                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                String auth = Base64.getEncoder().encodeToString((authContext.getUser() + ":" + authContext.getPassword()).getBytes());
                httpPost.setHeader("Authorization", "Basic " + auth);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("token", authContext.getAccessToken()));
                httpPost.setEntity(new UrlEncodedFormEntity(params));
                response = authContext.getSetupClient().execute(authContext.getAuthHost(), httpPost);
                RESTUtils.checkHttpResponse(response);

                LOG.debug("HTTP AuthContext: token revocation successful: " + response.getStatusLine().getReasonPhrase());
                HttpClientUtils.closeQuietly(response);
            }
            catch (Exception e) {
                String responseHeaders = "-\n";
                String responseBody = "-\n";
                if (response != null) {
                    try {
                        responseBody = RESTUtils.getJsonStringFromResponse(response);
                        if (responseBody == null || responseBody.length() == 0)
                            responseBody = "-\n";

                        Header[] hs = response.getAllHeaders();
                        if (hs.length > 0) {
                            responseHeaders = "";
                            for (int i = 0; i < hs.length; i++) {
                                responseHeaders += hs[i].getName() + ": " + hs[i].getValue() + "\n";
                            }
                        }
                        response.close();
                    }
                    catch (IOException ex) {
                        // nothing to do
                    }
                }
                try {
                    authContext.getSetupClient().close();
                }
                catch (IOException ei) {
                    LOG.warn("HTTP AuthContext: Couldn't close setup client");
                }
                throw new CommonsException("Token revocation with '" + authContext.getAuthHost().getHostName() + "' failed!\nResponse Header:\n" + responseHeaders + "Response Body:\n" + responseBody, e);
            }
        }
    }

    /**
     * Splits at the first ';' only, because of the limit of 2. For "/oauth/token;/oauth/revoke" it
     * returns "/oauth/token" and stores "/oauth/revoke"; for "/token;" the second part is empty,
     * so no revoke URL is set and "/token" is returned; for "a;b;c" the revoke URL becomes "b;c".
     */
    private static String extractRevokeUrlIfAny(String authUrl, AuthContext authContext) {
        if (authUrl.contains(";")) {
            String urls[] = authUrl.split(";", 2);
            // Only the revoke part is trimmed; the returned token part keeps any surrounding
            // whitespace.
            if (urls[1] != null && urls[1].length() != 0)
                authContext.setRevokeUrl(urls[1].trim());

            return urls[0];
        }
        return authUrl;
    }

}
