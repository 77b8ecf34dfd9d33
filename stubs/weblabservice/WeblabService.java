package weblabservice;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the weblab service, which cannot be had off the device. It answers the two calls
 * the library makes, assignments/v2 and triggers/v2, from a table of weblabs read from a plain
 * text file (stubs/weblabs.txt), and listens on 127.0.0.1 only.
 */
public class WeblabService extends NanoHTTPD {

	private static final String JSON_MEDIA_TYPE = "application/json";
	private static final long MAX_AGE_SECONDS = 600;

	/** One row of the table: allocation version, may-trigger flag and treatments, by name. */
	private final Map<String, String[]> table = new HashMap<String, String[]>();
	/** "session-id weblab treatment allocation-version" for every trigger received. */
	private final List<String> triggers = Collections.synchronizedList(new ArrayList<String>());
	/** The session-id of every assignments request received. */
	private final List<String> assignmentRequests = Collections.synchronizedList(new ArrayList<String>());
	/** When not 0, every call is answered with this status, for example 429 or 503. */
	private volatile int failureStatus;

	public WeblabService(int port, File tableFile) throws IOException {
		super("127.0.0.1", port);
		for (String line : Files.readAllLines(tableFile.toPath(), Charset.forName("UTF-8"))) {
			String[] columns = line.trim().split("\\s+");
			if (columns.length == 4 && !line.startsWith("#")) {
				table.put(columns[0], Arrays.copyOfRange(columns, 1, 4));
			}
		}
	}

	public void setFailureStatus(int status) {
		this.failureStatus = status;
	}

	public List<String> getTriggers() {
		return triggers;
	}

	public List<String> getAssignmentRequests() {
		return assignmentRequests;
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			Map<String, String> body = new HashMap<String, String>();
			session.parseBody(body);
			JSONObject request = (JSONObject) new JSONParser().parse(body.get("postData"));
			String sessionId = session.getParms().get("session-id");
			if (session.getUri().endsWith("/assignments/v2")) {
				assignmentRequests.add(sessionId);
				if (failureStatus != 0) {
					return failure();
				}
				return assignments((JSONArray) request.get("Weblabs"), sessionId);
			}
			if (session.getUri().endsWith("/triggers/v2")) {
				if (failureStatus != 0) {
					return failure();
				}
				return triggers((JSONArray) request.get("Triggers"), sessionId);
			}
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, session.getUri());
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
		}
	}

	private Response failure() {
		Response.Status status = Response.Status.lookup(failureStatus);
		return newFixedLengthResponse(status, MIME_PLAINTEXT, status.getDescription());
	}

	@SuppressWarnings("unchecked")
	private Response triggers(JSONArray received, String sessionId) {
		List<Object> mismatched = new ArrayList<Object>();
		for (Object item : received) {
			JSONObject trigger = (JSONObject) item;
			String name = (String) trigger.get("Weblab");
			String entry = sessionId + " " + name + " " + trigger.get("Treatment") + " " + trigger.get("AllocationVersion");
			triggers.add(entry);
			System.out.println("TRIGGER " + entry);
			String[] row = table.get(name);
			if (row == null || !row[0].equals(trigger.get("AllocationVersion"))) {
				mismatched.add(name);
			}
		}
		if (mismatched.isEmpty()) {
			return newFixedLengthResponse(Response.Status.NO_CONTENT, MIME_PLAINTEXT, "");
		}
		return assignments(mismatched, sessionId);
	}

	@SuppressWarnings("unchecked")
	private Response assignments(List<Object> names, String sessionId) {
		JSONObject assignments = new JSONObject();
		JSONObject invalid = new JSONObject();
		for (Object name : names) {
			String[] row = table.get(name);
			if (row == null) {
				invalid.put(name, "Weblab " + name + " is not known");
				continue;
			}
			String[] treatments = row[2].split(",");
			JSONObject assignment = new JSONObject();
			// The same session always gets the same treatment.
			assignment.put("Treatment", treatments[(sessionId.hashCode() & Integer.MAX_VALUE) % treatments.length]);
			assignment.put("AllocationVersion", row[0]);
			assignment.put("MayTrigger", Boolean.valueOf(row[1]));
			assignments.put(name, assignment);
		}
		JSONObject payload = new JSONObject();
		payload.put("Assignments", assignments);
		payload.put("InvalidWeblabs", invalid);
		Response response = newFixedLengthResponse(Response.Status.OK, JSON_MEDIA_TYPE, payload.toJSONString());
		response.addHeader("Cache-Control", "max-age=" + MAX_AGE_SECONDS);
		return response;
	}

	/** Arguments: the port, and optionally the table file (stubs/weblabs.txt by default). */
	public static void main(String[] args) throws Exception {
		File tableFile = new File(args.length > 1 ? args[1] : "stubs/weblabs.txt");
		WeblabService service = new WeblabService(Integer.parseInt(args[0]), tableFile);
		service.start();
		System.out.println("Weblab service stand-in on http://127.0.0.1:" + service.getListeningPort() + "/");
		Thread.currentThread().join();
	}
}
