/*
 * Holds one banner: the bitmap ImageLoopAdapter shows, the link it opens on tap, and the title it
 * passes on or matches to pick a special page.
 */
package com.zaltemex.widget.AutoLoopSwitch;

import android.graphics.Bitmap;

public class BannerItem {
	
	private Bitmap image;
	
	private String url;
	
	private String title;
	
	public Bitmap getImage(){
		return image;
	}
	
	public void setImage(Bitmap bitmap){
		this.image = bitmap;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
