/*
 * Process-wide settings and shared state: preference keys, cache limits, and static collections of
 * channels, EPG data, categories, favorites, reminders, recordings and on-demand items that other
 * classes fill and read. Every collection reference is final, so callers change contents in place
 * rather than replacing them, and all of it lives only as long as the process. Cache sizes are
 * fixed once, at class load, from the heap limit.
 */
package com.zalvonor.tv.utils;

import android.graphics.Bitmap;

import com.google.common.collect.Maps;
import com.squareup.picasso.Target;
import com.zalvonor.tv.model.ArrayChannelItem;
import com.zalvonor.tv.model.ArrayItemTopic;
import com.zalvonor.tv.model.ChannelItem;
import com.zalvonor.tv.model.DemandItem;
import com.zalvonor.tv.model.EpisodeItem;
import com.zalvonor.tv.model.ItemTopic;
import com.zalvonor.tv.model.LiveCategoryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.bravobit.ffmpeg.FFtask;

public class AppConstants {

    /**
     * Also names the SharedPreferences file that Utils reads and writes; it is not final, so
     * reassigning it switches which file is used.
     */
    public static String APP_NAME = "ZalvoNor";

    public static final String TAG_CHANNEL_INDEX = "ChannelIndex";
    public static final String TAG_RECORDED_MAP = "RecordedMap";
    public static final String TAG_CHANNEL_STREAM_URL = "RecordedMap";

    public static final String CLOSED_CAPTION = "ClosedCaption";

    public static final String ENLARGE = "Enlarge";

    public static final String FAVORITE_ARRAY = "FavoriteArray";
    public static final int REQUEST_LIVE_CODE = 1;
    public static final String TAG_WATCH_FROM_BEGINNING = "WatchFromBeginning";
    public static final String REMINDER_ARRAY = "ReminderArray";
    public static final String PARENTAL_LOCK = "ParentalLock";

    public static final int SEEK_OFFSET = 10000;


    public static final int RECONNECT_NEXT_TIME_OUT = 5000;
    public static final String HARD_ACCELARATION = "HWAccelaration";
    /**
     * Heap ceiling read once at class load; the memory cache below takes a quarter of it, e.g. a
     * 256 MiB heap gives a 64 MiB memory cache.
     */
    private static final int MAX_HEAP_SIZE = (int) Runtime.getRuntime().maxMemory();
    /**
     * 40 MiB, that is 41,943,040 bytes, for the downloader's disk cache built in
     * Utils.initPicasso.
     */
    public static final int MAX_DISK_CACHE_SIZE = 40 * 1024 * 1024;
    public static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;
    public static final Map<String, ChannelItem> EPG_MAP = Maps.newHashMap();
    public static final ArrayChannelItem EPGDATA = new ArrayChannelItem();
    public static final ArrayChannelItem EPG_FILTERED_DATA = new ArrayChannelItem();
    public static final ArrayChannelItem EPG_CATCH_UP_DATA = new ArrayChannelItem();
    public static final Map<String, Bitmap> CHANNEL_IMAGE_CACHE = Maps.newHashMap();
    public static final Map<String, Target> CHANNEL_IMAGE_TARGET_CACHE = Maps.newHashMap();
    public static final ArrayList<LiveCategoryInfo> CHANNEL_CATEGORY_LIST = new ArrayList<>();
    public static final ArrayList<String> FAVORITE_CHANNEL_ARRAY = new ArrayList<>();
    public static final ArrayList<ItemTopic> REMINDER_TOPIC_ARRAY = new ArrayList<>();
    /**
     * The recording maps are shared by key across callers, and entries persist for the life of the
     * process unless removed.
     */
    public static final HashMap<String, String> RECORED_MAP = new HashMap<>();
    public static final HashMap<String, FFtask> recordingTaskMap = new HashMap<>();
    public static final HashMap<String, String> recordingFileMap = new HashMap<>();


    public static final ArrayChannelItem MLBCHANNEL = new ArrayChannelItem();
    public static final ArrayChannelItem EPLCHANNEL = new ArrayChannelItem();
    public static final ArrayChannelItem NBACHANNEL = new ArrayChannelItem();
    public static final ArrayChannelItem NFLCHANNEL = new ArrayChannelItem();
    public static final ArrayChannelItem NHLCHANNEL = new ArrayChannelItem();

    public static final ArrayChannelItem PPVCHANNEL = new ArrayChannelItem();



    public static final ArrayList<DemandItem> DEMAND_ITEM_ARRAY_LIST = new ArrayList<>();
    public static final ArrayList<EpisodeItem> EPISODE_ITEM_ARRAY_LIST = new ArrayList<>();



    public static int UPDATE_TIME_DELAY = 500;
    /**
     * Null until some caller selects a catch-up item, so readers must handle null.
     */
    public static ChannelItem currentCatchUpItem = null;
    public static ArrayItemTopic currentCatchUpList = null;


}
