/*
 * Runs AuthUtils against an in-process HTTP server whose single handler serves every path. It
 * records "Authorization|body" for the last request per path, answers "/digest" with a Digest
 * challenge until a Digest header arrives, and returns fixed token JSON or a 401 for the OAuth
 * paths. Each test gets a fresh server on a free port, and the helper get sends a request through
 * a context and returns what the server saw.
 */
package ch.dallarix.commons.utils.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dallarix.commons.CommonsException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * AuthUtils against a local HTTP server that records the Authorization header and body of the last
 * request to each path.
 */
class AuthUtilsTest {

	private HttpServer server;
	private HttpHost host;
	private final Map<String, String> seen = new ConcurrentHashMap<>();

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back for the host.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		host = AuthUtils.getHost("http", "127.0.0.1", server.getAddress().getPort());
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// A missing header is stored as the text "null", so "null|" means no credentials and no
		// body.
		seen.put(path, auth + "|" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		int status = 200;
		String body = "{}";
		// Any request without a Digest header gets the challenge, so only a correctly answered
		// challenge reaches status 200.
		if( path.equals("/digest") && (auth == null || ! auth.startsWith("Digest ")) ) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"test\", qop=\"auth\", nonce=\"n0nce\", opaque=\"op\"");
			status = 401;
		} else if( path.equals("/token") ) {
			// An empty token_type lets the test check that the context falls back to "Bearer".
			body = "{\"access_token\":\"tok\",\"token_type\":\"\"}";
		} else if( path.equals("/untyped") ) {
			body = "{\"access_token\":\"tok\"}";
		} else if( path.equals("/denied") ) {
			status = 401;
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/**
	 * Fails unless the status is 200, so a rejected challenge or missing credentials show up here.
	 */
	private String get(AuthContext ac, String path) throws Exception {
		try( CloseableHttpResponse r = ac.getClient().execute(host, new HttpGet(path), ac.getContext()) ) {
			assertEquals(200, r.getStatusLine().getStatusCode());
		}
		return seen.get(path);
	}

	@Test
	void hostRules() throws Exception {
		// Port 0 leaves the port out for plain http but gives 443 for https and 80 for the auth
		// host; scheme case is ignored and only http and https are accepted.
		assertEquals("http://h", AuthUtils.getHost(null, "h", 0).toURI());
		assertEquals("https://h:443", AuthUtils.getHost("HTTPS", "h", 0).toURI());
		assertEquals("http://h:8080", AuthUtils.getHost("", "h", 8080).toURI());
		assertEquals("http://auth:80", AuthUtils.getAuthHost("http", "h", "auth", 0).toURI());
		assertThrows(CommonsException.class, () -> AuthUtils.getHost("ftp", "h", 0));
		assertThrows(CommonsException.class, () -> AuthUtils.getAuthHost("ftp", "h", "auth", 0));
	}

	@Test
	void plainAndBasicContextsSendTheirCredentials() throws Exception {
		// Neither the no-auth nor the API-key context adds an Authorization header by itself.
		assertEquals("null|", get(AuthUtils.createNoAuthContext(), "/plain"));
		assertEquals("null|", get(AuthUtils.createAPIKeyAuthContext(), "/key"));
		assertEquals("Basic dXNlcjpwdw==|", get(AuthUtils.createBasicAuthContext(host, "user", "pw"), "/basic"));
		assertThrows(CommonsException.class, () -> AuthUtils.createBasicAuthContext(host, "", "pw"));
	}

	@Test
	void digestContextAnswersTheLiveChallenge() throws Exception {
		AuthContext ac = AuthUtils.createDigestAuthContext(host, "/digest", "user", "pw");
		String auth = get(ac, "/digest");
		assertTrue(auth.startsWith("Digest ") && auth.contains("username=\"user\"") && auth.contains("nonce=\"n0nce\""), auth);
		// Creating a digest context needs a live challenge from the given path; a path that
		// answers 200 without one, or an empty password, is refused.
		assertThrows(CommonsException.class, () -> AuthUtils.createDigestAuthContext(host, "/plain", "user", "pw"));
		assertThrows(CommonsException.class, () -> AuthUtils.createDigestAuthContext(host, "/digest", "user", ""));
	}

	@Test
	void oauthTokenIsFetchedAndRevoked() throws Exception {
		// With "oauth", the client id and secret go in the form body, grant_type defaults to
		// client_credentials and extra pairs are appended.
		AuthContext ac = AuthUtils.createOAuthContext(host, "/token", "id", "secret", "oauth", null, List.<String[]>of(new String[] { "scope", "all" }));
		assertEquals("tok", ac.getAccessToken());
		assertEquals("Bearer", ac.getTokenType());
		assertEquals("null|client_id=id&client_secret=secret&grant_type=client_credentials&scope=all", seen.get("/token"));
		AuthUtils.revokeToken(ac);
		assertNull(seen.get("/revoke"));

		// "/token;/revoke" names the token and revoke paths; "oauth-ba" moves the client
		// credentials into a Basic header and uses the given grant type.
		ac = AuthUtils.createOAuthContext(host, "/token;/revoke", "id", "secret", "oauth-ba", "password", null);
		assertEquals("Basic aWQ6c2VjcmV0|grant_type=password", seen.get("/token"));
		AuthUtils.revokeToken(ac);
		// Revocation posts the access token with the same Basic credentials.
		assertEquals("Basic aWQ6c2VjcmV0|token=tok", seen.get("/revoke"));

		assertEquals("Bearer", AuthUtils.createOAuthContext(host, "/untyped", "id", "secret", "oauth", null, null).getTokenType());
		// A 401 from the token path and an empty client id both end in CommonsException.
		assertThrows(CommonsException.class, () -> AuthUtils.createOAuthContext(host, "/denied", "id", "secret", "oauth", null, null));
		assertThrows(CommonsException.class, () -> AuthUtils.createOAuthContext(host, "/token", "", "secret", "oauth", null, null));
	}
}
