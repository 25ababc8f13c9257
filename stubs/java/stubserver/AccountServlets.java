// Part of the replacement for the app's backend server (which cannot be had; state in memory):
// LoginServlet, BookingCheckServlet, RegistrationServlet, PageTransitionLogServlet, FacilityServlet.
package stubserver;

import static stubserver.Json.obj;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Account handlers of the replacement server: each takes the shared in-memory State and the
 * request's form fields and answers with a map built by Json.obj. Login and registration keep a
 * push id on the user; facility lists, adds or overwrites that user's facilities, with fill
 * checking the form first. A refused request mostly gets result "0" (numeric 400 in bookingCheck),
 * but fill throws State.Refusal instead.
 */
final class AccountServlets {
	private AccountServlets() {
	}

	/** user_id, password and (from LoginA) regist_id; a non-empty regist_id is stored for pushes. */
	static Object login(State s, Map<String, String> p) {
		State.User u = s.user(p);
		// An unknown user and a wrong password get the same reply.
		if (u == null || !u.password.equals(p.get("password"))) {
			return obj("result", "0", "message", "ユーザIDまたはパスワードが違います");
		}
		String reg = p.get("regist_id");
		// An absent or empty regist_id keeps the push id stored before.
		if (reg != null && !reg.isEmpty()) {
			u.registId = reg;
		}
		return obj("result", "1", "user_id", u.id);
	}

	static Object bookingCheck(State s, Map<String, String> p) {
		State.User u = s.user(p);
		if (u == null) {
			return obj("result", 400);
		}
		// Here result is a number, not a string as in login.
		return obj("result", 1, "booking", s.bookings.containsKey(u.id));
	}

	static Object registration(State s, Map<String, String> p) {
		State.User u = s.user(p);
		String reg = p.get("regist_id");
		if (u == null) {
			return obj("result", "0", "message", "ユーザが登録されていません");
		}
		// Unlike login, an empty id or one starting with "Error :" is refused here.
		if (reg == null || reg.isEmpty() || reg.startsWith("Error :")) {
			return obj("result", "0", "message", "端末の登録IDを取得できませんでした");
		}
		u.registId = reg;
		return obj("result", "1");
	}

	static Object pageLog(State s, Map<String, String> p) {
		// Logged as given, without looking up the user.
		s.pageLogs.add(new String[] { LocalDateTime.now().format(State.D14), p.get("user_id"), p.get("page") });
		return obj("result", 1);
	}

	/** type 1 list (deleted ones too), 2 add, 3 overwrite (enabled=0 deletes). */
	static Object facility(State s, Map<String, String> p) {
		State.User u = s.user(p);
		if (u == null) {
			return obj("result", "0", "error_message", "ユーザが登録されていません");
		}
		switch (p.getOrDefault("type", "")) {
		case "1": {
			List<Object> l = new ArrayList<>();
			for (State.Facility f : u.facilities) {
				l.add(obj("facility_id", f.id, "facility_nm", f.name, "lat", f.lat, "lon", f.lon,
						"facility_attr", f.attr, "enabled", f.enabled));
			}
			return obj("result", "1", "facilities", l);
		}
		case "2": {
			State.Facility f = new State.Facility();
			// The facility is added only after fill passes, so a refused form adds nothing.
			f.id = Integer.parseInt(s.next());
			f.enabled = "1";
			fill(f, p);
			u.facilities.add(f);
			return obj("result", "1", "facility_id", f.id);
		}
		case "3":
			for (State.Facility f : u.facilities) {
				// Ids compare as text: "7" matches 7, "07" does not.
				if (String.valueOf(f.id).equals(p.get("facility_id"))) {
					fill(f, p);
					// Only "0" disables; absent or any other value, e.g. "2", enables.
					f.enabled = "0".equals(p.get("enabled")) ? "0" : "1";
					return obj("result", "1");
				}
			}
			return obj("result", "0", "error_message", "施設が見つかりません");
		default:
			return obj("result", "0", "error_message", "type が不正です");
		}
	}

	private static void fill(State.Facility f, Map<String, String> p) {
		String name = p.getOrDefault("facility_nm", "").trim();
		String attr = p.getOrDefault("facility_attr", "0");
		// Parsed before the checks, so a missing or malformed lat or lon throws a parse or null
		// error, not a Refusal.
		double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
		// The name is trimmed first, so blanks alone are refused; attr defaults to "0" and must be
		// one of 0, 1, 2.
		if (name.isEmpty() || !attr.matches("[012]")) {
			throw new State.Refusal("施設名または種別が不正です");
		}
		f.name = name;
		f.attr = attr;
		f.lat = lat;
		f.lon = lon;
	}
}
