/*
 * Keeps the app's settings in one SharedPreferences file named "midavo", mostly as getter and
 * setter pairs keyed by fixed strings. Each getter supplies a default when its key is absent, so
 * callers get a value even before anything was saved. Setters write through apply(), which saves
 * in the background without waiting. Several setters normalise input before storing: null strings
 * become empty, names are trimmed, the theme is forced to light or dark, and the water and salawat
 * values are clamped. Silencer shares ringer state with the rest of the app through the prevRinger
 * and unsilenceAt keys.
 */
package com.midavo.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private final SharedPreferences sp;
    /**
     * Uses the application context, so any Context, including an Activity, opens the same file;
     * MODE_PRIVATE keeps it private to the app.
     */
    public Prefs(Context c){ sp = c.getApplicationContext().getSharedPreferences("midavo", Context.MODE_PRIVATE); }

    /**
     * True only after setCity has stored both coordinates. lat() and lon() return 0 when they are
     * absent, so check this first to tell a real place from the default.
     */
    public boolean hasPlace(){ return sp.contains("lat") && sp.contains("lon"); }
    public String getString(String k, String d){ return sp.getString(k, d); }
    /**
     * Raw access to any string key. It shares the file with the typed accessors, so a key name
     * used here can overwrite one of them.
     */
    public void setString(String k, String v){ sp.edit().putString(k, v).apply(); }  // حفظ مفتاح عام
    public String city(){ return sp.getString("city", ""); }
    public float lat(){ return sp.getFloat("lat", 0f); }
    public float lon(){ return sp.getFloat("lon", 0f); }
    public String tz(){ return sp.getString("tz", "Africa/Cairo"); }
    /**
     * Coordinates are narrowed from double to float, which keeps about seven significant digits.
     * All four values go in one edit, so they are saved together.
     */
    public void setCity(String city, double lat, double lon, String tz){
        sp.edit().putString("city", city).putFloat("lat", (float)lat).putFloat("lon", (float)lon)
           .putString("tz", tz).apply();
    }
    public String sound(){ return sp.getString("sound", "a1"); }   // key of the selected Adhan
    public void setSound(String key){ sp.edit().putString("sound", key).apply(); }
    /** رابط صوت الأذان من الإنترنت (فاضي = مفيش). */
    public String webSound(){ return sp.getString("webSound", ""); }
    /**
     * A null URL is stored as the empty string, so the getter never returns null.
     */
    public void setWebSound(String url){ sp.edit().putString("webSound", url == null ? "" : url).apply(); }
    public boolean tonePending(){ return sp.getBoolean("tonePending", false); }
    public void setTonePending(boolean v){ sp.edit().putBoolean("tonePending", v).apply(); }
    /** minutes before prayer */
    public int before(){ return sp.getInt("before", 0); }
    public void setBefore(int min){ sp.edit().putInt("before", min).apply(); }
    /** Adhan master switch */
    public boolean adhanOn(){ return sp.getBoolean("adhanOn", true); }
    public void setAdhanOn(boolean v){ sp.edit().putBoolean("adhanOn", v).apply(); }
    /** Reminders (notification) before prayers */
    public boolean remindOn(){ return sp.getBoolean("remindOn", false); }
    public void setRemindOn(boolean v){ sp.edit().putBoolean("remindOn", v).apply(); }
    /** iqama delay (minutes) after adhan */
    public int iqama(){ return sp.getInt("iqama", 0); }
    public void setIqama(int min){ sp.edit().putInt("iqama", min).apply(); }
    public boolean prayerNotif(){ return sp.getBoolean("prayerNotif", false); }
    public void setPrayerNotif(boolean v){ sp.edit().putBoolean("prayerNotif", v).apply(); }
    /** آخر وقت عمل فحص تحديث */
    public long lastUpdCheck(){ return sp.getLong("lastUpdCheck", 0L); }
    public void setLastUpdCheck(long v){ sp.edit().putLong("lastUpdCheck", v).apply(); }
    public long barDismissedFor(){ return sp.getLong("barDismissedFor", 0L); }
    public void setBarDismissedFor(long v){ sp.edit().putLong("barDismissedFor", v).apply(); }
    /** تحديث نفسه تلقائياً */
    public boolean autoUpdate(){ return sp.getBoolean("autoUpdate", true); }
    public void setAutoUpdate(boolean v){ sp.edit().putBoolean("autoUpdate", v).apply(); }
    /** أحدث كود نسخة إتقفل لها رسالة التحديث عشان متفضلش تظهر */
    public int dismissedUpdate(){ return sp.getInt("dismissedUpdate", 0); }
    public void setDismissedUpdate(int v){ sp.edit().putInt("dismissedUpdate", v).apply(); }
    /** ثيم الألوان: light أو dark */
    public String theme(){ return sp.getString("theme", "light"); }
    /**
     * Anything other than exactly "dark" is stored as "light", so dark() needs only one
     * comparison.
     */
    public void setTheme(String v){ sp.edit().putString("theme", ("dark".equals(v)) ? "dark" : "light").apply(); }
    public boolean dark(){ return "dark".equals(theme()); }
    /** تذكير شرب المية — كل كام دقيقة بين ساعة وساعة. */
    public boolean waterOn(){ return sp.getBoolean("waterOn", false); }
    public void setWaterOn(boolean v){ sp.edit().putBoolean("waterOn", v).apply(); }
    public int waterEvery(){ return sp.getInt("waterEvery", 60); }
    /**
     * Clamped to 15..240 minutes; for example, 10 becomes 15 and 300 becomes 240.
     */
    public void setWaterEvery(int m){ sp.edit().putInt("waterEvery", Math.max(15, Math.min(240, m))).apply(); }
    public int waterFrom(){ return sp.getInt("waterFrom", 9); }
    /**
     * The start hour is clamped to 0..23.
     */
    public void setWaterFrom(int h){ sp.edit().putInt("waterFrom", Math.max(0, Math.min(23, h))).apply(); }
    public int waterTo(){ return sp.getInt("waterTo", 22); }
    /**
     * The end hour is clamped to 1..24; for example, 30 becomes 24.
     */
    public void setWaterTo(int h){ sp.edit().putInt("waterTo", Math.max(1, Math.min(24, h))).apply(); }
    /** تذكير القرص/الدواء. */
    public boolean medsOn(){ return sp.getBoolean("medsOn", false); }
    public void setMedsOn(boolean v){ sp.edit().putBoolean("medsOn", v).apply(); }
    public String medsName(){ return sp.getString("medsName", ""); }
    /**
     * Null becomes empty, and surrounding spaces are dropped.
     */
    public void setMedsName(String s){ sp.edit().putString("medsName", s == null ? "" : s.trim()).apply(); }
    /** أوقات الأدوية */
    public String medsTimes(){ return sp.getString("medsTimes", ""); }
    public void setMedsTimes(String s){ sp.edit().putString("medsTimes", s == null ? "" : s).apply(); }
    public boolean adhkarMorning(){ return sp.getBoolean("adhkarM", false); }
    /** أوقات تنبيهات أذكار الصباح والمساء. */
    public String adhkarMTime(){ return sp.getString("adhkarMT", ""); }
    public String adhkarETime(){ return sp.getString("adhkarET", ""); }
    /**
     * Both times are saved in one edit, and null becomes empty for each.
     */
    public void setAdhkarTimes(String morning, String evening){
        sp.edit().putString("adhkarMT", morning == null ? "" : morning)
                 .putString("adhkarET", evening == null ? "" : evening).apply(); }
    public boolean adhkarEvening(){ return sp.getBoolean("adhkarE", false); }
    public boolean adhkarSleep(){ return sp.getBoolean("adhkarS", false); }
    /** أذكار الصلاة على النبي دورياً — كل كام دقيقة (0 = أوف). Scheduled Salawat reminders (0=off). */
    public int salawaMin(){ return sp.getInt("salawaMin", 0); }
    /**
     * Stored through Salawat.clamp: 0 or below becomes 0 (off), 3 becomes 5, and 1000 becomes 720.
     */
    public void setSalawa(int m){ sp.edit().putInt("salawaMin", Salawat.clamp(m)).apply(); }
    /**
     * Writes the three adhkar flags together; adhkarMorning, adhkarEvening and adhkarSleep read
     * them back.
     */
    public void setAdhkar(boolean m, boolean e, boolean s){ sp.edit().putBoolean("adhkarM", m).putBoolean("adhkarE", e).putBoolean("adhkarS", s).apply(); }

    /** وقت تنبيه قبل كل صلاة منفصل — خمس قيم مفصولة بفاصلة. Per-prayer notification delay. */
    public String beforeCsv(){ return sp.getString("beforeCsv", "0,0,0,0,0"); }
    /**
     * Splits the stored CSV and parses the trimmed entry at slot. An out-of-range slot or an entry
     * that does not parse gives 0; with "5, 10,x", slot 1 gives 10, slot 2 gives 0 and slot 5
     * gives 0.
     */
    public int beforeFor(int slot){ // slot: index in the list
        String[] parts = beforeCsv().split(",");
        if (slot < 0 || slot >= parts.length) return 0;
        try{ return Integer.parseInt(parts[slot].trim()); }catch(Throwable t){ return 0; }
    }
    /**
     * Stored exactly as given; beforeFor does the parsing and falls back to 0 for each entry.
     */
    public void setBeforeCsv(String csv){ sp.edit().putString("beforeCsv", csv).apply(); }

    // ======== تذكيرات السنن
    public boolean sunnahOn(){ return sp.getBoolean("sunnahOn", false); }
    public void setSunnahOn(boolean v){ sp.edit().putBoolean("sunnahOn", v).apply(); }

    /** تذكير ساعة الإجابة. */
    public boolean istijabaOn(){ return sp.getBoolean("istijabaOn", false); }
    public void setIstijabaOn(boolean v){ sp.edit().putBoolean("istijabaOn", v).apply(); }

    /** تذكير صيام التطوع (مش افتراضي). */
    public boolean fastOn(){ return sp.getBoolean("fastOn", false); }
    public void setFastOn(boolean v){ sp.edit().putBoolean("fastOn", v).apply(); }

    /** سجل الصلوات. */
    public String salahLog(){ return sp.getString("salahLog", ""); }
    public void setSalahLog(String s){ sp.edit().putString("salahLog", s == null ? "" : s).apply(); }

    /** اسم المستخدم. */
    public String userName(){ return sp.getString("userName", ""); }
    public void setUserName(String s){ sp.edit().putString("userName", s == null ? "" : s.trim()).apply(); }
    /** هل سألناه عن اسمه بالفعل (عشان يتسأل مرة واحدة بس). */
    public boolean nameAsked(){ return sp.getBoolean("nameAsked", false); }
    public void setNameAsked(boolean v){ sp.edit().putBoolean("nameAsked", v).apply(); }

    /** الواي فاي بس (افتراضي). */
    public boolean wifiOnly(){ return sp.getBoolean("wifiOnly", true); }
    public void setWifiOnly(boolean v){ sp.edit().putBoolean("wifiOnly", v).apply(); }
    /**
     * Static counterpart of wifiOnly() for callers without a Prefs instance. It reads the same
     * file and key, with the same default of true.
     */
    public static boolean wifiOnly(android.content.Context c){ return c.getApplicationContext().getSharedPreferences("midavo", Context.MODE_PRIVATE).getBoolean("wifiOnly", true); }

    /** طريقة حساب المواقيت — 5 افتراضي. */
    public int method(){ return sp.getInt("method", 5); }
    public void setMethod(int v){ sp.edit().putInt("method", v).apply(); }

    /** كتم الجرس بعد الأذان. */
    public boolean silentOn(){ return sp.getBoolean("silentOn", false); }
    public void setSilentOn(boolean v){ sp.edit().putBoolean("silentOn", v).apply(); }
    public int silentMin(){ return sp.getInt("silentMin", 10); }
    public void setSilentMin(int m){ sp.edit().putInt("silentMin", m).apply(); }
    /** وضع الجرس اللي كان قبل الكتم — عشان نرجعه بنفس وضعه بالظبط. -1 = مفيش. */
    public int prevRinger(){ return sp.getInt("prevRinger", -1); }
    /**
     * Silencer.mute writes here only while the stored value is negative, and Silencer.restore
     * resets it to -1.
     */
    public void setPrevRinger(int v){ sp.edit().putInt("prevRinger", v).apply(); }
    /** وقت (epoch ms) يرجع فيه الجرس تلقائياً. -1 = مفيش كتم شغال. */
    public long unsilenceAt(){ return sp.getLong("unsilenceAt", -1L); }
    /**
     * Silencer.recover treats any value of 0 or below as having no deadline and restores at once.
     */
    public void setUnsilenceAt(long v){ sp.edit().putLong("unsilenceAt", v).apply(); }
}
