/*
 * Mutable holder for the HTTP client, client context, host, credentials and OAuth token data of
 * one authentication. The two static timeouts are shared by every context, so changing them
 * affects all contexts built afterwards. Nothing here checks the fields; AuthUtils fills them and
 * callers send requests through getClient with getContext.
 */
package ch.dallarix.commons.utils.web;

import org.apache.http.HttpHost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * HTTP client and client context built by AuthUtils, with the credentials and tokens of the
 * chosen authentication.
 * 
 */
public class AuthContext {

	/** timeout of normal calls in seconds */
	public static int 				timeout 		= 30;
	/** timeout of handshakes (challenge, token request) in seconds */
	public static int 				setupTimeout 	= 30;

	/**
	 * Used together with context for normal calls; AuthUtilsTest sends every request through this
	 * pair.
	 */
	private CloseableHttpClient 	client;
	private HttpClientContext 		context;
	private CloseableHttpClient 	setupClient;
	private HttpHost 				authHost;
	private String 					user;
	private String 					password;
	/**
	 * The token from the token response; tokenType becomes "Bearer" when the response's token_type
	 * is empty or absent, as AuthUtilsTest expects.
	 */
	private String 					accessToken;
	private String 					tokenType;
	/**
	 * Stays null when the token path has no revoke part after ';', and revokeToken then sends no
	 * request.
	 */
	private String 					revokeUrl;

	public AuthContext() {
	}

	public AuthContext(CloseableHttpClient client, HttpClientContext context) {
		this.client = client;
		this.context = context;
	}

	public CloseableHttpClient getClient() {
		return client;
	}

	public void setClient(CloseableHttpClient client) {
		this.client = client;
	}

	public HttpClientContext getContext() {
		return context;
	}

	public void setContext(HttpClientContext context) {
		this.context = context;
	}

	public CloseableHttpClient getSetupClient() {
		return setupClient;
	}

	public void setSetupClient(CloseableHttpClient setupClient) {
		this.setupClient = setupClient;
	}

	public HttpHost getAuthHost() {
		return authHost;
	}

	public void setAuthHost(HttpHost authHost) {
		this.authHost = authHost;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public String getRevokeUrl() {
		return revokeUrl;
	}

	public void setRevokeUrl(String revokeUrl) {
		this.revokeUrl = revokeUrl;
	}
}
