/*
 * Stand-in for the WeChat message class bundled with ShareSDK's WeChat module, which no package
 * registry serves: only the field the app reads.
 */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {

    public Object mediaObject;
}
