/*
 * One schedule entry made of text fields, start and end Dates and a selection flag. Copies get
 * their own Date objects, and IsSameWith compares only fields set on both sides. isCurrent tests
 * the current time against the two dates.
 */
package com.zalvonor.tv.model;

import java.util.Date;

public class ItemTopic {
	
	public String m_sChannelNumber; 
	
	public String m_sID;
	public String m_sEpgID;
	public String m_sTitle;
	public String m_sLang;
	public String m_sStart;
	public String m_sEnd;
	public String m_sDescription;
	public String m_sChannelID;
	public String m_sUrl;
		
	public Date m_dateTopicStart;
	public Date m_dateTopicEnd;
	
	public boolean m_bIsSelected;
	
	/**
	 * Both dates start as the creation time, so they are non-null until replaced.
	 */
	public ItemTopic(){
		m_sTitle = "";
		m_sDescription = "";
		m_dateTopicStart = new Date();
		m_dateTopicEnd = new Date();
		m_bIsSelected = false;
	}
	
	public ItemTopic(ItemTopic itemTopic){
		m_sChannelNumber = itemTopic.m_sChannelNumber;
		m_sID = itemTopic.m_sID;
		m_sEpgID = itemTopic.m_sEpgID;
		m_sTitle = itemTopic.m_sTitle;
		m_sLang = itemTopic.m_sLang;
		m_sStart = itemTopic.m_sStart;
		m_sEnd = itemTopic.m_sEnd;
		m_sDescription = itemTopic.m_sDescription;
		m_sChannelID = itemTopic.m_sChannelID;
		m_sUrl = itemTopic.m_sUrl;
		// Date is mutable, so new Date objects are made; a null date stays null.
		m_dateTopicStart = itemTopic.m_dateTopicStart == null ? null :
				new Date(itemTopic.m_dateTopicStart.getTime());
		m_dateTopicEnd = itemTopic.m_dateTopicEnd != null ? new Date(itemTopic.m_dateTopicEnd.getTime()):null;
		m_bIsSelected = itemTopic.m_bIsSelected;
	}
	
	/**
	 * A field that is null on either side is not compared and counts as matching; for example, a
	 * title "News" against a null title passes. Only two non-null values that differ give false.
	 */
	public boolean IsSameWith(ItemTopic itemTopic){
		if(m_sChannelNumber != null && itemTopic.m_sChannelNumber != null) {
			if (m_sChannelNumber.equals(itemTopic.m_sChannelNumber) == false)
				return false;
		}

		if(m_sID != null && itemTopic.m_sID != null) {
			if (m_sID.equals(itemTopic.m_sID) == false)
				return false;
		}

		if(m_sEpgID != null && itemTopic.m_sEpgID != null) {
			if (m_sEpgID.equals(itemTopic.m_sEpgID) == false)
				return false;
		}

		if(m_sTitle != null && itemTopic.m_sTitle != null) {
			if (m_sTitle.equals(itemTopic.m_sTitle) == false)
				return false;
		}

		if(m_sLang != null && itemTopic.m_sLang != null) {
			if (m_sLang.equals(itemTopic.m_sLang) == false)
				return false;
		}

		if(m_sStart != null && itemTopic.m_sStart != null) {
			if (m_sStart.equals(itemTopic.m_sStart) == false)
				return false;
		}

		if(m_sEnd != null && itemTopic.m_sEnd != null) {
			if (m_sEnd.equals(itemTopic.m_sEnd) == false)
				return false;
		}

		if(m_sDescription!= null && itemTopic.m_sDescription != null) {
			if (m_sDescription.equals(itemTopic.m_sDescription) == false)
				return false;
		}

		if(m_sChannelID!= null && itemTopic.m_sChannelID!= null) {
			if (m_sChannelID.equals(itemTopic.m_sChannelID) == false)
				return false;
		}

		if(m_sUrl!= null && itemTopic.m_sUrl!= null) {
			if (m_sUrl.equals(itemTopic.m_sUrl) == false)
				return false;
		}

		if(m_dateTopicStart!= null && itemTopic.m_dateTopicStart!= null) {
			if (m_dateTopicStart.equals(itemTopic.m_dateTopicStart) == false)
				return false;
		}

		if(m_dateTopicEnd!= null && itemTopic.m_dateTopicEnd!= null) {
			if (m_dateTopicEnd.equals(itemTopic.m_dateTopicEnd) == false)
				return false;
		}

		return true;
	}

	/**
	 * Both ends are inclusive, unlike ChannelItem.getCurrentTopicIndex, which uses strict before
	 * and after; both dates must be non-null.
	 */
	public boolean isCurrent() {
		long current = System.currentTimeMillis();

		return (current >= m_dateTopicStart.getTime() && current <= m_dateTopicEnd.getTime());
	}
}
