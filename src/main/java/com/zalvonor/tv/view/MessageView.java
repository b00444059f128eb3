/*
 * Draws a vertical list of chat messages straight onto its own canvas, with no child views, and
 * moves a highlighted row with the D-pad. Row positions are not stored. Each call sums the row
 * heights plus a margin_5dp gap, and the selected row is measured with the selected flag, so
 * changing m_iSelectedMessage moves every row below it. setMessageData only stores the list.
 * recalculateAndRedraw, or a size change, then sets the scroll limit and selects the last row.
 * After that, key presses change the selection, and selectMessage scrolls that row into view and
 * invalidates.
 */
package com.zalvonor.tv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.MessageItem;

import java.util.ArrayList;

public class MessageView extends ViewGroup {

    private final int mMessageTextColor;
    private final int mMessageLayoutMargin;
    private final int mMessageLayoutPadding;

    private final Paint mPaint;
    /**
     * Reused for every row in drawMessages, so no Rect is allocated per row on each frame.
     */
    Rect mClipRect = new Rect();

    /**
     * The view keeps the caller's list reference, so later edits to that list show after the next
     * recalculation and redraw.
     */
    private ArrayList<MessageItem> messageData = null;

    /**
     * Index of the highlighted row, or -1 until recalculateAndRedraw selects one.
     */
    private int m_iSelectedMessage;
    /**
     * Upper bound that selectMessage applies to scrollY when the selected row lies below the view.
     */
    private int mMaxVerticalScroll;

    public MessageView(Context context) {
        this(context, null);
    }

    public MessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A ViewGroup skips onDraw by default, and without this flag no message would be painted.
        this.setWillNotDraw(false);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        m_iSelectedMessage = -1;

        mMessageLayoutMargin = getResources().getDimensionPixelOffset(R.dimen.pad_2dp);
        mMessageLayoutPadding = getResources().getDimensionPixelSize(R.dimen.pad_5dp);
        // Opaque white, used for the message body text.
        mMessageTextColor = 0xFFffffff;

