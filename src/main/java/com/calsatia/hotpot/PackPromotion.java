/*
 * Serializable holder for one promotion or event, filled from JSON by PromotionFragment, which
 * leaves cache null.
 */
package com.calsatia.hotpot;

import android.graphics.Bitmap;

import java.io.Serializable;

public class PackPromotion implements Serializable {

	public String title;
	public String thumbnail;
	public int like;
	public int share;
	public String date;
	public String image;
	public int topicId;
	public String detail;
	public String related_link;
	public Bitmap cache;
}
