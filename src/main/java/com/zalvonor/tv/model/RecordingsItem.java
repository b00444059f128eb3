/*
 * Plain holder for a recording's thumbnail URL, video URL, name and key.
 */
package com.zalvonor.tv.model;

public class RecordingsItem {

    public String recordingThumbUrl;
    public String recordingVideoUrl, recordingVideoName;
    public String recordingKey;
}
