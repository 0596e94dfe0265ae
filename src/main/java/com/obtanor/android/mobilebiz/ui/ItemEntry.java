/*
 * A selectable labelled entry whose equality depends only on its id.
 */
package com.obtanor.android.mobilebiz.ui;

class ItemEntry {
	int id;
	String label;
	boolean selected;

	@Override
	public boolean equals(Object obj) {
		ItemEntry that = (ItemEntry) obj;
		return (that.id == this.id);
	}
}
