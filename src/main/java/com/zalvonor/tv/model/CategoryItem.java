/*
 * Holds a category's id, name and numeric parent id; the empty constructor leaves them unset.
 */
package com.zalvonor.tv.model;

public class CategoryItem {
	public String category_id;
	public String category_name;
	public int parent_id;

	public CategoryItem(){

	}

	public CategoryItem(String category_id, String category_name, int parent_id) {
		this.category_name = category_name;
		this.category_id = category_id;
		this.parent_id = parent_id;
	}
}
