/*
 * Builds views in code from a shared palette and formats numbers, times and durations as Arabic
 * text. A static dark flag picks between the D_ and L_ constants through the accessor methods.
 * Every helper reads the colors when it creates a view, so setDark must come before the views are
 * built; views that already exist keep their old colors. dp converts density-independent sizes,
 * and ar, clock and human produce Arabic-Indic digits and wording.
 */
package com.midavo.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

/** Helpers and palette for the app's screens. Light/dark is selected at runtime via setDark. */
public class Ui {

    // Dark palette
    public static final int D_BG        = 0xFF0A2F24;
    public static final int D_CARD      = 0xFF103A2C;
    public static final int D_CARD_SOFT = 0xFF16503C;
    public static final int D_GOLD      = 0xFFC9A961;
    public static final int D_LINE      = 0xFF1F5743;
    public static final int D_MUTED     = 0xFF9DB5A8;
    public static final int D_TEXT      = 0xFFF4EDDD;
    // Light palette
    public static final int L_BG        = 0xFFFAF5EA;
    public static final int L_CARD      = 0xFFFFFFFF;
    public static final int L_CARD_SOFT = 0xFFF2EBDC;
    public static final int L_GOLD      = 0xFF8A6A28;
    public static final int L_LINE      = 0xFFE3D9C6;
    public static final int L_MUTED     = 0xFF6B7A72;
    public static final int L_TEXT      = 0xFF1E2A24;

    /**
     * This flag is process-wide and starts in light mode.
     */
    private static boolean dark = false;
    public static void setDark(boolean d) { dark = d; }
    public static boolean dark() { return dark; }

    // Background layers
    public static int BG()        { return dark ? D_BG : L_BG; }
    public static int CARD()      { return dark ? D_CARD : L_CARD; }
    public static int CARD_SOFT() { return dark ? D_CARD_SOFT : L_CARD_SOFT; }
    // Text and identity colors
    public static int TEXT()      { return dark ? D_TEXT : L_TEXT; }
    public static int MUTED()     { return dark ? D_MUTED : L_MUTED; }
    public static int GOLD()      { return dark ? D_GOLD : L_GOLD; }
    public static int LINE()      { return dark ? D_LINE : L_LINE; }
    /**
     * OK and DANGER are the same in both modes.
     */
    public static final int OK    = 0xFF2E7D5B;
    public static final int DANGER= 0xFFC0392B;

    public static int dp(Context c, float v) {
        // The cast truncates, so 0.7dp at density 1 gives 0 px; divider guards against this with
        // Math.max.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, c.getResources().getDisplayMetrics());
    }

