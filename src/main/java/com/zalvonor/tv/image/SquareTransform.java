/*
 * Picasso transformation that shrinks a bitmap to at most SQUARE_WIDTH pixels wide, keeping its
 * aspect ratio. It then strokes a black rectangle inset by BORDER_SIZE on a mutable ARGB_8888
 * copy.
 */
package com.zalvonor.tv.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class SquareTransform implements Transformation {
    public static int SQUARE_WIDTH = 800;
    public static final int BORDER_SIZE = 2;

    @Override
    public Bitmap transform(Bitmap input) {
        // Never upscales. A 1600x900 input gives width 800 and height 800 * 0.5625 = 450, while a
        // 400x300 input stays 400x300.
        int width = Math.min(input.getWidth(), SQUARE_WIDTH);
        int height = (int) (width * ((double) input.getHeight() / (double) input.getWidth()));

        Bitmap bitmap = Bitmap.createScaledBitmap(input, width, height, false);
        if (bitmap != input) {
            input.recycle();
        }

        // Canvas drawing needs a mutable bitmap, so the scaled bitmap is copied and then recycled.
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();

        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        canvas.drawRect(BORDER_SIZE, BORDER_SIZE, width - BORDER_SIZE, height - BORDER_SIZE, paint);

        return mutableBitmap;
    }

    @Override
    public String key() {
        return "square";
    }
}
