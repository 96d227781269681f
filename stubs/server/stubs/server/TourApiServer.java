// Stand-in for the tour operator's JSON HTTP API (baseUrl?version=1.01&action=...) that the app reaches through
// Samo_Connect: a plain JDK HTTP server on 127.0.0.1 whose answers are computed from stubs/server/tourapi-data.json.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's tour API from one JSON data file. handle routes each request to an image, the
 * pay page or api. api checks the session and then dispatches on action. Search answers (all,
 * price) are computed fresh on each call from the data and today's date. Claims go round a cycle:
 * broninit builds one from a price id, then calc, changeservice and bron rebuild it from the
 * posted copy. Booked claims stay in memory in claims for the status, info and pay calls.
 */
public class TourApiServer {
	/**
	 * DMY formats dates shown in answers, YMD parses the dates in query parameters and price ids,
	 * and STAMP formats a claim's edit time.
	 */
	static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy"), YMD = DateTimeFormatter.ofPattern("yyyyMMdd"),
		STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Static, so there is one shared server per class loader; main builds its own instance
	 * instead.
	 */
	private static TourApiServer shared;

	/**
	 * Read once at construction, so later edits to the file need a new server. Every lookup goes
	 * through list, find and first.
	 */
	final JSONObject d;
	final HttpServer http;
	final String base;
	/**
	 * Maps a sid to the time of its last authorised call in ms. Each call refreshes it, so the
	 * timeout counts from the last use, not from login.
	 */
	final Map<String, Long> sessions = new HashMap<String, Long>();
	/**
	 * Booked claims in booking order; a claim's number is 1001 plus the count booked before it.
	 */
	final List<JSONObject> claims = new ArrayList<JSONObject>();

	/** Starts one shared server per class loader on a free port, points samo.baseUrl at it and returns its base URL. */
	public static synchronized String start() throws Exception {
		if (shared == null)
			shared = new TourApiServer(0);
		// Set on every call, not only when the server is created, so each caller of start gets the
		// property pointing at the shared server.
		System.setProperty("samo.baseUrl", shared.base);
		return shared.base;
	}

