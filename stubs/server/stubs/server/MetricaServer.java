// Stand-in for the analytics server the app's metrics client (com.yandex.metrica, unnamed/) talks to:
// GET analytics/startup answers a uuid and device id it assigns; POST report takes the gzipped Report
// (src/main/proto/report.proto) and keeps its sessions and events to print. Loopback only.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import unnamed.ReportProtos;

public class MetricaServer {
	private static MetricaServer shared;
	private final HttpServer server;
	private final List<String> keys = new ArrayList<String>();
	private final List<ReportProtos.Report> reports = new ArrayList<ReportProtos.Report>();

	/** Starts the one shared instance on a free port and points the client's base URL (metrica.baseUrl) at it. */
	public static synchronized MetricaServer startShared() throws Exception {
		if (shared == null) {
			shared = new MetricaServer();
			System.setProperty("metrica.baseUrl", "http://127.0.0.1:" + shared.server.getAddress().getPort() + "/");
		}
		return shared;
	}

	MetricaServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/analytics/startup", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				Map<String, String> q = query(ex);
				String uuid = q.containsKey("uuid") ? q.get("uuid") : UUID.randomUUID().toString().replace("-", "");
				String device = isEmpty(q.get("deviceid")) ? "dev-" + UUID.randomUUID().toString().substring(0, 8) : q.get("deviceid");
				answer(ex, 200, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<startup><uuid>" + uuid + "</uuid><device_id>"
						+ device + "</device_id></startup>").getBytes("UTF-8"));
			}
		});
		server.createContext("/report", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
				try {
					ReportProtos.Report report = ReportProtos.Report.parseFrom(in);
					synchronized (MetricaServer.this) {
						keys.add(query(ex).get("api_key"));
						reports.add(report);
					}
					answer(ex, 200, new byte[0]);
				} catch (java.io.IOException e) {
					answer(ex, 400, new byte[0]);
				}
			}
		});
		server.start();
	}

	/** Each event the shared instance received, as "report-number session-id TYPE name", in the order received. */
	public static List<String> events() {
		List<String> out = new ArrayList<String>();
		synchronized (shared) {
			for (int i = 0; i < shared.reports.size(); i++)
				for (ReportProtos.Report.Session s : shared.reports.get(i).getSessionsList())
					for (ReportProtos.Report.Session.Event e : s.getEventsList())
						out.add(i + " " + s.getId() + " " + e.getType() + " " + e.getName());
		}
		return out;
	}

	/** The reports the shared instance received, with their sessions and events, as text. */
	public static String print() {
		StringBuilder sb = new StringBuilder();
		synchronized (shared) {
			for (int i = 0; i < shared.reports.size(); i++) {
				sb.append("report api_key=").append(shared.keys.get(i)).append('\n');
				for (ReportProtos.Report.Session s : shared.reports.get(i).getSessionsList()) {
					sb.append("  session ").append(s.getId()).append(" locale ").append(s.getSessionDesc().getLocale()).append('\n');
					for (ReportProtos.Report.Session.Event e : s.getEventsList())
						sb.append("    ").append(e.getNumber()).append(' ').append(e.getType()).append(' ').append(e.getName())
								.append(e.getValue().length() > 0 ? " | " + e.getValue().split("\n")[0] : "").append('\n');
				}
			}
		}
		return sb.toString();
	}

	static Map<String, String> query(HttpExchange ex) throws java.io.IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
		}
		return q;
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	static void answer(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
		ex.close();
	}
}
