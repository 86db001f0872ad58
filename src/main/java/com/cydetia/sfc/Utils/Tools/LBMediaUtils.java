package com.cydetia.sfc.Utils.Tools;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LBMediaUtils {

    public static final int MEDIA_TYPE_IMAGE = 1;

    /** A new file for the camera to write into, in the app's pictures folder; null for another type or when the folder cannot be made. */
    public static File getOutputMediaFile(Context context, int type) {
        if (type != MEDIA_TYPE_IMAGE) return null;
        File dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) return null;
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + stamp + ".jpg");
    }

    /** The new file as the app's file provider shares it with other apps (a file: Uri may not leave the app). */
    public static Uri getOutputMediaFileUri(Context context, int type) {
        File file = getOutputMediaFile(context, type);
        return file == null ? null : FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
