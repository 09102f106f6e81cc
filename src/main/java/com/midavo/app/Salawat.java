/*
 * Holds the preset reminder intervals and the rules that clamp an interval and compute the next
 * reminder time.
 */
package com.midavo.app;

/** Pure rules + the preset list for periodic salawat reminders. */
public final class Salawat {
    private Salawat(){}
    /** Preset intervals (minutes); other values from 5..720 are also honoured (clamp()). */
    public static final int[] PRESETS = new int[]{15,30,60};
    public static final int MIN = 5, MAX = 720;
    /** Next scheduled fire millis given a from-time and preference minutes; 0 = disabled. */
    public static long next(long from, int minutes){ int m=clamp(minutes); return m<=0? 0 : from+m*60000L; }
    public static int clamp(int m){ if(m<=0) return 0; if(m<MIN) return MIN; if(m>MAX) return MAX; return m; }
}
