package telvabex.plugins.shared.rest.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Client of the host server's REST interface: JSON over HTTP under one base URL, which the host
 * hands to the plugin (ServerContext.getServerURL / ServiceContext.getServerURL), e.g.
 * "http://127.0.0.1:8080/api". Paths:
 *
 * <pre>
 * GET  /clips/{id}                         a clip with its media, media metadata and members
 * GET  /clips?query=[[field,op,value],...] {"items":[clips]} (ClipQuery)
 * PUT  /sourcemedia/{id}                   merges members, and "metadata" member-wise, into the source media
 * POST /jobs, PUT /jobs/{id}, GET /jobs/{id}
 * GET  /jobs?criteria=[[[name,value],...],...]&amp;skip=&amp;take=   {"items":[jobs]}
 * GET  /users/{id}, GET /mediastores
 * GET  /services/{uuid}, PUT /services/{uuid}    service configs
 * GET  /fieldgroups, POST /fieldgroups, GET /fields, POST /fields, PUT /fields/{id}, GET /panels, POST /panels
 * </pre>
 *
 * Every request carries the client keys added with addClientKey in the header "X-Client-Keys"
 * ("code=key", comma separated). A single-item GET answers null when the host has no such item;
 * any other HTTP error is thrown as an IOException with the host's message.
 */
public class RestAPI
{
	private static final Map<String, String> clientKeys = new LinkedHashMap<String, String>();

	private final String baseURL;

	public static synchronized void addClientKey(String clientCode, String key)
	{
		clientKeys.put(clientCode, key);
	}

	public RestAPI(String baseURL)
	{
		this.baseURL = baseURL;
	}

	public JSONObject getClip(int clipID) throws IOException
	{
		return call("GET", "/clips/" + clipID, null, true);
	}

	/** Result set {"items":[...]} of the clips matching the query, each with its media metadata. */
	public JSONObject getClipsWithMediaMetadata(ClipQuery query) throws IOException
	{
		return call("GET", "/clips?query=" + encode(JSON.stringify(query.getTerms())), null, false);
	}

	/** Returns the source media as updated. */
	public JSONObject updateSourceMedia(int sourceMediaID, JSONObject sourceMedia) throws IOException
	{
		return call("PUT", "/sourcemedia/" + sourceMediaID, sourceMedia, false);
	}

	/** Returns the job as stored, with its new "ID". */
	public JSONObject addJob(JSONObject job) throws IOException
	{
		return call("POST", "/jobs", job, false);
	}

	public JSONObject updateJob(JSONObject job) throws IOException
	{
		return call("PUT", "/jobs/" + job.getInteger("ID"), job, false);
	}

	public JSONObject getJob(int jobID) throws IOException
	{
		return call("GET", "/jobs/" + jobID, null, true);
	}

	/**
	 * Jobs matching any of the queries; a query matches when every {name, value} pair equals the
	 * job's field (a null value matches a missing one). The pairs "sortBy" (a field name) and
	 * "sortDir" ("ASC" or "DESC") order the result, by ID ascending when absent.
	 */
	public JSONArray findJobs(String[][][] queries, int skip, int take) throws IOException
	{
		JSONObject result = call("GET", "/jobs?criteria=" + encode(JSON.stringify(queries)) + "&skip=" + skip + "&take=" + take, null, false);
		return result.getJSONArray("items");
	}

	public JSONObject getUser(int userID) throws IOException
	{
		return call("GET", "/users/" + userID, null, true);
	}

	public JSONArray getMediaStores() throws IOException
	{
		return call("GET", "/mediastores", null, false);
	}

	public JSONObject getServiceConfig(String uuid) throws IOException
	{
		return call("GET", "/services/" + encode(uuid), null, true);
	}

	/** Creates or replaces the service config stored under uuid. */
	public JSONObject saveServiceConfig(String uuid, JSONObject serviceConfig) throws IOException
	{
		return call("PUT", "/services/" + encode(uuid), serviceConfig, false);
	}

	public JSONArray getFieldGroups() throws IOException
	{
		return call("GET", "/fieldgroups", null, false);
	}

	public JSONObject addFieldGroup(JSONObject fieldGroup) throws IOException
	{
		return call("POST", "/fieldgroups", fieldGroup, false);
	}

	public JSONArray getFieldDefinitions() throws IOException
	{
		return call("GET", "/fields", null, false);
	}

	public JSONObject addFieldDefinition(JSONObject fieldDefinition) throws IOException
	{
		return call("POST", "/fields", fieldDefinition, false);
	}

	public JSONObject updateFieldDefinition(JSONObject fieldDefinition) throws IOException
	{
		return call("PUT", "/fields/" + fieldDefinition.getInteger("ID"), fieldDefinition, false);
	}

	public JSONArray getPanels() throws IOException
	{
		return call("GET", "/panels", null, false);
	}

	public JSONObject addPanel(JSONObject panel) throws IOException
	{
		return call("POST", "/panels", panel, false);
	}

	private static String encode(String text)
	{
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private <T> T call(String method, String path, Object body, boolean nullIfNotFound) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) URI.create(baseURL + path).toURL().openConnection();
		connection.setRequestMethod(method);
		synchronized (RestAPI.class)
		{
			StringBuilder keys = new StringBuilder();
			for (Map.Entry<String, String> key : clientKeys.entrySet())
				keys.append(keys.length() > 0 ? "," : "").append(key.getKey()).append('=').append(key.getValue());
			if (keys.length() > 0)
				connection.setRequestProperty("X-Client-Keys", keys.toString());
		}
		try
		{
			if (body != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(JSON.stringify(body).getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			String text;
			try (InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream())
			{
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (status == 404 && nullIfNotFound)
				return null;
			if (status >= 400)
				throw new IOException("Host REST call " + method + " " + path + " failed (HTTP " + status + "): " + ((JSONObject) JSON.parse(text)).getString("error"));
			return JSON.parse(text);
		}
		finally
		{
			connection.disconnect();
		}
	}
}
