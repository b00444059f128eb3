/*
 * Push message text fields plus a height, which the three-argument constructor sets to 130 and the
 * empty one leaves at 0.
 */
package com.zalvonor.tv.model;

public class PushItem {
    public String push_title, push_content, push_update;

    public int height;

    public PushItem() {

    }


    public PushItem(String push_title, String push_content, String push_update) {
        this.push_title = push_title;
        this.push_content = push_content;
        this.push_update = push_update;
        this.height = 130;
    }
}
