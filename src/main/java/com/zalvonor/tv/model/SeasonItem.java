/*
 * Plain holder for one season's details, all kept as strings, even counts and numbers, plus an
 * attached ImageView.
 */
package com.zalvonor.tv.model;

import android.widget.ImageView;

public class SeasonItem {
    public String id;
    public String name;
    public String air_date;
    public String episode_count;
    public String overview;
    public String season_number;
    public String cover;
    public String cover_big;
    public ImageView itrans;


}
