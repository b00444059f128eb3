/*
 * List of ItemTopic entries that compares itself with another list position by position, and
 * checks whether any entry shares a start or end time with a given topic.
 */
package com.zalvonor.tv.model;

import java.util.ArrayList;

public class ArrayItemTopic extends ArrayList<ItemTopic> {
	public boolean IsSameWith(ArrayItemTopic arrItemTopic){
		if(this.size() != arrItemTopic.size())
			return false;

		for(int i=0; i<this.size(); i++){
			if(this.get(i).IsSameWith(arrItemTopic.get(i))==false)
				return false;
		}

		return true;
	}

	/**
	 * An equal start or an equal end is enough for a match.
	 */
	public boolean hasSameTimeRange(ItemTopic item) {
		for(int i=0; i<this.size(); i++){
			ItemTopic current = this.get(i);
			if (current.m_dateTopicStart.equals(item.m_dateTopicStart) ||
				current.m_dateTopicEnd.equals(item.m_dateTopicEnd)) {
				return true;
			}
		}

		return false;
	}
}