    /**
     * stroke is the border color and strokeDp its width; a strokeDp of 0 draws no border. The
     * radius is converted from dp as well.
     */
    public static GradientDrawable bg(int color, Context c, int radiusDp, int stroke, int strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        if (strokeDp > 0) g.setStroke(dp(c, strokeDp), stroke);
        return g;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l;
    }
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = column(c);
        // CARD() is read now, so a later setDark does not recolor this card.
        l.setBackground(bg(CARD(), c, 20, 0, 0));
        int p = dp(c, 16); l.setPadding(p, p, p, p);
        return l;
    }

    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Adds 4dp of extra spacing between lines while keeping the multiplier at 1.
        t.setLineSpacing(dp(c, 4), 1f);
        return t;
    }
    public static TextView title(Context c, String s) { return text(c, s, 15, GOLD(), true); }
    public static TextView body(Context c, String s)  { return text(c, s, 14, TEXT(), false); }
    public static TextView hint(Context c, String s)  { return text(c, s, 12.5f, MUTED(), false); }

    public static TextView button(Context c, String s, boolean primary) {
        // A primary button has gold fill with near-black text in dark mode or white text in light
        // mode. A secondary button uses TEXT on CARD_SOFT with a 1dp LINE border.
        TextView t = text(c, s, 14.5f, primary ? (dark ? 0xFF07281F : 0xFFFFFFFF) : TEXT(), true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        t.setBackground(bg(primary ? GOLD() : CARD_SOFT(), c, 14, primary ? 0 : LINE(), primary ? 0 : 1));
        t.setClickable(true); t.setFocusable(true);
        return t;
    }

    public static TextView chip(Context c, String s, boolean selected) {
        // A chip is bold only when it is selected; otherwise it is styled like a secondary button.
        TextView t = text(c, s, 13.5f, selected ? (dark ? 0xFF07281F : 0xFFFFFFFF) : TEXT(), selected);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 14), dp(c, 9), dp(c, 14), dp(c, 9));
        t.setBackground(bg(selected ? GOLD() : CARD_SOFT(), c, 20, selected ? 0 : LINE(), selected ? 0 : 1));
        t.setClickable(true);
        return t;
    }

    public static View gap(Context ctx, int dpH) {
        View v = new View(ctx);
        // A vertical spacer 1 px wide. Its LinearLayout.LayoutParams only take effect inside a
        // LinearLayout parent, and the same holds for space.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(ctx, dpH)));
        return v;
    }
    public static View space(Context ctx, int dpW) {
        View v = new View(ctx);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, dpW), 1));
        return v;
    }

    public static View divider(Context c) {
        View d = new View(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(c, 0.7f)));
        lp.topMargin = dp(c, 10); lp.bottomMargin = dp(c, 10);
        d.setLayoutParams(lp);
        d.setBackgroundColor(LINE());
        return d;
    }

    public static View icon(Context c, int res, int dpSize, int tint) {
        ImageView im = new ImageView(c);
        im.setImageResource(res);
        // The single-color filter uses SRC_ATOP, so the tint replaces the image's own colors.
        im.setColorFilter(tint);
        im.setLayoutParams(new LinearLayout.LayoutParams(dp(c, dpSize), dp(c, dpSize)));
        return im;
    }

    private static final char[] AR_DIGITS = {'٠','١','٢','٣','٤','٥','٦','٧','٨','٩'};
    public static String ar(int n) { return ar(String.valueOf(n)); }
    public static String ar(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Only ASCII digits are mapped and every other character is copied as is, so ar(-25)
            // keeps the minus sign before ٢٥.
            if (ch >= '0' && ch <= '9') b.append(AR_DIGITS[ch - '0']); else b.append(ch);
        }
        return b.toString();
    }

    /** Time of day in 12-hour form (hour:minute + ص/م) with Arabic digits, in the given time zone. */
    public static String clock(long ts, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz); cal.setTimeInMillis(ts);
        // Calendar.HOUR runs from 0 to 11, so both noon and midnight are shown as 12.
        int h = cal.get(Calendar.HOUR); if (h == 0) h = 12;
        int m = cal.get(Calendar.MINUTE);
        String ap = (cal.get(Calendar.AM_PM) == Calendar.AM) ? "ص" : "م";
        // Minutes are padded with an Arabic zero, so 9:05 becomes ٩:٠٥.
        return ar(h) + ":" + (m < 10 ? "٠" : "") + ar(m) + " " + ap;
    }

    /** Convert millisecond duration to natural human text (hour, hours, minutes, now). */
    public static String human(long ms) {
        // Integer division truncates, so anything under one minute, including a negative duration,
        // returns the "now" text.
        long mi = ms / 60000L;  // minutes remaining
        if (mi <= 0) return "الآن";
        // For example, 90 minutes gives h=1 and m=30: the singular hour word, the " و" connector,
        // then "٣٠ دقيقة". Counts of 1 and 2 use a word with no digit, 3 to 10 use the plural
        // noun, and 11 or more use the singular noun after the number.
        long h = mi / 60, m = mi % 60;
        StringBuilder b = new StringBuilder();
        if (h > 0) {
            if (h == 1) b.append("ساعة");
            else if (h == 2) b.append("ساعتين");
            else if (h <= 10) b.append(ar((int) h)).append(" ساعات");
            else b.append(ar((int) h)).append(" ساعة");
        }
        // The connector is added only when both hours and minutes are non-zero, so exactly 2 hours
        // is just the dual word.
        if (h > 0 && m > 0) b.append(" و");
        if (m > 0) {
            if (m == 1) b.append("دقيقة");
            else if (m == 2) b.append("دقيقتين");
            else if (m <= 10) b.append(ar((int) m)).append(" دقايق");
            else b.append(ar((int) m)).append(" دقيقة");
        }
        return b.toString();
    }
}
