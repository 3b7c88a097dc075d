/*
 * Plain holders for agenda API JSON: calendars, events with recurrence and reminder settings, and
 * occurrences that pair an event with one concrete start and end. The parse methods supply
 * defaults for missing keys, so most string fields are non-null and absent reminders become -1.
 * Occ.make parses the raw times, and its title and timeLabel turn an occurrence into display text
 * relative to a given day. The str helper gives null for JSON nulls where a field must stay
 * distinguishable from empty.
 */
package fr.ixtedor.agenda;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON model objects returned by the agenda API. */
final class Model {

    /**
     * Never instantiated; the class only groups the nested types and the str helper.
     */
    private Model() {}

    /** One agenda calendar, used to label and filter events. */
    static final class Cal {
        long id;
        String name;
        String color;        // hex, e.g. #3b82f6
        String visibility;
        boolean mine;
        String ownerName;

        static Cal parse(JSONObject json) {
            Cal c = new Cal();
            c.id = json.optLong("id");
            c.name = json.optString("name");
            c.color = json.optString("color", "#3b82f6");
            c.visibility = json.optString("visibility", "private");
            c.mine = json.optBoolean("mine", false);
            c.ownerName = json.optString("owner_name", "");
            return c;
        }

        /**
         * Falls back to the same blue as the parse default when the stored hex cannot be used.
         */
        int colorInt() { return Ui.color(color, 0xFF3B82F6); }
    }

    /** An event (possibly recurring). */
    static final class Event {
        long id;
        String type;          // event | birthday
        String title;
        boolean allDay;
        String location;
        String notes;
        long calendarId;      // 0 when null
        String calendar;
        String color;
        String visibility;
        boolean mine;
        String ownerName;

        // recurrence
        String recurrenceType; // "none" when not recurring
        /**
         * Stays 1 when there is no recurrence object; parse never lets it go below 1.
         */
        int recInterval = 1;
        int recDay;
        List<Integer> recDays = new ArrayList<>();
        /**
         * Null when absent or JSON null, via str.
         */
        String recEnd;

        // base window as raw strings
        String baseStart;
        String baseEnd;

        int reminder = -1;          // -1 = none
        int birthdayReminder = -1;  // -1 = none
        int birthYear;              // birthdays only; 0 = unknown

        static Event parse(JSONObject json) {
            Event e = new Event();
            e.id = json.optLong("id");
            e.type = json.optString("type", "event");
            e.title = json.optString("title");
            e.allDay = json.optBoolean("all_day", false);
            e.location = json.optString("location", "");
            e.notes = json.optString("notes", "");
            // isNull is also true for a missing key, so both cases give 0.
            e.calendarId = json.isNull("calendar_id") ? 0 : json.optLong("calendar_id");
            e.calendar = str(json, "calendar");
            e.color = json.optString("color", "#64748b");
            e.visibility = json.optString("visibility", "private");
            e.mine = json.optBoolean("mine", false);
            e.ownerName = json.optString("owner_name", "");
            e.recurrenceType = json.optString("recurrence_type", "none");

            JSONObject rec = json.optJSONObject("recurrence");
            if (rec != null) {
                // An interval of 0 or a negative one is raised to 1.
                e.recInterval = Math.max(1, rec.optInt("interval", 1));
                e.recDay = rec.optInt("day", 0);
                e.recEnd = str(rec, "end_date");
                JSONArray days = rec.optJSONArray("days");
                // Non-numeric entries are added as 0.
                if (days != null) for (int i = 0; i < days.length(); i++) e.recDays.add(days.optInt(i));
            }
            e.baseStart = json.optString("base_start");
            e.baseEnd = json.optString("base_end");
            // Both JSON null and a missing key end up as -1.
            e.reminder = json.isNull("reminder") ? -1 : json.optInt("reminder", -1);
            e.birthdayReminder = json.isNull("birthday_reminder") ? -1 : json.optInt("birthday_reminder", -1);
            e.birthYear = json.optInt("birth_year", 0);
            return e;
        }

        boolean birthday() { return "birthday".equals(type); }
        /**
         * A null type counts as not recurring, just like "none".
         */
        boolean recurring() { return recurrenceType != null && !"none".equals(recurrenceType); }
        int colorInt() { return Ui.color(color, 0xFF64748B); }
    }

    /** One concrete (event ∩ day) row, ready to display. */
    static final class Occ {
        Event ev;
        long start, end;       // parsed times
        String startStr, endStr; // raw strings

        static Occ make(Event ev, String start, String end) {
            Occ o = new Occ();
            o.ev = ev;
            o.startStr = start;
            o.endStr = end;
            o.start = Ui.parse(start);
            // An end earlier than the start is clamped to the start, so end - start is never
            // negative.
            o.end = Math.max(o.start, Ui.parse(end));
            return o;
        }

        /**
         * Id plus raw start string tells the occurrences of one recurring event apart.
         */
        String key() { return ev.id + "|" + startStr; }
        /**
         * Takes the first ten characters of the raw start; a shorter string throws.
         */
        String day() { return startStr.substring(0, 10); }

        /** Birthdays carry the person's age on every occurrence, and a bare title when the year is unknown. */
        String title() {
            if (!ev.birthday()) return ev.title;
            // Age is the occurrence's start year minus the birth year: 40 years after the birth
            // year gives 40. An unknown year gives 0.
            int age = ev.birthYear > 0
                    ? Integer.parseInt(startStr.substring(0, 4)) - ev.birthYear : 0;
            // Ages outside 1 to 129 are left out, so the title stays bare.
            return "🎂 " + ev.title + (age > 0 && age < 130 ? " (" + age + S.t(R.string.s_ans) : "");
        }

        /** Human time line for this occurrence, relative to the day being displayed. */
        String timeLabel(long dayMs) {
            // d0 and d1 bound the displayed day; they decide which ends show as an ellipsis.
            long d0 = Ui.startOfDay(dayMs);
            long d1 = Ui.addDays(d0, 1);
            // All-day events use this to choose between "until" with the end day and a plain
            // all-day label.
            boolean multiDay = Ui.daysBetween(start, end) > 0;
            if (ev.allDay) return multiDay ? S.t(R.string.s_journee_jusqu_au) + Ui.shortDay(end) : S.t(R.string.s_journee_entiere);
            // An occurrence that started on an earlier day shows "…" instead of its start. One
            // crossing midnight, seen on its second day, reads "… – " plus its end time.
            String a = start < d0 ? "…" : Ui.hm(start);
            String b = end < d1 ? Ui.hm(end) : "…";
            // Zero-length occurrences show only their start (or "…" if it lies before the day).
            if (end == start) return a;
            return a + " – " + b;
        }
    }

    /**
     * Returns null for a null object, a missing key or an explicit JSON null; otherwise the value
     * as a string.
     */
    static String str(JSONObject json, String key) {
        return json != null && !json.isNull(key) ? json.optString(key, null) : null;
    }
}
