// Stand-in for the host server that loads plugins: serves its REST interface from memory over
// HTTP on loopback, loads one plugin by class name and runs console lines against it.
package telvabex.catdv.host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.Plugin3;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.catdv.plugin.ServiceContext;
import telvabex.catdv.plugin.ServicePlugin;

/**
 * Program: java telvabex.catdv.host.HostServer [--port N] [--standalone], then the console lines
 * of {@link #HELP}. The plugin gets getServerURL() = "http://127.0.0.1:PORT/api" through its
 * ServerContext4 (init(ServerContext)) or, with --standalone, its ServiceContext. The REST paths
 * are those RestAPI documents. Client keys sent by the plugin are not checked.
 * Tests start it in-process; with a null plugin it serves REST only.
 */
public class HostServer
{
	public static final String DEFAULT_PLUGIN = "telvabex.plugins.archive.plugin.matrixstore.MatrixStorePlugin";

	static final String HELP = String.join("\n",
		"clip <name> <media file path>                    add a clip, prints its ID",
		"metaclip <name> <clip ID>...                     add a metaclip of those clips",
		"mediastore <name> <hires path> <service path>    add a media store",
		"commands <user> <role ID>                        list the plugin's commands for that user (role 0: administrator)",
		"run <n> <user> <role ID> <clip IDs|-> [value]... run command n of that list on the clips (comma separated);",
		"                                                 values answer the arguments (labels too) in order, name=value sets a form item,",
		"                                                 event=<item> names the form item that fired",
		"jobs                                             list jobs with status",
		"metadata <clip ID>                               show the clip's media metadata",
		"quit");

	private final Map<String, Map<Integer, Map<String, Object>>> tables = new HashMap<>();
	private final Map<String, Object> serviceConfigs = new HashMap<>();
	private final HttpServer http;
	private final String serverURL;
	private Plugin3 plugin;

	private HostServer(int port) throws IOException
	{
		for (String table : new String[] { "clips", "sourcemedia", "jobs", "users", "mediastores", "fieldgroups", "fields", "panels" })
			tables.put(table, new LinkedHashMap<>());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api/", this::handle);
		http.start();
		serverURL = "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
	}

	public static HostServer start(String pluginClassName, boolean standalone) throws Exception
	{
		return start(pluginClassName, standalone, 0);
	}

