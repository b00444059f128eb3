/*
 * Picasso transformation that crops the centre square of a bitmap, scales it to CIRCLE_SIZE pixels
 * square, and paints it as an anti-aliased filled circle on a new bitmap. Each intermediate bitmap
 * is recycled once a newer one replaces it.
 */
package com.zalvonor.tv.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {
	public static final int CIRCLE_SIZE = 300, BORDER_SIZE = 2;

	@Override
	public Bitmap transform(Bitmap input) {
		int size = Math.min(input.getWidth(), input.getHeight());

		// The offsets centre the crop. For example, a 400x300 input gives size 300, x 50 and y 0.
		int x = (input.getWidth() - size) / 2;
		int y = (input.getHeight() - size) / 2;
		Bitmap squaredBitmap = Bitmap.createBitmap(input, x, y, size, size);
		if (squaredBitmap != input) {
			input.recycle();
		}

		Bitmap bitmap = Bitmap.createScaledBitmap(squaredBitmap, CIRCLE_SIZE, CIRCLE_SIZE, false);
		if (bitmap != squaredBitmap) {
			squaredBitmap.recycle();
		}

		Bitmap circleBitmap = Bitmap.createBitmap(CIRCLE_SIZE, CIRCLE_SIZE, bitmap.getConfig());
		Canvas canvas = new Canvas(circleBitmap);
		Paint paint = new Paint();
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setAntiAlias(true);

		canvas.drawCircle(CIRCLE_SIZE / 2.0f, CIRCLE_SIZE / 2.0f, CIRCLE_SIZE / 2.0f, paint);
		bitmap.recycle();
		return circleBitmap;
	}

	@Override
	public String key() {
		return "circle";
	}
}
