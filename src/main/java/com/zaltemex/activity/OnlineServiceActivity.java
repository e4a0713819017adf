/*
 * Inflates a layout, finds its chat-add image and registers this activity as the image's click
 * listener, but onClick's switch has no cases, so a tap on the image has no effect.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zaltemex.R;

public class OnlineServiceActivity extends BaseFragmentActivity implements View.OnClickListener {

    ImageView ivChatAdd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_info_setting);
        initViews();
        initListeners();
    }

    @Override
    protected void initViews() {

        // initListeners relies on this lookup finding the view in the inflated layout; a null here
        // makes setOnClickListener throw there.
        ivChatAdd = (ImageView) findViewById(R.id.iv_chat_add);
    }

    @Override
    protected void initListeners() {
        ivChatAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }

    }
}
