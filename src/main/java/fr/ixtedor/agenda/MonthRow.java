/*
 * Draws one row of a month grid as a single custom view: a date column, a strip of per-member
 * shift cells, and a body of saint, holiday, event and birthday chips, with the week number and
 * moon phase at the trailing end. All geometry is worked out in logical left-to-right coordinates,
 * and rect and write mirror it when the layout is right-to-left. onDraw also stores the shift
 * strip's bounds and cell width. performClick later reads them to turn a tap into a member, so a
 * tap only resolves correctly once the row has been drawn at its current size.
 */
package fr.ixtedor.agenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A single row of the month grid: the date column, the shift columns and the day's body. */
final class MonthRow extends View {

    /**
     * Row content filled in by the caller. Header rows show member initials in the shift cells
     * instead of a day, and moon stays -1 unless a phase is drawn, as an index into
     * Paper.MOON_ICONS.
     */
    static final class Data {
        boolean header;
        String initial = "";
        int number;
        long day;
        int dow;
        boolean today;
        boolean big;
        int week;
        String saint = "";
        String holiday = "";
        int moon = -1;
        final List<Chip> events = new ArrayList<>();
        final List<Chip> birthdays = new ArrayList<>();
        List<Shifts.Member> columns = new ArrayList<>();
    }

    static final class Chip {
        final String text;
        final int color;

        Chip(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }

    private final Data d;
    private final float dp;
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    private static final int INK = 0xFF0F172A;
    private static final int LINE = 0xFFCBD5E1;
    private static final int FAINT = 0xFF64748B;
    private static final int PAPER = 0xFFFFFFFF;
    /** One separator tone, used for every group of the row. */
    private static final int SPLIT = 0x70648096;

    /**
     * touchX holds the raw x of the last ACTION_UP, or -1 when there is none; shiftFrom, shiftTo
     * and cell are written by onDraw and read by performClick.
     */
    private float touchX = -1;
    private float shiftFrom;
    private float shiftTo;
    private float cell;

    /** Receives a tap on one member's shift column. */
    interface ShiftTap {
        void onShift(Shifts.Member member);
    }

    private ShiftTap shiftTap;

    void setShiftTap(ShiftTap t) {
        shiftTap = t;
    }

