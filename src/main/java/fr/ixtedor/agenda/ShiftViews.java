/*
 * Draws the shift badges from the data in Shifts: pill rows and cards in the app, and rows in
 * home-screen widgets through RemoteViews. header, cells and cards build clickable views. A tap
 * goes to choose, which opens a picker and passes the pick to save. save changes the member's day
 * map at once and redraws the host screen. It then posts the change on a background thread, and
 * either refreshes Store and the widgets or puts the old value back. remote and remoteHead rebuild
 * a widget row one cell per column, clearing it first.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Rendu des postes : les rangées de pastilles de l'app, la liste en
 * cartes et les rangées des widgets (RemoteViews).
 */
final class ShiftViews {

    /** Taille d'une pastille, en dp. */
    static final int CELL_DP = 24;

    /**
     * Background of a cell whose member has no shift on the day, used both in app rows and in
     * widget cells.
     */
    private static final int EMPTY = 0x14808895;
    /**
     * Outline colour that every badge passes to Ui.round along with its own background.
     */
    private static final int EDGE = 0x66808895;

    /** Écran à prévenir quand un poste change. */
    interface Host {
        /**
         * Called only by redraw on the UI thread: once when a pick is applied locally, and again
         * when the server call has ended.
         */
        void shiftsChanged();
    }

    private ShiftViews() {
    }

    /** La pastille d'un poste ou d'une colonne. */
    static TextView badge(Context ctx, String label, int bg, int fg, float sp) {
        // Removing the font padding keeps short codes centred vertically in small fixed-height
        // badges; Ui.round paints bg with the EDGE outline and radius 4.
        TextView v = Ui.text(ctx, label, sp, fg, true);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        v.setIncludeFontPadding(false);
        v.setBackground(Ui.round(bg, EDGE, 4, ctx));
        return v;
    }

    /** Largeur fixe d'une colonne, avec un poil de respiration. */
    private static LinearLayout.LayoutParams column(Context ctx, int height) {
        // Every column is CELL_DP wide with a 1 dp start margin, so header and day rows built with
        // it line up cell for cell.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Ui.dp(ctx, CELL_DP), height);
        lp.setMarginStart(Ui.dp(ctx, 1));
        return lp;
    }

    /** L'en-tête : les initiales au-dessus de la grille du jour. */
    static LinearLayout header(Context ctx) {
        LinearLayout row = new LinearLayout(ctx);
        // Iterates the same columns() list as cells, in the same order, which is what keeps each
        // set of initials above its member's badge.
        for (Shifts.Member m : Shifts.columns()) {
            TextView cell = badge(ctx, m.initials, m.color, m.fg, 11);
            cell.setContentDescription(m.name);
            row.addView(cell, column(ctx, Ui.dp(ctx, 20)));
        }
        return row;
    }