        // An OnKeyListener is only called while this view has focus, so D-pad input reaches
        // processKeyEvent only when the view is focused.
        setKeyListener();
    }


    /**
     * There are no children to position, because getTopFrom places the rows at draw time.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        final ArrayList<MessageItem> data = messageData;
        if ((data == null) || (data.size() <= 0))
            return;
        drawMessages(canvas);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new height changes mMaxVerticalScroll and what fits on screen, so the scroll limit and
        // selection are rebuilt.
        recalculateAndRedraw();
    }

    public boolean processKeyEvent(int keyCode, KeyEvent event) {
        // Without messages there is no row to move to.
        if(messageData == null || messageData.isEmpty())
            return false;
        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            // On the last row the key is not consumed, so the default key handling still gets it.
            if(m_iSelectedMessage == messageData.size() - 1)
                return false;

            m_iSelectedMessage ++;
            selectMessage();
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
            // On row 0 the index is clamped, but true is still returned, so UP is consumed even
            // when nothing moves.
            m_iSelectedMessage --;
            if(m_iSelectedMessage < 0)
                m_iSelectedMessage = 0;

            selectMessage();
            return true;
        }else
            return false;
    }

    public void setKeyListener() {
        this.setOnKeyListener((v, keyCode, event) -> processKeyEvent(keyCode, event));
    }

    private void selectMessage() {
        final MessageItem item = messageData.get(m_iSelectedMessage);
        final int scrollY = getScrollY();
        final int top = getTopFrom(m_iSelectedMessage);
        // The bottom uses the selected height because this row is about to be drawn as selected.
        final int bottom = top + item.getHeight(getContext(), true);

        int offset;
        final int topOffset = top - scrollY;
        final int bottomOffset = bottom - scrollY - getHeight();
        if (topOffset < 0) {
            // Need to scroll up
            offset = topOffset;
        } else if (topOffset > getHeight()) {
            // Need to scroll down, but not past the maximum scroll
            offset = scrollY + topOffset > mMaxVerticalScroll ? mMaxVerticalScroll - scrollY : topOffset;
        } else {
            // Top is on screen; scroll only if the bottom is cut off
            offset = 0;
            if (bottomOffset > 0) {
                // When the bottom is cut off, the view scrolls by the smaller of the two offsets,
                // so the top stays visible. Take top 800, scrollY 500, height 600 and a row of
                // 400: topOffset is 300 and bottomOffset is 100, so it scrolls by 100 and the row
                // ends exactly at the bottom edge.
                offset = bottomOffset < topOffset ? bottomOffset : topOffset;
            }
        }

        // Drawing reads getScrollY, so this shift moves every row and changes which rows count as
        // visible.
        scrollBy(0, offset);
        redraw();
    }

    private void drawMessages(Canvas canvas) {

        int firstView = getFirstVisibleMessagePosition();
        int lastView = getLastVisibleMessagePosition();

        // Each row is clipped to its own height, so text that is too tall cannot spill into the
        // next row. save and restore undo that clip before the next row.
        for (int i = firstView; i <= lastView; i++) {
            mClipRect.left = getScrollX();
            mClipRect.top = getTopFrom(i);
            mClipRect.right = getScrollX() + getWidth();
            mClipRect.bottom = mClipRect.top + messageData.get(i).getHeight(getContext(), (i == m_iSelectedMessage));
            canvas.save();
            canvas.clipRect(mClipRect);
            // Actually draw the message contents
            drawMessage(canvas, i);
            canvas.restore();
        }
    }

    private void drawMessage(Canvas canvas, int pos) {
        final MessageItem item  = messageData.get(pos);
        final Rect rect = new Rect();

        rect.left = getScrollX();
        rect.top = getTopFrom(pos);
        rect.right = getScrollX() + getWidth();
        rect.bottom = rect.top + messageData.get(pos).getHeight(getContext(), (pos == m_iSelectedMessage));
        int vBottom = rect.bottom;

        mPaint.setColor(pos == m_iSelectedMessage
                ? getContext().getResources().getColor(R.color.item_back_selected_color)
                : getContext().getResources().getColor(R.color.trans));
        canvas.drawRect(rect, mPaint);

        rect.left += mMessageLayoutPadding;
        rect.right -= mMessageLayoutPadding;

        // Only the username line grows on the selected row. The body text below is always drawn at
        // font_12sp.
        if(pos == m_iSelectedMessage)
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
        else
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_12sp));

        mPaint.setColor(getResources().getColor(android.R.color.holo_red_light));
        String message = "[" + item.username + "]";
        Rect bound = new Rect();
        mPaint.getTextBounds(message, 0, message.length(), bound);
        // drawText treats y as the baseline, so rect.top is moved down and then used as the
        // baseline of the username line.
        rect.top += bound.height()/2 + getResources().getDimensionPixelOffset(R.dimen.margin_7dp);
        rect.bottom = rect.top + bound.height();
        // breakText returns how many characters fit in the padded width, so the username is cut
        // off rather than wrapped.
        message = message.substring(0, mPaint.breakText(message, true, rect.right-rect.left, null));
        canvas.drawText(message,
                rect.left, rect.top, mPaint);

        message = item.message;
        mPaint.setColor(mMessageTextColor);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_12sp));
        // Each pass draws one line of the body, as much as fits the width. Each line sits
        // margin_5dp below the last, spaced by the bounds height of all the remaining text. For a
        // 50-character message where 20 fit, the first pass draws 20 and leaves 30 for the next
        // pass.
        do {
            rect.top = rect.bottom;
            mPaint.getTextBounds(message, 0, message.length(), bound);
            rect.top += getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.bottom = rect.top + bound.height();
            int sepIndex = mPaint.breakText(message, true, rect.right-rect.left, null);

            String cur = message.substring(0, sepIndex);
            if(cur.length() < message.length()) {
                // If text is left over and another line would pass the row bottom, the last three
                // characters are replaced with "..." and drawing stops.
                if (rect.bottom + bound.height() > vBottom) {
                    cur = cur.substring(0, cur.length() - 3) + "...";
                    canvas.drawText(cur,
                            rect.left, rect.top, mPaint);
                    return;
                }
            }
            canvas.drawText(cur,
                    rect.left, rect.top, mPaint);
            message = message.substring(cur.length());
        }while (message.length() > 0 && (rect.bottom + bound.height() < vBottom)) ;
    }

    private int getFirstVisibleMessagePosition() {
        final int scrollY = getScrollY();
        int pixelCount = 0;
        int pos = 0;
        // Rows are spaced by margin_5dp, as in getTopFrom.
        while (scrollY > pixelCount && pos < messageData.size()) {
            pixelCount += messageData.get(pos).getHeight(getContext(), (pos == m_iSelectedMessage)) +
                    getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            pos += 1;
        }
        // The row that ends below scrollY is still partly visible.
        return pixelCount > scrollY && pos > 0 ? pos - 1 : pos;
    }

    private int getLastVisibleMessagePosition() {
        final int scrollY = getScrollY() + getHeight();
        int pixelCount = 0;
        int pos = 0;
        // The loop stops at size - 1, so the result is always a valid index. It is the first row
        // whose top is at or below the visible bottom, which may be one row past the screen;
        // clipping handles that.
        while (scrollY > pixelCount && pos < messageData.size() - 1) {
            pixelCount += messageData.get(pos).getHeight(getContext(), (pos == m_iSelectedMessage)) +
                    getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            pos += 1;
        }
        return pos >= 0 ? pos : 0;
    }

    private void calculateMaxVerticalScroll() {
        final int itemCount = messageData.size();
        // Content length beyond the view height, up to the bottom of the last row as drawn when
        // selected. A last-row top of 900, a row of 100, a margin of 2 and a height of 600 give
        // 402. The result is 0 when everything fits.
        int height = getTopFrom(itemCount - 1) + mMessageLayoutMargin;
        // For an empty list getTopFrom(-1) gives 0, so only the margin is counted and the result
        // is 0.
        if (itemCount > 0)
            height += messageData.get(itemCount - 1).getHeight(getContext(), true);

        final int listHeight = getHeight();
        if (height < listHeight) {
            height = 0;
        } else {
            height -= listHeight;
        }

        mMaxVerticalScroll = height;
    }


    /** Get the distance from the top of the first message to the top of the message item passed as parameter*/
    private int getTopFrom(int pos) {
        int height = 0;
        for (int i = 0; i < pos; i++) {
            // Take rows of 100 and 100 with a margin of 5: pos 2 gives 210. pos 0 gives 0.
            height += messageData.get(i).getHeight(getContext(), (i == m_iSelectedMessage)) + getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
        }
        return height;
    }

    public void setMessageData(ArrayList<MessageItem> messageData) {
        // Only the reference is stored here. Nothing is recomputed until recalculateAndRedraw or a
        // size change.
        this.messageData = messageData;
    }

    public void recalculateAndRedraw() {
        if (messageData == null) {
            return;
        }
        calculateMaxVerticalScroll();
        // If we're not focused or nothing is selected, select the last message.
        if ((messageData.size() > 0) && (!hasFocus() || m_iSelectedMessage == -1)) {
            m_iSelectedMessage = messageData.size() - 1;
            selectMessage();
        }
    }

    public void redraw() {
        // invalidate schedules onDraw with the new scroll and selection. Row heights depend on the
        // selection, so a layout pass is also requested.
        invalidate();
        requestLayout();
    }
}
