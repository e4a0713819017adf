/*
 * Stand-in for the WeChat app-extend media object bundled with ShareSDK's WeChat module, which no
 * package registry serves: only the field the app reads.
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {

    public String extInfo;
}
