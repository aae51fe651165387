// Stand-in for the cloud API that the beacon SDK talks to (the real service can't be had here).
// A small HTTP server on 127.0.0.1 that serves the calls the SDK's operations make. It holds its
// data in memory, loaded from seed.json beside this file; it keeps what is POSTed and PUT, deletes
// what is DELETEd and answers every GET from what it holds.
//
// - Authorization: "ValteNor " + Base64(appToken) or Base64(appToken:userName:secret). A token or a
//   user/secret pair it does not hold gets 401 (which makes the SDK stop itself).
// - Errors: 404 for an unknown object, 422 {"message", "validationErrors": {field: [text]}} for a
//   validation failure, 400 for a body that is not JSON.
// - Lists are paged: ?page=&perPage= answer {"pagination": {page, pageCount, perPage, total}, key: [..]}.
// - Dates are written and read as yyyy-MM-dd'T'HH:mm:ss'Z' (UTC), as the SDK sends them.
// - A beacon of the calling app's own team comes with its networkAccess: ownership Owned (1) and
//   the roles VisitTracker (1), Ranger (2) and SettingsUpdater (3); other callers get none.
// - A site always lists its customValues (an empty list when it has none).
// - Fields a client must not see (app tokens, secrets, beacon keys, link ids) stay in the server.
// - Beacon logins and settings use the beacon's made-up loginKey, in the layouts that
//   standin/beacon/BeaconCrypto.java keeps for this server and the beacon GATT stand-in: key = first
//   16 bytes of SHA-256(loginKey); milk = first 16 bytes of HMAC-SHA256(key, water + status);
//   settings are the plain text "name=value;..." or, for beacons without the unencrypted-settings
//   feature (0x800), IV(16) + AES/CTR(key, IV, text NUL-padded to 16-byte blocks) + first 16 bytes
//   of HMAC-SHA256(key, IV + cipher text).
// - Firmware: only the made-up bytes the seed holds; none of any maker's.
// - A confirm with the beacon's status (PUT beacons/{id}/versions/confirm?status=) reads the
//   encrypted status (BeaconCrypto) and keeps the firmware version it names.
// - received(header): the value of a request header in each request it got, for tests.
// - main([port]) starts it by itself, for the README.
package standin.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.beacon.BeaconCrypto;

/**
 * Serves the beacon SDK's REST calls from an in-memory store of JSON objects, grouped by kind and
 * id. Call parses and authenticates each request. handle then runs route under the instance lock,
 * so the store, the id counter and the header log are touched by one request at a time. route
 * tries its method and path patterns in order and passes the captured segments to handlers, which
 * read and change the store through store, get and all and throw Fail for any non-2xx answer.
 * render turns a held object into what a client sees. The constructor loads the seed, and start
 * must run before getPort or getBaseUrl.
 */
public final class CloudApiStandIn {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Formats every date the server writes, in UTC with a literal Z. time() reads the same strings
	 * back, so sorting these strings also sorts them by time.
	 */
	private static final DateTimeFormatter DATE_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	/**
	 * One hour in milliseconds. The insight periods are whole multiples of it: 24, 168 or 720
	 * hours.
	 */
	private static final long HOUR = 3600_000L;
	/** Kept in the server, never sent to a client. */
	private static final Set<String> PRIVATE = Set.of("appToken", "secret", "loginKey", "categoryIDs", "ownerID", "personID", "appID", "bytes");
	/** What a POST or PUT may set, per kind. */
	private static final Map<String, List<String>> EDITABLE = Map.of(
			"sites", List.of("teamID", "name", "notes", "address", "siteAccessType", "customValues"),
			"beacons", List.of("teamID", "siteID", "name", "message", "wireframeUrl", "customValues", "proximityUUID", "major", "minor",
					"measuredPowerAt1Meter", "beaconMode", "beaconLoudness", "targetSpeed", "privacyDuration", "eddystone", "beaconRegion"),
			"categories", List.of("teamID", "name", "categoryTypeID", "customValues"),
			"apps", List.of("teamID", "name", "packageName", "platformType", "mAppIconURL", "mPlayStoreURL", "appSdkOptions"),
			"teams", List.of("name"));
	/** The beacon fields a beacon version holds: a change makes a new, pending version. */
	private static final List<String> SETTINGS = List.of("proximityUUID", "major", "minor", "measuredPowerAt1Meter", "beaconMode",
			"beaconLoudness", "targetSpeed", "privacyDuration", "eddystone", "beaconRegion");
	/**
	 * Bit of a beacon's featureBitmask. When it is set, the latest settings are sent as plain text
	 * instead of sealed. For example, a mask of 0x801 has it set and a mask of 0x001 does not.
	 */
	private static final int SETTINGS_UPDATE_BLE_UNENCRYPTED = 0x800;

	/**
	 * Kind (such as "beacons") to id to the held object. The inner maps are LinkedHashMaps, so
	 * every list comes out in seed or creation order. Handlers change these objects in place.
	 */
	private final Map<String, Map<String, JsonObject>> data = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	/**
	 * The port given to the constructor. 0 lets the system pick a port, which getPort reports
	 * after start.
	 */
	private final int requestedPort;
	/**
	 * Used when a request has no usable perPage. It can be changed at any time through
	 * setPageSize.
	 */
	private int pageSize = 25;
	/**
	 * One counter shared by all kinds. Generated ids therefore rise across kinds, for example
	 * "site-n4" followed by "category-n5".
	 */
	private int nextId = 1;
	/**
	 * Headers of every request in arrival order, including ones later rejected with 400 or 401.
	 * received(header) reads this list.
	 */
	private final List<Headers> received = new ArrayList<>();
	private HttpServer server;
	private ExecutorService executor;

