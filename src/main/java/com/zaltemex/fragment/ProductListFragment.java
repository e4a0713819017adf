/*
 * Shows the product page: a header of six shortcut layouts above an expandable list of bids. Data
 * loads each time the fragment is shown through onHiddenChanged. loadData checks the network,
 * switches the error view to loading and posts the request. showProducts parses borrowList into
 * the reused newestGroup, stages it in groups, and on the UI thread copies groups into
 * displayedGroups, the list the adapter was built on, then expands every group. Child clicks open
 * BidInfoActivity with the bid id, and the header shortcuts open filtered bid lists or login-gated
 * screens.
 */
package com.zaltemex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.activity.BidInfoActivity;
import com.zaltemex.activity.BidListActivity;
import com.zaltemex.activity.InviteActivity;
import com.zaltemex.activity.LoginActivity;
import com.zaltemex.activity.ServiceOnlineAppointActivity;
import com.zaltemex.adapter.BidExpandableAdapter;
import com.zaltemex.model.BidItem;
import com.zaltemex.model.Survey;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;
import com.zaltemex.widget.StrechCoverListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品列表
 */
public class ProductListFragment extends BaseFragment implements View.OnClickListener{

    /**
     * The adapter was constructed over this list, so it is only changed in place with clear and
     * addAll on the UI thread. groups is the staging list that showProducts fills first.
     */
    List<Survey> displayedGroups;   //显示的列表
    List<Survey> groups;
    StrechCoverListView listView;
    BidExpandableAdapter adapter;    //适配器
    /**
     * This object is reused across loads. Its bids are cleared instead of creating a new
     * group.
     */
    Survey newestGroup;

    private LinearLayout guangfuLayout;
    private LinearLayout jingzhibiaoLayout;
    private LinearLayout youzhisanbiaoLayout;
    private LinearLayout zhaiquanzhuanrangLayout;
    private LinearLayout onlineServiceLayout;
    private LinearLayout inviteFriendLayout;

