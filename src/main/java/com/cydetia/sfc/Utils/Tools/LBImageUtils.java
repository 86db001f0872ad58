/*
 * Bitmap and drawable helpers: tinting a drawable, shrinking it to a maximum side, drawing any
 * drawable into a bitmap, and making a dimmed mask with a clear circle. resize goes through
 * drawableToBitmap, which reuses a BitmapDrawable's own bitmap and otherwise draws the drawable at
 * its intrinsic size.
 */
package com.cydetia.sfc.Utils.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

public class LBImageUtils {

    /** A copy of the drawable tinted with a colour resource; null stays null. */
    public static Drawable changeDrawableColor(Context context, Drawable drawable, int colorRes) {
        if (drawable == null) return null;
        // mutate gives this drawable its own state, so the colour filter does not also tint other
        // drawables loaded from the same resource.
        Drawable tinted = drawable.mutate();
        // SRC_IN keeps the drawable's shape from its alpha and fills it with the colour.
        tinted.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    /** The drawable scaled down so that its larger side is at most maxSize pixels; smaller ones are kept. */
    public static Drawable resize(Drawable image, int maxSize) {
        Bitmap bitmap = drawableToBitmap(image);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A drawable that is already small enough comes back as a new BitmapDrawable around the
        // same bitmap, not as the same instance.
        if (width <= maxSize && height <= maxSize) return new BitmapDrawable(null, bitmap);
        // A 2000x1000 image with maxSize 500 gives a ratio of 0.25 and a 500x250 result; max(1,
        // ...) keeps a very thin side from rounding to 0 pixels.
        float ratio = (float) maxSize / Math.max(width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
        return new BitmapDrawable(null, scaled);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as colour drawables, report -1 and get a 1x1
        // bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This changes the bounds of the caller's drawable, and they stay set after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** A dimmed layer the size of the view with a clear circle in its middle. */
    public static Bitmap createCircleInImageView(ImageView imageView) {
        // Before the view is measured its size is 0, so the result is then a 1x1 bitmap.
        int width = Math.max(1, imageView.getMeasuredWidth());
        int height = Math.max(1, imageView.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.argb(160, 0, 0, 0));
        Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR erases to transparent. The radius is a quarter of the smaller side, so a 400x300
        // view gets a circle of radius 75 centred at (200, 150).
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 4f, clear);
        return bitmap;
    }
}
