/*
 * Setting entry: label, image view, visibility defaulting to true, and package-private index and
 * flag.
 */
package com.zalvonor.tv.model;

import android.widget.ImageView;

public class SettingItem {
    public String label;
    public boolean visible = true;
    public ImageView img_title;
    int index, flag;

}
