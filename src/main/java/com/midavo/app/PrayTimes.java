/*
 * Computes daily prayer times as UTC epoch milliseconds from a calendar date, latitude, longitude
 * and a method number. compute looks up the Fajr and Isha parameters in angles, gets the Julian
 * date, and calls sunPosition twice to find solar noon and declination. It then turns hour angles
 * from hourAngle into UTC hours around noon and adds them to utcMidnight of the date.
 */
package com.midavo.app;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Prayer times calculator. Returns UTC epoch-ms for Fajr, Sunrise, Dhuhr,
 * Asr, Maghrib, Isha for a given calendar date, latitude, longitude and method.
 */
public class PrayTimes {

    // ---------- degree-based trig helpers ----------
    private static final double DEG = Math.PI / 180.0;

    private static double sin(double d){ return Math.sin(d * DEG); }
    private static double cos(double d){ return Math.cos(d * DEG); }
    private static double tan(double d){ return Math.tan(d * DEG); }
    private static double asin(double x){ return Math.asin(x) / DEG; }
    private static double acos(double x){ return Math.acos(x) / DEG; }
    private static double atan2(double y, double x){ return Math.atan2(y, x) / DEG; }
    private static double arccot(double x){ return Math.atan(1.0 / x) / DEG; }

    /**
     * Wraps an angle into [0, 360), e.g. -30 becomes 330. The final check guards floating-point
     * edge results.
     */
    private static double fixAngle(double a){
        a = a - 360.0 * Math.floor(a / 360.0);
        return a < 0 ? a + 360.0 : a;
    }
    /**
     * Same wrapping as fixAngle, for hours into [0, 24).
     */
    private static double fixHour(double a){
        a = a - 24.0 * Math.floor(a / 24.0);
        return a < 0 ? a + 24.0 : a;
    }

    // ---------- Method parameters: {fajrAngle, ishaAngle, ishaInterval (minutes)} ----------
    // ishaAngle 0 means Isha is computed as a fixed interval after sunset.
    static double[] angles(int method){
        // Any method number not listed gets the default parameters. A zero isha angle switches
        // compute to sunset plus the interval.
        switch(method){
            case 1:  return new double[]{18.0, 18.0, 0};
            case 2:  return new double[]{15.0, 15.0, 0};
            case 3:  return new double[]{18.0, 17.0, 0};
            case 4:  return new double[]{18.5, 0, 90};
            case 9:  return new double[]{18.0, 17.5, 0};
            case 10: return new double[]{18.0, 0, 90};
            case 11: return new double[]{20.0, 18.0, 0};
            case 13: return new double[]{18.0, 17.0, 0};
            case 16: return new double[]{18.2, 18.2, 0};
            default: return new double[]{19.5, 17.5, 0};
        }
    }

    // ---------- core astronomy ----------
    static double julian(int y, int m, int d){
        // January and February count as months 13 and 14 of the previous year. Traced for
        // 2000-01-01: A=19, B=-13, giving 2451544.5, so D in sunPosition is 0 at noon that day.
        if(m <= 2){ y -= 1; m += 12; }
        double A = Math.floor(y / 100.0);
        double B = 2 - A + Math.floor(A / 4.0);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + B - 1524.5;
    }

