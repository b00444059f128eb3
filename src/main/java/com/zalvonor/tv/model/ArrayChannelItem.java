package com.zalvonor.tv.model;

import java.util.ArrayList;

/**
 * List of live channels.
 */
public class ArrayChannelItem extends ArrayList<ChannelItem> {
}