	/** args[0] = port (0 = any free port); prints the base URL. */
	public static void main(String[] args) throws Exception {
		System.out.println(new TourApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).base);
	}

	TourApiServer(int port) throws Exception {
		// A relative path, resolved against the working directory, so the server must be started
		// from the project root.
		d = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/tourapi-data.json")), StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port; the server listens on loopback only.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		// Built from the port actually bound. Every URL the server hands out (images, pay page)
		// starts with this base.
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
	}

	/**
	 * Routes on the path suffix only: .png paths give an image and /pay gives the HTML page. Any
	 * other path goes to the JSON API whatever its prefix.
	 */
	void handle(HttpExchange x) throws java.io.IOException {
		String type = "application/json; charset=utf-8", path = x.getRequestURI().getPath();
		byte[] out;
		try {
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			String body = new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8).trim();
			// Seeding by the path's hash gives the same URL the same colour on every request.
			if (path.endsWith(".png")) {
				type = "image/png";
				out = png(path.hashCode());
			} else {
				if (path.endsWith("/pay"))
					type = "text/html; charset=utf-8";
				out = (path.endsWith("/pay") ? pay(q) : api(q, body)).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// Failures still go out with HTTP status 200; the code 500 appears only inside the
			// JSON error body.
			out = err("Internal server error: " + e, 500).toString().getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		// Every answer, errors included, is sent with status 200. The app has to read the error
		// object in the body to tell them apart.
		x.sendResponseHeaders(200, out.length);
		OutputStream os = x.getResponseBody();
		os.write(out);
		os.close();
	}

	/**
	 * Only utc_datetime and login work without a sid. Every other action needs a sid that login
	 * issued and that was used within sessionMinutes; for example, 30 allows 1,800,000 ms since
	 * the last call.
	 */
	Object api(Map<String, String> q, String body) throws Exception {
		String a = q.containsKey("action") ? q.get("action") : "", sid = q.get("sid");
		if (a.equals("utc_datetime"))
			return o("utc_datetime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
		if (a.equals("login"))
			return login(q);
		// A missing sid looks up null, finds nothing and gets error code 3, like an expired one.
		Long seen = sessions.get(sid);
		if (seen == null || System.currentTimeMillis() - seen > d.getJSONObject("account").getLong("sessionMinutes") * 60000)
			return err("Client Authorization Error", 3);
		sessions.put(sid, System.currentTimeMillis());
		// Looked up before the switch; it is null when CLAIM is absent or matches no booked claim,
		// and only the two tourist_claim cases use it.
		JSONObject c = stored(q.get("CLAIM"));
		switch (a) {
		// Every town is listed, with id "1" marked selected.
		case "townfrom": return o("TOWNFROM", rows("towns", "1"));
		case "state": return o("STATE", states(q.get("TOWNFROMINC")));
		case "all": return all(q.get("TOWNFROMINC"), q.get("STATEINC"));
		case "price": return price(q);
		case "hotelinfo": return hotelinfo(q);
		case "broninit": return broninit(q.get("claiminc"));
		case "calc": case "bron": case "changeservice": return post(a, q, body);
		// Returned as a bare array, without the wrapping object the other list actions use.
		case "country": return rows("countries", "1");
		case "contract": return contract(find("operators", q.get("operator")));
		case "instruction": return o("instruction", d.getString("instruction"));
		case "operator_list": return operators();
		case "agent_town_list": return agentTowns(q.get("TOWNFROM"));
		case "agent_in_town_list": return agents(q.get("TOWN"));
		case "tourist_claim_status": return claimStatus(q.get("GUID"));
		case "tourist_claim_info": return c == null ? err("Claim not found", 40) : o("claimDocument", new JSONArray().put(c));
		// The URL carries the claim's own number, which pay looks up again through stored.
		case "tourist_claim_direct_url": return c == null ? err("Claim not found", 40) : o("url", base + "pay?CLAIM=" + s(c, "number"));
		default: return err("Unknown action: " + a, 404);
		}
	}

	/** password = Base64(SHA1hex(nonce + created + MD5hex(pass))); the Base64 values end in a newline. */
	JSONObject login(Map<String, String> q) throws Exception {
		// Credentials are checked before the clock, so a bad password gives code 1 even when
		// created is also wrong.
		JSONObject acc = d.getJSONObject("account");
		// A missing created still enters the hash as an empty string, but Instant.parse then fails
		// below and the login ends with code 5.
		String created = q.containsKey("created") ? q.get("created") : "";
		// b64 turns undecodable or missing values into an empty string, so such a password never
		// matches the lowercase hex SHA-1 of the decoded nonce, created and the hex MD5 of the
		// stored password.
		if (!s(acc, "login").equals(q.get("username")) || !b64(q.get("password")).equals(hex("SHA-1", b64(q.get("nonce")) + created + hex("MD5", s(acc, "password")))))
			return err("Client Authorization Error", 1);
		long skew;
		try {
			// The absolute difference, so a clock ahead and a clock behind count the same. For
			// example, created 90 s off with maxClockSkewSeconds 60 gives 90 > 60 and code 5.
			skew = Math.abs(Instant.parse(created).toEpochMilli() - System.currentTimeMillis()) / 1000;
		} catch (Exception e) {
			skew = Long.MAX_VALUE;
		}
		if (skew > acc.getLong("maxClockSkewSeconds"))
			return err("Client Authorization Error 5", 5);
		// 32 hex characters: a random UUID without its dashes.
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, System.currentTimeMillis());
		return o("sid", sid);
	}

	// ---- search lists (rows: id, name, "selected" as the string "0"/"1")

	/** The data list as rows; the row with id sel is selected, coordinates go along where the data has them. */
	JSONArray rows(String key, String sel) throws Exception {
		// With sel null no row is selected, because s never returns null; stars and meals use
		// this.
		JSONArray r = new JSONArray();
		for (JSONObject x : list(key))
			r.put(row(x, s(x, "id").equals(sel)));
		return r;
	}

	JSONObject row(JSONObject x, boolean sel) throws Exception {
		JSONObject r = o("id", s(x, "id"), "name", s(x, "name"), "selected", sel ? "1" : "0");
		// Coordinates are copied only for entries whose data has lat, and lon is taken along with
		// it.
		return x.has("lat") ? r.put("latitude", x.get("lat")).put("longitude", x.get("lon")) : r;
	}

	/** Countries with tours from the town. */
	JSONArray states(String town) throws Exception {
		// A country is listed only if at least one tour from the town goes there. The first
		// country listed, in data-file order, is the selected one.
		JSONArray r = new JSONArray();
		for (JSONObject x : list("states"))
			if (!tours(town, s(x, "id")).isEmpty())
				r.put(row(x, r.length() == 0));
		return r;
	}

	JSONObject all(String town, String state) throws Exception {
		List<JSONObject> ts = tours(town, state);
		LocalDate today = LocalDate.now();
		// Each tour's days array is [first, last, step], counted in days from today. The mask runs
		// from today to the largest last across the tours.
		StringBuilder mask = new StringBuilder(); // a day is available when some tour departs on it
		// The body runs at least once because the mask starts empty, and last grows during the
		// pass. Trace with one tour on days [3, 10, 7]: last becomes 10 and the mask is
		// "00010000001". With no tours the loop makes one pass, giving "0".
		for (int day = 0, last = 0; day <= last || mask.length() == 0; day++) {
			boolean on = false;
			for (JSONObject t : ts) {
				last = Math.max(last, t.getJSONArray("days").getInt(1));
				on |= departs(t, day);
			}
			mask.append(on ? '1' : '0');
		}
		JSONArray resorts = new JSONArray(), hotels = new JSONArray(), ops = new JSONArray();
		for (JSONObject r : list("resorts"))
			if (s(r, "state").equals(state))
				resorts.put(row(r, false));
		for (JSONObject h : list("hotels"))
			if (stateOf(h).equals(state))
				hotels.put(row(h, false).put("townKey", s(h, "town")));
		// The break keeps each operator to one row even when several tours share it; rows follow
		// the operators' order in the data.
		for (JSONObject op : list("operators"))
			for (JSONObject t : ts)
				if (s(t, "op").equals(s(op, "id"))) {
					ops.put(row(op, false));
					break;
				}
		// The selected check-in is the first day with a departure. With none, indexOf gives -1 and
		// max(0, -1) falls back to today.
		return o("CHECKIN_BEG", o("selected", DMY.format(today.plusDays(Math.max(0, mask.indexOf("1")))), "start", DMY.format(today), "available", mask.toString()),
				"TOWNTO", resorts, "STARS", rows("stars", null), "HOTELS", hotels, "MEAL", rows("meals", null), "CURRENCY", rows("currencies", "643"), "OPERATORS", ops);
	}

	// ---- prices

	JSONObject price(Map<String, String> q) throws Exception {
		// Dates arrive as yyyyMMdd; a missing date or NIGHTS_FROM fails the parse, and handle
		// reports it as error 500.
		LocalDate beg = LocalDate.parse(q.get("CHECKIN_BEG"), YMD), end = LocalDate.parse(q.get("CHECKIN_END"), YMD), today = LocalDate.now();
		// Without NIGHTS_TILL the range is exactly NIGHTS_FROM nights.
		int nf = Integer.parseInt(q.get("NIGHTS_FROM")), nt = q.containsKey("NIGHTS_TILL") ? Integer.parseInt(q.get("NIGHTS_TILL")) : nf;
		int adults = q.containsKey("ADULT") ? Integer.parseInt(q.get("ADULT")) : 2, children = q.containsKey("CHILD") ? Integer.parseInt(q.get("CHILD")) : 0;
		// The currency defaults to id 643. An unknown id ends the search with code 7 before any
		// tour is read.
		JSONObject cur = find("currencies", q.containsKey("CURRENCYINC") ? q.get("CURRENCYINC") : "643");
		if (cur == null)
			return err("Unknown currency " + q.get("CURRENCYINC"), 7);
		// Rates are roubles per unit of the currency, since the rouble cost is divided by them.
		// For example, 52500 at a rate of 100 gives 525.
		double rate = d.getJSONObject("rates").getDouble(s(cur, "name"));
		// The bounds apply to the discounted price in the chosen currency; without them there is
		// no limit.
		long min = q.containsKey("COSTMIN") ? Long.parseLong(q.get("COSTMIN")) : 0, max = q.containsKey("COSTMAX") ? Long.parseLong(q.get("COSTMAX")) : Long.MAX_VALUE;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject t : tours(q.get("TOWNFROMINC"), q.get("STATEINC"))) {
			JSONObject h = find("hotels", s(t, "hotel")), op = find("operators", s(t, "op"));
			// Seats are written "in/out"; a tour without seats counts as "1/1".
			String[] seats = (t.has("seats") ? s(t, "seats") : "1/1").split("/");
			// Each list filter lets everything through when missing, empty or "0". Stop-sale tours
			// are dropped, and so are tours whose seats contain a 2, unless STOPSALE or FREIGHT is
			// "0". For example, seats "1/2" give "12", which contains a 2, so the tour is dropped.
			if (!in(q.get("TOWNTO"), s(h, "town")) || !in(q.get("HOTELS"), s(h, "id")) || !in(q.get("MEAL"), s(t, "meal")) || !in(q.get("STARS"), s(h, "star"))
					|| !in(q.get("OPERATORS"), s(op, "id")) || (!"0".equals(q.get("STOPSALE")) && s(t, "stop").equals("1"))
					|| (!"0".equals(q.get("FREIGHT")) && (seats[0] + seats[1]).contains("2")))
				continue;
			// The walk starts at today rather than at CHECKIN_BEG, because departs counts days
			// from today. Dates before beg, or dates the tour does not depart, make the inner loop
			// run zero times.
			for (LocalDate date = today; !date.isAfter(end); date = date.plusDays(1))
				for (int i = 0; !date.isBefore(beg) && departs(t, (int) ChronoUnit.DAYS.between(today, date)) && i < t.getJSONArray("nights").length(); i++) {
					int n = t.getJSONArray("nights").getInt(i); // one row per departure day and length the tour has
					// The discount uses integer division. For example, full 1234 with disc 10
					// gives 1234 * 90 / 100 = 1110.
					long full = Math.round(cost(t, n, adults, children) / rate), disco = full * (100 - t.optInt("disc")) / 100;
					// Nights and price are filtered only after the cost is known, because both
					// depend on the row.
					if (n < nf || n > nt || disco < min || disco > max)
						continue;
					// Builds the price id that tour() parses later. The children's ages go in with
					// dots (AGES "5,12" becomes "5.12"), since commas could not survive inside one
					// field. Without AGES the id ends in a bare "-".
					JSONObject p = hotel(h, "hotel").put("id", s(t, "id") + "-" + q.get("TOWNFROMINC") + "-" + YMD.format(date) + "-" + n + "-" + adults + "-"
							+ (q.containsKey("AGES") ? q.get("AGES").replace(',', '.') : ""));
					p.put("checkIn", DMY.format(date)).put("nights", "" + n).put("price", "" + full).put("discoCost", "" + disco).put("currency", s(cur, "name"))
							.put("room", s(t, "room")).put("htplace", s(t, "place")).put("meal", s(find("meals", s(t, "meal")), "name"))
							.put("stopSale", t.optString("stop", "0")).put("momentConfirm", t.optString("instant", "0")).put("tour", s(t, "tour"))
							.put("availableRoomCount", "" + t.optInt("rooms", 9)).put("placeStatus", new JSONArray().put(o("classKey", "0", "in", seats[0], "out", seats[1])))
							.put("hotelImage", base + "img/h" + s(h, "id") + "-1.png").put("latitude", "" + h.get("lat")).put("longitude", "" + h.get("lon"))
							.put("operator", s(op, "name")).put("operatorKey", s(op, "id")).put("operatorImage", base + "img/op" + s(op, "id") + ".png")
							.put("isOperatorHotelKey", s(op, "ownKeys"));
					if (t.has("program"))
						p.put("program", s(t, "program"));
					found.add(p);
				}
		}
		// Cheapest discounted price first, across all tours, before paging.
		found.sort((a, b) -> Long.compare(a.optLong("discoCost"), b.optLong("discoCost")));
		// Rounds up: with pageSize 10, 23 rows make 3 pages.
		int size = d.getInt("pageSize"), pages = (found.size() + size - 1) / size;
		// Clamped to 1..pages; with no rows pages is 0, min gives 0 and max lifts it back to 1.
		int page = Math.max(1, Math.min(q.containsKey("PAGE") ? Integer.parseInt(q.get("PAGE")) : 1, pages));
		// Both subList bounds are capped at the row count. With 23 rows, page 3 holds rows 20 to
		// 22, and an empty result gives an empty page 1.
		return o("PAGE", page, "PAGES_COUNT", pages, "PRICES", new JSONArray(found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size()))));
	}

	/** Tour cost in RUB: per night for each adult and each child. */
	static long cost(JSONObject t, int nights, int adults, int children) throws Exception {
		// For example, 7 nights for 2 adults at 3000 and 1 child at 1500 gives 7 * (6000 + 1500) =
		// 52500.
		return (long) nights * (adults * t.getLong("adult") + children * t.getLong("child"));
	}

	static boolean departs(JSONObject t, int day) throws Exception {
		JSONArray ds = t.getJSONArray("days");
		// Day d departs when it lies within [first, last] and is a whole number of steps after
		// first; [2, 20, 7] gives days 2, 9 and 16. A step of 0 makes the modulo throw.
		return day >= ds.getInt(0) && day <= ds.getInt(1) && (day - ds.getInt(0)) % ds.getInt(2) == 0;
	}

	/** The hotel's name (under nameKey), star, resort, country and keys, as price rows, hotelinfo and claims show it. */
	JSONObject hotel(JSONObject h, String nameKey) throws Exception {
		// The resort is found through the hotel's town field, and the resort's state gives the
		// country.
		JSONObject r = find("resorts", s(h, "town"));
		return o(nameKey, s(h, "name"), "hotelKey", s(h, "id"), "star", s(find("stars", s(h, "star")), "name"), "town", s(r, "name"),
				"state", s(find("states", s(r, "state")), "name"), "key", h.getInt("id"), "townKey", r.getInt("id"), "stateKey", r.getInt("state"), "starKey", h.getInt("star"));
	}

	/**
	 * HOTELS is a single id here, unlike in price, where it is a comma list.
	 */
	JSONObject hotelinfo(Map<String, String> q) throws Exception {
		JSONObject h = find("hotels", q.get("HOTELS")), op = find("operators", q.get("OPERATOR"));
		if (h == null)
			return err("Hotel not found: " + q.get("HOTELS"), 6);
		JSONArray images = new JSONArray();
		// Image URLs are numbered from 1 up to the hotel's images count, and the png route serves
		// each of them.
		for (int i = 1; i <= h.getInt("images"); i++)
			images.put(o("src", base + "img/h" + s(h, "id") + "-" + i + ".png", "alt", s(h, "name") + " " + i));
		JSONObject x = hotel(h, "name").put("address", s(h, "address")).put("phone", s(h, "phone")).put("fax", s(h, "fax")).put("www", s(h, "www"))
				.put("description", new JSONArray().put(o("_", "<p>" + s(h, "desc") + "</p>")))
				.put("additional", new JSONArray().put(o("location", s(h, "location"), "resort", s(find("resorts", s(h, "town")), "name"), "beach", s(h, "beach"), "roomsCount", s(h, "rooms"))))
				.put("contentProvider", new JSONArray().put(o("logo", base + "img/cp.png", "contentUrl", s(h, "www"))))
				.put("geo", new JSONArray().put(o("latitude", "" + h.get("lat"), "longitude", "" + h.get("lon")))).put("images", new JSONArray().put(o("image", images)));
		// Reviews go in as a JSON string, not as a nested object.
		if (h.has("reviews"))
			x.put("place_details", o("result", o("reviews", h.getJSONArray("reviews"))).toString());
		JSONObject reply = o("hotels", wrap("hotel", new JSONArray().put(x)));
		// The support contacts are added only when OPERATOR names a known operator.
		return op == null ? reply : reply.put("provider", new JSONArray().put(o("supportEmail", s(op, "email"), "supportPhone", s(op, "phone"))));
	}

	// ---- claims: broninit builds one from a price id; calc / changeservice / bron take it back as the POST body

	/** A price id: tour-town-yyyyMMdd-nights-adults-childAges (dot separated). */
	class Tour {
		/**
		 * The tour, hotel, operator, country and departure town the id refers to, all resolved
		 * from the data.
		 */
		JSONObject t, h, op, state, town;
		LocalDate date;
		int nights, adults;
		int[] ages;
		String id;
	}

	/**
	 * Parses a price id and returns null when any part fails to parse or the tour no longer fits:
	 * the town is not among its departures, the date is not a departure day, the nights are not
	 * among its lengths, it is on stop sale, or there are no adults.
	 */
	Tour tour(String id) {
		try {
			// The -1 limit keeps a trailing empty ages field; without it a childless id would have
			// five parts and p[5] would throw.
			String[] p = id.split("-", -1);
			Tour r = new Tour();
			r.id = id;
			r.t = find("tours", p[0]);
			r.town = find("towns", p[1]);
			r.date = LocalDate.parse(p[2], YMD);
			r.nights = Integer.parseInt(p[3]);
			r.adults = Integer.parseInt(p[4]);
			r.ages = p[5].isEmpty() ? new int[0] : Arrays.stream(p[5].split("\\.")).mapToInt(Integer::parseInt).toArray();
			r.h = find("hotels", s(r.t, "hotel"));
			r.op = find("operators", s(r.t, "op"));
			r.state = find("states", stateOf(r.h));
			// Both checks search the array's JSON text. The town must appear there as a quoted
			// string. The \b boundaries stop 7 from matching inside [14,17].
			boolean ok = r.t.getJSONArray("from").toString().contains("\"" + p[1] + "\"") && departs(r.t, (int) ChronoUnit.DAYS.between(LocalDate.now(), r.date))
					&& r.t.getJSONArray("nights").toString().matches(".*\\b" + r.nights + "\\b.*") && !s(r.t, "stop").equals("1") && r.adults > 0;
			return ok ? r : null;
		} catch (Exception e) {
			return null;
		}
	}

	Object broninit(String claiminc) throws Exception {
		Tour t = tour(claiminc);
		if (t == null)
			return err("Tour is not available: " + claiminc, 20);
		JSONArray people = new JSONArray(), tr = new JSONArray(), sv = new JSONArray();
		// Keys are 1-based, adults first, then one child per age.
		for (int i = 0; i < t.adults + t.ages.length; i++)
			people.put(i < t.adults ? o("key", "" + (i + 1), "age", "ADL")
					: o("key", "" + (i + 1), "age", "CHD", "born", DMY.format(t.date.minusYears(t.ages[i - t.adults]).minusDays(1))));
		// flights lists every flight to the country both ways. The uid pattern keeps only the
		// first flight in the data for that country, as "o." and "r." entries.
		for (JSONObject f : flights(t)) // the country's first flight both ways
			if (s(f, "uid").matches(s(first("flights", "state", s(t.state, "id")), "id") + "[or]\\..*"))
				tr.put(f);
		// A new claim starts with exactly the services marked def.
		for (JSONObject x : list("services"))
			if (x.optBoolean("def"))
				sv.put(service(t, x, true));
		return claim(t, o("peoples", wrap("people", people), "transports", wrap("transport", tr), "services", wrap("service", sv)));
	}

	Object post(String action, Map<String, String> q, String body) throws Exception {
		// Accepts raw JSON or a form body with a single field, taking everything after the first
		// '=' and URL-decoding it.
		if (!body.startsWith("{"))
			body = URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8");
		JSONObject in = new JSONObject(body);
		// externalData is the price id that claim() echoed back, so the tour is rechecked on every
		// post.
		Tour t = tour(in.optString("externalData"));
		if (t == null)
			return err("Tour is not available: " + in.optString("externalData"), 20);
		// Nulls are stripped before anything reads the claim; see clean.
		JSONObject c = (JSONObject) clean(in.getJSONArray("claimDocument").getJSONObject(0));
		if (items(c, "peoples", "people").size() != t.adults + t.ages.length)
			return err("Tourists do not match the tour", 21);
		Set<String> uids = new HashSet<String>();
		JSONArray tr = new JSONArray(), sv = new JSONArray();
		// Transports are rebuilt from the server's current flights rather than the posted copy,
		// each uid at most once. flights lists all outbound entries before the returns, which puts
		// group 1 first for the check below.
		for (JSONObject f : flights(t))
			for (JSONObject x : items(c, "transports", "transport"))
				if (s(x, "uid").equals(s(f, "uid")) && uids.add(s(f, "uid")))
					tr.put(f);
		for (JSONObject x : items(c, "services", "service"))
			uids.add(s(x, "uid"));
		// For changeservice the new service must already be in the posted claim and the old one
		// gone from it, otherwise code 23.
		if (action.equals("changeservice") && (!uids.contains(q.get("NEW_UID")) || uids.contains(q.get("OLD_UID"))))
			return err("Service change not applied: " + q.get("NEW_UID"), 23);
		// Exactly one outbound and one return flight must remain; for example, two outbound
		// choices give two group 1 entries and code 22.
		if (tr.length() != 2 || !s(tr.getJSONObject(0), "groupId").equals("1") || !s(tr.getJSONObject(1), "groupId").equals("2"))
			return err("Choose one flight each way", 22);
		for (JSONObject x : items(c, "services", "service")) {
			JSONObject sd = find("services", s(x, "uid"));
			if (sd == null || !available(sd, uids))
				continue; // unknown, or its head service/flight is no longer chosen
			JSONObject y = service(t, sd, true);
			// Posted clients without a peopleKey are dropped, and a personal service left with no
			// client is dropped entirely. A personal service posted without clients keeps the
			// every-tourist list that service() gives it.
			if (isPersonal(y) && x.has("clients")) {
				JSONArray keys = new JSONArray();
				for (JSONObject cl : items(x, "clients", "client"))
					if (!s(cl, "peopleKey").isEmpty())
						keys.put(o("peopleKey", s(cl, "peopleKey")));
				if (keys.length() == 0)
					continue;
				y.put("clients", wrap("client", keys));
			}
			sv.put(y);
		}
		// The test searches the compact JSON text of the services so far for the group's id.
		for (JSONObject g : list("groups")) // a required group left empty gets its first available service
			if (s(g, "required").equals("true") && !sv.toString().contains("\"groupId\":\"" + s(g, "id") + "\""))
				for (JSONObject x : list("services"))
					if (s(x, "group").equals(s(g, "id")) && available(x, uids)) {
						sv.put(service(t, x, true));
						break;
					}
		// Only transports and services are replaced; peoples, buyer and other posted fields pass
		// through as sent.
		c.put("transports", wrap("transport", tr)).put("services", wrap("service", sv));
		if (action.equals("bron")) {
			String missing = missing(c);
			if (missing != null)
				return err(missing, 30);
			// The first booking gets number 1001.
			String number = "" + (1001 + claims.size());
			// Tours marked instant are booked and confirmed at once; others wait as not yet read.
			boolean instant = s(t.t, "instant").equals("1");
			c.put("guid", UUID.randomUUID().toString()).put("number", number).put("providerNumber", s(t.op, "prefix") + number)
					.put("condition", instant ? "ccBooked" : "ccAwaiting").put("status", instant ? "csConfirmed" : "csNotReaded").put("payStatus", "psNotPaid")
					.put("edate", STAMP.format(ZonedDateTime.now()));
			// The same object is passed on to claim() below, so the stored claim also gets the
			// moneys that pay reads.
			claims.add(c);
		}
		return claim(t, c);
	}

	/** Fills the parts the server owns (tour, hotel, provider, prices, variants) and wraps the claim as broninit/calc answer it. */
	JSONObject claim(Tour t, JSONObject c) throws Exception {
		// The claim is priced in the operator's currency, with roubles alongside.
		String cur = s(t.op, "currency");
		c.put("adult", "" + t.adults).put("child", "" + t.ages.length).put("infant", "0").put("tour", s(t.t, "tour"))
				.put("datebeg", DMY.format(t.date)).put("dateend", DMY.format(t.date.plusDays(t.nights)));
		if (t.t.has("program"))
			c.put("program", s(t.t, "program"));
		// Ensures one buyer object, so that missing can check the buyer's fields.
		if (c.optJSONArray("buyer") == null || c.getJSONArray("buyer").length() == 0)
			c.put("buyer", new JSONArray().put(new JSONObject()));
		c.put("hotels", wrap("hotel", new JSONArray().put(hotel(t.h, "name").put("datebeg", s(c, "datebeg")).put("dateend", s(c, "dateend"))
				.put("meal", s(find("meals", s(t.t, "meal")), "name")).put("room", s(t.t, "room")).put("htplace", s(t.t, "place")).put("uid", "H" + s(t.h, "id"))
				.put("mealKey", t.t.getInt("meal")).put("placesCount", t.adults + t.ages.length).put("roomCount", 1))));
		c.put("provider", new JSONArray().put(o("guid", s(t.op, "guid"), "name", s(t.op, "name"), "logo", base + "img/op" + s(t.op, "id") + ".png",
				"bronEnabled", "true", "supportPhone", s(t.op, "phone"), "supportEmail", s(t.op, "email"))));
		// price: the tour (less its discount), the chosen flights' extras per tourist, services (personal ones per client)
		int tourists = t.adults + t.ages.length;
		// The discount applies only to the tour cost; flight extras and services are added after
		// it at full price.
		long rub = cost(t.t, t.nights, t.adults, t.ages.length) * (100 - t.t.optInt("disc")) / 100;
		Set<String> uids = new HashSet<String>();
		for (JSONObject x : items(c, "transports", "transport")) {
			// A transport uid is the flight id, a direction letter and the date. Cutting one
			// character before the '.' drops the letter, so "F1o.…" looks up "F1"; the extra is
			// charged per tourist.
			rub += find("flights", s(x, "uid").substring(0, s(x, "uid").indexOf('.') - 1)).getLong("extra") * tourists;
			uids.add(s(x, "uid"));
		}
		for (JSONObject x : items(c, "services", "service")) {
			// A service is charged once per client, or once if it has no clients.
			rub += find("services", s(x, "uid")).getLong("price") * (x.has("clients") ? items(x, "clients", "client").size() : 1);
			uids.add(s(x, "uid"));
		}
		JSONArray money = new JSONArray();
		// The set keeps the claim currency first and collapses to one entry when that currency is
		// already RUB; pay shows the first entry.
		for (String m : new LinkedHashSet<String>(Arrays.asList(cur, "RUB"))) {
			long v = Math.round(rub / d.getJSONObject("rates").getDouble(m));
			// Debt drops to 0 only once the claim's payStatus is psPaid.
			money.put(o("currency", m, "price", v, "net", v, "debt", s(c, "payStatus").equals("psPaid") ? 0 : v, "isClaimCurrency", "" + m.equals(cur)));
		}
		c.put("moneys", wrap("money", money));
		// Every field named in the data's checkFields for tourists and for the buyer is marked
		// required; missing enforces the same lists on bron.
		JSONObject cf = new JSONObject();
		for (String who : new String[] { "people", "buyer" }) {
			JSONObject f = new JSONObject();
			for (int i = 0; i < d.getJSONObject("checkFields").getJSONArray(who).length(); i++)
				f.put(d.getJSONObject("checkFields").getJSONArray(who).getString(i), new JSONArray().put(o("required", "true")));
			cf.put(who, new JSONArray().put(f));
		}
		// uids includes the claim's own services, so a headed service shows as a variant only
		// while its head is in the claim.
		JSONArray vt = new JSONArray(), vs = new JSONArray(); // variants: every flight and available service not in the claim
		for (JSONObject f : flights(t))
			if (!uids.contains(s(f, "uid")))
				vt.put(f);
		for (JSONObject x : list("services"))
			if (!uids.contains(s(x, "id")) && available(x, uids))
				vs.put(service(t, x, false));
		// externalData carries the price id back, so the next post can rebuild the Tour.
		return o("checkFields", new JSONArray().put(cf), "claimDocument", new JSONArray().put(c), "groups", wrap("group", new JSONArray(list("groups"))),
				"variants", new JSONArray().put(o("services", wrap("service", vs), "transports", wrap("transport", vt))), "externalData", t.id);
	}

	/** Both ways of every flight to the tour's country: group 1 out on check-in, group 2 back after the nights. */
	List<JSONObject> flights(Tour t) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		// All outbound entries come first, then all returns; post relies on this order.
		for (int dir = 0; dir < 2; dir++)
			for (JSONObject f : list("flights"))
				if (s(f, "state").equals(s(t.state, "id"))) {
					// Out on the check-in day, back after the nights.
					LocalDate day = dir == 0 ? t.date : t.date.plusDays(t.nights);
					// home is the departure town and its port, away is the country's city and
					// port.
					JSONObject home = o("town", s(t.town, "name"), "port", s(t.town, "port")), away = o("town", s(t.state, "city"), "port", s(t.state, "port"));
					(dir == 0 ? home : away).put("time", s(f, dir == 0 ? "out" : "back"));
					(dir == 0 ? away : home).put("time", s(f, dir == 0 ? "outArr" : "backArr"));
					// The uid is flight id + "o." or "r." + yyyyMMdd, which claim() later cuts
					// back to the flight id.
					r.add(o("uid", s(f, "id") + (dir == 0 ? "o." : "r.") + YMD.format(day), "groupId", "" + (dir + 1), "direction", "" + dir, "onlineClassKey", s(f, "cls"),
							"class", s(f, "class"), "name", s(f, "no"), "datebeg", DMY.format(day), "departure", new JSONArray().put(dir == 0 ? home : away),
							"arrival", new JSONArray().put(dir == 0 ? away : home)));
				}
		return r;
	}

	/** A service of the tour; in the claim a personal one starts with every tourist as client (the app adds them to variants itself). */
	JSONObject service(Tour t, JSONObject x, boolean inClaim) throws Exception {
		// Starts day days after check-in (0 if absent) and lasts len days, or until the tour ends.
		LocalDate beg = t.date.plusDays(x.optInt("day"));
		JSONObject r = o("uid", s(x, "id"), "groupId", s(x, "group"), "title", s(x, "title"), "type", s(x, "type"), "datebeg", DMY.format(beg),
				"dateend", DMY.format(x.has("len") ? beg.plusDays(x.getInt("len")) : t.date.plusDays(t.nights)));
		JSONArray all = new JSONArray();
		for (int i = 1; i <= t.adults + t.ages.length; i++)
			all.put(o("peopleKey", "" + i));
		// Variants, built with inClaim false, never carry clients.
		return inClaim && isPersonal(r) ? r.put("clients", wrap("client", all)) : r;
	}

	/** A service with a head (see the groups' headGroups) is offered only while a claim item whose uid starts with it is chosen. */
	static boolean available(JSONObject x, Set<String> uids) {
		// The match is on uid prefixes, so a head equal to a flight id matches both of its dated
		// uids. A service without a head reads "" as its head and matches any uid; with no uids at
		// all the last line still lets it through.
		for (String u : uids)
			if (u.startsWith(s(x, "head")))
				return true;
		return !x.has("head");
	}

	boolean isPersonal(JSONObject x) throws Exception {
		// An unknown group reads as not personal.
		return s(find("groups", s(x, "groupId")), "personal").equals("true");
	}

	/** The first required field left empty on bron, or null. */
	String missing(JSONObject c) throws Exception {
		// items returns a new list, so adding the buyer here leaves the claim untouched.
		List<JSONObject> who = items(c, "peoples", "people");
		// The buyer is the last entry; with no buyer it is null, and s then reads each of its
		// fields as empty.
		who.add(c.optJSONArray("buyer") == null ? null : c.getJSONArray("buyer").optJSONObject(0));
		for (int i = 0; i < who.size(); i++) {
			JSONArray f = d.getJSONObject("checkFields").getJSONArray(i < who.size() - 1 ? "people" : "buyer");
			// The message names the field together with the 1-based tourist number, or with the
			// buyer.
			for (int k = 0; k < f.length(); k++)
				if (s(who.get(i), f.getString(k)).trim().isEmpty())
					return "Не заполнено поле " + f.getString(k) + (i < who.size() - 1 ? " у туриста " + (i + 1) : " у покупателя");
		}
		return null;
	}

	// ---- stored claims

	JSONObject claimStatus(String guids) throws Exception {
		JSONArray r = new JSONArray();
		// GUID is a comma list; when it is absent, String.valueOf turns it into "null". Each match
		// is copied with just the six status fields.
		for (JSONObject c : claims)
			if (Arrays.asList(String.valueOf(guids).split(",")).contains(s(c, "guid")))
				r.put(new JSONObject(c, new String[] { "guid", "number", "condition", "status", "payStatus", "edate" }));
		return o("claim", r);
	}

	/** A stored claim by number, provider number or guid. */
	JSONObject stored(String number) {
		// Matches number, provider number or guid, first booked wins; a null number matches
		// nothing.
		for (JSONObject c : claims)
			if (s(c, "number").equals(number) || s(c, "providerNumber").equals(number) || s(c, "guid").equals(number))
				return c;
		return null;
	}

	/** The payment page behind tourist_claim_direct_url; confirm=1 pays the debt. */
	String pay(Map<String, String> q) throws Exception {
		JSONObject c = stored(q.get("CLAIM"));
		if (c == null)
			return "<html><body>Заявка не найдена</body></html>";
		// Paying marks the stored claim paid, restamps it and zeroes the debt in every money
		// entry.
		if ("1".equals(q.get("confirm")))
			for (JSONObject m : items(c.put("payStatus", "psPaid").put("edate", STAMP.format(ZonedDateTime.now())), "moneys", "money"))
				m.put("debt", 0);
		// Shows the first money entry, which is the claim currency.
		JSONObject m = items(c, "moneys", "money").get(0);
		// The relative link resolves next to this page under the API base.
		return "<html><body><h3>Заявка " + s(c, "number") + "</h3><p>К оплате: " + m.get("debt") + " " + s(m, "currency") + "</p>"
				+ (m.getLong("debt") > 0 ? "<a href=\"pay?CLAIM=" + s(c, "number") + "&confirm=1\">Оплатить</a>" : "<p>Оплачено</p>") + "</body></html>";
	}

	JSONObject operators() throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject op : list("operators"))
			r.put(o("id", s(op, "id"), "name", s(op, "name"), "guid", s(op, "guid"), "logoImage", base + "img/op" + s(op, "id") + ".png"));
		return o("operator", r);
	}

	JSONObject contract(JSONObject op) throws Exception {
		// Fills the %OP% and %MAIL% placeholders in the data's contract text with the operator's
		// name and e-mail.
		return op == null ? err("Operator not found", 8) : o("contract", d.getString("contract").replace("%OP%", s(op, "name")).replace("%MAIL%", s(op, "email")));
	}

	// ---- agents

	JSONArray agentTowns(String townfrom) throws Exception {
		JSONArray r = new JSONArray();
		// Only towns with at least one agent are listed; the one equal to townfrom is selected.
		for (JSONObject t : list("towns"))
			if (first("agents", "town", s(t, "id")) != null)
				r.put(row(t, s(t, "id").equals(townfrom)));
		return r;
	}

	JSONArray agents(String town) throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject a : list("agents"))
			if (s(a, "town").equals(town))
				r.put(row(a, false).put("address", s(a, "address")).put("phone", s(a, "phone")).put("email", s(a, "email")).put("metrostation", s(a, "metro")));
		return r;
	}

	// ---- data helpers

	static String s(JSONObject x, String key) {
		// A null object or a missing key gives "", so lookups can chain through records that were
		// not found.
		return x == null ? "" : x.optString(key);
	}

	/**
	 * Builds a new list on every call, in data-file order; it throws if the key is absent from the
	 * data.
	 */
	List<JSONObject> list(String key) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (int i = 0; i < d.getJSONArray(key).length(); i++)
			r.add(d.getJSONArray(key).getJSONObject(i));
		return r;
	}

	JSONObject find(String key, String id) throws Exception {
		return first(key, "id", id);
	}

	JSONObject first(String key, String field, String value) throws Exception {
		for (JSONObject x : list(key))
			if (s(x, field).equals(value))
				return x;
		return null;
	}

	String stateOf(JSONObject hotel) throws Exception {
		return s(find("resorts", s(hotel, "town")), "state");
	}

	/** Tours from a departure town to a country. */
	List<JSONObject> tours(String town, String state) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		// An absent town searches for "\"null\"" in the from array.
		for (JSONObject t : list("tours"))
			if (t.getJSONArray("from").toString().contains("\"" + town + "\"") && stateOf(find("hotels", s(t, "hotel"))).equals(state))
				r.add(t);
		return r;
	}

	/** A comma list filter: missing or "0" lets everything through. */
	static boolean in(String filter, String id) {
		// Ids are compared whole, so the filter "3,5" passes "5" but not "35".
		return filter == null || filter.isEmpty() || filter.equals("0") || Arrays.asList(filter.split(",")).contains(id);
	}

	/** [{key: items}], the wrapper every claim list has. */
	static JSONArray wrap(String key, Object items) throws Exception {
		return new JSONArray().put(o(key, items));
	}

	/** The objects of c[outer][0][inner]. */
	static List<JSONObject> items(JSONObject c, String outer, String inner) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		JSONArray a = c.optJSONArray(outer);
		// Any missing layer gives an empty list rather than an exception, and entries that are not
		// objects are skipped.
		a = a == null || a.optJSONObject(0) == null ? null : a.optJSONObject(0).optJSONArray(inner);
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optJSONObject(i) != null)
				r.add(a.optJSONObject(i));
		return r;
	}

	/** Drops JSON nulls (the app sends empty lists and maps as null) so the echoed claim parses on the app's side. */
	static Object clean(Object v) throws Exception {
		if (v instanceof JSONObject) {
			JSONObject r = new JSONObject();
			for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext();) {
				String k = it.next();
				// JSON null keys are dropped, and null array entries too, so later entries move
				// up.
				if (((JSONObject) v).opt(k) != JSONObject.NULL)
					r.put(k, clean(((JSONObject) v).opt(k)));
			}
			return r;
		}
		if (v instanceof JSONArray) {
			JSONArray r = new JSONArray();
			for (int i = 0; i < ((JSONArray) v).length(); i++)
				if (((JSONArray) v).opt(i) != JSONObject.NULL)
					r.put(clean(((JSONArray) v).opt(i)));
			return r;
		}
		return v;
	}

	/**
	 * Takes alternating keys and values; the keys must be strings. In org.json, putting a null
	 * value removes the key, so a null value leaves no entry.
	 */
	static JSONObject o(Object... kv) throws JSONException {
		JSONObject r = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static JSONObject err(String message, int code) {
		try {
			return o("error", o("message", message, "code", code));
		} catch (JSONException e) {
			// Rethrown unchecked so that err can be called without a throws clause.
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> query(String raw) throws Exception {
		Map<String, String> r = new HashMap<String, String>();
		// Pairs without '=' are skipped, a repeated key keeps its last value, and URLDecoder turns
		// '+' into a space.
		for (String kv : raw == null ? new String[0] : raw.split("&"))
			if (kv.contains("="))
				r.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		return r;
	}

	static String b64(String v) {
		try {
			// The MIME decoder accepts the line breaks that login's values carry. A null or
			// undecodable value gives "".
			return new String(Base64.getMimeDecoder().decode(v.trim()), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return "";
		}
	}

	static String hex(String algorithm, String v) throws Exception {
		StringBuilder r = new StringBuilder();
		// Lowercase, two digits per byte.
		for (byte b : MessageDigest.getInstance(algorithm).digest(v.getBytes(StandardCharsets.UTF_8)))
			r.append(String.format("%02x", b));
		return r.toString();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			r.write(buf, 0, n);
		return r.toByteArray();
	}

	/** A 96x64 PNG in one colour taken from the seed: hotel photos and logos. */
	static byte[] png(int seed) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream(), r = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		// 64 rows of 289 bytes: a leading 0 for each row, then 96 pixels of 3 bytes. Each colour
		// byte is 64 plus the low 7 bits of one byte of the seed, so every channel lies between 64
		// and 191.
		for (int i = 0; i < 64 * 289; i++)
			z.write(i % 289 == 0 ? 0 : 64 + (seed >> 8 * (i % 289 % 3) & 0x7f));
		// Closing flushes the last compressed data; DeflaterOutputStream writes the zlib stream
		// that PNG's IDAT holds.
		z.close();
		r.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		for (Object[] chunk : new Object[][] { { "IHDR", new byte[] { 0, 0, 0, 96, 0, 0, 0, 64, 8, 2, 0, 0, 0 } }, { "IDAT", raw.toByteArray() }, { "IEND", new byte[0] } }) {
			byte[] type = ((String) chunk[0]).getBytes(StandardCharsets.US_ASCII), data = (byte[]) chunk[1];
			// PNG's CRC covers the chunk type and data but not the length.
			CRC32 crc = new CRC32();
			crc.update(type);
			crc.update(data);
			// Each chunk is its length, type, data and CRC, with the numbers big-endian through
			// int4.
			r.write(int4(data.length));
			r.write(type);
			r.write(data);
			r.write(int4((int) crc.getValue()));
		}
		return r.toByteArray();
	}

	static byte[] int4(int v) {
		// Big-endian, most significant byte first.
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}
}