    MonthRow(Context c, Data data) {
        super(c);
        d = data;
        dp = c.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row has no intrinsic size: an unspecified spec yields 0, so the parent must supply
        // both width and height.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    /** The row is drawn in logical terms: the leading (number) sits on the side reading starts from. */
    private boolean rtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    /**
     * Takes logical x1..x2 and mirrors it to w-x2..w-x1 in RTL, so callers never branch on
     * direction. The shared fill paint keeps whatever style was last set on it.
     */
    private void rect(Canvas c, float x1, float y1, float x2, float y2, int color, float radius) {
        fill.setColor(color);
        float w = getWidth();
        box.set(rtl() ? w - x2 : x1, y1, rtl() ? w - x1 : x2, y2);
        if (radius > 0) {
            c.drawRoundRect(box, radius, radius, fill);
        } else {
            c.drawRect(box, fill);
        }
    }

    private float measure(String t, float size, boolean bold) {
        text.setTextSize(size);
        text.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return text.measureText(t);
    }

    /** Draws x..xEnd on the logical block (xEnd is the block's trailing edge). */
    private void write(Canvas c, String s, float x, float xEnd, float size, int color, boolean bold, int align) {
        float blockW = xEnd - x;
        // Blocks narrower than 3dp and empty strings draw nothing, so callers may pass zero or
        // negative widths and simply get no text.
        if (blockW < dp * 3 || s.isEmpty()) {
            return;
        }
        measure(s, size, bold);
        text.setColor(color);
        // Overflowing text is cut with an ellipsis at the end and then re-measured, so centring
        // uses the shortened width.
        s = TextUtils.ellipsize(s, text, blockW, TextUtils.TruncateAt.END).toString();
        float w = text.measureText(s);
        float width = getWidth();
        float left = rtl() ? width - xEnd : x;
        float right = rtl() ? width - x : xEnd;
        // align 1 centres the text in the block; any other value starts it at the reading edge.
        // For example, block 0..40 in RTL at width 100 maps to 60..100, and a 30px string is drawn
        // from 70.
        float draw = left;
        if (align == 1) {
            draw = (left + right - w) / 2f;
        } else if (rtl()) {
            draw = right - w;
        }
        c.drawText(s, draw, getHeight() / 2f - (text.ascent() + text.descent()) / 2f, text);
    }

    /** Width a chip strip takes, counting every gap (including the "+N" when present). */
    private float chipsWidth(float[] need, int events, float moreWidth, float sep) {
        // Each item adds its width plus one gap, the "+N" pill adds another pair when chips were
        // dropped, and the final trailing gap is removed. Example: need {40,30}, 3 items, more 20,
        // sep 3 gives 43+33+23-3 = 96.
        float w = 0;
        for (float n : need) {
            w += n + sep;
        }
        if (need.length < events) {
            w += moreWidth + sep;
        }
        return Math.max(0, w - sep);
    }

    private float[] share(List<Chip> chips, float width, float size) {
        float[] need = new float[chips.size()];
        for (int i = 0; i < need.length; i++) {
            // Bold text width plus 4dp padding on each side, matching the insets chips uses when
            // writing the label.
            need[i] = measure(chips.get(i).text, size, true) + 8 * dp;
        }
        // The result's length is what chips treats as the number of chips that fit; any shortfall
        // becomes a "+N" pill.
        return Fit.share(need, width, 56 * dp, 3 * dp, moreWidth(chips.size(), size));
    }

    private float moreWidth(int total, float size) {
        // Measured with the total count, whose digit count is never smaller than that of the
        // hidden count actually shown, so the reserved pill is wide enough.
        return measure("+" + total, size * 0.92f, true) + 6 * dp;
    }

    private void chips(Canvas c, List<Chip> chips, float[] widths, float x, float size) {
        float h = getHeight();
        // Inset so chips are about 1.3 times the text size tall (1.9 on big rows), never closer
        // than 1dp to the edges.
        float y = Math.max(dp, (h - size * (d.big ? 1.9f : 1.3f)) / 2f);
        for (int i = 0; i < widths.length; i++) {
            Chip chip = chips.get(i);
            rect(c, x, y, x + widths[i], h - y, chip.color, 4 * dp);
            write(c, chip.text, x + 4 * dp, x + widths[i] - 4 * dp, size, Paper.on(chip.color), true, 0);
            // Steps by the same 3dp gap that body passes to chipsWidth as sep, so the measured
            // strip and the drawn strip line up.
            x += widths[i] + 3 * dp;
        }
        if (widths.length < chips.size()) {
            float more = moreWidth(chips.size(), size);
            rect(c, x, y, x + more, h - y, INK, 4 * dp);
            write(
                    c,
                    "+" + (chips.size() - widths.length),
                    x,
                    x + more,
                    size * 0.92f,
                    PAPER,
                    true,
                    1);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth();
        float h = getHeight();
        // Nothing is drawn before layout gives a height, and shiftFrom and shiftTo keep their
        // earlier values.
        if (h <= 0) {
            return;
        }
        // Text size is capped both absolutely and by row height. Example: a big day row 40px tall
        // at 1dp gives min(13.5, 40*0.42 = 16.8) = 13.5.
        float size = Math.min(
                d.big && !d.header ? 13.5f * dp : 11.5f * dp, h * (d.big && !d.header ? 0.42f : 0.68f));
        // Background: holiday first, then Sunday/Saturday, then plain weekday; 0 means no tint.
        int paper;
        if (d.header) {
            paper = 0;
        } else if (!d.holiday.isEmpty()) {
            paper = Paper.holiday;
        } else if (d.dow == Calendar.SUNDAY) {
            paper = Paper.sunday;
        } else if (d.dow == Calendar.SATURDAY) {
            paper = Paper.saturday;
        } else {
            paper = Paper.weekday;
        }
        // Header rows always get a fixed light grey; day rows whose chosen tint is 0 fall back to
        // white. ink is then picked to contrast with the result.
        if (d.header) {
            paper = 0xFFF1F5F9;
        } else if (paper == 0) {
            paper = PAPER;
        }
        int ink = Paper.on(paper);
        rect(c, 0, 0, w, h, paper, 0);

        float dateW = (d.big ? 50 : 36) * dp;
        float metaW = (d.big ? 32 : 28) * dp;
        float numberSize = (d.big ? 29 : 22) * dp;
        // Also kept in cell for performClick. Cells narrow when more than two members are shown;
        // for example, a big row with three members uses 24dp cells, 72dp in total.
        float cellW = cell = (d.big ? d.columns.size() > 2 ? 24 : 30 : d.columns.size() > 2 ? 20 : 22) * dp;
        float shiftW = d.columns.size() * cellW;
        // With Shifts.afterDate the strip follows the date column and the body follows the strip.
        // Otherwise the strip is pinned to the trailing edge and the body sits between date and
        // strip. metaW is always reserved at the body's end.
        boolean start = Shifts.afterDate && shiftW > 0;
        float shiftsAt = start ? dateW : w - shiftW;
        shiftFrom = shiftsAt;
        shiftTo = shiftsAt + shiftW;

        float bodyStart = (start ? shiftsAt + shiftW : dateW) + 4 * dp;
        float bodyEnd = (start ? w : shiftsAt) - metaW;

        for (int i = 0; i < d.columns.size(); i++) {
            Shifts.Member member = d.columns.get(i);
            float x = shiftsAt + i * cellW;
            // Header rows have no day, so they use the member's own colours; day rows paint a cell
            // only when member.at returns a shift type.
            Shifts.Type type = d.header ? null : member.at(d.day);
            if (d.header || type != null) {
                rect(
                        c,
                        x + 0.5f * dp,
                        0,
                        x + cellW - 0.5f * dp,
                        h,
                        d.header ? member.color : type.color,
                        0);
            }
            rect(c, x, 0, x + Math.max(1, 0.5f * dp), h, SPLIT, 0);
            if (d.header) {
                write(c, member.initials, x, x + cellW, size, member.fg, true, 1);
            } else if (type != null) {
                write(c, type.code, x + dp, x + cellW - dp, size, type.fg, true, 1);
            }
        }

        if (!d.header) {
            // The date column: number, initial and a separator strip.
            if (d.today) {
                rect(c, 0, 0, dateW, h, Paper.today != 0 ? Paper.today : 0xFF1D4ED8, 0);
            }
            int num = d.today ? Paper.on(Paper.today != 0 ? Paper.today : 0xFF1D4ED8) : ink;
            // The number is centred in 2dp..numberSize and the weekday initial in
            // numberSize..dateW-2dp, so numberSize doubles as the split point.
            write(
                    c,
                    String.valueOf(d.number),
                    2 * dp,
                    numberSize,
                    Math.min(d.big ? 19 * dp : 13 * dp, h * (d.big ? 0.52f : 0.74f)),
                    num,
                    true,
                    1);
            write(c, d.initial, numberSize, dateW - 2 * dp, size * 0.86f, num, true, 1);
            rect(c, dateW - 0.5f * dp, 0, dateW, h, SPLIT, 0);
            body(c, bodyStart, bodyEnd, size, paper, ink);
            // The trailing meta: week number when set, then the moon phase.
            float rightEdge = bodyEnd + metaW;
            rightEdge -= 2 * dp;
            if (d.week > 0) {
                write(
                        c,
                        String.valueOf(d.week),
                        rightEdge - 15 * dp,
                        rightEdge,
                        size * 0.86f,
                        paper == PAPER ? 0xFF334155 : ink,
                        true,
                        1);
                rightEdge -= 15 * dp;
            }
            if (d.moon >= 0) {
                write(
                        c,
                        Paper.MOON_ICONS[d.moon],
                        rightEdge - 15 * dp,
                        rightEdge,
                        size * 0.86f,
                        ink,
                        false,
                        1);
            }
        }

        rect(c, 0, h - Math.max(1, 0.5f * dp), w, h, LINE, 0);
        if (d.today) {
            // The outline uses the shared fill paint switched to stroke, and it is set back to
            // fill afterwards; otherwise every later rect call would draw only outlines.
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(2 * dp);
            rect(c, dp, dp, w - dp, h - dp, Paper.today != 0 ? Paper.today : 0xFF1D4ED8, 0);
            fill.setStyle(Paint.Style.FILL);
        }
    }

    /** Saint, holiday and events flow from the leading edge, in that order; birthdays sit at the trailing end. */
    private void body(Canvas c, float x, float end, float size, int paper, int ink) {
        // space tracks the width still free. x only advances for leading items, because birthdays
        // are placed from the end.
        float space = end - x;
        float sep = 3 * dp;
        if (space <= 0) {
            return;
        }
        boolean events = !d.events.isEmpty() || !d.holiday.isEmpty();

        if (!d.birthdays.isEmpty()) {
            // Birthdays get up to 38% of the body when events or a holiday share it, otherwise up
            // to 62%.
            float share = events ? 0.38f : 0.62f;
            float[] need = share(d.birthdays, space * share, size);
            float total = chipsWidth(need, d.birthdays.size(), moreWidth(d.birthdays.size(), size), sep);
            // The strip is right-aligned: it starts at end minus its measured width, and that
            // width plus one gap comes off space.
            chips(c, d.birthdays, need, end - total, size);
            space -= total + sep;
        }

        // The saint leads the remaining width.
        if (!d.saint.isEmpty()) {
            // With events, the saint is limited to 30% of the whole body, otherwise to what
            // remains; its measured width and the remaining space also cap it.
            float share = events ? (end - x) * 0.30f : space;
            float w = measure(d.saint, size * 0.93f, false) + dp;
            w = Math.min(Math.min(w, share), space);
            // On white paper the saint uses the faint grey; on tinted paper it uses ink at alpha
            // 0xE0, and Paper.saintColor makes the final choice.
            int color = paper == PAPER ? FAINT : ink & 0xFFFFFF | 0xE0000000;
            write(c, d.saint, x, x + w, size * 0.93f, Paper.saintColor(paper, color), false, 0);
            x += w + sep;
            space -= w + sep;
        }
        // The holiday name is a single ellipsized line.
        if (!d.holiday.isEmpty() && space > 0) {
            // The holiday takes half the remaining width when events follow, or all of it when it
            // comes last.
            float share = d.events.isEmpty() ? space : space * 0.5f;
            float w = measure(d.holiday, size, true) + dp;
            write(c, d.holiday, x, x + Math.min(w, share), size, ink, true, 0);
            x += Math.min(w, share) + sep;
            space -= Math.min(w, share) + sep;
        }
        if (d.events.isEmpty() || space <= 0) {
            return;
        }
        chips(c, d.events, share(d.events, space, size), x, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            touchX = e.getX();
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean performClick() {
        // Converts the tap to logical x so it compares with the stored bounds. -1 marks a click
        // with no recorded touch, and touchX is cleared so a stale position is not reused.
        float x = touchX < 0 ? -1 : rtl() ? getWidth() - touchX : touchX;
        touchX = -1;
        if (shiftTap != null && !d.columns.isEmpty() && x >= shiftFrom && x < shiftTo) {
            // The index is clamped to the last column to absorb rounding at the strip's end.
            // Example: shiftFrom 36, cell 22, x 70 gives (34/22) = 1, the second member.
            int i = Math.min(d.columns.size() - 1, (int) ((x - shiftFrom) / cell));
            shiftTap.onShift(d.columns.get(i));
            return true;
        }
        return super.performClick();
    }

}
