// Part of the replacement for the app's backend server (which cannot be had; state in memory):
// the HTTP server on the JDK's com.sun.net.httpserver. It answers the app's servlets under the
// context path of API_SERVER_URL and Google geocoding at GEOCODING_URL (both from the app's
// "setting" bundle). Every reply is HTTP 200 with JSON.
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ReplacementServer {

	interface Servlet {
		Object handle(State s, Map<String, String> p);
	}

	private static final Map<String, Servlet> SERVLETS = new HashMap<>();
	static {
		SERVLETS.put("LoginServlet", AccountServlets::login);
		SERVLETS.put("BookingCheckServlet", AccountServlets::bookingCheck);
		SERVLETS.put("RegistrationServlet", AccountServlets::registration);
		SERVLETS.put("PageTransitionLogServlet", AccountServlets::pageLog);
		SERVLETS.put("FacilityServlet", AccountServlets::facility);
		SERVLETS.put("SitePairServlet", SiteServlets::sitePair);
		SERVLETS.put("SearchSiteServlet", SiteServlets::searchSite);
		SERVLETS.put("ReturnableSiteServlet", SiteServlets::returnableSite);
		SERVLETS.put("SitePercentAllServlet", SiteServlets::sitePercentAll);
		SERVLETS.put("NotUseSiteServlet", SiteServlets::notUseSite);
		SERVLETS.put("ReturnNotificationHopeSiteServlet", SiteServlets::returnNotificationHopeSite);
		SERVLETS.put("ReturnHopeSiteServlet", SiteServlets::returnHopeSite);
		SERVLETS.put("CheckinServlet", CheckinServlets::checkin);
		SERVLETS.put("PickUpServlet", CheckinServlets::pickUp);
		SERVLETS.put("AutoCheckinServlet", CheckinServlets::autoCheckin);
		SERVLETS.put("AutoCheckinSearchSiteServlet", CheckinServlets::autoCheckinSearchSite);
	}

	private static HttpServer server;
	private static State state;
	private static String url;

	private ReplacementServer() {
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Replacement server running at " + url);
		new CountDownLatch(1).await();
	}

	/** Starts the server in this process unless it is running; its threads are daemons. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		ResourceBundle rs = ResourceBundle.getBundle("setting");
		URI api = URI.create(rs.getString("API_SERVER_URL"));
		String geoPath = URI.create(rs.getString("GEOCODING_URL")).getPath();
		if (state == null) {
			state = new State();
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
			s.createContext(api.getPath(), ex -> reply(ex, false));
			s.createContext(geoPath, ex -> reply(ex, true));
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes its daemon flag from the thread that starts it.
			Thread starter = new Thread(s::start, "stubserver-start");
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
			url = api.toString();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("cannot start the replacement server at " + api, e);
		}
	}

	/** Back to the initial state: the users' points, no bookings, plans, facilities, notices or logs. */
	public static synchronized void reset() {
		state = new State();
	}

	private static void reply(HttpExchange ex, boolean geocoding) throws IOException {
		Object reply;
		try {
			Map<String, String> p = new LinkedHashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			if (geocoding) {
				reply = Geocoder.geocode(p);
			} else {
				String path = ex.getRequestURI().getPath();
				String name = path.substring(path.lastIndexOf('/') + 1);
				Servlet servlet = SERVLETS.get(name);
				synchronized (ReplacementServer.class) {
					state.runDuePlans(LocalDateTime.now());
					reply = servlet == null ? Json.obj("result", 0, "error_message", "unknown servlet " + name)
							: servlet.handle(state, p);
				}
			}
		} catch (State.Refusal e) {
			reply = Json.obj("result", "0", "error_message", e.getMessage(), "message", e.getMessage());
		} catch (RuntimeException e) {
			reply = Json.obj("result", "0", "error_message", "不正な要求です: " + e, "message", "不正な要求です");
		}
		byte[] body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Form or query text: pairs split on '&' and the first '=', URL-decoded as UTF-8 (raw text kept if not decodable). */
	private static void parse(String text, Map<String, String> p) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!k.isEmpty()) {
				p.putIfAbsent(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
