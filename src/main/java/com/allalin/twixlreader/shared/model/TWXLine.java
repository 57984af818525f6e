package com.allalin.twixlreader.shared.model;

import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;

import java.util.ArrayList;

/**
 * A Line represents a collection of items on a line
 * <p/>
 * An item can be a Collection or it can be an Article.
 */
public final class TWXLine {

	/**
	 * Array of collections or articles
	 */
	private ArrayList<TWXContentItemPojo> items;

	/**
	 * Get the items in this line
	 *
	 * @return items ArrayList
	 */
	public ArrayList<TWXContentItemPojo> getItems() {
		// Returns the stored list itself, or null if setItems was never called.
		return this.items;
	}

	/**
	 * Set items in this line, if any
	 *
	 * @param items ArrayList
	 */
	public void setItems (ArrayList<TWXContentItemPojo> items) {
		// Keeps the caller's list by reference; later changes to it show here.
		this.items = items;
	}


}