	public static HostServer start(String pluginClassName, boolean standalone, int port) throws Exception
	{
		HostServer host = new HostServer(port);
		try
		{
			if (pluginClassName != null)
			{
				host.plugin = (Plugin3) Class.forName(pluginClassName).getDeclaredConstructor().newInstance();
				if (standalone)
					((ServicePlugin) host.plugin).init(new ServiceContext()
					{
						public boolean isStandalone()
						{
							return true;
						}

						public String getServerURL()
						{
							return host.serverURL;
						}
					});
				else
					host.plugin.init((ServerContext4) () -> host.serverURL);
			}
			return host;
		}
		catch (Exception ex)
		{
			host.stop();
			throw ex;
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = 0;
		boolean standalone = false;
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("--port") && i + 1 < args.length)
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--standalone"))
				standalone = true;
			else
			{
				System.err.println("Usage: HostServer [--port N] [--standalone]");
				System.exit(1);
			}
		}
		HostServer host = start(DEFAULT_PLUGIN, standalone, port);
		System.out.println("Host stand-in serving " + host.serverURL + (standalone ? " (plugin in standalone service mode)" : "") + "; commands:\n" + HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && host.execute(line, System.out))
			;
		host.stop();
	}

	public String getServerURL()
	{
		return serverURL;
	}

	public Plugin3 getPlugin()
	{
		return plugin;
	}

	public void stop()
	{
		try
		{
			if (plugin != null)
				plugin.shutdown();
		}
		finally
		{
			plugin = null;
			http.stop(0);
		}
	}

	/** Runs one console line; returns what it printed. */
	public String run(String line)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		execute(line, new PrintStream(bytes, true, StandardCharsets.UTF_8));
		return bytes.toString(StandardCharsets.UTF_8);
	}

	public synchronized int addClip(String name, String mediaPath)
	{
		File media = new File(mediaPath);
		return addClipRow(name, "clip", media.isDirectory() ? "Folder" : "File", mediaPath, media.length(), null);
	}

	public synchronized int addMetaclip(String name, int... memberIDs)
	{
		return addClipRow(name, "metaclip", "metaclip", "", 0, IntStream.of(memberIDs).boxed().collect(Collectors.toList()));
	}

	public synchronized int addMediaStore(String name, String hiresPath, String servicePath)
	{
		Map<String, Object> store = new LinkedHashMap<>();
		store.put("name", name);
		store.put("paths", List.of(
			Map.of("path", hiresPath, "pathType", Map.of("mediaType", "hires")),
			Map.of("path", servicePath, "pathType", Map.of("mediaType", "hires", "target", "service"))));
		return add("mediastores", store);
	}

	@SuppressWarnings("unchecked")
	public synchronized List<Map<String, Object>> getJobs()
	{
		return (List<Map<String, Object>>) HostJson.read(HostJson.write(new ArrayList<>(tables.get("jobs").values())));
	}

	@SuppressWarnings("unchecked")
	public synchronized Map<String, Object> getClipMetadata(int clipID)
	{
		Map<String, Object> clip = tables.get("clips").get(clipID);
		Map<String, Object> media = tables.get("sourcemedia").get((Integer) clip.get("sourceMediaID"));
		return (Map<String, Object>) HostJson.read(HostJson.write(media.get("metadata")));
	}

	private int addClipRow(String name, String type, String underlyingType, String filePath, long fileSize, List<Integer> memberIDs)
	{
		Map<String, Object> media = new LinkedHashMap<>();
		media.put("filePath", filePath);
		media.put("fileSize", fileSize);
		media.put("metadata", new LinkedHashMap<String, Object>());
		Map<String, Object> clip = new LinkedHashMap<>();
		clip.put("name", name);
		clip.put("type", type);
		clip.put("underlyingType", underlyingType);
		clip.put("sourceMediaID", add("sourcemedia", media));
		if (memberIDs != null)
			clip.put("memberIDs", memberIDs);
		int id = add("clips", clip);
		tables.get("clips").get(id).put("seqNo", id);
		return id;
	}

	private int add(String table, Map<String, Object> row)
	{
		int id = tables.get(table).size() + 1;
		Map<String, Object> stored = new LinkedHashMap<>(row);
		stored.put("ID", id);
		tables.get(table).put(id, stored);
		return id;
	}

	// ---- REST ----

	private void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String response;
		try
		{
			String[] path = exchange.getRequestURI().getRawPath().substring("/api/".length()).split("/");
			String id = (path.length > 1) ? URLDecoder.decode(path[1], StandardCharsets.UTF_8) : null;
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : (rawQuery != null) ? rawQuery.split("&") : new String[0])
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			String method = exchange.getRequestMethod();
			Object body = method.equals("GET") ? null : HostJson.read(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			response = respond(method, path[0], id, query, body);
			if (response == null)
			{
				status = 404;
				response = HostJson.write(Map.of("error", "No " + path[0] + " " + id));
			}
		}
		catch (RuntimeException ex)
		{
			status = 400;
			response = HostJson.write(Map.of("error", String.valueOf(ex.getMessage())));
		}
		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized String respond(String method, String table, String id, Map<String, String> query, Object body)
	{
		if (table.equals("services"))
		{
			if (method.equals("PUT"))
				serviceConfigs.put(id, body);
			return serviceConfigs.containsKey(id) ? HostJson.write(serviceConfigs.get(id)) : null;
		}
		Map<Integer, Map<String, Object>> rows = tables.get(table);
		if (method.equals("POST"))
			return HostJson.write(rows.get(add(table, (Map<String, Object>) body)));
		if (id == null)
		{
			if (table.equals("clips"))
				return HostJson.write(Map.of("items", findClips(query.get("query"))));
			if (table.equals("jobs"))
				return HostJson.write(Map.of("items", findJobs(query.get("criteria"), Integer.parseInt(query.get("skip")), Integer.parseInt(query.get("take")))));
			return HostJson.write(new ArrayList<>(rows.values()));
		}
		int key = Integer.parseInt(id);
		Map<String, Object> row = rows.get(key);
		if (row == null)
			return null;
		if (method.equals("PUT"))
		{
			Map<String, Object> update = (Map<String, Object>) body;
			if (table.equals("sourcemedia"))
			{
				// metadata fields are merged one by one, a null value removing the field
				Map<String, Object> metadata = (Map<String, Object>) row.get("metadata");
				for (Map.Entry<String, Object> field : ((Map<String, Object>) update.getOrDefault("metadata", Map.of())).entrySet())
					if (field.getValue() == null)
						metadata.remove(field.getKey());
					else
						metadata.put(field.getKey(), field.getValue());
				update.remove("metadata");
			}
			else
				row.clear();
			row.putAll(update);
			row.put("ID", key);
		}
		return HostJson.write(table.equals("clips") ? clipJson(key) : row);
	}

	/** A clip with its media (and metadata) and, for a metaclip, its members. */
	@SuppressWarnings("unchecked")
	private synchronized Map<String, Object> clipJson(int clipID)
	{
		Map<String, Object> clip = new LinkedHashMap<>(tables.get("clips").get(clipID));
		List<Integer> memberIDs = (List<Integer>) clip.remove("memberIDs");
		clip.put("media", tables.get("sourcemedia").get((Integer) clip.get("sourceMediaID")));
		if (memberIDs != null)
		{
			List<Object> members = new ArrayList<>();
			for (int memberID : memberIDs)
				members.add(clipJson(memberID));
			clip.put("members", members);
		}
		return clip;
	}

	/**
	 * Top-level clips (members belong to their metaclip) where the clip, or one of its members,
	 * meets every term [field, "eq", value] (callers ask for equality only); a dotted field names
	 * a nested member.
	 */
	@SuppressWarnings("unchecked")
	private List<Object> findClips(String queryJSON)
	{
		List<List<Object>> terms = (List<List<Object>>) HostJson.read(queryJSON);
		List<Integer> memberIDs = new ArrayList<>();
		for (Map<String, Object> clip : tables.get("clips").values())
			memberIDs.addAll((List<Integer>) clip.getOrDefault("memberIDs", List.of()));
		List<Object> items = new ArrayList<>();
		for (int clipID : tables.get("clips").keySet())
		{
			if (memberIDs.contains(clipID))
				continue;
			Map<String, Object> clip = clipJson(clipID);
			boolean match = meetsTerms(clip, terms);
			for (Object member : (List<Object>) clip.getOrDefault("members", List.of()))
				match = match || meetsTerms((Map<String, Object>) member, terms);
			if (match)
				items.add(clip);
		}
		return items;
	}

	private static boolean meetsTerms(Map<String, Object> clip, List<List<Object>> terms)
	{
		for (List<Object> term : terms)
		{
			Object value = clip;
			for (String name : String.valueOf(term.get(0)).split("\\."))
				value = (value instanceof Map) ? ((Map<?, ?>) value).get(name) : null;
			if (!Objects.equals(asText(value), asText(term.get(2))))
				return false;
		}
		return true;
	}

	/**
	 * Jobs meeting any of the queries: lists of [name, value] pairs that must all equal the job's
	 * fields, apart from "sortBy" and "sortDir": jobs come by ID (the only sortBy callers give),
	 * newest first for "DESC".
	 */
	@SuppressWarnings("unchecked")
	private List<Object> findJobs(String criteriaJSON, int skip, int take)
	{
		List<Object> found = new ArrayList<>();
		boolean descending = false;
		List<List<List<Object>>> queries = (List<List<List<Object>>>) HostJson.read(criteriaJSON);
		for (Map<String, Object> job : tables.get("jobs").values())
			for (List<List<Object>> query : queries)
			{
				boolean match = true;
				for (List<Object> pair : query)
					if ("sortDir".equals(pair.get(0)))
						descending = "DESC".equals(pair.get(1));
					else if (!"sortBy".equals(pair.get(0)))
						match = match && Objects.equals(asText(job.get(pair.get(0))), asText(pair.get(1)));
				if (match)
				{
					found.add(job);
					break;
				}
			}
		if (descending)
			Collections.reverse(found);
		return new ArrayList<>(found.subList(Math.min(skip, found.size()), Math.min(skip + take, found.size())));
	}

	private static String asText(Object value)
	{
		return (value != null) ? String.valueOf(value) : null;
	}

	// ---- console ----

	/** Returns false on "quit". */
	boolean execute(String line, PrintStream out)
	{
		Deque<String> words = split(line);
		String verb = words.isEmpty() ? "" : words.poll();
		try
		{
			switch (verb)
			{
				case "":
					break;
				case "quit":
					return false;
				case "clip":
					out.println("clip " + addClip(words.poll(), words.poll()));
					break;
				case "metaclip":
					String name = words.poll();
					out.println("metaclip " + addMetaclip(name, words.stream().mapToInt(Integer::parseInt).toArray()));
					break;
				case "mediastore":
					out.println("media store " + addMediaStore(words.poll(), words.poll(), words.poll()));
					break;
				case "commands":
					Command[] commands = plugin.getCommands(client(words.poll(), Integer.parseInt(words.poll())));
					for (int i = 0; i < commands.length; i++)
						out.println((i + 1) + ": " + commands[i].getName());
					break;
				case "run":
					int index = Integer.parseInt(words.poll());
					ClientContext3 context = client(words.poll(), Integer.parseInt(words.poll()));
					runCommand(plugin.getCommands(context)[index - 1], context, words.poll(), words, out);
					break;
				case "jobs":
					for (Map<String, Object> job : getJobs())
						out.println("[" + job.get("ID") + "] " + job.get("jobType") + " " + job.get("status") + " (status " + job.get("statusCode") + ", " + job.get("percentComplete") + "%) - " + job.get("description"));
					break;
				case "metadata":
					for (Map.Entry<String, Object> field : getClipMetadata(Integer.parseInt(words.poll())).entrySet())
						out.println(field.getKey() + " = " + String.valueOf(field.getValue()).replace("\n", "\n    "));
					break;
				default:
					out.println(HELP);
			}
		}
		catch (Exception ex)
		{
			out.println("Error: " + ex);
		}
		return true;
	}

	/** The user of that name, added to the users on first use. */
	private synchronized ClientContext3 client(String userName, int roleID)
	{
		Integer userID = null;
		for (Map<String, Object> user : tables.get("users").values())
			if (userName.equals(user.get("name")))
				userID = (Integer) user.get("ID");
		int id = (userID != null) ? userID : add("users", Map.of("name", userName));
		return new ClientContext3()
		{
			public String getUserName()
			{
				return userName;
			}

			public int getUserID()
			{
				return id;
			}

			public int getRoleID()
			{
				return roleID;
			}
		};
	}

	/** Runs the command, then each chained action, answering prompts and forms from values. */
	private void runCommand(Command command, ClientContext3 context, String clipIDs, Deque<String> values, PrintStream out) throws Exception
	{
		List<Clip> clips = new ArrayList<>();
		if (!clipIDs.equals("-"))
			for (String clipID : clipIDs.split(","))
				clips.add(hostClip(clipJson(Integer.parseInt(clipID))));
		while (command != null)
		{
			out.println("> " + command.getName());
			CommandParameters params;
			if (command instanceof AbstractCommand3)
			{
				ArgumentForm form = ((AbstractCommand3) command).getArgumentForm(context);
				if (form != null)
				{
					out.println("  form '" + form.title + "' (" + form.options + ")");
					printItems(form.items, "    ", out);
				}
				CommandParameters3 params3 = new CommandParameters3();
				while (!values.isEmpty() && values.peek().contains("="))
				{
					String value = values.poll();
					String item = value.substring(0, value.indexOf('='));
					if (item.equals("event"))
						params3.event = value.substring(item.length() + 1);
					else
						params3.formValues.put(item, value.substring(item.length() + 1));
				}
				params = params3;
			}
			else
			{
				params = new CommandParameters();
				CommandArgument[] arguments = command.getArguments();
				if (arguments != null)
				{
					params.arguments = new String[arguments.length];
					for (int i = 0; i < arguments.length; i++)
					{
						String initial = (arguments[i].initialValue != null) ? arguments[i].initialValue : "";
						params.arguments[i] = values.isEmpty() ? initial : values.poll();
						out.println("  " + arguments[i].type + " '" + arguments[i].name + "'" + (arguments[i].options != null ? " " + Arrays.toString(arguments[i].options) : "") + " = " + params.arguments[i]);
					}
				}
			}
			params.clips = clips.toArray(new Clip[0]);
			CommandResponse response = command.execute(context, params);
			out.println("  result mode " + response.resultMode + (response.message != null ? ": " + response.message : ""));
			if (response.updates != null)
				for (ArgumentFormItemUpdate update : response.updates)
					out.println("  update " + update.name + " = " + update.value);
			command = response.chainedAction;
		}
	}

	private static void printItems(ArgumentFormItem[] items, String indent, PrintStream out)
	{
		for (ArgumentFormItem item : (items != null) ? items : new ArgumentFormItem[0])
		{
			out.println(indent + item.type + " " + item.name + (item.label != null && !item.label.isBlank() ? " '" + item.label + "'" : "")
				+ (item.value != null && !item.value.isEmpty() ? " = " + item.value : "") + (item.choices != null ? " " + Arrays.toString(item.choices) : ""));
			for (String[] row : (item.rows != null) ? item.rows : new String[0][])
				out.println(indent + "  | " + String.join(" | ", row));
			printItems(item.items, indent + "  ", out);
		}
	}

	/** The clip of clipJson as a command gets it. */
	@SuppressWarnings("unchecked")
	private static Clip hostClip(Map<String, Object> clip)
	{
		List<Map<String, Object>> members = (List<Map<String, Object>>) clip.get("members");
		if (members == null)
			return new Clip((Integer) clip.get("ID"), (String) clip.get("name"), (String) ((Map<String, Object>) clip.get("media")).get("filePath"), null);
		return new Clip((Integer) clip.get("ID"), (String) clip.get("name"), null, members.stream().map(HostServer::hostClip).toArray(Clip[]::new));
	}

	/** Words split at spaces; double quotes group words ("" is an empty word). */
	private static Deque<String> split(String line)
	{
		Deque<String> words = new ArrayDeque<>();
		Matcher word = Pattern.compile("(?:\"[^\"]*\"|[^\\s\"])+").matcher(line);
		while (word.find())
			words.add(word.group().replace("\"", ""));
		return words;
	}
}
