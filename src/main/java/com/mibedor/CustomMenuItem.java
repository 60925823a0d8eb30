/*
 * Holds one menu button's caption, its two drawable resource ids (normal and highlighted), and the
 * id that CustomMenu compares with its highlighted id to choose between them; the caption starts
 * empty and the numbers start at 0.
 */
package com.mibedor;

/**
 * One button of the CustomMenu: caption, icon, highlighted icon and id.
 */
public class CustomMenuItem {
	private String mCaption = "";
	private int mImageResourceId;
	private int mImageWithHighlightResourceId;
	private int mId;

	public String getCaption() {
		return mCaption;
	}

	public void setCaption(String caption) {
		mCaption = caption;
	}

	public int getImage() {
		return mImageResourceId;
	}

	public void setImage(int image_resource_id) {
		mImageResourceId = image_resource_id;
	}

	public int getImageWithHighlight() {
		return mImageWithHighlightResourceId;
	}

	public void setImageWithHighlight(int image_resource_id) {
		mImageWithHighlightResourceId = image_resource_id;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}
}
