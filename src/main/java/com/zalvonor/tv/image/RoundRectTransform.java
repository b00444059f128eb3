/*
 * A Picasso transformation that redraws a loaded image at its own size with corners rounded by
 * CORNER_RADIUS pixels. key() gives Picasso a name for caching the result.
 */
package com.zalvonor.tv.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundRectTransform implements Transformation {
	public static final int CORNER_RADIUS = 12;

	@Override
	public Bitmap transform(Bitmap input) {
		Bitmap roundBitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundBitmap);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		paint.setAntiAlias(true);

		// Same size as the input; only the corners outside the rounded rectangle stay transparent.
		canvas.drawRoundRect(new RectF(0, 0, input.getWidth(), input.getHeight()), CORNER_RADIUS, CORNER_RADIUS, paint);
		// Picasso expects a transformation that returns a new bitmap to recycle the input, so the
		// input must not be used after this line.
		input.recycle();
		return roundBitmap;
	}

	@Override
	public String key() {
		return "round_rect";
	}
}
