/*
 * Builds a right-to-left settings screen in code, as one scrolling column of cards for theme,
 * reminder tone, prayer alerts, water and medicine reminders, permissions, tests, updates and
 * notes. Each control writes straight to Prefs, and most then call Alarms.reschedule so the
 * scheduled alerts pick up the change. Controls whose choice changes what is shown then call
 * rebuild, which clears the column and creates every card again from the stored values. Permission
 * rows read their state only when the cards are built. The test and update buttons hand work to
 * AdhanService, Updater and MainActivity.
 */
package com.midavo.app;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Settings screen with no layout resource; every view is created in code under root.
 */
public class SettingsActivity extends Activity {
    /**
     * p is created in onCreate before build runs, and every section reads and writes through it.
     * root is the column each build empties and refills. toneButton is declared but not set
     * anywhere in this class.
     */
    private Prefs p; private LinearLayout root; private TextView toneButton;

    /**
     * Ui.setDark must run before any Ui colour is read, so the scroll background and the first
     * build, which onResume makes, use the stored theme.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        p = new Prefs(this);
        Ui.setDark(p.dark());
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG());
        root = Ui.column(this); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = Ui.dp(this, 16); root.setPadding(pad, pad, pad, pad);
        sv.addView(root); setContentView(sv);
    }
    /**
     * Stops any tone preview started from the tone list, so it does not keep playing after the
     * screen leaves the foreground.
     */
    @Override protected void onPause() { super.onPause(); Sounds.stop(); }

    /** Builds on each start and return, so the permission rows show what was granted meanwhile. */
    @Override protected void onResume() { super.onResume(); rebuild(); }

