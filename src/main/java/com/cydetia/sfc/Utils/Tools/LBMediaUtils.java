package com.cydetia.sfc.Utils.Tools;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LBMediaUtils {

    public static final int MEDIA_TYPE_IMAGE = 1;

    /** A new file for the camera to write into, in the app's pictures folder; null for another type or no storage. */
    public static File getOutputMediaFile(Context context, int type) {
        if (type != MEDIA_TYPE_IMAGE) return null;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) return null;
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + stamp + ".jpg");
    }

    public static Uri getOutputMediaFileUri(Context context, int type) {
        File file = getOutputMediaFile(context, type);
        return file == null ? null : Uri.fromFile(file);
    }
}
