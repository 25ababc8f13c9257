// Part of the replacement for the app's backend server (which cannot be had; state in memory):
// users, stations with cars and spaces, bookings, auto check-in plans and points, facilities,
// stations not used, return notices, registration ids and page logs, and the rules on them.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.raltedex.choimobi.common.CommonData;

final class State {
	static final DateTimeFormatter D14 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	static final DateTimeFormatter D12 = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	static final DateTimeFormatter D8 = DateTimeFormatter.ofPattern("yyyyMMdd");
	static final DateTimeFormatter T9 = DateTimeFormatter.ofPattern("HHmmssSSS");

	static final class User {
		String id, password, registId;
		int points;
		final List<Facility> facilities = new ArrayList<>();
		final TreeSet<String> notUsed = new TreeSet<>();
		final Map<String, Notice> notices = new TreeMap<>(); // by site code
	}

	static final class Station {
		int index, cars, spaces, open, close; // open and close in minutes of the day
		String cd, name, start, end;
		double lat, lon;
	}

	static final class Booking {
		String no, userId, dep, des, vehicle, depName, desName, autocheckinId;
		double depLat, depLon, desLat, desLon;
		LocalDateTime start, pickedUp; // pickedUp: when the car left the station (null while reserved)
	}

	static final class Plan {
		String id, userId, depName, desName, state = "1", bookedDep, bookedDes;
		double depLat, depLon, desLat, desLon;
		LocalDateTime reserve, created;
		List<String> deps, dess;
		int point;
	}

	static final class Facility {
		int id;
		String name, attr, enabled;
		double lat, lon;
	}

	static final class Notice {
		long id;
		LocalDateTime limit;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final List<Station> stations = new ArrayList<>();
	final Map<String, Station> byCode = new LinkedHashMap<>();
	final Map<String, Booking> bookings = new LinkedHashMap<>(); // open bookings by user id
	final List<Plan> plans = new ArrayList<>();
	final List<String[]> pageLogs = new ArrayList<>(); // time, user id, page
	long seq = 1000, searchLogSeq = 0;

	State() {
		try (InputStream in = State.class.getResourceAsStream("/users.tsv")) {
			if (in == null) {
				throw new IllegalStateException("users.tsv is not on the class path");
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\t");
				User u = new User();
				u.id = f[0].trim();
				u.password = f[1].trim();
				u.points = Integer.parseInt(f[2].trim());
				users.put(u.id, u);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (String info : CommonData.station_infos) {
			String[] f = info.split(",");
			Station s = new Station();
			s.index = stations.size();
			s.cd = f[0];
			s.name = f[1];
			s.lat = Double.parseDouble(f[2]);
			s.lon = Double.parseDouble(f[3]);
			s.start = f[4];
			s.end = f[5];
			s.open = minutes(f[4]);
			s.close = minutes(f[5]);
			// Deterministic fleet: 1 to 3 cars (none at every tenth station), one or two spaces free.
			s.cars = s.index % 10 == 9 ? 0 : 1 + s.index % 3;
			s.spaces = s.cars + 1 + s.index % 2;
			stations.add(s);
			byCode.put(s.cd, s);
		}
	}

	static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2, 4));
	}

	String next() {
		return String.valueOf(++seq);
	}

	User user(Map<String, String> p) {
		String id = p.get("user_id");
		return id == null ? null : users.get(id);
	}

	List<Station> usable(User u) {
		List<Station> l = new ArrayList<>();
		for (Station s : stations) {
			if (!u.notUsed.contains(s.cd)) {
				l.add(s);
			}
		}
		return l;
	}

	/** Cars at the station not held by an open booking that starts before the given time. */
	int freeCars(Station s, LocalDateTime before) {
		int n = s.cars;
		for (Booking b : bookings.values()) {
			if (b.dep.equals(s.cd) && b.start.isBefore(before)) {
				n--;
			}
		}
		return Math.max(0, n);
	}

	int bookable(Station s) {
		return freeCars(s, LocalDateTime.MAX);
	}

	/** Empty spaces not promised to an open booking returning here from elsewhere. */
	int returnable(Station s) {
		int n = s.spaces - s.cars;
		for (Booking b : bookings.values()) {
			if (b.des.equals(s.cd) && !b.dep.equals(s.cd)) {
				n--;
			}
		}
		return Math.max(0, n);
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dx = (lon1 - lon2) * Math.cos(Math.toRadians((lat1 + lat2) / 2)) * 111320;
		double dy = (lat1 - lat2) * 110540;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Books a car at dep and a space at des; returns the booking or throws with the message to show. */
	Booking book(User u, Station dep, Station des, LocalDateTime start) {
		if (bookings.containsKey(u.id)) {
			throw new Refusal("既にチェックイン中の予約があります");
		}
		if (bookable(dep) < 1) {
			throw new Refusal(dep.name + "に予約できる車両がありません");
		}
		if (des != dep && returnable(des) < 1) {
			throw new Refusal(des.name + "に返却できる駐車枠がありません");
		}
		TreeSet<String> held = new TreeSet<>();
		for (Booking b : bookings.values()) {
			held.add(b.vehicle);
		}
		Booking b = new Booking();
		for (int k = 0; b.vehicle == null; k++) {
			String v = String.format("横浜 500 わ %02d-%02d", dep.index + 1, k + 1);
			if (!held.contains(v)) {
				b.vehicle = v;
			}
		}
		b.no = next();
		b.userId = u.id;
		b.dep = dep.cd;
		b.des = des.cd;
		b.start = start;
		bookings.put(u.id, b);
		return b;
	}

	Plan plan(User u, String id) {
		for (Plan p : plans) {
			if (p.id.equals(id) && p.userId.equals(u.id)) {
				return p;
			}
		}
		return null;
	}

	/** Runs every plan whose time has come: "2" booked, "3" no candidate car or space, "4" already booked. */
	void runDuePlans(LocalDateTime now) {
		List<Plan> due = new ArrayList<>();
		for (Plan p : plans) {
			if (p.state.equals("1") && !p.reserve.isAfter(now)) {
				due.add(p);
			}
		}
		due.sort(Comparator.comparing((Plan p) -> p.reserve).thenComparing(p -> Long.parseLong(p.id)));
		for (Plan p : due) {
			User u = users.get(p.userId);
			p.state = bookings.containsKey(u.id) ? "4" : "3";
			for (String d : p.deps) {
				if (!p.state.equals("3") || bookable(byCode.get(d)) < 1) {
					continue;
				}
				for (String e : p.dess) {
					if (e.equals(d) || returnable(byCode.get(e)) > 0) {
						Booking b = book(u, byCode.get(d), byCode.get(e), p.reserve);
						b.depName = p.depName;
						b.desName = p.desName;
						b.depLat = p.depLat;
						b.depLon = p.depLon;
						b.desLat = p.desLat;
						b.desLon = p.desLon;
						b.autocheckinId = p.id;
						p.state = "2";
						p.bookedDep = d;
						p.bookedDes = e;
						break;
					}
				}
			}
			if (!p.state.equals("2")) {
				u.points += p.point; // a plan that could not book costs nothing
			}
		}
	}

	/** A refusal whose message is shown to the user. */
	static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Refusal(String message) {
			super(message);
		}
	}
}
