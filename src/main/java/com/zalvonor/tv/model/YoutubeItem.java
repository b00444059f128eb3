/*
 * Video entry holder: number, name, stream id, icon, item text and two ImageViews.
 */
package com.zalvonor.tv.model;

import android.widget.ImageView;

public class YoutubeItem {
    public int num;
    public String name;
    public String stream_id;
    public String icon;
    public ImageView iv;
    public ImageView itrans;

    public String item;
}
