/*
 * Feeds an Android collection widget with rows, choosing per widget between one row per day and
 * one row per event occurrence. The service builds a Factory bound to the widget id taken from the
 * launching intent. The host calls onDataSetChanged to reload either the day list or the
 * occurrence list, then getCount, getViewAt and getItemId read whichever list the current mode
 * selected. Each row sets a fill-in intent that the host merges with the widget's click template,
 * so a tap carries either the event id and occurrence or the day's millisecond value.
 */
package fr.ixtedor.agenda;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Vues distantes du widget agenda : en mode 1, une rangée par jour
 * (date, texte des 2 premiers RDV, cercles d'affectation) ; sinon la
 * liste des occurrences. Clic → ouvre l'appli.
 */
public class AgendaWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Defaults to 0 when the extra is absent, so the factory then works with widget id 0.
        int wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        return new Factory(getApplicationContext(), wid);
    }

    /**
     * Keeps per-widget state between host callbacks: the mode flag and both lists are replaced
     * only in onDataSetChanged, and afterwards the list not matching the mode is always empty.
     */
    private static final class Factory implements RemoteViewsFactory {
        private final Context ctx;
        private final int wid;
        private boolean month;
        /**
         * Both lists start empty, so getCount returns 0 until the first reload.
         */
        private List<Model.Occ> items = new ArrayList<>();
        private List<AgendaWidget.Day> days = new ArrayList<>();

        Factory(Context ctx, int wid) { this.ctx = ctx; this.wid = wid; }

        @Override public void onCreate() { }
        @Override public void onDestroy() { }

        @Override public void onDataSetChanged() {
            // Mode 1 selects the per-day rows; any other value falls back to the occurrence list.
            month = WStyle.mode(ctx, wid) == 1;
            if (month) {
                days = AgendaWidget.monthDays(ctx, wid);
                // The other mode's list is emptied so no stale rows from a previous mode are kept.
                items = new ArrayList<>();
            } else {
                items = AgendaWidget.items(ctx, wid);
                days = new ArrayList<>();
            }
        }

        @Override public int getCount() { return month ? days.size() : items.size(); }

        @Override public RemoteViews getViewAt(int pos) {
            if (month) return dayRow(pos);
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_agenda_item);
            // The host can ask for a position past the end after a reload shrank the list; an
            // empty row is returned instead of throwing.
            if (pos >= items.size()) return v;
            Model.Occ o = items.get(pos);
            WStyle st = WStyle.of(ctx, wid);
            int density = WStyle.density(ctx, wid);
            boolean big = density >= 3;

            long now = System.currentTimeMillis();
            // Files an occurrence under the later of its start day and today, so an event that
            // started on an earlier day is labelled as today; e.g. an event starting yesterday at
            // 22:00 lands in today's bucket.
            long bucket = Math.max(Ui.startOfDay(o.start), Ui.startOfDay(now));
            // Live only for timed events whose start-to-end range contains now, with both ends
            // inclusive.
            boolean nowLive = !o.ev.allDay && o.start <= now && o.end >= now;
            // The time part is the all-day string, the in-progress string while live, an ellipsis
            // when the start lies before the bucket (an earlier day), otherwise the start time.
            String when = Ui.relDay(bucket) + " · " + (o.ev.allDay ? S.t(R.string.s_journee)
                    : nowLive ? S.t(R.string.s_en_cours)
                    : (o.start < bucket ? "…" : Ui.hm(o.start)));
            v.setTextViewText(R.id.i_when, when);
            // Accent colour when the event is live or its bucket is today; muted otherwise.
            v.setTextColor(R.id.i_when,
                    nowLive || Ui.daysBetween(now, bucket) == 0 ? st.accent : st.muted);
            v.setTextViewText(R.id.i_title, o.title());
            st.texts(v, R.id.i_title); st.muteds(v, R.id.i_sub);
            WStyle.sizeSp(v, R.id.i_title, big ? 16f : 14f);
            // The subtitle is shown only at density 2 or more, and the title grows to 16sp at
            // density 3 or more.
            WStyle.show(v, R.id.i_sub, density >= 2);

            StringBuilder sub = new StringBuilder();
            if (!o.ev.location.isEmpty()) sub.append("📍 ").append(o.ev.location);
            // "foyer" and "couple" map to their own labels; any other value gets the personal
            // label, except birthdays, which get none.
            String vis = "foyer".equals(o.ev.visibility) ? S.t(R.string.s_foyer)
                    : "couple".equals(o.ev.visibility) ? S.t(R.string.s_conjoint)
                    : o.ev.birthday() ? "" : S.t(R.string.s_personnel);
            // The separator is added only when a location was already appended.
            if (!vis.isEmpty()) sub.append(sub.length() > 0 ? " · " : "").append(vis);
            if (o.ev.calendar != null) sub.append(" · ").append(o.ev.calendar);
            v.setTextViewText(R.id.i_sub, sub.toString());
            // The row dot is tinted with the event's colour.
            v.setInt(R.id.i_dot, "setColorFilter", o.ev.colorInt());

            // Colonnes d'affectation : remplies seulement sur le premier RDV
            // de chaque jour ; masquées (place gardée) sur les suivants.
            boolean firstOfDay = pos == 0
                    || Math.max(Ui.startOfDay(items.get(pos - 1).start),
                                Ui.startOfDay(now)) != bucket;
            // The previous row's bucket is recomputed with the same max-with-today rule, so all
            // items that started before today share today's bucket and only the first of them gets
            // filled cells.
            List<Shifts.Member> cols = AgendaWidget.columns(ctx, wid);
            // Following rows of the same bucket pass 0 instead of the bucket as the date.
            ShiftViews.remote(ctx, v, R.id.c_shifts_end, cols,
                    firstOfDay ? bucket : 0, R.layout.widget_shift_cell, 0f);
            // GONE when no columns are configured; otherwise INVISIBLE on following rows, so the
            // space stays reserved and columns line up under the first row.
            v.setViewVisibility(R.id.c_shifts_end, cols.isEmpty() ? View.GONE
                    : firstOfDay ? View.VISIBLE : View.INVISIBLE);
            // The event id and the occurrence start string travel in the fill-in intent merged
            // into the widget's click template.
            v.setOnClickFillInIntent(R.id.i_root, new Intent()
                    .putExtra("id", o.ev.id).putExtra("occ", o.startStr));
            return v;
        }

        /**
         * Builds one day row: weekday label, up to two occurrence texts, background by day type,
         * shift circles and a colour dot, with a click that opens that day.
         */
        private RemoteViews dayRow(int pos) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_agenda_day);
            // Same guard as the occurrence rows: a position past the end gets an empty row.
            if (pos >= days.size()) return v;
            AgendaWidget.Day day = days.get(pos);
            WStyle st = WStyle.of(ctx, wid);
            boolean todayDay = Ui.daysBetween(System.currentTimeMillis(), day.day) == 0;
            java.util.Calendar cd = java.util.Calendar.getInstance();
            cd.setTimeInMillis(day.day);
            // The weekend flag only drives the day label's colour when no paper colour applies.
            int dow = cd.get(java.util.Calendar.DAY_OF_WEEK);
            boolean wkend = dow == java.util.Calendar.SATURDAY || dow == java.util.Calendar.SUNDAY;
            // Short weekday name in the app locale, periods removed and first letter capitalised,
            // then the day of month; an abbreviation like "lun." becomes "Lun 5".
            v.setTextViewText(R.id.d_day, Ui.capitalize(
                    new java.text.SimpleDateFormat("EEE", Ui.loc())
                    .format(new java.util.Date(day.day)).replace(".", ""))
                    + " " + cd.get(java.util.Calendar.DAY_OF_MONTH));
            v.setTextColor(R.id.d_day, todayDay ? st.accent : wkend ? st.muted : st.text);

            // jusqu'à 2 RDV (heure + titre), puis "+N"
            StringBuilder txt = new StringBuilder();
            // With four occurrences, two are listed and " +2" is appended; timed ones are prefixed
            // by their start time, all-day ones show only the title.
            int shown = Math.min(2, day.occs.size());
            for (int i = 0; i < shown; i++) {
                Model.Occ o = day.occs.get(i);
                if (i > 0) txt.append(" · ");
                if (!o.ev.allDay) txt.append(Ui.hm(o.start)).append(' ');
                txt.append(o.title());
            }
            if (day.occs.size() > shown) txt.append(" +").append(day.occs.size() - shown);
            v.setTextViewText(R.id.d_text, txt.toString());
            // Fond papier : aujourd'hui d'abord, puis férié, dimanche,
            // samedi, semaine ; texte dans la couleur assortie au fond.
            Store.I.loadCache(ctx);
            // The holiday map for the row's year is looked up by the ISO day string of this row.
            boolean ferie = CalPro.holidays(cd.get(java.util.Calendar.YEAR))
                    .containsKey(Ui.isoDay(day.day));
            // Priority is fixed: today wins over a holiday, which wins over Sunday, Saturday and
            // weekday.
            int cellBg = todayDay ? Paper.today : ferie ? Paper.holiday
                    : dow == java.util.Calendar.SUNDAY ? Paper.sunday
                    : dow == java.util.Calendar.SATURDAY ? Paper.saturday
                    : Paper.weekday;
            v.setInt(R.id.d_root, "setBackgroundColor", cellBg);
            // A cellBg of 0 means no paper colour: the text keeps the theme colour and the day
            // label keeps the colour set above.
            v.setTextColor(R.id.d_text, cellBg != 0 ? Paper.on(cellBg) : st.text);
            if (cellBg != 0) v.setTextColor(R.id.d_day, Paper.on(cellBg));
            // cercles d'affectation : après la date si Shifts.afterDate,
            // sinon en fin de rangée
            List<Shifts.Member> cols = AgendaWidget.columns(ctx, wid);
            // The unused container gets an empty list, so the circles render in only one of the
            // two places.
            List<Shifts.Member> noCols = new ArrayList<>();
            ShiftViews.remote(ctx, v, R.id.c_shifts_date,
                    Shifts.afterDate ? cols : noCols, day.day,
                    R.layout.widget_shift_cell, 0f);
            ShiftViews.remote(ctx, v, R.id.c_shifts_end,
                    Shifts.afterDate ? noCols : cols, day.day,
                    R.layout.widget_shift_cell, 0f);
            // point de la couleur du 1er RDV
            v.setViewVisibility(R.id.d_dot, day.occs.isEmpty()
                    ? View.INVISIBLE : View.VISIBLE);
            // INVISIBLE rather than GONE keeps the dot's space on empty days so the texts stay
            // aligned; the tint comes from the first occurrence.
            if (!day.occs.isEmpty())
                v.setInt(R.id.d_dot, "setColorFilter", day.occs.get(0).ev.colorInt());
            // clic = aller à ce jour dans l'appli
            v.setOnClickFillInIntent(R.id.d_root,
                    new Intent().putExtra("open_day_ms", day.day));
            return v;
        }

        /**
         * Returning null lets the host use its default loading view.
         */
        @Override public RemoteViews getLoadingView() { return null; }
        /**
         * Two layouts are used: the occurrence item and the day row.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public long getItemId(int pos) {
            // Ids are the day's milliseconds in month mode and the occurrence key's hash
            // otherwise; an out-of-range position falls back to the position itself.
            if (month) return pos < days.size() ? days.get(pos).day : pos;
            return pos < items.size() ? items.get(pos).key().hashCode() : pos;
        }
        /**
         * Stable ids let the host match rows across reloads by these values.
         */
        @Override public boolean hasStableIds() { return true; }
    }
}
