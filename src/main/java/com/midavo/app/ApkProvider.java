package com.midavo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * مزوّد ملفات صغير بيفتح ملف الـ APK المحفوظ في cache/updates، عشان واجهة تثبيت
 * أندرويد تقدر تفتحه بـ content://.
 */
public class ApkProvider extends ContentProvider {
    static final String AUTHORITY = "com.midavo.app.apkfile";

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        // The same type is returned for every URI, including ones whose file does not exist.
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // اسم الملف بس، من غير أي مجلدات (حماية من تريفرسال المسارات).
        String name = uri.getLastPathSegment();
        // For example, a last segment "app.apk" is accepted, while any name containing ".." is
        // refused.
        if (name == null || name.indexOf('/') >= 0 || name.indexOf("..") >= 0)
            throw new FileNotFoundException("bad name");
        File f = new File(new File(getContext().getCacheDir(), "updates"), name);
        if (!f.exists()) throw new FileNotFoundException(name);
        // The requested mode is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // عمليات البيانات مش مدعومة هنا.
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
