/*
 * Holds one channel's string fields and its list of schedule topics. The copy constructor gives
 * the copy its own topic objects. IsSameWith compares every field and then the topics, and
 * getCurrentTopicIndex finds the topic airing at Utils.CurrentTime().
 */
package com.zalvonor.tv.model;

import com.zalvonor.tv.utils.Utils;

import java.util.Date;

public class ChannelItem {
	public String m_sTvNum;
	public String m_sTvName;
	public String m_sStreamType;
	public String m_sStreamID;
	public String m_sStreamIcon;
	public String m_sEPGChannelID;
	public String m_sAdded;
	public String m_sCategory_ID;
	public String m_sCustomSID;
	public String m_sTVArchive;
	public String m_sDirectSource;
	public String m_sTVArchiveDuration;
	
	public ArrayItemTopic m_arrItemTopic;
	
	public ChannelItem() {
		m_arrItemTopic = new ArrayItemTopic();		
	}
	
	/**
	 * Strings can be shared since they are immutable; topics are copied one by one through
	 * ItemTopic's copy constructor, so editing the copy's topics leaves the source untouched.
	 */
	public ChannelItem(ChannelItem chanelItem){
		m_sTvNum = chanelItem.m_sTvNum;
		m_sTvName = chanelItem.m_sTvName;
		m_sStreamType = chanelItem.m_sStreamType;
		m_sStreamID = chanelItem.m_sStreamID;
		m_sStreamIcon = chanelItem.m_sStreamIcon;
		m_sEPGChannelID = chanelItem.m_sEPGChannelID;
		m_sAdded = chanelItem.m_sAdded;
		m_sCategory_ID = chanelItem.m_sCategory_ID;
		m_sCustomSID = chanelItem.m_sCustomSID;
		m_sTVArchive = chanelItem.m_sTVArchive;
		m_sDirectSource = chanelItem.m_sDirectSource;
		m_sTVArchiveDuration = chanelItem.m_sTVArchiveDuration;

		m_arrItemTopic = new ArrayItemTopic();		
		for(ItemTopic ti : chanelItem.m_arrItemTopic){
			ItemTopic iti = new ItemTopic(ti);
			m_arrItemTopic.add(iti);
		}		
	}
	
	/**
	 * Each field is compared with equals on this item's value, so this item needs every field set;
	 * the topic lists must match in length and order.
	 */
	public boolean IsSameWith(ChannelItem chanelItem){
		if(m_sTvNum.equals(chanelItem.m_sTvNum)==false)
			return false;

		if(m_sTvName.equals(chanelItem.m_sTvName)==false)
			return false;
		
		if(m_sStreamType.equals(chanelItem.m_sStreamType)==false)
			return false;
		
		if(m_sStreamID.equals(chanelItem.m_sStreamID)==false)
			return false;
		
		if(m_sStreamIcon.equals(chanelItem.m_sStreamIcon)==false)
			return false;
		
		if(m_sEPGChannelID.equals(chanelItem.m_sEPGChannelID)==false)
			return false;
		
		if(m_sAdded.equals(chanelItem.m_sAdded)==false)
			return false;
		
		if(m_sCategory_ID.equals(chanelItem.m_sCategory_ID)==false)
			return false;
		
		if(m_sCustomSID.equals(chanelItem.m_sCustomSID)==false)
			return false;
		
		if(m_sTVArchive.equals(chanelItem.m_sTVArchive)==false)
			return false;
		
		if(m_sDirectSource.equals(chanelItem.m_sDirectSource)==false)
			return false;
		
		if(m_sTVArchiveDuration.equals(chanelItem.m_sTVArchiveDuration)==false)
			return false;
		
		if(m_arrItemTopic.IsSameWith(chanelItem.m_arrItemTopic)==false)
			return false;
		
		return true;
	}

	/**
	 * Returns -1 when there are no topics. Otherwise it returns the first topic that starts before
	 * now and ends after now, skipping any with a missing date, or 0 when none qualifies. Example:
	 * topics 8-9, 9-10, 10-11 at 9:30 give 1; at 12:00 the loop ends with i equal to the size 3,
	 * so 0.
	 */
	public int getCurrentTopicIndex(){
		if(m_arrItemTopic.size() == 0)
			return -1;

		Date current = Utils.CurrentTime();
		int i = 0;

		for(final ItemTopic sTopic : m_arrItemTopic){
			if(sTopic.m_dateTopicStart != null && sTopic.m_dateTopicEnd != null) {
				if(sTopic.m_dateTopicStart.before(current) && sTopic.m_dateTopicEnd.after(current)) {
					break;
				}
			}
			i++;
		}

		if (i != m_arrItemTopic.size()) {
			return i;
		}
		return 0;
	}
}
