/*
 * Plain holder for one episode's text fields plus an ImageView slot; it has no behaviour.
 */
package com.zalvonor.tv.model;

import android.widget.ImageView;

public class EpisodeItem {
    public String id;
    public String episode_num;
    public String title;
    public String container_extension ;
    public String movie_image ;
    public String plot;
    public String releasedate;
    public ImageView itrans;

}
