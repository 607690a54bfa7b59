package ch.obdero.rateapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Captures a view as it is drawn on screen.
 */
public class Screenshot {
    /**
     * Draws the view into a Bitmap of the view's size.
     */
    public static Bitmap takescreenshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
