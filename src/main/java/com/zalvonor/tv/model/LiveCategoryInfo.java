/*
 * Holds a live category's id, name and parent id as strings.
 */
package com.zalvonor.tv.model;

public class LiveCategoryInfo {
	public String m_sCategroyID;
	public String m_sCategroyName;
	public String m_sParentCategroyID;
}