    private boolean loaded = true;
    /**
     * loadData posts this endpoint without overriding getParams, so the request carries no
     * parameters.
     */
    String borrowUrl = "https://www.lending-platform.example/android/borrow/index.html";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_product_page,container,false);
        initViews(view);
        initListeners();

        return view;
    }

    @Override
    protected void initViews(View view) {

        this.displayedGroups = new ArrayList<Survey>();
        this.groups = new ArrayList<Survey>();
        errorView = (ErrorView) view.findViewById(R.id.error_view);
        listView = (StrechCoverListView) view.findViewById(R.id.lv_strech_cover);

        // The adapter takes displayedGroups itself, so any later update has to mutate that same
        // list for notifyDataSetChanged to show it.
        adapter = new BidExpandableAdapter(activity,displayedGroups);

        headerView = (ActivityHeaderView)view.findViewById(R.id.headview_title);
        headerView.hideLeftItems();

        View head = LayoutInflater.from(activity).inflate(R.layout.layout_product_head,null);
        guangfuLayout = (LinearLayout)head.findViewById(R.id.ll_guangfu);
        jingzhibiaoLayout = (LinearLayout)head.findViewById(R.id.ll_jingzhibiao);
        youzhisanbiaoLayout = (LinearLayout)head.findViewById(R.id.ll_youzhisanbiao);
        zhaiquanzhuanrangLayout = (LinearLayout)head.findViewById(R.id.ll_zhaiquanzhuanrang);
        onlineServiceLayout = (LinearLayout)head.findViewById(R.id.ll_online_service); //在线预约
        inviteFriendLayout = (LinearLayout)head.findViewById(R.id.ll_invite_friend);

        // The header is added before setAdapter, which ListView required on older Android
        // versions.
        listView.addHeaderView(head);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {

        guangfuLayout.setOnClickListener(this);
        jingzhibiaoLayout.setOnClickListener(this);
        youzhisanbiaoLayout.setOnClickListener(this);
        zhaiquanzhuanrangLayout.setOnClickListener(this);
        onlineServiceLayout.setOnClickListener(this);
        inviteFriendLayout.setOnClickListener(this);

        //二级列表点击监听
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {

                Bundle data = new Bundle();
                // i is the group index and i1 the child index, both read from displayedGroups.
                data.putString("bid_id", displayedGroups.get(i).bids.get(i1).id);
                activity.openActivity(data, BidInfoActivity.class);

                // Returning false reports the click as not handled.
                return false;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Loading runs on every hidden-to-shown change, so showing the fragment again refetches
        // the list.
        if (!hidden)
            loadData();
    }

    public void loadData() {
        // A network type of 0 gets the no-network view and returns before any request is made.
        if (NetworkUtils.getNetworkType(activity) == 0) {
            listView.setVisibility(View.GONE);

            errorView.setMode(ErrorView.Mode.MODE_NO_NETWORK);
            return;
        } else {

            // The list is hidden in both branches, and only a successful showProducts makes it
            // visible again.
            listView.setVisibility(View.GONE);
            errorView.setMode(ErrorView.Mode.MODE_LOADING);

        }

        stringRequest = new StringRequest(Request.Method.POST, borrowUrl,  new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                    handleResponse(s);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt gives 0 for a missing key and also for a string such as "00", so both
                    // count as success. Any nonzero code leaves the loading view in place, because
                    // no branch handles it.
                    int rescode = json.optInt("resultCode");
                    if (rescode == 0) {
                        showProducts(json);
                    }
                } catch (JSONException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            listView.setVisibility(View.GONE);
                            errorView.setMode(ErrorView.Mode.MODE_ERROR);
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listView.setVisibility(View.GONE);
                        errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
                    }
                });
            }
        });

        requestQueue.add(stringRequest);
    }

    private void showProducts(JSONObject json) {
        try {

            // A missing borrowList gives null here. jsonList.length() then throws, and the catch
            // below shows no-data.
            JSONArray jsonList = json.optJSONArray("borrowList");

            // The group object is reused, so the adapter's existing group reference gets the new
            // bids instead of a new object.
            if (newestGroup == null) {
                newestGroup = new Survey();
            } else {
                newestGroup.clearBids();
            }

            // After a full parse, groups holds only newestGroup. If parsing fails partway, groups
            // stays empty.
            groups.clear();

            newestGroup.setTitle(getString(R.string.newest_high_quality_product));
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject jsonBid = jsonList.optJSONObject(i);
                BidItem item = new BidItem();
                item.name = jsonBid.optString("name");
                item.id = jsonBid.optString("id");
                item.status = jsonBid.optString("status");
                // The shown rate is the base rate without the bonus.
                // For example, apr 12 and bonus_apr 2 give "10", and apr 12.5 gives "10.5".
                item.apr = AppUtils.formatRate(jsonBid.optDouble("apr", 0) - jsonBid.optDouble("bonus_apr", 0));
                item.isDay = jsonBid.optString("isday");
                item.timeLimit = jsonBid.optString("time_limit");
                item.timeLimitDay = jsonBid.optString("time_limit_day");
                item.account = jsonBid.optDouble("account");

                item.verifyTime = jsonBid.optLong("verify_time");
                item.validTime = jsonBid.optLong("valid_time");

                item.soldAccount = jsonBid.optDouble("account_yes");
                item.bonusApr = jsonBid.optString("bonus_apr");
                item.pwd = jsonBid.optString("pwd");

                item.noteLeft = jsonBid.optString("note_left");
                item.noteRight = jsonBid.optString("note_right");

                // An account of 0 forces progress to 0 instead of dividing by zero. For example,
                // 2500 sold of 10000 gives 25.0.
                if (jsonBid.optDouble("account") == 0) {
                    item.progress = 0;
                } else
                    item.progress = item.soldAccount / item.account * 100;
                newestGroup.addBid(item);
            }

            groups.add(newestGroup);

            // The copy into displayedGroups happens on the UI thread, so the adapter's list only
            // changes where it is drawn. Expanding each group shows its bids without a tap.
            activity.runOnUiThread(new Runnable() {

                public void run() {

                    displayedGroups.clear();
                    displayedGroups.addAll(groups);
                    adapter.notifyDataSetChanged();

                    for(int i=0;i<displayedGroups.size();i++){
                        listView.expandGroup(i);
                    }

                    listView.setVisibility(View.VISIBLE);
                    errorView.setMode(ErrorView.Mode.MODE_NORMAL);
                }

            });
        } catch (Exception e) {
            // Failure still copies whatever groups holds, which may be empty after the clear, then
            // hides the list with the no-data view.
            activity.runOnUiThread(new Runnable() {

                public void run() {

                    displayedGroups.clear();
                    displayedGroups.addAll(groups);
                    adapter.notifyDataSetChanged();
                    for(int i=0;i<displayedGroups.size();i++){
                        listView.expandGroup(i);
                    }

                    listView.setVisibility(View.GONE);
                    errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
                }

            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only online service and invite require a token. The four product shortcuts open
        // BidListActivity with type_from 120, 104, 106 or 4 and no login check.
        switch(v.getId()){
            case R.id.ll_online_service://在线预约
                if (!app.hasUserToken()) {
                    activity.openActivity(LoginActivity.class);
                } else {
                    activity.openActivity(ServiceOnlineAppointActivity.class);
                }
                break;
            case R.id.ll_invite_friend://邀请好友
                if (!app.hasUserToken()) {
                    activity.openActivity(LoginActivity.class);
                } else {
                    activity.openActivity(InviteActivity.class);
                }
                break;
            case R.id.ll_guangfu: {// 光伏
                Bundle data = new Bundle();
                data.putInt("type_from", 120);
                activity.openActivity(data, BidListActivity.class);
                break;
            }
            case R.id.ll_jingzhibiao: {// 净值标
                Bundle data = new Bundle();
                data.putInt("type_from", 104);
                activity.openActivity(data, BidListActivity.class);
                break;
            }
            case R.id.ll_youzhisanbiao: {// 优质散标
                Bundle data = new Bundle();
                data.putInt("type_from", 106);
                activity.openActivity(data, BidListActivity.class);
                break;
            }
            case R.id.ll_zhaiquanzhuanrang: {// 债权转让
                Bundle data = new Bundle();
                data.putInt("type_from", 4);
                activity.openActivity(data, BidListActivity.class);
                break;
            }
        }
    }
}
