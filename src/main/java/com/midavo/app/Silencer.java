/*
 * Silences the phone ringer and later puts back the mode it replaced, using Prefs to remember that
 * mode and the time to undo it. mute() saves the earlier mode, restore() writes it back and clears
 * both values, and recover() calls restore() once the saved time has passed.
 */
package com.midavo.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

/**
 * كاتم الجرس — يكتم الجرس ويرجع الوضع اللي كان قبله. (يحتاج صلاحية "عدم الإزعاج").
 */
public class Silencer {

    /** هل المستخدم مدّى صلاحية "عدم الإزعاج"؟ */
    public static boolean granted(Context context){
        try{ NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm != null && nm.isNotificationPolicyAccessGranted(); }catch(Throwable t){ return false; }
    }

    /** يفتح شاشة صلاحية عدم الإزعاج. */
    public static void openGrant(Context context){
        try{ Intent i=new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(i); }catch(Throwable ig){}
    }

    /** يكتم الجرس. true لو الكتم حصل فعلاً. */
    public static boolean mute(Context context){
        if(!granted(context)) return false;
        try{ AudioManager am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Does nothing when the ringer is already silent, so mute returns false then. The
            // earlier mode is stored only if none is kept, which preserves the first mode across
            // repeated mutes.
            if(am!=null){ int cur=am.getRingerMode(); if(cur!=AudioManager.RINGER_MODE_SILENT){ Prefs p=new Prefs(context);
                if(p.prevRinger()<0) p.setPrevRinger(cur);
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                // Confirms success by reading the mode back rather than assuming it.
                if(am.getRingerMode()==AudioManager.RINGER_MODE_SILENT) return true; } }
        }catch(Throwable ig){}
        return false;
    }

    /** يرجع الجرس لوضعه اللي كان قبل الكتم. */
    public static void restore(Context context){
        try{ Prefs p=new Prefs(context); int prev=p.prevRinger(); if(prev<0) return;
            try{ AudioManager am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                // Puts the ringer back only if it is still silent, so a mode chosen since then is
                // left alone.
                if(am!=null && am.getRingerMode()==AudioManager.RINGER_MODE_SILENT) am.setRingerMode(prev); }catch(Throwable ig){}
            // Clears both keys even if setting the ringer failed, so one mute leads to one
            // restore.
            p.setPrevRinger(-1); p.setUnsilenceAt(-1L);
        }catch(Throwable ig){}
    }

    /** لو الكتم لسه شغال والوقت عدّى (أو مفيش وقت محدد)، يرجع الجرس. */
    public static void recover(Context context){
        try{ Prefs p=new Prefs(context); if(p.prevRinger()<0) return;
            // A deadline of 0 or below means restore now.
            long at=p.unsilenceAt(); if(at<=0 || System.currentTimeMillis()>=at) restore(context); }catch(Throwable ig){}
    }
}
