/*
 * Supplies BannerItem pages to the looping pager. Each getPageView call builds a new full-size
 * ImageView that stretches the item's bitmap and opens WebActivity when tapped. createDefaultView
 * returns null and updateView is empty.
 */
package com.zaltemex.widget.AutoLoopSwitch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltemex.activity.BaseFragmentActivity;
import com.zaltemex.activity.WebActivity;
import com.zaltemex.util.ToastUtils;

import java.util.List;

public class ImageLoopAdapter extends LoopPagerAdapter {

	private BaseFragmentActivity activity;
	private List<BannerItem> items;

	public ImageLoopAdapter(){}
	public ImageLoopAdapter(BaseFragmentActivity context, List<BannerItem> items){
		this.activity = context;
		this.items = items;
	}
	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public View createDefaultView() {
		return null;
	}

	@Override
	public void updateView(View convertView, int position) {}

	@Override
	public View getPageView(int position) {
		ImageView view = new ImageView(activity);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// getItem returns null outside 0 to getItemCount()-1, and instantiateItem passes an index
		// that is already reduced into that range.
		final BannerItem item = (BannerItem) getItem(position);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setImageBitmap(item.getImage());
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A title equal to this fixed string opens a fixed activity page that carries the
				// user id, and does so only when the app holds a user token; without a token a
				// toast asks the user to log in.
				if (item.getTitle().equals("王者活动APP")) {
					if(activity.app.hasUserToken()) {
						Intent intent = new Intent(activity,WebActivity.class);
						intent.putExtra("url", "http://www.lendingsite.example/huodong/glory.html?uid="+ activity.app.getDataManager().getUserId());
						intent.putExtra("title", "年终-王者争霸");
						activity.startActivity(intent);
					}else {
						ToastUtils.showToast("登录后才能参加此活动");
					}
					
				}else {
					// Any other item opens its own url under its own title, and a null or empty
					// url makes the tap do nothing.
					if (!TextUtils.isEmpty(item.getUrl())) {
		                Intent intent = new Intent(activity,WebActivity.class);
		                intent.putExtra("url", item.getUrl());
		                intent.putExtra("title", item.getTitle());
		                activity.startActivity(intent);
		            }
				}
			}
		});
		return view;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing, and so does every position while
		// the list is null.
		return position >= 0 && position < getItemCount() ? items.get(position) : null;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}
}
