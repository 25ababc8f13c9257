// Part of the replacement for the app's backend server (which cannot be had; state in memory):
// CheckinServlet, AutoCheckinServlet, AutoCheckinSearchSiteServlet, and PickUpServlet (the station's car terminal).
package stubserver;

import static stubserver.Json.obj;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class CheckinServlets {
	private CheckinServlets() {
	}

	/** type 1 check in, 2 current booking, 3 cancel, 4 change the return station. */
	static Object checkin(State s, Map<String, String> p) {
		State.User u = s.user(p);
		if (u == null) {
			return obj("result", "0", "error_message", "ユーザが登録されていません");
		}
		State.Booking b = s.bookings.get(u.id);
		switch (p.getOrDefault("type", "")) {
		case "1": {
			State.Station dep = station(s, p.get("dep_site_cd")), des = station(s, p.get("des_site_cd"));
			double depLat = Double.parseDouble(p.get("dep_lat")), depLon = Double.parseDouble(p.get("dep_lon"));
			double desLat = Double.parseDouble(p.get("des_lat")), desLon = Double.parseDouble(p.get("des_lon"));
			b = s.book(u, dep, des, LocalDateTime.now());
			b.depName = p.getOrDefault("dep_name", "");
			b.desName = p.getOrDefault("des_name", "");
			b.depLat = depLat;
			b.depLon = depLon;
			b.desLat = desLat;
			b.desLon = desLon;
			return obj("result", "1", "booking_request_no", b.no);
		}
		case "2":
			if (b == null) {
				return obj("result", "0", "error_message", "現在の予約はありません");
			}
			Map<String, Object> m = obj("result", "1", "booking_request_no", b.no,
					"equipmentBookingRequestStateClassification", b.pickedUp == null ? "1" : "3",
					"thePointOfDepartureSiteCd", b.dep, "thePointOfGoalSiteCd", b.des, "vehicleNumber", b.vehicle,
					"usageStartDueDate", b.start.format(State.D8), "usageStartDueTime", b.start.format(State.T9),
					"dep_name", b.depName, "dep_lat", b.depLat, "dep_lon", b.depLon,
					"des_name", b.desName, "des_lat", b.desLat, "des_lon", b.desLon, "autocheckin_id", b.autocheckinId);
			if (b.pickedUp != null) {
				long minutes = Duration.between(b.pickedUp, LocalDateTime.now()).toMinutes();
				m.put("elapsedTime", minutes);
				m.put("elapsedAmountOfMoney", (minutes / 15 + 1) * 200); // 200 yen per started quarter hour
				m.put("usageStartResultDate", b.pickedUp.format(State.D8));
				m.put("usageStartResultTime", b.pickedUp.format(State.T9));
			}
			return m;
		case "3":
			if (b == null || !b.no.equals(p.get("booking_request_no"))) {
				return obj("result", "0", "error_message", "取り消す予約が見つかりません");
			}
			if (b.pickedUp != null) {
				return obj("result", "0", "error_message", "乗車後は取り消せません");
			}
			s.bookings.remove(u.id);
			return obj("result", "1");
		case "4": {
			State.Station des = station(s, p.get("site_cd"));
			if (b == null || !b.no.equals(p.get("booking_request_no"))) {
				return obj("result", "0", "error_message", "変更する予約が見つかりません");
			}
			if (!des.cd.equals(b.des) && !des.cd.equals(b.dep) && s.returnable(des) < 1) {
				return obj("result", "0", "error_message", des.name + "に返却できる駐車枠がありません");
			}
			b.des = des.cd;
			return obj("result", "1");
		}
		default:
			return obj("result", "0", "error_message", "type が不正です");
		}
	}

	/** Not the app's call: the station's car terminal reports that the user's booked car was picked up. */
	static Object pickUp(State s, Map<String, String> p) {
		State.User u = s.user(p);
		State.Booking b = u == null ? null : s.bookings.get(u.id);
		if (b == null) {
			return obj("result", "0", "error_message", "予約がありません");
		}
		if (b.pickedUp == null) {
			b.pickedUp = LocalDateTime.now();
		}
		return obj("result", "1");
	}

	private static State.Station station(State s, String cd) {
		State.Station st = cd == null ? null : s.byCode.get(cd);
		if (st == null) {
			throw new State.Refusal("ステーション " + cd + " はありません");
		}
		return st;
	}

	private static String status(State.Plan p) {
		return p.state.equals("1") ? "予定" : p.state.equals("2") ? "成立" : "不成立";
	}

	/** type 1 points, pending plans and the most recent one; 2 one plan; 3 cancel with refund; 4 drop a candidate; 5 history. */
	static Object autoCheckin(State s, Map<String, String> p) {
		State.User u = s.user(p);
		if (u == null) {
			return obj("result", "0", "error_message", "ユーザが登録されていません");
		}
		List<State.Plan> mine = new ArrayList<>();
		for (State.Plan pl : s.plans) {
			if (pl.userId.equals(u.id)) {
				mine.add(pl);
			}
		}
		mine.sort(Comparator.comparing((State.Plan pl) -> pl.reserve).thenComparing(pl -> Long.parseLong(pl.id)));
		String type = p.getOrDefault("type", "");
		if (type.equals("1") || type.equals("5")) {
			List<Object> l = new ArrayList<>();
			State.Plan recent = null, next = null;
			for (State.Plan pl : mine) {
				boolean pending = pl.state.equals("1");
				if (pending == type.equals("1")) {
					Map<String, Object> m = obj("autocheckin_id", pl.id, "reserve_dt", pl.reserve.format(State.D14),
							"dep_name", pl.depName, "des_name", pl.desName);
					if (!pending) {
						m.put("checkin_state", pl.state);
					}
					l.add(pending ? l.size() : 0, m); // pending soonest first, history newest first
				}
				if (!pending) {
					recent = pl;
				} else if (next == null) {
					next = pl;
				}
			}
			if (type.equals("5")) {
				return obj("result", "1", "autocheckins", l);
			}
			recent = recent != null ? recent : next;
			return obj("result", "1", "autocheckins", l, "sum_point", u.points,
					"recent_reserve_dt", recent == null ? null : recent.reserve.format(State.D14),
					"recent_dep_name", recent == null ? null : recent.depName,
					"recent_des_name", recent == null ? null : recent.desName,
					"recent_status", recent == null ? null : status(recent));
		}
		State.Plan pl = s.plan(u, p.getOrDefault("autocheckin_id", ""));
		if (pl == null) {
			return obj("result", "0", "error_message", "自動チェックインが見つかりません");
		}
		if (type.equals("2")) {
			return obj("result", "1", "autocheckin_id", pl.id, "user_id", pl.userId,
					"reserve_dt", pl.reserve.format(State.D14), "crt_dt", pl.created.format(State.D14),
					"dep_name", pl.depName, "des_name", pl.desName, "dep_lat", pl.depLat, "dep_lon", pl.depLon,
					"des_lat", pl.desLat, "des_lon", pl.desLon, "point", pl.point, "checkin_state", pl.state,
					"site_deps", sites(s, pl.deps), "site_dess", sites(s, pl.dess),
					"dep_site_cd", pl.bookedDep, "des_site_cd", pl.bookedDes);
		}
		if (type.equals("3")) {
			State.Booking b = s.bookings.get(u.id);
			if (b != null && pl.id.equals(b.autocheckinId)) {
				if (b.pickedUp != null) {
					return obj("result", "0", "error_message", "乗車後は取り消せません");
				}
				s.bookings.remove(u.id);
			}
			if (pl.state.equals("1") || pl.state.equals("2")) {
				u.points += pl.point;
			}
			s.plans.remove(pl);
			return obj("result", "1");
		}
		if (type.equals("4")) {
			// dep_des_flg "1": a departure candidate, "2": a destination one; the last of a side stays.
			String flg = p.getOrDefault("dep_des_flg", ""), cd = p.get("delete_site_cd");
			List<String> l = flg.equals("1") ? pl.deps : flg.equals("2") ? pl.dess : null;
			if (l == null || !pl.state.equals("1") || !l.contains(cd) || l.size() < 2) {
				return obj("result", "0", "error_message", "このステーションは候補から外せません");
			}
			l.remove(cd);
			return obj("result", "1");
		}
		return obj("result", "0", "error_message", "type が不正です");
	}

	private static List<Object> sites(State s, List<String> cds) {
		List<Object> l = new ArrayList<>();
		for (String cd : cds) {
			State.Station st = s.byCode.get(cd);
			l.add(obj("site_cd", st.cd, "site_name", st.name, "site_lat", st.lat, "site_lon", st.lon));
		}
		return l;
	}

	/** type 1 stations open at reserve_dt with chance and point cost; 2 registers a plan and takes its points. */
	static Object autoCheckinSearchSite(State s, Map<String, String> p) {
		State.User u = s.user(p);
		String type = p.getOrDefault("type", "");
		if (u == null) {
			return type.equals("1") ? obj("result", 400) : obj("result", "0", "error_message", "ユーザが登録されていません");
		}
		LocalDateTime reserve = LocalDateTime.parse(p.getOrDefault("reserve_dt", ""), State.D12);
		if (type.equals("1")) {
			int t = reserve.getHour() * 60 + reserve.getMinute();
			List<Object> l = new ArrayList<>();
			for (State.Station st : s.usable(u)) {
				if (st.open <= t && t < st.close) {
					int chance = st.cars == 0 ? 0 : s.freeCars(st, reserve.plusSeconds(1)) * 100 / st.cars;
					int space = s.returnable(st) * 100 / (st.spaces - st.cars);
					l.add(obj("site_cd", st.cd, "business_start_time", st.start, "business_end_time", st.end,
							"probability", chance, "subtracion_point_dep", 5 + (100 - chance) / 5,
							"subtracion_point_des", 5 + (100 - space) / 5));
				}
			}
			return obj("result", 1, "proposal_size", 3, "select_size", 3, "point", u.points, "site_states", l);
		}
		if (!type.equals("2")) {
			return obj("result", "0", "error_message", "type が不正です");
		}
		State.Plan pl = new State.Plan();
		pl.deps = codes(s, p.get("dep_site_cds"));
		pl.dess = codes(s, p.get("des_site_cds"));
		pl.point = Integer.parseInt(p.get("dep_point")) + Integer.parseInt(p.get("des_point"));
		pl.depLat = Double.parseDouble(p.get("dep_lat"));
		pl.depLon = Double.parseDouble(p.get("dep_lon"));
		pl.desLat = Double.parseDouble(p.get("des_lat"));
		pl.desLon = Double.parseDouble(p.get("des_lon"));
		if (pl.point < 0 || pl.point > u.points) {
			return obj("result", "0", "error_message", "ポイントが足りません（残り" + u.points + "ポイント）");
		}
		pl.id = s.next();
		pl.userId = u.id;
		pl.depName = p.getOrDefault("dep_name", "");
		pl.desName = p.getOrDefault("des_name", "");
		pl.reserve = reserve;
		pl.created = LocalDateTime.now();
		u.points -= pl.point;
		s.plans.add(pl);
		return obj("result", "1", "autocheckin_id", pl.id);
	}

	private static List<String> codes(State s, String text) {
		List<String> l = new ArrayList<>(Arrays.asList(text == null ? new String[0] : text.trim().split("[\\s,]+")));
		l.removeIf(String::isEmpty);
		if (l.isEmpty()) {
			throw new State.Refusal("候補のステーションがありません");
		}
		for (String cd : l) {
			station(s, cd);
		}
		return l;
	}
}
