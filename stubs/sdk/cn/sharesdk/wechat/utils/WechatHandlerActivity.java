/*
 * Stand-in for ShareSDK's WechatHandlerActivity, which no package registry serves: onCreate builds
 * a message from the launching Intent's extras, delivers it to the callback the extra
 * "_wxapi_command_type" names (3 = get message, 4 = show message), then finishes.
 * Extra "_wxappextendobject_extInfo", when present, becomes a WXAppExtendObject as mediaObject.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WXMediaMessage msg = new WXMediaMessage();
        if (intent.hasExtra("_wxappextendobject_extInfo")) {
            WXAppExtendObject obj = new WXAppExtendObject();
            obj.extInfo = intent.getStringExtra("_wxappextendobject_extInfo");
            msg.mediaObject = obj;
        }
        int type = intent.getIntExtra("_wxapi_command_type", 0);
        if (type == 3) {
            onGetMessageFromWXReq(msg);
        } else if (type == 4) {
            onShowMessageFromWXReq(msg);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
