/*
 * Drawable and colour helpers: scale a bitmap drawable by a factor, and fetch colours and
 * drawables using the activity's current theme.
 */
package pl.pw.btool.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableUtils {

    /**
     * @param image drawable to scale
     * @param scale scale value (0-1)
     * @return scaled drawable
     */
    public static Drawable scaleImage(Activity activity, Drawable image, float scale) {
        if (image == null) {
            return image;
        }

        // Only bitmap drawables can be resized here; vectors and other kinds come back unchanged.
        if (!(image instanceof BitmapDrawable)) {
            return image;
        }

        Bitmap b = ((BitmapDrawable) image).getBitmap();

        // The size comes from the drawable's intrinsic size, not the bitmap's pixel size; a 48x48
        // icon at 0.5 becomes 24x24. A scale that rounds a side to 0 makes bitmap creation fail.
        int sizeX = Math.round(image.getIntrinsicWidth() * scale);
        int sizeY = Math.round(image.getIntrinsicHeight() * scale);
        // false turns off filtering, so pixels are sampled without smoothing.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);

        return new BitmapDrawable(activity.getResources(), bitmapResized);
    }

    public static int getColorById(Activity activity, int colorId) {
        return activity.getResources().getColor(colorId, activity.getTheme());
    }

    public static Drawable getImageById(Activity activity, int imageId) {
        return activity.getResources().getDrawable(imageId, activity.getTheme());
    }
}
