// Part of the replacement for the app's backend server (which cannot be had; state in memory):
// SitePairServlet, SearchSiteServlet, ReturnableSiteServlet, SitePercentAllServlet, NotUseSiteServlet,
// ReturnNotificationHopeSiteServlet, ReturnHopeSiteServlet.
package stubserver;

import static stubserver.Json.obj;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class SiteServlets {
	private SiteServlets() {
	}

	private static Map<String, Object> siteState(State s, State.Station st) {
		return obj("site_cd", st.cd, "business_start_time", st.start, "business_end_time", st.end,
				"bookable_cars", s.bookable(st), "returnable_cars", s.returnable(st));
	}

	/** A note for stations open for less than the fleet's usual 08:00-20:00. */
	private static String remark(State.Station st) {
		if (st.open <= State.minutes("0800") && st.close >= State.minutes("2000")) {
			return "";
		}
		return "<b>営業時間にご注意ください</b><br>" + st.start.substring(0, 2) + ":" + st.start.substring(2) + "～"
				+ st.end.substring(0, 2) + ":" + st.end.substring(2) + " のみご利用いただけます。";
	}

	/** Up to five (pick-up, return) pairs: pick-ups with a free car nearest the start, returns with a free space nearest the goal. */
	static Object sitePair(State s, Map<String, String> p) {
		State.User u = s.user(p);
		if (u == null) {
			return obj("result", 400);
		}
		double depLat = Double.parseDouble(p.get("dep_lat")), depLon = Double.parseDouble(p.get("dep_lon"));
		double desLat = Double.parseDouble(p.get("des_lat")), desLon = Double.parseDouble(p.get("des_lon"));
		List<State.Station> usable = s.usable(u);
		List<State.Station> deps = new ArrayList<>();
		for (State.Station st : usable) {
			if (s.bookable(st) > 0) {
				deps.add(st);
			}
		}
		deps.sort(Comparator.comparingDouble(st -> State.distance(depLat, depLon, st.lat, st.lon)));
		usable.sort(Comparator.comparingDouble(st -> State.distance(desLat, desLon, st.lat, st.lon)));
		List<State.Station[]> pairs = new ArrayList<>();
		for (State.Station d : deps.subList(0, Math.min(3, deps.size()))) {
			int n = 0;
			for (State.Station e : usable) {
				if (n < 3 && (e == d || s.returnable(e) > 0)) {
					pairs.add(new State.Station[] { d, e });
					n++;
				}
			}
		}
		pairs.sort(Comparator.comparingDouble(pr -> State.distance(depLat, depLon, pr[0].lat, pr[0].lon)
				+ State.distance(pr[1].lat, pr[1].lon, desLat, desLon)));
		List<Object> l = new ArrayList<>();
		for (State.Station[] pr : pairs.subList(0, Math.min(5, pairs.size()))) {
			l.add(obj("dep_site_cd", pr[0].cd, "des_site_cd", pr[1].cd,
					"dep_business_start_time", pr[0].start, "dep_business_end_time", pr[0].end,
					"dep_bookable_cars", s.bookable(pr[0]), "dep_returnable_cars", s.returnable(pr[0]),
					"des_business_start_time", pr[1].start, "des_business_end_time", pr[1].end,
					"des_bookable_cars", s.bookable(pr[1]), "des_returnable_cars", s.returnable(pr[1])));
		}
		return obj("result", 1, "booking", s.bookings.containsKey(u.id), "pairs", l);
	}

	/** type 1 first search, 2 refresh: every station the user has not marked as not used. */
	static Object searchSite(State s, Map<String, String> p) {
		State.User u = s.user(p);
		if (u == null) {
			return obj("result", 400);
		}
		List<Object> l = new ArrayList<>();
		for (State.Station st : s.usable(u)) {
			Map<String, Object> m = siteState(s, st);
			m.put("remark_text", remark(st));
			l.add(m);
		}
		return obj("result", 1, "search_site_log_seq", ++s.searchLogSeq, "proposal_size", 3, "site_states", l);
	}

	/** Stations that can take a return now. */
	static Object returnableSite(State s, Map<String, String> p) {
		List<Object> l = new ArrayList<>();
		for (State.Station st : s.stations) {
			if (s.returnable(st) > 0) {
				Map<String, Object> m = siteState(s, st);
				m.put("site_name", st.name);
				m.put("site_class", "1");
				m.put("remark_text", remark(st));
				m.put("site_lat", st.lat);
				m.put("site_lon", st.lon);
				l.add(m);
			}
		}
		return obj("result", "1", "site_states", l);
	}

	/** Per day (today and 6 more), station and hour 08..19: % of its cars free; -1 when closed. */
	static Object sitePercentAll(State s, Map<String, String> p) {
		List<Object> weeks = new ArrayList<>();
		for (int d = 0; d < 7; d++) {
			LocalDate day = LocalDate.now().plusDays(d);
			List<Object> datas = new ArrayList<>();
			for (State.Station st : s.stations) {
				List<Object> percents = new ArrayList<>();
				for (int h = 8; h <= 19; h++) {
					int value = -1;
					if (h * 60 < st.close && st.open < h * 60 + 60) {
						LocalDateTime slotEnd = day.atTime(h, 0).plusHours(1);
						value = st.cars == 0 ? 0 : s.freeCars(st, slotEnd) * 100 / st.cars;
					}
					percents.add(obj(String.format("%02d00", h), value));
				}
				datas.add(obj("site_cd", st.cd, "percents", percents));
			}
			weeks.add(obj("yyyymmdd", day.format(State.D8), "datas", datas));
		}
		return obj("weeks", weeks);
	}

	/** type 1 list, 2 mark not used, 3 release. */
	static Object notUseSite(State s, Map<String, String> p) {
		State.User u = s.user(p);
		if (u == null) {
			return obj("result", 400);
		}
		String type = p.getOrDefault("type", "");
		if (type.equals("1")) {
			List<Object> l = new ArrayList<>();
			for (String cd : u.notUsed) {
				l.add(obj("site_cd", cd));
			}
			return obj("result", 1, "not_use_sites", l);
		}
		String cd = p.get("site_cd");
		if (!s.byCode.containsKey(cd) || !(type.equals("2") || type.equals("3"))) {
			return obj("result", 0, "error_message", "ステーションまたは type が不正です");
		}
		if (type.equals("2")) {
			u.notUsed.add(cd);
		} else {
			u.notUsed.remove(cd);
		}
		return obj("result", 1);
	}

	/** type 1 list of the stations the user uses with the user's valid notices, 2 register or extend to now + 1 hour, 3 cancel. */
	static Object returnNotificationHopeSite(State s, Map<String, String> p) {
		State.User u = s.user(p);
		if (u == null) {
			return obj("result", 400);
		}
		LocalDateTime now = LocalDateTime.now();
		u.notices.values().removeIf(n -> !n.limit.isAfter(now));
		String type = p.getOrDefault("type", "");
		if (type.equals("1")) {
			List<Object> l = new ArrayList<>();
			for (State.Station st : s.usable(u)) {
				State.Notice n = u.notices.get(st.cd);
				l.add(n == null ? obj("site_cd", st.cd)
						: obj("site_cd", st.cd, "return_notification_hope_id", n.id, "send_limit_time", n.limit.format(State.D14)));
			}
			return obj("result", 1, "site_states", l);
		}
		String cd = p.get("site_cd");
		if (!s.byCode.containsKey(cd)) {
			return obj("result", 0, "error_message", "ステーションが不正です");
		}
		State.Notice n = u.notices.get(cd);
		if (type.equals("2")) {
			if (n == null) {
				n = new State.Notice();
				n.id = Long.parseLong(s.next());
				u.notices.put(cd, n);
			}
			n.limit = now.plusHours(1);
			return obj("result", 1, "return_notification_hope_id", n.id);
		}
		if (type.equals("3") && n != null && String.valueOf(n.id).equals(p.get("return_notification_hope_id"))) {
			u.notices.remove(cd);
			return obj("result", 1);
		}
		return obj("result", 0, "error_message", "通知の登録が見つかりません");
	}

	/** Station names for the codes of a return notice (separated by spaces or commas). */
	static Object returnHopeSite(State s, Map<String, String> p) {
		List<Object> l = new ArrayList<>();
		for (String cd : p.getOrDefault("site_cds", "").split("[\\s,+]+")) {
			State.Station st = s.byCode.get(cd);
			if (st != null) {
				l.add(obj("site_cd", st.cd, "site_name", st.name));
			}
		}
		if (l.isEmpty()) {
			return obj("result", "0", "error_message", "ステーションが見つかりません");
		}
		return obj("result", "1", "hope_sites", l);
	}
}
