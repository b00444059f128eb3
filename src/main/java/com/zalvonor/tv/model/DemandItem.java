/*
 * Plain field holder for one listed video: its number, name, stream, rating, category and source
 * strings, plus two ImageView slots kept alongside the data.
 */
package com.zalvonor.tv.model;

import android.widget.ImageView;

public class DemandItem {
    public int num;
    public String name;
    public String stream_type;
    public String stream_id;
    public String stream_icon;
    public String rating;
    public String rating_5based;
    public String added;
    public String category_id;
    public String container_extension;
    public String custom_sid;
    public String direct_source;
    public ImageView iv;
    public String item;
    public ImageView itrans;
}