    // Given a julian date, return {declination, equation of time}
    static double[] sunPosition(double jd){
        double D = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * D);
        double q = fixAngle(280.459 + 0.98564736 * D);
        double L = fixAngle(q + 1.915 * sin(g) + 0.020 * sin(2 * g));
        double e = 23.439 - 0.00000036 * D;
        double decl = asin(sin(e) * sin(L));
        // The equation of time in hours: mean longitude over 15 minus the right ascension wrapped
        // into [0, 24).
        double eqt = (q / 15.0) - fixHour((atan2(cos(e) * sin(L), cos(L))) / 15.0);
        return new double[]{decl, eqt};
    }

    private static double hourAngle(double angle, double decl, double lat){
        // Returns the hours between solar noon and the moment the sun reaches the given
        // depression. It returns NaN when the cosine leaves [-1, 1], meaning the sun never reaches
        // that angle that day, as at high latitudes.
        double v = (-sin(angle) - sin(decl) * sin(lat)) / (cos(decl) * cos(lat));
        if(v > 1 || v < -1) return Double.NaN;
        return acos(v) / 15.0;
    }

    public static class Times {
        public long fajr, sunrise, dhuhr, asr, maghrib, isha; // epoch ms UTC
    }

    /**
     * Compute times for a calendar date at the given latitude/longitude with the given method.
     * Hours are computed relative to UTC midnight of that date.
     */
    public static Times compute(int year, int month, int day, double lat, double lng, int method){
        double[] ang = angles(method);
        double fajrA = ang[0], ishaA = ang[1];
        int ishaInterval = (int) ang[2];

        // julian date shifted to local noon by longitude
        double time = julian(year, month, day) + 0.5 - lng / 360.0;
        double[] sun = sunPosition(time);
        double noon = 12.0 - lng / 15.0;
        // A second sun position at the first estimate of transit, local noon less the equation
        // of time, refines declination and the equation of time. noon is 12 - lng/15, e.g. 10
        // UTC hours for lng 30; time already holds that longitude offset.
        double[] sunM = sunPosition(time - sun[1] / 24.0);

        double decl = sunM[0];
        // transit is solar noon in UTC hours, the centre every other time is offset from.
        double transit = noon - sunM[1];

        double ha  = hourAngle(0.833, decl, lat);            // sunrise/sunset
        double ghaF= hourAngle(fajrA, decl, lat);            // fajr
        double ghaI= ishaA > 0 ? hourAngle(ishaA, decl, lat) : Double.NaN; // isha (interval-based when angle is 0)

        double fajr   = transit - ghaF;
        double sunrise= transit - ha;
        double dhuhr  = transit;
        // The Asr sun altitude where a shadow equals the object's length plus its noon shadow. It
        // is passed negated because hourAngle takes depressions below the horizon.
        double asrA    = arccot(1 + tan(Math.abs(lat - decl)));
        double asr    = transit + hourAngle(-asrA, decl, lat);
        double sunset = transit + ha;
        double maghrib= sunset;
        // With the interval method, isha is sunset plus the minutes, so 90 gives sunset + 1.5 h.
        double isha   = ishaA > 0 ? (transit + ghaI) : (sunset + ishaInterval / 60.0);

        // Fallback when fajr/isha can't be computed (extreme latitudes): derive from night length
        if(Double.isNaN(fajr)) fajr = sunrise - fajrA * (24 - ha*2) / 60.0;
        if(Double.isNaN(isha)) isha = sunset + (24 - ha*2) * ishaA / 60.0;

        // UTC midnight epoch
        long base = utcMidnight(year, month, day);
        Times t = new Times();
        // Hours are not wrapped, so a negative or over-24 hour yields a time on the previous or
        // next UTC day.
        t.fajr    = at(base, fajr);
        t.sunrise = at(base, sunrise);
        t.dhuhr   = at(base, dhuhr);
        t.asr     = at(base, asr);
        t.maghrib = at(base, maghrib);
        t.isha    = at(base, isha);
        return t;
    }

    /**
     * A time the sun never reaches that day (a NaN hour, as in a polar day or night) is 0, which
     * callers treat as already past, as they do the zeros for an unset place.
     */
    private static long at(long base, double hours){
        return Double.isNaN(hours) ? 0 : base + Math.round(hours * 3600000L);
    }

    static long utcMidnight(int y, int m, int d){
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes milliseconds and other fields before the set. Calendar months are
        // 0-based, hence m - 1.
        c.clear();
        c.set(y, m - 1, d, 0, 0, 0);
        return c.getTimeInMillis();
    }
}
