/*
 * Downloads surah audio into a quran folder under the app's private files directory and answers
 * questions about what is stored there. Each file is named by key() from a reciter id and a surah
 * number. The query and delete helpers scan that folder by the reciter prefix. start() runs each
 * download on a new thread and records its key in the shared ACTIVE set, so a second start for the
 * same key returns at once while the first runs. A file counts as saved only when it is larger
 * than 100000 bytes, and start() checks a similar size before renaming its .part file into place.
 */
package com.midavo.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/** Offline Quran saver. Stores files in app-private storage as
 *  files/quran/{reciter}_{surah}.mp3. */
public class QuranDl {
    /**
     * Keys of downloads in progress. start() adds and removes them under a lock on this set, and
     * busy() reads it under the same lock.
     */
    private static final Set<String> ACTIVE = new HashSet<String>();
    /**
     * Receives 0 at start, each new whole percent, 100 on success and -1 on failure, all called
     * from the download thread.
     */
    public interface Sink { void progress(int percent); }

    public static File dir(Context context){ File d = new File(context.getFilesDir(), "quran"); if(!d.exists()) d.mkdirs(); return d; }
    public static String key(String recId, int surah){ return recId+"_"+surah; }
    public static File file(Context context, String recId, int surah){ return new File(dir(context), key(recId,surah)+".mp3"); }
    /**
     * The file existing is not enough: 100000 bytes or less counts as not saved.
     */
    public static boolean saved(Context context, String recId, int surah){ File f = file(context,recId,surah); return f.exists() && f.length()>100000; }
    public static void delete(Context context, String recId, int surah){ try{ File f=file(context,recId,surah); if(f.exists()) f.delete(); }catch(Throwable ig){} }
    /**
     * Counts .part files as well, so the bytes of an unfinished download are included.
     */
    public static long usedBytes(Context context, String recId){ long s=0; try{ File[] fs=dir(context).listFiles(); if(fs==null) return 0; String pfx=recId+"_"; for(int i=0;i<fs.length;i++){ String n=fs[i].getName(); if(n.startsWith(pfx) && (n.endsWith(".mp3")||n.endsWith(".part"))) s+=fs[i].length(); } }catch(Throwable ig){} return s; }
    /**
     * Checks surah numbers 1 through 114 one by one.
     */
    public static int savedCount(Context context, String recId){ int c=0; for(int s=1;s<=114;s++) try{ if(saved(context,recId,s)) c++; }catch(Throwable ig){} return c; }
    public static void deleteReciter(Context context, String recId){ try{ File[] fs=dir(context).listFiles(); if(fs==null) return; String pfx=recId+"_"; for(int i=0;i<fs.length;i++) if(fs[i].getName().startsWith(pfx)) fs[i].delete(); }catch(Throwable ig){} }
    public static void deleteAll(Context context){ try{ File[] fs=dir(context).listFiles(); if(fs==null) return; for(File f:fs) f.delete(); }catch(Throwable ig){} }
    /** JSON {"recId_surah": bytes, ...} for all saved (>100KB) files. */
    public static String list(Context context){
        org.json.JSONObject o=new org.json.JSONObject();
        // Strips the four-character .mp3 suffix to get the key; .part files are never listed.
        try{ File[] fs=dir(context).listFiles(); if(fs!=null) for(int i=0;i<fs.length;i++){ String n=fs[i].getName(); if(n.endsWith(".mp3")){ if(fs[i].length()>100000) o.put(n.substring(0,n.length()-4), fs[i].length()); } } }catch(Throwable ig){}
        return o.toString();
    }
    public static boolean busy(String recId, int surah){ synchronized (ACTIVE) { return ACTIVE.contains(key(recId,surah)); } }

    /** Download one surah to app-private storage. Writes to .part then renames
     *  (so a failed/partial download is never treated as saved). */
    public static void start(final Context context, final String recId, final int surah, final String url, final Sink sink){
        final String k = key(recId, surah);
        // Claims the key under the lock; a duplicate request is dropped without calling the sink.
        synchronized (ACTIVE) { if (ACTIVE.contains(k)) return; ACTIVE.add(k); }
        new Thread(new Runnable(){ public void run(){
            File part = new File(dir(context), k+".part");
            HttpURLConnection c = null; FileOutputStream out = null; InputStream in = null;
            try{
                if(sink!=null) sink.progress(0);
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(20000); c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent","MidavoApp/1.4");
                int rc = c.getResponseCode();
                // Only 200 and 206 proceed. Any other status goes to the catch block and reports
                // -1.
                if(rc!=200 && rc!=206) throw new Exception("السيرفر رد "+rc);
                // getContentLength gives -1 when the server sends no length, which turns percent
                // reporting off.
                long len = c.getContentLength();
                // Removes leftovers from an earlier failed attempt so the new bytes start a fresh
                // file.
                if(part.exists()) part.delete();
                out = new FileOutputStream(part);
                in = c.getInputStream();
                byte[] buf=new byte[32768]; int n; long done=0; int last=-1;
                while((n=in.read(buf))>0){
                    out.write(buf,0,n); done+=n;
                    // Reports only when the whole percent changes. For example, 1,000,000 of
                    // 2,000,000 bytes gives 50, and later chunks still at 50 are skipped.
                    if(len>0 && sink!=null){ int pct=(int)(done*100/len); if(pct!=last){ last=pct; sink.progress(pct); } }
                }
                out.flush(); out.close(); out=null; in.close(); in=null;
                // Rejects short bodies: fewer than 100000 bytes is a failure even with status 200.
                if(done<100000) throw new Exception("الملف نزل ناقص");
                File dest=file(context,recId,surah); if(dest.exists()) dest.delete();
                // The final name appears only after a complete write, so saved() never sees a
                // partial file.
                if(!part.renameTo(dest)) throw new Exception("مقدرناش نحفظ الملف");
                if(sink!=null) sink.progress(100);
            }catch(Throwable t){
                try{ if(out!=null) out.close(); }catch(Throwable ig){}
                try{ if(part.exists()) part.delete(); }catch(Throwable ig){}
                if(sink!=null) sink.progress(-1);
            }finally{
                try{ if(c!=null) c.disconnect(); }catch(Throwable ig){}
                // Releasing the key lets a later start() retry the same surah.
                synchronized (ACTIVE) { ACTIVE.remove(k); }
            }
        }}).start();
    }
}
