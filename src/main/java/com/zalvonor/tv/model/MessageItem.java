/*
 * Estimates the pixel height of a message row from its username and message text.
 */
package com.zalvonor.tv.model;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zalvonor.tv.R;

public class MessageItem {
    public String time;
    public String username;
    public String message;

    /**
     * Height starts at 5dp. It adds the username's measured height, at 20sp with a 15dp gap for a
     * header or 12sp with a 5dp gap otherwise. Then it adds one 12sp line for each
     * navigation_width of message width.
     */
    public int getHeight(Context ctx, boolean bHeader) {
        int itemHeight = ctx.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);

        Paint paint = new Paint();
        if(bHeader) {
            paint.setTextSize(ctx.getResources().getDimensionPixelSize(R.dimen.font_20sp));
        } else {
            paint.setTextSize(ctx.getResources().getDimensionPixelSize(R.dimen.font_12sp));
        }

        Rect bounds = new Rect();
        paint.getTextBounds(username, 0, username.length(), bounds);
        if(bHeader) {
            itemHeight += bounds.height() + ctx.getResources().getDimensionPixelOffset(R.dimen.margin_15dp);
        } else {
            itemHeight += bounds.height() + ctx.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
        }

        paint.setTextSize(ctx.getResources().getDimensionPixelSize(R.dimen.font_12sp));
        paint.getTextBounds(message, 0, message.length(), bounds);
        // Integer division counts wrapped lines: a message 450px wide with a 200px
        // navigation_width gives 450/200 + 1 = 3 lines.
        itemHeight += (bounds.width() / ctx.getResources().getDimensionPixelOffset(R.dimen.navigation_width) + 1) * (bounds.height() + ctx.getResources().getDimensionPixelOffset(R.dimen.margin_5dp));

        return itemHeight;
    }
}