    /** La rangée du jour ; avec withHead, les initiales surmontent chaque pastille. */
    static LinearLayout cells(Activity ctx, long day, boolean withHead) {
        LinearLayout row = new LinearLayout(ctx);
        // Baseline alignment is off so the stacked two-badge columns used with withHead keep their
        // tops aligned.
        row.setBaselineAligned(false);
        for (Shifts.Member m : Shifts.columns()) {
            Shifts.Type t = m.at(day);
            // With no shift the badge shows an empty label on the EMPTY background, in dark text.
            TextView cell = badge(ctx, t == null ? "" : t.code,
                    t == null ? EMPTY : t.color, t == null ? 0xFF202124 : t.fg, 13);
            // Screen readers get the member, the shift label or the "none" string, and the long
            // date.
            cell.setContentDescription(m.name + " : "
                    + (t == null ? S.t(R.string.shift_none) : t.label) + ", "
                    + Ui.longDay(day));
            // Every cell is clickable; choose decides whether the member may be edited.
            cell.setOnClickListener(v -> choose(ctx, m, day));
            // Without a head the badge fills the row's height. With one, it is fixed at 30 dp
            // under a 14 dp strip of initials, and the column wraps both.
            if (!withHead) {
                row.addView(cell, column(ctx, ViewGroup.LayoutParams.MATCH_PARENT));
                continue;
            }
            LinearLayout stacked = new LinearLayout(ctx);
            stacked.setOrientation(LinearLayout.VERTICAL);
            stacked.addView(badge(ctx, m.initials, m.color, m.fg, 9),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 14)));
            stacked.addView(cell, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 30)));
            row.addView(stacked, column(ctx, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    /** La grille en cartes, une ligne par membre. */
    static void cards(Activity ctx, LinearLayout list, long day, int pad) {
        // Walks members() rather than columns(), so a member beyond MAX_COLUMNS that has a shift
        // on this day still gets a card.
        for (Shifts.Member m : Shifts.members()) {
            Shifts.Type t = m.at(day);
            if (t == null && !m.on) continue; // ni poste ni colonne affichée : rien à montrer
            LinearLayout line = new LinearLayout(ctx);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setMinimumHeight(Ui.dp(ctx, 48));
            line.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 6), Ui.dp(ctx, 10), Ui.dp(ctx, 6));
            line.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 14, ctx));
            line.addView(badge(ctx, m.initials, m.color, m.fg, 12),
                    new LinearLayout.LayoutParams(Ui.dp(ctx, 30), Ui.dp(ctx, 30)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(ctx, 30), Ui.dp(ctx, 30));
            lp.setMarginStart(Ui.dp(ctx, 6));
            // A dash stands for no shift, in grey on the EMPTY background.
            line.addView(badge(ctx, t == null ? "–" : t.code,
                    t == null ? EMPTY : t.color, t == null ? 0xFF5F6368 : t.fg, 13), lp);
            TextView who = Ui.text(ctx, m.name + " · "
                    + (t == null ? S.t(R.string.shift_none) : t.label), 14, 0xFF202124, true);
            who.setPaddingRelative(Ui.dp(ctx, 10), 0, 0, 0);
            line.addView(who, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The pencil is only a hint: the whole line is clickable either way, and choose shows
            // a read-only toast for members that can't be edited.
            if (m.canEdit) {
                line.addView(Ui.text(ctx, "✎", 18, 0xFF1D4ED8, true));
            }
            line.setOnClickListener(v -> choose(ctx, m, day));
            LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // pad comes from the caller as the left and right margin; each card sits 8 dp below
            // the previous one.
            lpl.setMargins(pad, Ui.dp(ctx, 8), pad, 0);
            list.addView(line, lpl);
        }
    }

    /** Le choix d'un poste, parmi les types du membre. */
    static void choose(Activity ctx, Shifts.Member m, long day) {
        // Read-only members get a toast naming them and no dialog.
        if (!m.canEdit) {
            Ui.toast(ctx, m.name + " : " + S.t(R.string.shift_readonly));
            return;
        }
        // ids and labels are parallel lists: the dialog's item index i is mapped back through
        // ids.get(i). They follow the insertion order of the types map.
        List<Long> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (Map.Entry<Long, Shifts.Type> e : m.types.entrySet()) {
            ids.add(e.getKey());
            labels.add(e.getValue().code + "  —  " + e.getValue().label);
        }
        // The last item carries id 0, which put treats as removal. With types 5 and 9, ids is [5,
        // 9, 0], and picking the third item erases the day.
        ids.add(0L);
        labels.add("∅  " + S.t(R.string.shift_erase));
        new AlertDialog.Builder(ctx)
                .setTitle(m.name + " · " + Ui.longDay(day))
                .setItems(labels.toArray(new CharSequence[0]),
                        (dlg, i) -> save(ctx, m, day, ids.get(i)))
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }

    /**
     * A null or 0 id removes the day. Null arrives when save rolls back a day that had no shift
     * before.
     */
    private static void put(Shifts.Member m, String key, Long id) {
        if (id == null || id == 0) {
            m.days.remove(key);
        } else {
            m.days.put(key, id);
        }
    }

    /** Prévient l'écran d'origine, s'il n'est pas en train de se fermer. */
    private static void redraw(Activity ctx) {
        // The server callback can come after the user has left the screen; a finishing Activity is
        // not redrawn.
        if (ctx.isFinishing()) return;
        // Only screens that implement Host are told; any other Activity gets no redraw.
        if (ctx instanceof Host) {
            ((Host) ctx).shiftsChanged();
        }
    }

    /** Pose ou efface, hors du fil d'interface. */
    private static void save(Activity ctx, Shifts.Member m, long day, long id) {
        // The ISO day string is the key both in Member.days and in the request; before is kept so
        // a failed call can be undone.
        String key = Ui.isoDay(day);
        Long before = m.days.get(key);
        // The background thread uses the application context for Prefs, Api, Store and the
        // widgets.
        Context app = ctx.getApplicationContext();
        // Applied before the network call so the badge changes at once; the redraw runs on the UI
        // thread, since save is called from the dialog.
        put(m, key, id);
        redraw(ctx);
        new Thread(() -> {
            String error = null;
            try {
                JSONObject b = new JSONObject();
                b.put("target", m.uid);
                b.put("day", key);
                // An id of 0 is sent as it is, so an erase goes to the server as type 0.
                b.put("type", id);
                new Api(new Prefs(app)).post("shift_set", b);
            } catch (Api.ApiException e) {
                error = e.getMessage();
            } catch (Exception e) {
                error = S.t(R.string.s_hors_connexion_2);
            }
            if (error == null) {
                // Succès : on relit l'agenda et on repeint les widgets.
                Store.I.refresh(app);
                AgendaWidget.updateAll(app);
            }
            // Copied into a final local so the UI-thread lambda can read it.
            final String message = error;
            ctx.runOnUiThread(() -> {
                // On failure the previous value goes back into m.days before the redraw; on
                // success the redraw alone runs.
                if (message != null) {
                    put(m, key, before);
                    Ui.toast(ctx, "✗ " + message);
                }
                redraw(ctx);
            });
        }, "ixtedor-shift").start();
    }

    /* --------- Widgets (RemoteViews) --------- */

    /** Remplit une rangée de pastilles de widget. */
    static void remote(Context ctx, RemoteViews rv, int row,
                       List<Shifts.Member> cols, long day, int layout, float sp) {
        // The row is emptied first, so repeated widget updates replace cells instead of adding to
        // them.
        rv.removeAllViews(row);
        // Whether any column exists is passed to WStyle.show for the row.
        WStyle.show(rv, row, !cols.isEmpty());
        for (Shifts.Member m : cols) {
            Shifts.Type t = m.at(day);
            // layout must contain a view with id c_shift; each column gets its own inflated copy.
            RemoteViews cell = new RemoteViews(ctx.getPackageName(), layout);
            cell.setTextViewText(R.id.c_shift, t == null ? "" : t.code);
            // RemoteViews can only call view methods by name, so the background colour goes
            // through setInt with "setBackgroundColor".
            cell.setInt(R.id.c_shift, "setBackgroundColor", t == null ? EMPTY : t.color);
            cell.setTextColor(R.id.c_shift, t == null ? 0 : t.fg);
            // An sp of zero or less leaves the text size set by the layout.
            if (sp > 0) {
                WStyle.sizeDp(cell, R.id.c_shift, sp);
            }
            rv.addView(row, cell);
        }
    }

    /** L'en-tête du widget : les initiales, une ligne au-dessus. */
    static void remoteHead(Context ctx, RemoteViews rv, int row, List<Shifts.Member> cols, int layout) {
        // Built like remote, but with the member's initials and colours and a fixed size of 9.
        rv.removeAllViews(row);
        WStyle.show(rv, row, !cols.isEmpty());
        for (Shifts.Member m : cols) {
            RemoteViews cell = new RemoteViews(ctx.getPackageName(), layout);
            cell.setTextViewText(R.id.c_shift, m.initials);
            cell.setInt(R.id.c_shift, "setBackgroundColor", m.color);
            cell.setTextColor(R.id.c_shift, m.fg);
            WStyle.sizeDp(cell, R.id.c_shift, 9);
            rv.addView(row, cell);
        }
    }
}
