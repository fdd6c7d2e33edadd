package ch.dallarix.commons.utils.web;

import ch.dallarix.commons.CommonsException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Helpers for JSON requests and responses over Apache HttpClient.
 * 
 */
public final class RESTUtils {

	public static final String[] HTTP_HEADER_ACCEPT_JSON 	= { "Accept", "application/json" };
	public static final String[] HTTP_HEADER_CONTENT_JSON 	= { "Content-Type", "application/json" };

	private RESTUtils() {
	}

	/**
	 * POST request that sends and accepts JSON.
	 * 
	 * @param url target URL
	 * @return request
	 */
	public static HttpPost createJSONPost(String url) {
		HttpPost post = new HttpPost(url);
		post.setHeader(HTTP_HEADER_ACCEPT_JSON[0], HTTP_HEADER_ACCEPT_JSON[1]);
		post.setHeader(HTTP_HEADER_CONTENT_JSON[0], HTTP_HEADER_CONTENT_JSON[1]);
		return post;
	}

	public static StringEntity createJSONStringEntity(String json) {
		return new StringEntity(json, ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8));
	}

	/**
	 * Throws unless the response status is 2xx.
	 * 
	 * @param response HTTP response
	 * @throws CommonsException with the status line
	 */
	public static void checkHttpResponse(CloseableHttpResponse response) throws CommonsException {
		int status = response.getStatusLine().getStatusCode();
		if( status < 200 || status > 299 )
			throw new CommonsException("HTTP request failed: " + response.getStatusLine());
	}

	/**
	 * Response body as text; null when the response has no body.
	 * 
	 * @param response HTTP response
	 * @return body
	 * @throws IOException if the body can't be read
	 */
	public static String getJsonStringFromResponse(CloseableHttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if( entity == null )
			return null;
		return EntityUtils.toString(entity, StandardCharsets.UTF_8);
	}

	public static JSONObject getJsonObjectFromResponse(CloseableHttpResponse response) throws IOException {
		return new JSONObject(getJsonStringFromResponse(response));
	}
}
