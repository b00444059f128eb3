/*
 * Series entry holder: its text fields, ratings included, stay strings, alongside an int num and
 * two attached ImageViews.
 */
package com.zalvonor.tv.model;

import android.widget.ImageView;

public class SeriesItem {
    public String name, category_id, stream_type,
            series_id, cover, direct_source,
            added, rating, rating_5based, custom_sid, container_extension, item;
    public int num;
    public ImageView iv;
    public ImageView itrans;
}