    /**
     * Width 0 with weight 1 takes all leftover width in a row, pushing the views after it to the
     * far end of that row.
     */
    private View spacer(){ View v=new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(0,1,1)); return v; }

    private void toast(String s){ android.widget.Toast.makeText(this,s,android.widget.Toast.LENGTH_SHORT).show(); }
    /**
     * Used by click handlers after a setting changes, so chips, switches and optional blocks match
     * the new stored values; the scroll view behind the column takes the current theme too.
     */
    private void rebuild(){ ((View) root.getParent()).setBackgroundColor(Ui.BG()); build(); }

    /**
     * Clears root first, so a repeat call replaces the cards instead of adding a second copy below
     * the first.
     */
    private void build(){
        root.removeAllViews();

        LinearLayout top = Ui.row(this); top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView back = Ui.button(this,"رجوع",false); back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
        top.addView(back); top.addView(Ui.space(this,12));
        top.addView(Ui.text(this,"إعدادات كيان",19,Ui.GOLD(),true));
        root.addView(top);
        root.addView(Ui.gap(this,14));

        // Cards are added in a fixed order, with a 12-unit gap between each pair.
        themeSection();
        root.addView(Ui.gap(this,12));
        toneSection();
        root.addView(Ui.gap(this,12));
        adhanSection();
        root.addView(Ui.gap(this,12));
        waterSection();
        root.addView(Ui.gap(this,12));
        medsSection();
        root.addView(Ui.gap(this,12));
        permsSection();
        root.addView(Ui.gap(this,12));
        testSection();
        root.addView(Ui.gap(this,12));
        updateSection();
        root.addView(Ui.gap(this,12));
        notesSection();
    }

    /* ---------- المظهر الفاتح / الليلي ---------- */
    private void themeSection(){
        LinearLayout card = Ui.card(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.addView(Ui.title(this,"الوضع"));
        card.addView(Ui.gap(this,8));

        LinearLayout row = Ui.row(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The current theme decides which of the two chips is drawn as selected.
        boolean d = p.dark();
        TextView light = Ui.chip(this,"فاتح",!d);
        // The new theme is stored and also applied to Ui before rebuild, so the rebuilt cards take
        // the new colours.
        light.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ p.setTheme("light"); Ui.setDark(false); rebuild(); }});
        TextView dark = Ui.chip(this,"ليلي",d);
        dark.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ p.setTheme("dark"); Ui.setDark(true); rebuild(); }});
        row.addView(light); row.addView(Ui.space(this,8)); row.addView(dark);
        card.addView(row);

        card.addView(Ui.gap(this,6));
        card.addView(Ui.hint(this,"الوضع الفاتح هو الافتراضي. الموقع جوه التطبيق بيتبع اختيارك من إعداداته."));
        root.addView(card);
    }

    /* ---------- نغمة التذكير ---------- */
    private void toneSection(){
        LinearLayout card = Ui.card(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.addView(Ui.title(this,"نغمة الأذان والتذكيرات"));
        card.addView(Ui.gap(this,6));
        card.addView(Ui.hint(this,"دوس على النغمة تختارها، ودوس على زرار التشغيل تسمعها الأول. النغمات كلها محفوظة جوه التطبيق وبتشتغل من غير نت."));
        card.addView(Ui.gap(this,10));

        // Ten tones, indexed 0 to 9; Sounds.key gives the stored key for each index.
        for (int i=0;i<Sounds.COUNT;i++){
            final String key = Sounds.key(i);
            // A row is marked selected when its key equals the saved sound, which switches on the
            // gold label and the check icon.
            boolean sel = key.equals(p.sound());
            LinearLayout item = Ui.row(this); item.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            item.setPadding(0, Ui.dp(this,7), 0, Ui.dp(this,7));

            TextView label = Ui.text(this, Sounds.label(i),14, sel?Ui.GOLD():Ui.TEXT(), sel);
            // Choosing a tone saves it as both the sound and the web sound and sets the pending
            // flag. It then reschedules alerts and rebuilds, so the check mark moves. An error
            // from reschedule is swallowed, so the list still refreshes.
            label.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ p.setSound(key); p.setWebSound(key); p.setTonePending(true); try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){} rebuild(); }});
            item.addView(label, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));

            TextView play = Ui.text(this, "", 13, Ui.MUTED(), false);
            play.setBackground(Ui.bg(Ui.CARD_SOFT(),this,18,Ui.LINE(),1));
            play.setPadding(Ui.dp(this,10),Ui.dp(this,6),Ui.dp(this,10),Ui.dp(this,6));
            LinearLayout pr = Ui.row(this); pr.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            pr.addView(Ui.icon(this, R.drawable.ic_play, 14, Ui.GOLD()));
            pr.addView(Ui.space(this,4));
            pr.addView(Ui.text(this,"اسمع",12.5f,Ui.GOLD(),true));
            pr.setBackground(Ui.bg(Ui.CARD_SOFT(),this,18,Ui.LINE(),1));
            pr.setPadding(Ui.dp(this,10),Ui.dp(this,6),Ui.dp(this,10),Ui.dp(this,6));
            pr.setClickable(true);
            // One button toggles the preview: if any sound is playing it stops, whichever tone
            // started it; otherwise it plays this row's key.
            pr.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ if(Sounds.playing()){ Sounds.stop(); toast("وقفنا الصوت"); } else { Sounds.play(SettingsActivity.this,key); toast("بنجرب: "+Sounds.label(key)); } }});
            item.addView(pr);

            item.addView(Ui.space(this,8));
            // A green check marks the selected tone; every other row shows a close icon in the
            // muted colour.
            item.addView(Ui.icon(this, sel?R.drawable.ic_check:R.drawable.ic_close, 16, sel?Ui.OK:Ui.MUTED()));

            card.addView(item);
            // Dividers go only between rows, so nine are drawn for ten tones.
            if (i<Sounds.COUNT-1) card.addView(Ui.divider(this));
        }
        root.addView(card);
    }

    /* ---------- الأذان والإشعارات ---------- */
    private void adhanSection(){
        LinearLayout card = Ui.card(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.addView(Ui.title(this,"الأذان والإشعارات"));
        card.addView(Ui.gap(this,6));
        card.addView(Ui.hint(this,"في ميعاد كل صلاة بيطلع إشعار واحد بس، بيشغّل الأذان بصوت النغمة اللي اخترتها."));
        card.addView(Ui.gap(this,10));

        LinearLayout r1 = Ui.row(this); r1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        r1.addView(Ui.icon(this,R.drawable.ic_bell,16,Ui.GOLD()));
        r1.addView(Ui.space(this,8));
        r1.addView(Ui.body(this,"صوت الأذان في الميعاد"));
        r1.addView(spacer());
        Switch tog = new Switch(this); tog.setChecked(p.adhanOn());
        // This switch does not rebuild, because nothing on the card depends on it; it only saves
        // and reschedules.
        tog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){public void onCheckedChanged(CompoundButton b, boolean on){ p.setAdhanOn(on); try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){} }});
        r1.addView(tog);
        card.addView(r1);

        card.addView(Ui.divider(this));
        LinearLayout r2 = Ui.row(this); r2.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        r2.addView(Ui.icon(this,R.drawable.ic_clock,16,Ui.GOLD()));
        r2.addView(Ui.space(this,8));
        r2.addView(Ui.body(this,"تنبيه قبل الأذان (اختياري)"));
        r2.addView(spacer());
        Switch r = new Switch(this); r.setChecked(p.remindOn());
        // Unlike the adhan switch, this one rebuilds, because the row of minute choices below is
        // shown only while the reminder is on.
        r.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){public void onCheckedChanged(CompoundButton b, boolean on){ p.setRemindOn(on); try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){} rebuild(); }});
        r2.addView(r);
        card.addView(r2);
        card.addView(Ui.gap(this,4));
        card.addView(Ui.hint(this,"لو شغّلته هيوصلك تنبيه كمان قبل الأذان بالدقايق اللي تختارها — يعني إشعارين في الصلاة."));

        // Read after the switch is created, so a rebuild after toggling adds or drops the minute
        // chips.
        if (p.remindOn()) {
            card.addView(Ui.gap(this,8));
            android.widget.HorizontalScrollView sc = new android.widget.HorizontalScrollView(this); sc.setHorizontalScrollBarEnabled(false);
            LinearLayout row = Ui.row(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            // Offered lead times in minutes; a chip is selected only when the stored value matches
            // one of them exactly.
            int[] opts = {5,10,15,20,30};
            for (final int m : opts) {
                TextView c = Ui.chip(this, Ui.ar(m)+" دقيقة", p.before()==m);
                c.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ p.setBefore(m); try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){} rebuild(); }});
                row.addView(c); row.addView(Ui.space(this,8));
            }
            sc.addView(row); card.addView(sc);
        }
        root.addView(card);
    }

    /* ---------- تذكير المية ---------- */
    private void waterSection(){
        LinearLayout card = Ui.card(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.addView(Ui.title(this,"تذكير شرب الماء"));
        card.addView(Ui.gap(this,6));
        card.addView(Ui.hint(this,"تذكير هادي بنفس نغمة الأذان اللي اخترتها، من غير إزعاج."));
        card.addView(Ui.gap(this,10));

        LinearLayout r1 = Ui.row(this); r1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        r1.addView(Ui.icon(this,R.drawable.ic_water,16,Ui.GOLD()));
        r1.addView(Ui.space(this,8));
        r1.addView(Ui.body(this,"شغّل تذكير الماء"));
        r1.addView(spacer());
        Switch tog = new Switch(this); tog.setChecked(p.waterOn());
        // Rebuilds because the interval and hour pickers below exist only while water reminders
        // are on.
        tog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){public void onCheckedChanged(CompoundButton b, boolean on){ p.setWaterOn(on); try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){} rebuild(); }});
        r1.addView(tog);
        card.addView(r1);

        if (p.waterOn()) {
            card.addView(Ui.gap(this,8));
            card.addView(Ui.hint(this,"كل قد إيه؟"));
            card.addView(Ui.gap(this,6));
            android.widget.HorizontalScrollView sc = new android.widget.HorizontalScrollView(this); sc.setHorizontalScrollBarEnabled(false);
            LinearLayout row = Ui.row(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            int[] intervals = {30,45,60,90,120};
            for (final int mins : intervals) {
                // Anything but whole hours shows the count of minutes, so 90 gives 90 minutes; 60
                // shows a fixed word for one hour; otherwise it shows mins/60 hours, for example
                // 120 gives 2.
                String lbl = mins%60!=0 ? (Ui.ar(mins)+" دقيقة") : (mins==60?"ساعة":(Ui.ar(mins/60)+" ساعات"));
                TextView c = Ui.chip(this, lbl, p.waterEvery()==mins);
                c.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ p.setWaterEvery(mins); try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){} rebuild(); }});
                row.addView(c); row.addView(Ui.space(this,8));
            }
            sc.addView(row); card.addView(sc);

            card.addView(Ui.gap(this,10));
            card.addView(Ui.hint(this,"من الساعة"));
            card.addView(Ui.gap(this,6));
            android.widget.HorizontalScrollView sc1 = new android.widget.HorizontalScrollView(this); sc1.setHorizontalScrollBarEnabled(false);
            LinearLayout r1b = Ui.row(this); r1b.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            // Start-hour chips cover 5 to 12 in the morning. End-hour chips start at 13, so any
            // pair chosen from these chips already has the end after the start.
            for (int h=5; h<=12; h++) {
                final int hh=h;
                TextView c = Ui.chip(this, Ui.ar(h)+" ص", p.waterFrom()==h);
                // Keeps the end after the start: if the stored end is at or before the new start,
                // it moves to start+1. For example, start 12 with a stored end of 12 gives an end
                // of 13.
                c.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ p.setWaterFrom(hh); if (p.waterTo()<=hh) p.setWaterTo(hh+1); try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){} rebuild(); }});
                r1b.addView(c); r1b.addView(Ui.space(this,8));
            }
            sc1.addView(r1b); card.addView(sc1);

            card.addView(Ui.gap(this,10));
            card.addView(Ui.hint(this,"لحد الساعة"));
            card.addView(Ui.gap(this,6));
            android.widget.HorizontalScrollView sc2 = new android.widget.HorizontalScrollView(this); sc2.setHorizontalScrollBarEnabled(false);
            LinearLayout r2b = Ui.row(this); r2b.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            // End hours are stored as 13 to 24, and 24 stands for the midnight chip.
            for (int h=13; h<=24; h++) {
                final int hh=h;
                // Afternoon hours are labelled as h-12, so 13 shows 1 and 18 shows 6. 24 gets its
                // own fixed label instead of 12 from the sum.
                String lbl = h==24?"١٢ م":(Ui.ar(h-12)+" م");
                TextView c = Ui.chip(this, lbl, p.waterTo()==h);
                // Mirror of the start rule: if the stored start is at or after the new end, it
                // drops to end-1, never below 0.
                c.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ p.setWaterTo(hh); if (p.waterFrom()>=hh) p.setWaterFrom(Math.max(0,hh-1)); try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){} rebuild(); }});
                r2b.addView(c); r2b.addView(Ui.space(this,8));
            }
            sc2.addView(r2b); card.addView(sc2);
        }
        root.addView(card);
    }

    /* ---------- تذكير الدوا ---------- */
    private void medsSection(){
        LinearLayout card = Ui.card(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.addView(Ui.title(this,"تذكير الدوا"));
        card.addView(Ui.gap(this,6));
        card.addView(Ui.hint(this,"اكتب اسم الدوا (اختياري) وحدد أوقاته، وهيوصلك تنبيه في كل وقت."));
        card.addView(Ui.gap(this,10));

        LinearLayout r1 = Ui.row(this); r1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        r1.addView(Ui.icon(this,R.drawable.ic_pill,16,Ui.GOLD()));
        r1.addView(Ui.space(this,8));
        r1.addView(Ui.body(this,"شغّل تذكير الدوا"));
        r1.addView(spacer());
        Switch tog = new Switch(this); tog.setChecked(p.medsOn());
        tog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){public void onCheckedChanged(CompoundButton b, boolean on){ p.setMedsOn(on); try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){} rebuild(); }});
        r1.addView(tog);
        card.addView(r1);

        card.addView(Ui.divider(this));

        LinearLayout rn = Ui.row(this); rn.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // An empty stored name shows a placeholder phrase in place of the name.
        rn.addView(Ui.body(this,"اسم الدوا: "+(p.medsName().length()>0?p.medsName():"مش مكتوب")));
        rn.addView(spacer());
        TextView setName = Ui.button(this,"غيّر",false);
        setName.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ editMedName(); }});
        rn.addView(setName);
        card.addView(rn);

        card.addView(Ui.gap(this,10));
        card.addView(Ui.hint(this,"الأوقات:"));
        card.addView(Ui.gap(this,6));

        LinearLayout times = Ui.row(this); times.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Times are kept as one comma-separated string of HH:mm entries, in the form addMedTime
        // writes them.
        String tset = p.medsTimes();
        int shown = 0;
        // An empty string splits to one blank entry, which is skipped, so shown stays 0 and the
        // no-times hint appears.
        for (String t : tset.split(",")) {
            if (t==null || t.trim().length()==0) continue;
            // At most six chips are shown; entries past the sixth stay stored but are not drawn.
            if (shown>=6) break;
            shown++;
            String dis = Ui.ar(t.trim());
            TextView chip = Ui.chip(this, dis, true);
            times.addView(chip); times.addView(Ui.space(this,6));
        }
        if (shown==0) times.addView(Ui.hint(this,"لسه مفيش أوقات"));
        card.addView(times);

        card.addView(Ui.gap(this,8));
        LinearLayout addRow = Ui.row(this); addRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView add = Ui.button(this,"زوّد وقت",true);
        add.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ addMedTime(); }});
        TextView clr = Ui.button(this,"امسح الأوقات",false);
        // Clearing stores an empty string, then reschedules and rebuilds so the times row shows
        // the empty hint.
        clr.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ p.setMedsTimes(""); try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){} rebuild(); }});
        addRow.addView(add); addRow.addView(Ui.space(this,8)); addRow.addView(clr);
        card.addView(addRow);

        root.addView(card);
    }

    /**
     * Asks for the medicine name in a one-line right-to-left field that starts with the current
     * name.
     */
    private void editMedName(){
        final EditText in = new EditText(this);
        in.setSingleLine(true); in.setText(p.medsName()); in.setHint("مثال: ضغط"); in.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Save stores the text, or an empty string if getText returns null, and rebuilds so the
        // name row updates. Cancel just closes the dialog.
        new android.app.AlertDialog.Builder(this).setTitle("اسم الدوا").setView(in)
            .setPositiveButton("حفظ", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){ p.setMedsName(in.getText()==null?"":in.getText().toString()); rebuild(); }})
            .setNegativeButton("إلغاء",null).create().show();
    }

    /**
     * Appends one picked time to the stored list; the picker opens at 9:00 in 12-hour mode.
     */
    private void addMedTime(){
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){
            public void onTimeSet(TimePicker view, int hour, int minute){
                // Hour and minute are zero-padded to two digits, so 7 and 5 become 07:05.
                String h = hour<10?("0"+hour):String.valueOf(hour);
                String m = minute<10?("0"+minute):String.valueOf(minute);
                String entry = h+":"+m;
                String cur = p.medsTimes();
                // A blank or null list takes the entry alone; otherwise the entry is joined after
                // a comma, for example 08:00 then 20:30 gives 08:00,20:30.
                String nxt = (cur==null||cur.trim().length()==0)?entry:(cur+","+entry);
                // Adding a time also turns medicine reminders on, so the new time is scheduled
                // without a separate toggle.
                p.setMedsTimes(nxt); p.setMedsOn(true);
                try{ Alarms.reschedule(SettingsActivity.this); }catch(Throwable t){}
                rebuild();
            }
        }, 9, 0, false).show();
    }

    /* ---------- الصلاحيات والتغلب على الجهاز ---------- */
    private boolean notifOk() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
        // granted here.
        if (Build.VERSION.SDK_INT >= 33) {
            return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private boolean exactOk() {
        // Exact-alarm permission exists from API 31; below that it is treated as allowed.
        if (Build.VERSION.SDK_INT < 31) return true;
        android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
        // A missing alarm service counts as not allowed.
        return am != null && am.canScheduleExactAlarms();
    }

    private boolean batteryOk() {
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        // Allowed only when the system reports this package as exempt from battery optimisation; a
        // missing power service counts as not allowed.
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Each permission state is read once, when the card is built, so a change made in system
     * settings shows on the next build.
     */
    private void permsSection() {
        LinearLayout card = Ui.card(this);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.addView(Ui.title(this, "الصلاحيات"));
        card.addView(Ui.gap(this, 6));
        card.addView(Ui.hint(this, "دي اللي بتخلي الأذان يشتغل في معاده والتطبيق مقفول."));

        // On API 33 and up this asks for the permission in place with request code 10; below that
        // it opens the app's notification settings.
        card.addView(permRow("الإشعارات", notifOk(), new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (Build.VERSION.SDK_INT >= 33) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10);
                } else {
                    try {
                        // Action and extra are passed as plain strings; any failure to open the
                        // screen is ignored.
                        Intent i = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                        i.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        startActivity(i);
                    } catch (Throwable t) {}
                }
            }
        }));

        // The action needs API 31, so older versions only get a short message.
        card.addView(permRow("المنبه الدقيق", exactOk(), new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (Build.VERSION.SDK_INT < 31) {
                    toast("مش محتاجة على النسخة دي من أندرويد");
                    return;
                }
                try {
                    // The package URI aims the exact-alarm screen at this app; if it cannot open,
                    // a toast tells the user where to go.
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, android.net.Uri.parse("package:" + getPackageName())));
                } catch (Throwable t) {
                    toast("افتح إعدادات التطبيق واسمح بالمنبهات");
                }
            }
        }));

        // Opens the list of battery optimisation settings. If that screen cannot open, it falls
        // back to this app's details page.
        card.addView(permRow("توفير البطارية", batteryOk(), new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                try {
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Throwable t) {
                    openAppInfo();
                }
            }
        }));

        card.addView(Ui.gap(this, 6));
        // The autostart row has no state check, so its open button is always shown.
        LinearLayout bottom = Ui.row(this);
        bottom.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bottom.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        bottom.addView(Ui.body(this, "التشغيل التلقائي"));
        bottom.addView(spacer());
        TextView open = Ui.button(this, "افتح", true);
        open.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                openAutostart();
            }
        });
        bottom.addView(open);
        card.addView(bottom);
        card.addView(Ui.gap(this, 4));
        card.addView(Ui.hint(this, "على شاومي وأوبو وفيفو: من «التشغيل التلقائي» فعّل التطبيق، ومن «توفير البطارية» خليه «بدون قيود»."));
        root.addView(card);
    }

    /**
     * Builds one status row: a green check and allowed label, or a red close and blocked label.
     * The action button is added only when ok is false.
     */
    private android.view.View permRow(String name, boolean ok, android.view.View.OnClickListener btnAction) {
        LinearLayout r = Ui.row(this);
        r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        r.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        r.addView(Ui.body(this, name));
        r.addView(spacer());
        r.addView(Ui.icon(this, ok ? R.drawable.ic_check : R.drawable.ic_close, 15, ok ? Ui.OK : Ui.DANGER));
        r.addView(Ui.space(this, 6));
        r.addView(Ui.text(this, ok ? "مسموح" : "مقفول", 13, ok ? Ui.OK : Ui.DANGER, true));
        if (!ok) {
            r.addView(Ui.space(this, 10));
            TextView b = Ui.button(this, "اسمح", true);
            b.setOnClickListener(btnAction);
            r.addView(b);
        }
        return r;
    }

    /**
     * Last fallback for the permission screens: the app's system details page, or a toast with the
     * path to it if even that cannot open.
     */
    private void openAppInfo() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + getPackageName())));
        } catch (Throwable t) {
            toast("افتح إعدادات التليفون ← التطبيقات ← كيان");
        }
    }

    /**
     * Tries a fixed list of device-maker screens for autostart and background management, each
     * named by an explicit package and activity pair.
     */
    private void openAutostart() {
        String[][] opts = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"}
        };
        // The order of the array sets which screen is tried first.
        for (String[] o : opts) {
            try {
                Intent i = new Intent();
                i.setComponent(new ComponentName(o[0], o[1]));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If the component is not on this device, startActivity throws and the loop moves
                // to the next pair. The first pair that opens ends the method.
                startActivity(i);
                return;
            } catch (Throwable ignored) {}
        }
        // Reached only when no listed screen could be opened.
        openAppInfo();
    }

    /* ---------- تجربة ---------- */
    private void testSection(){
        // Test buttons drive AdhanService the same way a scheduled alert would, instead of calling
        // Sounds directly.
        LinearLayout card = Ui.card(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.addView(Ui.title(this,"تجربة"));
        card.addView(Ui.gap(this,6));
        card.addView(Ui.hint(this,"بيشغّل الأذان بنفس الطريقة اللي بيشتغل بيها في ميعاد الصلاة."));
        card.addView(Ui.gap(this,10));
        LinearLayout r = Ui.row(this); r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView play = Ui.button(this,"شغّل الأذان دلوقتي",true);
        play.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Mode adhan with a sample title and text. On API 26 and up the service must be
            // started as a foreground service, which expects it to call startForeground soon. A
            // failure is shown as a toast with the error.
            try { Intent svc = new Intent(SettingsActivity.this, AdhanService.class); svc.putExtra("mode","adhan"); svc.putExtra("title","حان الآن وقت صلاة الفجر"); svc.putExtra("text","ده أذان تجريبي"); if (Build.VERSION.SDK_INT>=26) startForegroundService(svc); else startService(svc);
            } catch (Throwable t) { toast("مش قادر أشغّل الأذان: " + t); } }});
        TextView stop = Ui.button(this,"أوقف",false);
        // Sends the stop action to the service and also stops any local tone preview, so either
        // source of sound goes quiet.
        stop.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ try { Intent svc = new Intent(SettingsActivity.this, AdhanService.class); svc.setAction(AdhanService.ACTION_STOP); startService(svc);} catch(Throwable ignored){} Sounds.stop(); }});
        r.addView(play); r.addView(Ui.space(this,8)); r.addView(stop);
        card.addView(r);
        card.addView(Ui.gap(this,10));
        LinearLayout r2 = Ui.row(this); r2.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView water = Ui.button(this,"جرّب تذكير مية",false);
        water.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Same start path as the adhan test but in clip mode; failures here are ignored
            // without a toast.
            try { Intent svc = new Intent(SettingsActivity.this, AdhanService.class); svc.putExtra("mode","clip"); svc.putExtra("title","اشرب مية"); svc.putExtra("text","وقت شربة مية — صحتك أولى"); if (Build.VERSION.SDK_INT>=26) startForegroundService(svc); else startService(svc);
            } catch (Throwable ignored) {} }});
        r2.addView(water);
        card.addView(r2);
        root.addView(card);
    }

    /* ---------- التحديث ---------- */
    private void updateSection(){
        // Shows the installed version name and code, and lets the user start an update check by
        // hand.
        LinearLayout card = Ui.card(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.addView(Ui.title(this,"التحديث"));
        card.addView(Ui.gap(this,6));
        // Ui.ar is applied to the version code before it is shown.
        card.addView(Ui.body(this,"النسخة المتثبتة: "+Updater.currentName(this)+" (بناء "+Ui.ar(Updater.currentCode(this))+")"));
        card.addView(Ui.gap(this,4));
        card.addView(Ui.hint(this,"التطبيق بيقرا midavo-version.json لوحده كل ما يفتح، ولو فيه نسخة أحدث بيظهر شريط فوق في الشاشة الرئيسية بزرار واحد بيحمّل ويثبّت."));
        card.addView(Ui.gap(this,10));
        LinearLayout r = Ui.row(this); r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView check = Ui.button(this,"دوّر على تحديث دلوقتي",true);
        check.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            toast("بندوّر على تحديث…");
            // Both callbacks run their work through runOnUiThread before touching views or toasts,
            // as the check may call back off the main thread.
            Updater.check(SettingsActivity.this, new Updater.Check(){
                public void found(final Updater.Info inf){ runOnUiThread(new Runnable(){public void run(){ showUpdateDialog(inf); }}); }
                // reached true means the server answered with nothing newer; false means the
                // server could not be reached.
                public void none(final boolean reached){ runOnUiThread(new Runnable(){public void run(){ toast(reached?"إنت على أحدث نسخة":"مش قادر أوصل للسيرفر — اتأكد من النت"); }}); }
            });
        }});
        r.addView(check);
        card.addView(r);
        root.addView(card);
    }

    /**
     * The title adds the new version name in brackets only when it is present and not empty.
     */
    private void showUpdateDialog(final Updater.Info inf) {
        new android.app.AlertDialog.Builder(this)
            .setTitle("فيه نسخة جديدة" + (inf.name != null && inf.name.length()>0 ? " ("+inf.name+")" : ""))
            .setMessage("تحب ننزّلها ونثبّتها دلوقتي؟")
            .setPositiveButton("حمّل وثبّت", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, delivering the intent
                // through onNewIntent and finishing the activities above it, this screen included.
                // The updateNow extra is passed with it.
                try { Intent i = new Intent(SettingsActivity.this, MainActivity.class); i.putExtra("updateNow", true); i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(i); } catch (Throwable t) {}
            }})
            .setNegativeButton("بعدين",null).create().show();
    }

    /* ---------- ملاحظات ---------- */
    private void notesSection(){
        // Static text only; the notes card has no controls and reads no settings.
        LinearLayout card = Ui.card(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.addView(Ui.title(this,"حاجات مهمة"));
        card.addView(Ui.gap(this,6));
        card.addView(Ui.body(this,
            "• إشعار واحد بس لكل صلاة، وفيه زرار إيقاف للأذان.\n" +
            "• تذكير الماء والدوا بيشتغلوا بنفس النغمة اللي اخترتها.\n" +
            "• الأذان بيشتغل والتطبيق مفتوح أو في الخلفية أو مقفول.\n" +
            "• لو عملت «إيقاف قسري» من إعدادات أندرويد، المنبهات بتتلغي لحد ما تفتح التطبيق تاني.\n" +
            "• التطبيق ده بيفتح موقع كيان الحقيقي، فأي تحسين في الموقع بيوصلك على طول."
        ));
        root.addView(card);
    }
}