	/** Loads the seed; port 0 takes any free port once started. */
	public CloudApiStandIn(int port) {
		// Kept until start, because the socket is only bound there.
		this.requestedPort = port;
		// seed.json is read from the classpath next to this class. Each top-level key is a kind
		// holding an array of objects, and each object is stored under its own id or a generated
		// one.
		try (InputStream in = CloudApiStandIn.class.getResourceAsStream("seed.json")) {
			JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			for (String kind : seed.keySet()) {
				for (JsonElement e : seed.getAsJsonArray(kind)) {
					store(kind, e.getAsJsonObject());
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("seed.json not readable", e);
		}
		// Lookups are expanded only after every kind is stored, because expandLookups fetches the
		// referenced lookup objects from the store. Beacons are expanded before their first
		// version is made, so that version copies the whole lookup objects.
		for (JsonObject beacon : all("beacons")) {
			expandLookups(beacon);
			// A seeded beacon without versions gets version 1, dated at its createdAt. addVersion
			// also marks that version as pending, so the mark is removed again to leave the seed
			// beacon fully confirmed.
			if (versions(str(beacon, "id")).isEmpty()) {
				addVersion(beacon, str(beacon, "createdAt"));
				beacon.remove("pendingVersion");
			}
		}
		all("apps").forEach(this::expandLookups);
		all("sites").forEach(this::expandLookups);
		all("teammates").forEach(this::expandLookups);
	}

	public static void main(String[] args) throws Exception {
		// The optional first argument is the port. Without it, any free port is used and printed.
		CloudApiStandIn api = new CloudApiStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		api.start();
		System.out.println("Cloud API stand-in listening on " + api.getBaseUrl() + " (Ctrl-C stops it)");
	}

	public synchronized void start() throws IOException {
		// Binds only the loopback address, so the server can be reached only from the same
		// machine.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		// Four worker threads handle requests. They are daemon threads, so they do not keep the
		// JVM alive on their own.
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "cloud-api-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		// One context for every path; route does all the dispatching.
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			// A delay of 0 stops the server without waiting for exchanges in progress. Setting
			// server to null makes a second stop do nothing.
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public synchronized int getPort() {
		// Valid only between start and stop, because server is null before start and after stop.
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Page size used when a request names none (the SDK's first page never does). */
	public synchronized void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/** Copies of what the server holds of one kind, e.g. "beaconVisits", "events", "beacons". */
	public synchronized List<JsonObject> objects(String kind) {
		// Deep copies, so a test can inspect or change the results without touching the server's
		// state.
		return all(kind).stream().map(JsonObject::deepCopy).collect(Collectors.toList());
	}

	/** The named request header of each request received so far, oldest first (null where one lacked it). */
	public synchronized List<String> received(String header) {
		// getFirst returns the first value of a header that was sent more than once.
		return received.stream().map(h -> h.getFirst(header)).collect(Collectors.toList());
	}

	// ---- HTTP

	/** One request: method, path segments, raw query, body and the caller it authenticated as. */
	private final class Call {
		/**
		 * The HTTP method exactly as sent. match compares it case-sensitively to "GET", "PUT",
		 * "POST" and "DELETE".
		 */
		final String method;
		/**
		 * Path segments after leading and trailing slashes are cut. For example, "/beacons/b1/"
		 * gives ["beacons", "b1"], and an empty path gives one empty segment.
		 */
		final String[] path;
		/**
		 * Decoded query parameters. When a key appears twice, the later value replaces the earlier
		 * one.
		 */
		final Map<String, String> query = new HashMap<>();
		/**
		 * An empty or blank body becomes an empty object, so handlers can call has() on it without
		 * a null check.
		 */
		final JsonObject body;
		/**
		 * The app whose token the Authorization header named. It is set for every request that
		 * reaches route.
		 */
		JsonObject app;
		/**
		 * Set only when the header carried a user name and secret that matched a held person.
		 */
		JsonObject person;
		/**
		 * The app's team plus, with user credentials, every team the person is a teammate of.
		 * Ownership checks such as owned, team and beacon test against this set.
		 */
		final Set<String> teams = new HashSet<>();

		Call(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			// getRawPath keeps percent-escapes, so segments are compared in their encoded form.
			String raw = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
			path = raw.split("/");
			// Query keys and values are percent-decoded, as an HTTP server does; some queries come
			// with a second '?'.
			String q = ex.getRequestURI().getRawQuery();
			if (q != null) {
				// Splitting on both & and ? means "a=1?b=2" yields a=1 and b=2. A piece with no
				// '=' or with '=' first (eq <= 0) is dropped.
				for (String pair : q.split("[&?]")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
								URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
					}
				}
			}
			// The whole body is read before authentication runs. A body that is not JSON is
			// therefore answered with 400 even when the credentials are also wrong.
			byte[] in = ex.getRequestBody().readAllBytes();
			String text = new String(in, StandardCharsets.UTF_8).trim();
			if (text.isEmpty()) {
				body = new JsonObject();
			} else {
				try {
					body = JsonParser.parseString(text).getAsJsonObject();
				} catch (RuntimeException e) {
					throw new Fail(400, "Body is not a JSON object", null);
				}
			}
			// Runs last, so path, query and body are all parsed by the time the request is
			// accepted or rejected.
			authenticate(ex.getRequestHeaders().getFirst("Authorization"));
		}

		private void authenticate(String header) {
			if (header == null || !header.startsWith("ValteNor ")) {
				throw new Fail(401, "Missing credentials", null);
			}
			String[] parts;
			try {
				// Drops the 9 characters of "ValteNor " before decoding. The limit of 3 keeps any
				// colons in the secret: "tok:user:a:b" gives secret "a:b". A token alone gives one
				// part.
				parts = new String(Base64.getDecoder().decode(header.substring(9).trim()), StandardCharsets.UTF_8).split(":", 3);
			} catch (IllegalArgumentException e) {
				throw new Fail(401, "Malformed credentials", null);
			}
			app = first(all("apps"), a -> parts[0].equals(str(a, "appToken")));
			if (app == null) {
				throw new Fail(401, "Unknown app token", null);
			}
			teams.add(str(app, "teamID"));
			if (parts.length > 1) {
				// Two parts (token and user name without a secret) leave person null and so fail
				// with 401, just like a wrong secret.
				person = parts.length == 3 ? first(all("persons"), p -> parts[1].equals(str(p, "userName")) && parts[2].equals(str(p, "secret"))) : null;
				if (person == null) {
					throw new Fail(401, "Wrong user name or secret", null);
				}
				// Adds every team the person belongs to through a teammate record. The app's own
				// team was added above.
				for (JsonObject tm : all("teammates")) {
					if (str(person, "id").equals(str(tm, "personID"))) {
						teams.add(str(tm, "teamID"));
					}
				}
			}
		}

		/** The path's '*' segments if method and path match, else null. */
		String[] match(String m, String pattern) {
			String[] p = pattern.split("/");
			if (!method.equals(m) || p.length != path.length) {
				return null;
			}
			List<String> captured = new ArrayList<>();
			for (int i = 0; i < p.length; i++) {
				if (p[i].equals("*")) {
					captured.add(path[i]);
				} else if (!p[i].equals(path[i])) {
					return null;
				}
			}
			// An empty array, not null, when the pattern has no '*'. That is why callers test for
			// null to decide whether the pattern matched.
			return captured.toArray(new String[0]);
		}

		String app() {
			// The teamID of the authenticated app. Sync and nearby results are limited to this
			// team, whatever teams the person also has.
			return str(app, "teamID");
		}
	}

	/** An answer other than 2xx. */
	private static final class Fail extends RuntimeException {
		final int status;
		/**
		 * The reply body: {"message"} plus "validationErrors" when given. handle sends it with
		 * this status.
		 */
		final JsonObject body = new JsonObject();

		Fail(int status, String message, JsonObject validationErrors) {
			super(message);
			this.status = status;
			body.addProperty("message", message);
			if (validationErrors != null) {
				body.add("validationErrors", validationErrors);
			}
		}
	}

	/** A 200 answer: JSON, or bytes with extra headers. */
	private static final class Reply {
		/**
		 * Exactly one of json and bytes is set. handle checks bytes first.
		 */
		JsonObject json;
		byte[] bytes;
		final Map<String, String> headers = new LinkedHashMap<>();
	}

	private void handle(HttpExchange ex) throws IOException {
		int status;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			Reply reply;
			// Recording the headers and routing happen under the instance lock. Serialising and
			// writing the reply happen after it is released.
			synchronized (this) {
				// Added before Call is built, so requests that fail to parse or authenticate are
				// still logged.
				received.add(ex.getRequestHeaders());
				reply = route(new Call(ex));
			}
			status = 200;
			if (reply.bytes != null) {
				out = reply.bytes;
				type = "application/octet-stream";
				// Extra headers go out only with byte replies, such as the Firmware-Header-Length
				// of a firmware image.
				reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
			} else {
				out = GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Fail f) {
			status = f.status;
			out = GSON.toJson(f.body).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			// Any other runtime error becomes 500, with the exception's toString as the message,
			// in the same body shape as a Fail.
			status = 500;
			out = GSON.toJson(new Fail(500, String.valueOf(e), null).body).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// The length is known in advance, so the body is sent with a fixed Content-Length.
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Reply route(Call c) {
		String[] p;
		// start-up, account and lookup lists
		if ((p = c.match("GET", "apps/*")) != null) {
			// The token is taken from the path and may differ from the token in the Authorization
			// header. An unknown token answers 401.
			String token = p[0];
			JsonObject app = first(all("apps"), a -> token.equals(str(a, "appToken")));
			if (app == null) {
				throw new Fail(401, "Unknown app token", null);
			}
			return ok("app", render("apps", app, c));
		}
		if (c.match("GET", "account/verifycredentials") != null) {
			if (c.person == null) {
				throw new Fail(401, "No user credentials", null);
			}
			return ok("user", render("persons", c.person, c));
		}
		// Each pair is a URL segment and the store kind it lists. The kind "" makes render only
		// strip private fields.
		for (String[] lookup : new String[][] {{"platformtypes", "platformTypes"}, {"siteaccesstypes", "siteAccessTypes"},
				{"beaconmodes", "beaconModes"}, {"beaconloudnesses", "beaconLoudnesses"}, {"targetspeeds", "targetSpeeds"}}) {
			if (c.match("GET", lookup[0]) != null) {
				return ok(lookup[1], array(all(lookup[1]), "", c));
			}
		}

		// background sync
		if (c.match("GET", "beacons") != null) {
			// Only beacons of the calling app's team are listed. With modifiedAfter, only those
			// changed after that time are listed.
			return page(c, "beacons", modifiedAfter(c, all("beacons", b -> c.app().equals(str(b, "teamID")))));
		}
		if (c.match("GET", "sites") != null) {
			return page(c, "sites", modifiedAfter(c, all("sites", s -> c.app().equals(str(s, "teamID")))));
		}
		if (c.match("GET", "sites/nearby") != null) {
			// All three parameters are required (422 otherwise). distance is in metres and is
			// compared with the great-circle distance to the site's address.
			double lat = number(c, "latitude"), lng = number(c, "longitude"), distance = number(c, "distance");
			List<JsonObject> near = all("sites", s -> c.app().equals(str(s, "teamID")) && s.has("address")
					&& metres(lat, lng, s.getAsJsonObject("address")) <= distance);
			// Nearest site first.
			near.sort(Comparator.comparingDouble(s -> metres(lat, lng, s.getAsJsonObject("address"))));
			return page(c, "sites", near);
		}
		if (c.match("GET", "beacons/nearby") != null) {
			// Without proximityUUID nothing matches, so only an empty page comes back. major and
			// minor, when given, must equal the beacon's values as text.
			return page(c, "beacons", nearby(c, b -> c.query.get("proximityUUID") != null
					&& c.query.get("proximityUUID").equalsIgnoreCase(str(b, "proximityUUID"))
					&& (!c.query.containsKey("major") || c.query.get("major").equals(str(b, "major")))
					&& (!c.query.containsKey("minor") || c.query.get("minor").equals(str(b, "minor")))));
		}
		if ((p = c.match("GET", "beacons/*/nearby")) != null) {
			String ref = p[0];
			Predicate<JsonObject> same;
			// The reference type is chosen by its shape. Six colon-separated hex pairs are a
			// Bluetooth address. Thirty-two hex digits are an Eddystone UID. Anything else is a
			// serial number.
			if (ref.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
				same = b -> ref.equalsIgnoreCase(str(b, "bluetoothAddress"));
			} else if (ref.matches("[0-9A-Fa-f]{32}")) {
				same = b -> b.has("eddystone") && ref.equalsIgnoreCase(str(b.getAsJsonObject("eddystone"), "uid"));
			} else {
				same = b -> ref.equals(str(b, "serialNumber"));
			}
			return page(c, "beacons", nearby(c, same));
		}
		if ((p = c.match("GET", "sites/*/beacons")) != null) {
			// owned answers 404 for a site outside the caller's teams, so another team's beacons
			// cannot be listed through its site.
			String siteId = owned(c, "sites", p[0]).get("id").getAsString();
			return page(c, "beacons", modifiedAfter(c, all("beacons", b -> siteId.equals(str(b, "siteID")))));
		}
		if ((p = c.match("GET", "apps/*/beaconRegions")) != null) {
			String token = p[0];
			JsonObject app = first(all("apps"), a -> token.equals(str(a, "appToken")));
			if (app == null) {
				throw new Fail(401, "Unknown app token", null);
			}
			// Regions of the team owning the app named in the path, not of the caller's app.
			return page(c, "beaconRegions", all("beaconRegions", r -> str(app, "teamID").equals(str(r, "teamID"))));
		}
		if ((p = c.match("GET", "sites/*")) != null) {
			return ok("site", render("sites", owned(c, "sites", p[0]), c));
		}

		// uploads
		if (c.match("POST", "beaconvisits") != null) {
			return upload(c, "beaconVisits", "beaconVisitID");
		}
		if (c.match("POST", "events") != null) {
			return upload(c, "events", null);
		}

		// beacon records, versions and settings
		if ((p = c.match("GET", "beacons/*")) != null) {
			// beacon() accepts an id or a Bluetooth address and answers 404 outside the caller's
			// teams.
			return ok("beacon", render("beacons", beacon(c, p[0]), c));
		}
		if ((p = c.match("PUT", "beacons/*")) != null) {
			return ok("beacon", render("beacons", updateBeacon(c, beacon(c, p[0])), c));
		}
		if (c.match("POST", "beacontransfer") != null) {
			return transfer(c);
		}
		if ((p = c.match("GET", "beacons/*/versions")) != null) {
			return page(c, "versions", versions(beacon(c, p[0]).get("id").getAsString()));
		}
		if ((p = c.match("GET", "beacons/*/versions/latest/settings")) != null) {
			JsonObject beacon = beacon(c, p[0]);
			// The latest version may still be pending. Its settings are what the beacon is meant
			// to take next.
			JsonObject version = latestVersion(beacon);
			byte[] text = settingsText(version, null);
			// Sealing needs the beacon's key (see key()). Beacons with the unencrypted-settings
			// bit get the text as it is.
			byte[] settings = hasFeature(beacon, SETTINGS_UPDATE_BLE_UNENCRYPTED) ? text : seal(beacon, text);
			Reply r = ok("version", render("beaconVersions", version, c));
			r.json.addProperty("settings", Base64.getEncoder().encodeToString(settings));
			return r;
		}
		if ((p = c.match("GET", "beacons/*/versions/latest/futuresettings")) != null) {
			JsonObject beacon = beacon(c, p[0]);
			// Without a firmwareVersion query, the highest firmware held for the model is used.
			// Its version is added to the text, which is always sealed.
			JsonObject fw = firmware(str(beacon, "modelNumber"), c.query.get("firmwareVersion"));
			byte[] text = settingsText(latestVersion(beacon), str(fw, "version"));
			return ok("settings", Base64.getEncoder().encodeToString(seal(beacon, text)));
		}
		if ((p = c.match("GET", "beacons/*/versions/*")) != null) {
			JsonObject beacon = beacon(c, p[0]);
			// "latest" is the highest numbered version, pending or not. Any other value is looked
			// up as beaconId/number, with 404 when it is absent.
			return ok("version", render("beaconVersions", "latest".equals(p[1]) ? latestVersion(beacon) : version(beacon, p[1]), c));
		}
		if ((p = c.match("PUT", "beacons/*/versions/confirm")) != null) {
			JsonObject beacon = beacon(c, p[0]);
			byte[] status = bytes(c, "status");
			// The status must decode to exactly 16 bytes. A missing parameter decodes to 0 bytes
			// and so also answers 422.
			if (status.length != 16) {
				throw invalid("status", "is not a beacon status");
			}
			status = BeaconCrypto.decryptStatus(key(beacon), status);
			// Bytes 2 to 4 of the decrypted status become the firmware version, read unsigned. For
			// example, bytes 4, 1, 0 give "4.1.0".
			beacon.addProperty("firmwareVersion", (status[2] & 0xFF) + "." + (status[3] & 0xFF) + "." + (status[4] & 0xFF));
			// The latest version is confirmed, making it the beacon's current one.
			return ok("version", render("beaconVersions", confirm(beacon, latestVersion(beacon)), c));
		}
		if ((p = c.match("PUT", "beacons/*/versions/*/confirm")) != null) {
			JsonObject beacon = beacon(c, p[0]);
			return ok("version", render("beaconVersions", confirm(beacon, version(beacon, p[1])), c));
		}
		if ((p = c.match("GET", "beacons/*/milk")) != null) {
			JsonObject beacon = beacon(c, p[0]);
			// Both query values are Base64. A missing one decodes to an empty array rather than
			// failing.
			byte[] milk = BeaconCrypto.milk(key(beacon), bytes(c, "water"), bytes(c, "status"));
			return ok("milk", Base64.getEncoder().encodeToString(milk));
		}
		if ((p = c.match("GET", "beacons/*/beaconLoudnesses")) != null) {
			// Called only for its 404 check on the beacon. The list is the same for every beacon.
			beacon(c, p[0]);
			return ok("beaconLoudnesses", array(all("beaconLoudnesses"), "", c));
		}
		if ((p = c.match("GET", "beacons/*/beaconModes")) != null) {
			beacon(c, p[0]);
			return ok("beaconModes", array(all("beaconModes"), "", c));
		}
		if ((p = c.match("GET", "beacons/*/targetspeeds")) != null) {
			beacon(c, p[0]);
			return ok("targetSpeeds", array(all("targetSpeeds"), "", c));
		}
		if ((p = c.match("GET", "teams/*/beaconRegions")) != null) {
			// team() answers 404 unless the team is one of the caller's.
			String teamId = team(c, p[0]).get("id").getAsString();
			return ok("beaconRegions", array(all("beaconRegions", r -> teamId.equals(str(r, "teamID"))), "beaconRegions", c));
		}

		// firmware
		if ((p = c.match("GET", "beaconModels/*/firmware/*")) != null) {
			return ok("firmware", describe(firmware(p[0], p[1])));
		}
		if ((p = c.match("GET", "beacons/*/firmware/*")) != null) {
			return ok("firmware", describe(firmware(str(beacon(c, p[0]), "modelNumber"), p[1])));
		}
		// The .hex and .ota paths return the same stored bytes.
		if ((p = c.match("GET", "beacons/*/firmware/*/hex")) != null || (p = c.match("GET", "beacons/*/firmware/*/ota")) != null) {
			JsonObject fw = firmware(str(beacon(c, p[0]), "modelNumber"), p[1]);
			Reply r = new Reply();
			// The image is stored in Base64 under "bytes", which strip keeps out of every JSON
			// answer.
			r.bytes = Base64.getDecoder().decode(str(fw, "bytes"));
			r.headers.put("Firmware-Header-Length", str(fw, "headerLength"));
			return r;
		}
		if ((p = c.match("PUT", "beacons/*/firmware/*/confirm")) != null) {
			JsonObject beacon = beacon(c, p[0]);
			// Sets the version of the firmware named in the path (or the highest one for
			// "latest"), without any status from the beacon.
			beacon.addProperty("firmwareVersion", str(firmware(str(beacon, "modelNumber"), p[1]), "version"));
			beacon.addProperty("modifiedAt", now());
			return ok("beacon", render("beacons", beacon, c));
		}

		// insights, computed from the visits held
		if ((p = c.match("GET", "beacons/*/insights")) != null) {
			JsonObject beacon = beacon(c, p[0]);
			// Compares object identity. This works because all() hands out the held objects
			// themselves, and edit keeps the same object when it changes one.
			JsonObject in = insights(c, v -> beacon == beaconOf(v));
			in.add("beaconID", beacon.get("id"));
			in.add("beaconName", beacon.get("name"));
			return ok("beaconInsights", in);
		}
		if ((p = c.match("GET", "teams/*/sites/*/insights")) != null) {
			JsonObject site = teamOwned(c, "sites", p[0], p[1]);
			// A visit counts for the site by its own siteID, or else by the site of the beacon it
			// was made at.
			JsonObject in = insights(c, v -> site.get("id").getAsString().equals(siteIdOf(v)));
			in.add("siteID", site.get("id"));
			in.add("siteName", site.get("name"));
			return ok("siteInsights", in);
		}
		if ((p = c.match("GET", "teams/*/insights")) != null) {
			JsonObject team = team(c, p[0]);
			JsonObject in = insights(c, v -> team.get("id").getAsString().equals(teamIdOf(v)));
			in.add("teamID", team.get("id"));
			in.add("teamName", team.get("name"));
			return ok("teamInsights", in);
		}
		if ((p = c.match("GET", "teams/*/categories/*/insights")) != null) {
			JsonObject category = teamOwned(c, "categories", p[0], p[1]);
			String id = category.get("id").getAsString();
			// A visit counts when the beacon it was made at currently lists the category. Visits
			// that match no beacon are skipped.
			JsonObject in = insights(c, v -> beaconOf(v) != null && ids(beaconOf(v), "categoryIDs").contains(id));
			in.add("categoryID", category.get("id"));
			in.add("categoryName", category.get("name"));
			in.add("categoryTypeID", category.get("categoryTypeID"));
			in.add("teamID", category.get("teamID"));
			return ok("categoryInsights", in);
		}
		if ((p = c.match("GET", "teams/*/apps/*/insights")) != null) {
			JsonObject app = teamOwned(c, "apps", p[0], p[1]);
			// Matches the appID that upload stamped on each visit.
			JsonObject in = insights(c, v -> app.get("id").getAsString().equals(str(v, "appID")));
			in.add("appID", app.get("id"));
			in.add("appName", app.get("name"));
			return ok("appInsights", in);
		}

		// sites
		if ((p = c.match("PUT", "sites/*")) != null) {
			// edit checks the fields, keeps a team change inside the caller's teams, and sets
			// modifiedAt.
			return ok("site", render("sites", edit(c, "sites", owned(c, "sites", p[0]), c.body), c));
		}
		if ((p = c.match("GET", "teams/*/sites/*/beacons")) != null) {
			String siteId = teamOwned(c, "sites", p[0], p[1]).get("id").getAsString();
			return page(c, "beacons", all("beacons", b -> siteId.equals(str(b, "siteID"))));
		}
		if ((p = c.match("GET", "sites/*/categories")) != null) {
			String siteId = owned(c, "sites", p[0]).get("id").getAsString();
			Set<String> used = new HashSet<>();
			// The categories of a site are those used by any of its beacons, each listed once.
			all("beacons", b -> siteId.equals(str(b, "siteID"))).forEach(b -> used.addAll(ids(b, "categoryIDs")));
			return page(c, "categories", all("categories", k -> used.contains(str(k, "id"))));
		}
		if (c.match("POST", "sites") != null) {
			return ok("site", render("sites", create(c, "sites"), c));
		}
		if ((p = c.match("DELETE", "sites/*")) != null) {
			JsonObject site = owned(c, "sites", p[0]);
			// The beacons of the site stay, but they no longer have a site.
			data.get("sites").remove(str(site, "id"));
			all("beacons", b -> str(site, "id").equals(str(b, "siteID"))).forEach(b -> b.remove("siteID"));
			return ok();
		}

		// teams and what they hold
		if (c.match("GET", "teams") != null) {
			return page(c, "teams", all("teams", t -> c.teams.contains(str(t, "id"))));
		}
		if (c.match("POST", "teams") != null) {
			// A team has no teamID, so create skips the team check for it.
			JsonObject team = create(c, "teams");
			if (c.person != null) {
				team.add("ownerID", c.person.get("id"));
				JsonObject tm = new JsonObject();
				tm.add("teamID", team.get("id"));
				tm.add("personID", c.person.get("id"));
				// A person who creates a team becomes its OWNER teammate. Adding the team to
				// c.teams lets the render below find that role.
				tm.add("teamRole", first(all("teamRoles"), r -> "OWNER".equals(str(r, "name"))).deepCopy());
				store("teammates", tm);
				// Without user credentials the team gets no owner or teammate, and the caller
				// cannot reach it later.
				c.teams.add(str(team, "id"));
			}
			return ok("team", render("teams", team, c));
		}
		if ((p = c.match("PUT", "teams/*")) != null) {
			return ok("team", render("teams", edit(c, "teams", team(c, p[0]), c.body), c));
		}
		if ((p = c.match("DELETE", "teams/*")) != null) {
			String teamId = team(c, p[0]).get("id").getAsString();
			data.get("teams").remove(teamId);
			// Removes only the team and its teammate records.
			all("teammates", tm -> teamId.equals(str(tm, "teamID"))).forEach(tm -> data.get("teammates").remove(str(tm, "id")));
			return ok();
		}
		if ((p = c.match("GET", "teams/*/alerts")) != null) {
			String teamId = team(c, p[0]).get("id").getAsString();
			// Both bounds are inclusive and optional. When either is given, an alert whose
			// occurredAt cannot be read is left out.
			Long from = time(c.query.get("fromUtcDate")), to = time(c.query.get("toUtcDate"));
			return page(c, "alerts", all("alerts", a -> {
				Long at = time(str(a, "occurredAt"));
				return teamId.equals(str(a, "teamID")) && (from == null || (at != null && at >= from)) && (to == null || (at != null && at <= to));
			}));
		}
		for (String kind : new String[] {"apps", "beacons", "sites", "teammates"}) {
			if ((p = c.match("GET", "teams/*/" + kind)) != null) {
				String teamId = team(c, p[0]).get("id").getAsString();
				return page(c, kind, all(kind, o -> teamId.equals(str(o, "teamID"))));
			}
		}
		if (c.match("GET", "categories") != null) {
			// Without a teamID query the empty id matches no team, which answers 404.
			String teamId = team(c, c.query.getOrDefault("teamID", "")).get("id").getAsString();
			return page(c, "categories", all("categories", k -> teamId.equals(str(k, "teamID"))));
		}
		if (c.match("POST", "categories") != null) {
			JsonObject category = create(c, "categories");
			// A missing categoryTypeID, or one of 0, defaults to 2.
			if (!category.has("categoryTypeID") || category.get("categoryTypeID").getAsInt() == 0) {
				category.addProperty("categoryTypeID", 2);
			}
			return ok("category", render("categories", category, c));
		}
		if ((p = c.match("PUT", "categories/*")) != null) {
			return ok("category", render("categories", edit(c, "categories", owned(c, "categories", p[0]), c.body), c));
		}
		if ((p = c.match("DELETE", "categories/*")) != null) {
			String id = owned(c, "categories", p[0]).get("id").getAsString();
			data.get("categories").remove(id);
			for (JsonObject b : all("beacons")) {
				List<String> left = ids(b, "categoryIDs");
				if (left.remove(id)) {
					b.add("categoryIDs", GSON.toJsonTree(left));
				}
			}
			return ok();
		}
		if (c.match("POST", "apps") != null) {
			JsonObject app = create(c, "apps");
			// Two random longs in hex, each up to 16 digits and not zero-padded, so the token is
			// at most 32 characters.
			app.addProperty("appToken", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
			return ok("app", render("apps", app, c));
		}
		if ((p = c.match("PUT", "apps/*")) != null) {
			return ok("app", render("apps", edit(c, "apps", owned(c, "apps", p[0]), c.body), c));
		}
		if ((p = c.match("DELETE", "apps/*")) != null) {
			data.get("apps").remove(owned(c, "apps", p[0]).get("id").getAsString());
			return ok();
		}
		if ((p = c.match("GET", "apps/*/requestapptoken")) != null) {
			return ok("appToken", owned(c, "apps", p[0]).get("appToken").getAsString());
		}
		if (c.match("GET", "teaminvites") != null) {
			String teamId = team(c, c.query.getOrDefault("teamID", "")).get("id").getAsString();
			return ok("teamInvites", array(all("teamInvites", i -> teamId.equals(str(i, "mTeamID"))), "teamInvites", c));
		}
		if (c.match("POST", "teaminvites") != null) {
			// String.valueOf turns a missing mTeamID into "null", which matches no team and so
			// answers 404.
			JsonObject team = team(c, String.valueOf(str(c.body, "mTeamID")));
			JsonObject invite = new JsonObject();
			invite.add("mTeamID", team.get("id"));
			invite.add("mTeamName", team.get("name"));
			invite.addProperty("createdAt", now());
			return ok("teamInvite", render("teamInvites", store("teamInvites", invite), c));
		}
		if ((p = c.match("GET", "packs/*")) != null) {
			String code = p[0];
			// Found by claim code alone, with no check of the caller's teams.
			JsonObject pack = first(all("packs"), k -> code.equals(str(k, "claimCode")));
			if (pack == null) {
				throw new Fail(404, "Pack " + code + " not found", null);
			}
			return ok("starterPack", render("packs", pack, c));
		}
		throw new Fail(404, "No such resource: " + c.method + " /" + String.join("/", c.path), null);
	}

	// ---- handlers

	private Reply page(Call c, String key, List<JsonObject> items) {
		// Example with 60 items and perPage 25. page 3 gives pageCount (60+24)/25 = 3 and items 50
		// to 59. page 5 gives an empty list with the same pageCount.
		int perPage = (int) number(c, "perPage", pageSize);
		// A perPage of 0 or below falls back to the page size, and anything above 100 is capped at
		// 100.
		perPage = perPage <= 0 ? pageSize : Math.min(100, perPage);
		int page = Math.max(1, (int) number(c, "page", 1));
		// At least 1, even for an empty list.
		int pageCount = Math.max(1, (items.size() + perPage - 1) / perPage);
		// Both ends are clamped to the list size, so a page past the end gives an empty subList
		// instead of an exception.
		List<JsonObject> cut = items.subList(Math.min(items.size(), (page - 1) * perPage), Math.min(items.size(), page * perPage));
		JsonObject pagination = new JsonObject();
		pagination.addProperty("page", page);
		pagination.addProperty("pageCount", pageCount);
		pagination.addProperty("perPage", perPage);
		pagination.addProperty("total", items.size());
		Reply r = ok("pagination", pagination);
		r.json.add(key, array(cut, key, c));
		return r;
	}

	private List<JsonObject> modifiedAfter(Call c, List<JsonObject> items) {
		Long after = time(c.query.get("modifiedAfter"));
		// A modifiedAfter that is present but cannot be read answers 422. When it is absent, every
		// item is kept.
		if (c.query.containsKey("modifiedAfter") && after == null) {
			throw invalid("modifiedAfter", "is not a date");
		}
		return after == null ? items : items.stream().filter(o -> {
			Long at = time(str(o, "modifiedAt"));
			// Strictly later. Objects without a readable modifiedAt are dropped once the filter
			// applies.
			return at != null && at > after;
		}).collect(Collectors.toList());
	}

	/** The app's beacons that match, followed by the other beacons of their sites. */
	private List<JsonObject> nearby(Call c, Predicate<JsonObject> match) {
		List<JsonObject> mine = all("beacons", b -> c.app().equals(str(b, "teamID")));
		List<JsonObject> found = mine.stream().filter(match).collect(Collectors.toList());
		// Sites of the matched beacons. Beacons without a site add none.
		Set<String> sites = found.stream().map(b -> str(b, "siteID")).filter(s -> s != null).collect(Collectors.toSet());
		// For example, if beacon A of site S matches and B and C also belong to S, the answer is A
		// then B then C. Every beacon is listed once.
		mine.stream().filter(b -> !found.contains(b) && sites.contains(str(b, "siteID"))).forEach(found::add);
		return found;
	}

	private Reply upload(Call c, String key, String idField) {
		// The body must hold an array under the kind's own key, such as {"events": [...]}.
		if (!c.body.has(key) || !c.body.get(key).isJsonArray()) {
			throw invalid(key, "is required");
		}
		for (JsonElement e : c.body.getAsJsonArray(key)) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			// The app is taken from the caller's credentials, not from the uploaded object.
			o.add("appID", c.app.get("id"));
			String id = idField == null ? null : str(o, idField);
			// Visits keep their beaconVisitID as their id, so uploading the same visit again
			// replaces it. Events always get a new generated id.
			if (id != null) {
				o.addProperty("id", id);
			}
			store(key, o);
		}
		return ok();
	}

	private JsonObject create(Call c, String kind) {
		JsonObject o = new JsonObject();
		o.addProperty("createdAt", now());
		// Every kind but teams must name one of the caller's teams in the body.
		if (!kind.equals("teams")) {
			String teamId = str(c.body, "teamID");
			if (teamId == null || !c.teams.contains(teamId)) {
				throw invalid("teamID", "is not a team of yours");
			}
		}
		// createdAt is set before edit, so the copy that edit works on already holds it. edit then
		// adds modifiedAt.
		edit(c, kind, o, c.body);
		return store(kind, o);
	}

	/** Copies the editable fields of body onto target after checking them. */
	private JsonObject edit(Call c, String kind, JsonObject target, JsonObject body) {
		// Changes are made on a copy and moved onto target only after every check passes. A 422
		// therefore leaves the held object unchanged.
		JsonObject next = target.deepCopy();
		for (String field : EDITABLE.get(kind)) {
			// A JSON null in the body is skipped, so a field cannot be cleared through this path.
			// Fields not listed for the kind are ignored.
			if (body.has(field) && !body.get(field).isJsonNull()) {
				next.add(field, body.get(field).deepCopy());
			}
		}
		// For beacons, a "categories" array of objects is reduced to their ids. Entries without an
		// id are skipped.
		if (kind.equals("beacons") && body.has("categories") && body.get("categories").isJsonArray()) {
			JsonArray ids = new JsonArray();
			body.getAsJsonArray("categories").forEach(k -> {
				if (k.isJsonObject() && str(k.getAsJsonObject(), "id") != null) {
					ids.add(str(k.getAsJsonObject(), "id"));
				}
			});
			next.add("categoryIDs", ids);
		}
		String name = str(next, "name");
		// The name is checked after merging, so a PUT without a name passes when the object
		// already has one. Beacons need no name.
		if (!kind.equals("beacons") && (name == null || name.isBlank())) {
			throw invalid("name", "is required");
		}
		if (next.has("teamID") && !c.teams.contains(str(next, "teamID"))) {
			throw invalid("teamID", "is not a team of yours");
		}
		if (kind.equals("beacons") && next.has("siteID") && !str(next, "teamID").equals(str(get("sites", str(next, "siteID")), "teamID"))) {
			throw invalid("siteID", "is not a site of the beacon's team");
		}
		if (kind.equals("sites") && next.has("address")) {
			JsonObject a = next.getAsJsonObject("address");
			// A missing latitude or longitude counts as 0 and passes. The check fails only when
			// |lat| > 90 or |lng| > 180.
			if (Math.abs(a.has("latitude") ? a.get("latitude").getAsDouble() : 0) > 90
					|| Math.abs(a.has("longitude") ? a.get("longitude").getAsDouble() : 0) > 180) {
				throw invalid("address", "has no valid latitude/longitude");
			}
		}
		// The held object is emptied and refilled instead of replaced, so every reference to it,
		// in the store or held by a caller, sees the new fields.
		target.entrySet().clear();
		next.entrySet().forEach(e -> target.add(e.getKey(), e.getValue()));
		target.addProperty("modifiedAt", now());
		return target;
	}

	private JsonObject updateBeacon(Call c, JsonObject beacon) {
		edit(c, "beacons", beacon, c.body);
		JsonObject latest = latestVersion(beacon);
		// Neither side carries a "version" field, so both texts start with "version=null" and only
		// the setting fields are compared. Any change there adds a new pending version; a change
		// to, say, the name alone does not.
		if (!Arrays.equals(settingsText(settings(beacon), null), settingsText(settings(latest), null))) {
			addVersion(beacon, now());
		}
		return beacon;
	}

	private Reply transfer(Call c) {
		String teamId = str(c.body, "teamID"), siteId = str(c.body, "siteID");
		// The transfer target must be one of the caller's teams. A given site must belong to that
		// team.
		if (teamId == null || !c.teams.contains(teamId)) {
			throw invalid("teamID", "is not a team of yours");
		}
		if (siteId != null && !teamId.equals(str(get("sites", siteId), "teamID"))) {
			throw invalid("siteID", "is not a site of that team");
		}
		if (!c.body.has("beaconIDs") || c.body.getAsJsonArray("beaconIDs").size() == 0) {
			throw invalid("beaconIDs", "is required");
		}
		List<JsonObject> moved = new ArrayList<>();
		// Every beacon is looked up before any is changed, so a 404 on one leaves all of them as
		// they were.
		for (JsonElement id : c.body.getAsJsonArray("beaconIDs")) {
			moved.add(beacon(c, id.getAsString()));
		}
		for (JsonObject b : moved) {
			b.addProperty("teamID", teamId);
			if (siteId == null) {
				b.remove("siteID");
			} else {
				b.addProperty("siteID", siteId);
			}
			// Categories are kept only when keepCategories reads as "1", whether sent as a string
			// or a number.
			if (!"1".equals(str(c.body, "keepCategories"))) {
				b.add("categoryIDs", new JsonArray());
			}
			b.addProperty("modifiedAt", now());
		}
		// Only the first moved beacon is returned, in the order the ids were given.
		return ok("beacon", render("beacons", moved.get(0), c));
	}

	// ---- beacon versions, settings, firmware

	private List<JsonObject> versions(String beaconId) {
		List<JsonObject> list = all("beaconVersions", v -> beaconId.equals(str(v, "beaconID")));
		// Ordered by version number, oldest first. latestVersion and addVersion depend on this
		// order.
		list.sort(Comparator.comparingInt(v -> v.get("version").getAsInt()));
		return list;
	}

	private JsonObject version(JsonObject beacon, String number) {
		// Version ids are "beaconId/number", as built by addVersion.
		JsonObject v = get("beaconVersions", str(beacon, "id") + "/" + number);
		if (v == null) {
			throw new Fail(404, "Version " + number + " of beacon " + str(beacon, "id") + " not found", null);
		}
		return v;
	}

	private JsonObject latestVersion(JsonObject beacon) {
		List<JsonObject> list = versions(str(beacon, "id"));
		// Needs at least one version. The constructor gives every seeded beacon one.
		return list.get(list.size() - 1);
	}

	private static JsonObject settings(JsonObject o) {
		JsonObject s = new JsonObject();
		// Adds the beacon's own elements, not copies. addVersion copies them deeply before
		// storing.
		SETTINGS.stream().filter(o::has).forEach(f -> s.add(f, o.get(f)));
		return s;
	}

	/** A new version holding the beacon's settings; it stays pending until confirmed. */
	private void addVersion(JsonObject beacon, String createdAt) {
		List<JsonObject> list = versions(str(beacon, "id"));
		// The next number is one past the highest, starting at 1.
		int number = list.isEmpty() ? 1 : list.get(list.size() - 1).get("version").getAsInt() + 1;
		JsonObject v = settings(beacon).deepCopy();
		v.add("beaconID", beacon.get("id"));
		v.addProperty("version", number);
		v.add("firmwareVersion", beacon.get("firmwareVersion"));
		v.addProperty("createdAt", createdAt);
		v.addProperty("id", str(beacon, "id") + "/" + number);
		// Only the first version is confirmed at once and made the beacon's current version. Later
		// ones wait for confirm.
		if (list.isEmpty()) {
			v.addProperty("confirmedAt", createdAt);
			beacon.addProperty("version", String.valueOf(number));
		}
		store("beaconVersions", v);
		// Every new version, including the first, is marked pending here. The constructor removes
		// the mark for the first.
		beacon.addProperty("pendingVersion", String.valueOf(number));
	}

	private JsonObject confirm(JsonObject beacon, JsonObject version) {
		// Any version can be confirmed, not just the latest, and it becomes the beacon's current
		// version.
		version.addProperty("confirmedAt", now());
		beacon.addProperty("version", str(version, "version"));
		// The pending mark is cleared only if this is the pending version. Confirming version 2
		// while 3 is pending sets version 2 and keeps 3 pending.
		if (str(version, "version").equals(str(beacon, "pendingVersion"))) {
			beacon.remove("pendingVersion");
		}
		beacon.addProperty("modifiedAt", now());
		return version;
	}

	private static byte[] settingsText(JsonObject version, String firmwareVersion) {
		// A beacon of version 3 gives, for example, "version=3;major=100;minor=7;beaconMode=2".
		// Fields appear in SETTINGS order, and missing or null fields are left out.
		StringBuilder s = new StringBuilder("version=" + str(version, "version"));
		for (String f : SETTINGS) {
			JsonElement e = version.get(f);
			if (e != null && e.isJsonObject()) {
				JsonObject o = e.getAsJsonObject();
				// Lookup objects are written by their id. An Eddystone object without an id is
				// written as "uid/url".
				s.append(';').append(f).append('=').append(o.has("id") ? str(o, "id") : str(o, "uid") + "/" + str(o, "url"));
			} else if (e != null && !e.isJsonNull()) {
				s.append(';').append(f).append('=').append(e.getAsString());
			}
		}
		if (firmwareVersion != null) {
			s.append(";firmwareVersion=").append(firmwareVersion);
		}
		return s.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] key(JsonObject beacon) {
		// The key is derived from the beacon's loginKey, or from its id when it has none.
		return BeaconCrypto.key(str(beacon, "loginKey") != null ? str(beacon, "loginKey") : str(beacon, "id"));
	}

	private byte[] seal(JsonObject beacon, byte[] text) {
		// Each call seals with a fresh random IV from the shared SecureRandom.
		return BeaconCrypto.seal(key(beacon), text, random);
	}

	/** The firmware held for a model: the named version, or the highest for "latest". */
	private JsonObject firmware(String model, String version) {
		List<JsonObject> held = all("firmware", f -> str(f, "modelNumber").equals(model));
		// Sorted by version, lowest first, so "latest" is the last element.
		held.sort((a, b) -> compareVersions(str(a, "version"), str(b, "version")));
		JsonObject fw = version == null || version.equals("latest") ? (held.isEmpty() ? null : held.get(held.size() - 1))
				: first(held, f -> version.equals(str(f, "version")));
		if (fw == null) {
			throw new Fail(404, "No firmware " + version + " for model " + model, null);
		}
		return fw;
	}

	private static JsonObject describe(JsonObject fw) {
		// strip removes the stored bytes. The answer carries their SHA-1 in Base64 as otaFileHash
		// instead.
		JsonObject d = strip(fw);
		byte[] bytes = Base64.getDecoder().decode(str(fw, "bytes"));
		try {
			d.addProperty("otaFileHash", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return d;
	}

	private static int compareVersions(String a, String b) {
		// Compared part by part as numbers, with missing parts counting as 0. "1.10" is above
		// "1.9", and "1.2" equals "1.2.0". Non-digits become the digit 0, so "2b" is read as 20.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0,
					i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static boolean hasFeature(JsonObject beacon, int flag) {
		// False when the beacon has no featureBitmask.
		return beacon.has("featureBitmask") && (beacon.get("featureBitmask").getAsInt() & flag) != 0;
	}

	// ---- insights

	/** Visits are counted by their start in `duration` periods before endDate: a day (period=1), 7 days (24) or 30 days (720). */
	private JsonObject insights(Call c, Predicate<JsonObject> of) {
		Long end = time(c.query.get("endDate"));
		if (end == null) {
			end = System.currentTimeMillis();
		}
		String code = c.query.getOrDefault("period", "1");
		// Period code "720" means 30 days and "24" means one week (168 hours). Any other code
		// means one day.
		long period = code.equals("720") ? 720 * HOUR : code.equals("24") ? 168 * HOUR : 24 * HOUR;
		// The number of periods, clamped to between 1 and 400. For example, period=24 with
		// duration=4 starts the window 4 × 168 hours before the end.
		int count = (int) Math.max(1, Math.min(400, number(c, "duration", 1)));
		long start = end - count * period;
		// Only visits with a readable beganAt are kept. This lets tally unbox their start time
		// without a null check.
		List<JsonObject> visits = all("beaconVisits", v -> time(str(v, "beganAt")) != null && of.test(v));
		Map<String, Long> firstSeen = new HashMap<>();
		for (JsonObject v : visits) {
			// Each device's earliest visit among all matched visits, in or out of the window.
			// Visits without a deviceUUID all share the key "null" and count as one device.
			firstSeen.merge(String.valueOf(str(v, "deviceUUID")), time(str(v, "beganAt")), Math::min);
		}
		// The totals use the whole window, so a device with visits in several periods counts once
		// here.
		JsonObject total = tally(visits, firstSeen, start, end);
		JsonObject result = new JsonObject();
		result.addProperty("endDate", DATE_OUT.format(Instant.ofEpochMilli(end)));
		// The name is chosen from the period length worked out above.
		result.addProperty("period", period == 720 * HOUR ? "BC_INSIGHTS_PERIOD_MONTH" : period == 168 * HOUR ? "BC_INSIGHTS_PERIOD_WEEK" : "BC_INSIGHTS_PERIOD_DAY");
		result.addProperty("duration", count);
		result.add("totalNumOfVisits", total.get("numberOfVisits"));
		result.add("totalNumOfVisitors", total.get("numberOfVisitors"));
		result.add("totalNumOfNewVisitors", total.get("numberOfNewVisitors"));
		result.add("totalNumOfReturningVisitors", total.get("numberOfReturningVisitors"));
		result.add("totalDurationOfVisits", total.get("cumulativeDurationOfVisits"));
		result.add("averageDurationOfVisits", total.get("averageDurationOfVisits"));
		JsonArray periods = new JsonArray();
		// One entry per period, from oldest to newest. Each is tallied on its own.
		for (long from = start; from < end; from += period) {
			periods.add(tally(visits, firstSeen, from, from + period));
		}
		result.add("insights", periods);
		return result;
	}

	private static JsonObject tally(List<JsonObject> visits, Map<String, Long> firstSeen, long from, long to) {
		Set<String> visitors = new HashSet<>(), fresh = new HashSet<>();
		double sum = 0, min = 0, max = 0;
		int n = 0;
		for (JsonObject v : visits) {
			long began = time(str(v, "beganAt"));
			// The range is half-open, [from, to), so a visit that starts exactly at a boundary
			// counts in the later period.
			if (began < from || began >= to) {
				continue;
			}
			String device = String.valueOf(str(v, "deviceUUID"));
			visitors.add(device);
			// A device is new in a range when its first visit overall falls at or after the
			// range's start. For example, a device first seen in period 1 is new there and
			// returning in period 2.
			if (firstSeen.get(device) >= from) {
				fresh.add(device);
			}
			Long ended = time(str(v, "endedAt"));
			// A visit without an end lasts 0 seconds, and an end before the start is clamped to 0.
			double seconds = ended == null ? 0 : Math.max(0, ended - began) / 1000.0;
			// The minimum comes from the first visit in range. With no visits in range, min, max
			// and the average all stay 0.
			min = n == 0 ? seconds : Math.min(min, seconds);
			max = Math.max(max, seconds);
			sum += seconds;
			n++;
		}
		JsonObject t = new JsonObject();
		t.addProperty("date", DATE_OUT.format(Instant.ofEpochMilli(from)));
		t.addProperty("numberOfVisits", n);
		t.addProperty("numberOfVisitors", visitors.size());
		t.addProperty("numberOfNewVisitors", fresh.size());
		t.addProperty("numberOfReturningVisitors", visitors.size() - fresh.size());
		t.addProperty("averageDurationOfVisits", n == 0 ? 0 : sum / n);
		t.addProperty("minDurationOfVisits", min);
		t.addProperty("maxDurationOfVisits", max);
		t.addProperty("cumulativeDurationOfVisits", sum);
		return t;
	}

	/** The beacon a visit was made at: by serial number, Bluetooth address or iBeacon identity. */
	private JsonObject beaconOf(JsonObject visit) {
		// Returns the first beacon in store order that matches by serial number, by Bluetooth
		// address (case-insensitive), or by UUID with major and minor compared as text.
		return first(all("beacons"), b -> (str(visit, "serialNumber") != null && str(visit, "serialNumber").equals(str(b, "serialNumber")))
				|| (str(visit, "bluetoothAddress") != null && str(visit, "bluetoothAddress").equalsIgnoreCase(str(b, "bluetoothAddress")))
				|| (str(visit, "proximityUUID") != null && str(visit, "proximityUUID").equalsIgnoreCase(str(b, "proximityUUID"))
						&& String.valueOf(str(visit, "major")).equals(str(b, "major")) && String.valueOf(str(visit, "minor")).equals(str(b, "minor"))));
	}

	private String siteIdOf(JsonObject visit) {
		return str(visit, "siteID") != null ? str(visit, "siteID") : beaconOf(visit) == null ? null : str(beaconOf(visit), "siteID");
	}

	private String teamIdOf(JsonObject visit) {
		JsonObject site = siteIdOf(visit) == null ? null : get("sites", siteIdOf(visit));
		// The team of the visit's site, or, when no held site is found, the team of the visit's
		// beacon.
		return site != null ? str(site, "teamID") : beaconOf(visit) == null ? null : str(beaconOf(visit), "teamID");
	}

	// ---- rendering: what a client sees of an object

	private JsonObject render(String kind, JsonObject o, Call c) {
		// Every kind starts from a private-free copy. The switch then adds fields derived from
		// other kinds; kinds without a case are only stripped.
		JsonObject r = strip(o);
		switch (kind) {
			case "beacons": {
				// Categories are listed whole, in place of the categoryIDs that strip removes.
				r.add("categories", array(all("categories", k -> ids(o, "categoryIDs").contains(str(k, "id"))), "categories", c));
				JsonObject site = str(o, "siteID") == null ? null : get("sites", str(o, "siteID"));
				if (site != null) {
					r.add("siteName", site.get("name"));
				}
				List<JsonObject> fw = all("firmware", f -> str(f, "modelNumber").equals(str(o, "modelNumber")));
				if (!fw.isEmpty()) {
					String latest = str(firmware(str(o, "modelNumber"), "latest"), "version");
					r.addProperty("latestFirmwareVersion", latest);
					// Upgradable when the beacon reports no firmware version, or when the latest
					// held firmware is higher than it.
					r.addProperty("upgradableOTA", str(o, "firmwareVersion") == null || compareVersions(latest, str(o, "firmwareVersion")) > 0);
				}
				// Network access is added only when the beacon belongs to the calling app's team.
				// Beacons reached through a person's other teams do not get it.
				if (c.app != null && c.app().equals(str(o, "teamID"))) {
					r.add("networkAccess", JsonParser.parseString("{\"ownership\": {\"id\": 1, \"name\": \"Owned\"}, \"permittedRoles\": ["
							+ "{\"id\": 1, \"name\": \"VisitTracker\"}, {\"id\": 2, \"name\": \"Ranger\"}, {\"id\": 3, \"name\": \"SettingsUpdater\"}]}"));
				}
				break;
			}
			case "sites":
				r.addProperty("beaconCount", all("beacons", b -> str(o, "id").equals(str(b, "siteID"))).size());
				if (!r.has("customValues")) {
					r.add("customValues", new JsonArray());
				}
				break;
			case "teams": {
				String id = str(o, "id");
				JsonObject owner = get("persons", str(o, "ownerID"));
				if (owner != null) {
					r.add("owner", render("persons", owner, c));
				}
				// The caller's own role in the team. It is left out without user credentials or
				// membership.
				JsonObject mine = c.person == null ? null
						: first(all("teammates"), tm -> id.equals(str(tm, "teamID")) && str(c.person, "id").equals(str(tm, "personID")));
				if (mine != null) {
					r.add("teamRole", mine.get("teamRole"));
				}
				r.addProperty("appCount", all("apps", a -> id.equals(str(a, "teamID"))).size());
				r.addProperty("siteCount", all("sites", a -> id.equals(str(a, "teamID"))).size());
				r.addProperty("beaconCount", all("beacons", a -> id.equals(str(a, "teamID"))).size());
				r.addProperty("categoryCount", all("categories", a -> id.equals(str(a, "teamID"))).size());
				r.addProperty("teammateCount", all("teammates", a -> id.equals(str(a, "teamID"))).size());
				r.add("beaconRegions", array(all("beaconRegions", a -> id.equals(str(a, "teamID"))), "beaconRegions", c));
				List<JsonObject> alerts = all("alerts", a -> id.equals(str(a, "teamID")));
				// Sorted newest first by comparing the occurredAt strings. This matches time order
				// because the strings share the one DATE_OUT form. A missing date sorts as "null".
				alerts.sort(Comparator.comparing((JsonObject a) -> String.valueOf(str(a, "occurredAt"))).reversed());
				r.add("recentAlerts", array(alerts.subList(0, Math.min(3, alerts.size())), "alerts", c));
				break;
			}
			case "teammates":
				r.add("person", render("persons", get("persons", str(o, "personID")), c));
				// Only stripped, so the embedded team carries none of the counts or lists that
				// rendering a team adds.
				r.add("team", strip(get("teams", str(o, "teamID"))));
				break;
			case "packs":
				// Beacon ids of the pack that match no held beacon are skipped.
				r.add("beacons", array(ids(o, "beaconIDs").stream().map(id -> get("beacons", id)).filter(b -> b != null)
						.collect(Collectors.toList()), "beacons", c));
				for (String[] link : new String[][] {{"team", "teams", "teamID"}, {"site", "sites", "siteID"}, {"app", "apps", "appID"}}) {
					JsonObject linked = get(link[1], str(o, link[2]));
					if (linked != null) {
						r.add(link[0], render(link[1], linked, c));
					}
				}
				break;
			default:
				break;
		}
		return r;
	}

	private JsonArray array(List<JsonObject> items, String kind, Call c) {
		JsonArray a = new JsonArray();
		items.forEach(o -> a.add(render(kind, o, c)));
		return a;
	}

	private static JsonObject strip(JsonObject o) {
		// A deep copy, so removing the private fields never touches the held object.
		JsonObject r = o.deepCopy();
		PRIVATE.forEach(r::remove);
		return r;
	}

	/** The seed names lookups by id ("beaconModeID": 2); objects carry them whole. */
	private void expandLookups(JsonObject o) {
		for (String[] l : new String[][] {{"beaconModeID", "beaconMode", "beaconModes"}, {"beaconLoudnessID", "beaconLoudness", "beaconLoudnesses"},
				{"targetSpeedID", "targetSpeed", "targetSpeeds"}, {"beaconRegionID", "beaconRegion", "beaconRegions"},
				{"platformTypeID", "platformType", "platformTypes"}, {"siteAccessTypeID", "siteAccessType", "siteAccessTypes"},
				{"teamRoleID", "teamRole", "teamRoles"}}) {
			if (o.has(l[0])) {
				// For example, "beaconModeID": 2 is replaced by a copy of the beaconModes object
				// with id "2". Numbers are matched as their text.
				o.add(l[1], get(l[2], str(o, l[0])).deepCopy());
				o.remove(l[0]);
			}
		}
	}

	// ---- store

	private JsonObject store(String kind, JsonObject o) {
		if (str(o, "id") == null) {
			// For example, "categories" gives "category-n5", "teammates" gives "teammate-n6", and
			// "firmware" keeps its name. An id already present, from the seed or a handler, is
			// kept, and storing again under it replaces the old object.
			o.addProperty("id", kind.replaceAll("ies$", "y").replaceAll("s$", "") + "-n" + nextId++);
		}
		data.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(str(o, "id"), o);
		return o;
	}

	private JsonObject get(String kind, String id) {
		// A null id finds nothing, so callers can pass a missing reference straight in.
		return id == null ? null : data.getOrDefault(kind, Map.of()).get(id);
	}

	private List<JsonObject> all(String kind) {
		// A new list each time, so callers may sort or cut it. The objects in it are the held
		// ones.
		return new ArrayList<>(data.getOrDefault(kind, Map.of()).values());
	}

	private List<JsonObject> all(String kind, Predicate<JsonObject> filter) {
		return all(kind).stream().filter(filter).collect(Collectors.toList());
	}

	private static JsonObject first(List<JsonObject> items, Predicate<JsonObject> filter) {
		return items.stream().filter(filter).findFirst().orElse(null);
	}

	private JsonObject team(Call c, String id) {
		JsonObject team = get("teams", id);
		// A team outside the caller's set answers 404, not 403, the same as one that does not
		// exist.
		if (team == null || !c.teams.contains(id)) {
			throw new Fail(404, "Team " + id + " not found", null);
		}
		return team;
	}

	/** An object of one of the caller's teams. */
	private JsonObject owned(Call c, String kind, String id) {
		JsonObject o = get(kind, id);
		// Objects without a teamID are never owned.
		if (o == null || !c.teams.contains(str(o, "teamID"))) {
			throw new Fail(404, kind + " " + id + " not found", null);
		}
		return o;
	}

	private JsonObject teamOwned(Call c, String kind, String teamId, String id) {
		JsonObject o = owned(c, kind, id);
		// The object must belong to the caller and also to the team named in the path.
		if (!team(c, teamId).get("id").equals(o.get("teamID"))) {
			throw new Fail(404, kind + " " + id + " not found in team " + teamId, null);
		}
		return o;
	}

	/** A beacon by id or Bluetooth address. */
	private JsonObject beacon(Call c, String ref) {
		JsonObject b = get("beacons", ref);
		if (b == null) {
			// Otherwise the reference is matched as a Bluetooth address, ignoring case.
			b = first(all("beacons"), x -> ref.equalsIgnoreCase(str(x, "bluetoothAddress")));
		}
		if (b == null || !c.teams.contains(str(b, "teamID"))) {
			throw new Fail(404, "Beacon " + ref + " not found", null);
		}
		return b;
	}

	// ---- small helpers

	private static Reply ok(Object... keysAndValues) {
		Reply r = new Reply();
		r.json = new JsonObject();
		// Arguments alternate between key and value, and each value goes through Gson. ok() with
		// no arguments gives {}.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			r.json.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
		}
		return r;
	}

	private static Fail invalid(String field, String message) {
		JsonObject errors = new JsonObject();
		JsonArray list = new JsonArray();
		list.add(message);
		errors.add(field, list);
		// The 422 shape the SDK reads: {"message": "Validation failed", "validationErrors":
		// {field: [text]}}.
		return new Fail(422, "Validation failed", errors);
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		// Null for a missing key, a JSON null, an object or an array. Numbers and booleans come
		// back as their text, such as "2" or "true".
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	private static List<String> ids(JsonObject o, String key) {
		List<String> ids = new ArrayList<>();
		if (o.has(key) && o.get(key).isJsonArray()) {
			// An absent key or a value that is not an array gives an empty, changeable list.
			o.getAsJsonArray(key).forEach(e -> ids.add(e.getAsString()));
		}
		return ids;
	}

	private static double number(Call c, String key) {
		if (!c.query.containsKey(key)) {
			throw invalid(key, "is required");
		}
		// Present but empty reads as 0.
		return number(c, key, 0);
	}

	private static double number(Call c, String key, double fallback) {
		String v = c.query.get(key);
		// An absent or empty value gives the fallback. Text that is not a number answers 422.
		if (v == null || v.isEmpty()) {
			return fallback;
		}
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			throw invalid(key, "is not a number");
		}
	}

	private static byte[] bytes(Call c, String key) {
		try {
			// A missing key decodes to an empty array. Invalid Base64 answers 422.
			return Base64.getDecoder().decode(c.query.getOrDefault(key, ""));
		} catch (IllegalArgumentException e) {
			throw invalid(key, "is not Base64");
		}
	}

	private static double metres(double lat, double lng, JsonObject address) {
		double la = Math.toRadians(address.get("latitude").getAsDouble()), lb = Math.toRadians(lat);
		double dLat = lb - la, dLng = Math.toRadians(lng - address.get("longitude").getAsDouble());
		// The haversine formula on a sphere of radius 6,371,000 m. For example, one degree of
		// latitude gives about 111.2 km.
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(la) * Math.cos(lb) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String now() {
		return DATE_OUT.format(Instant.now());
	}

	/** Epoch milliseconds of a date in the form the SDK and the seed write, else null. */
	private static Long time(String s) {
		if (s == null || s.isBlank()) {
			return null;
		}
		try {
			// Needs an ISO date-time with an offset, such as the trailing Z that DATE_OUT writes.
			// Text without an offset, or any other form, gives null instead of an error.
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
