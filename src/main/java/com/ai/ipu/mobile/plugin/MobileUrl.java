/*
 * Opens a URL in a new IpuNewUrlActivity and returns whatever that page sends back when it closes.
 * openUrl maps the JavaScript arguments (URL, title, extra buttons, colours, hide flag) onto
 * intent extras and starts the activity with request code 500. closeUrl, called from inside such a
 * page, passes its result to the hosting activity. onActivityResult then delivers the returned
 * "result" extra, or null, to the caller's callback.
 */
package com.ai.ipu.mobile.plugin;

import android.content.Intent;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.ui.activity.IpuNewUrlActivity;
import com.ai.ipu.mobile.ui.activity.IpuUrlActivity;

import java.net.URLDecoder;

import org.json.JSONArray;

public class MobileUrl extends Plugin {
    private final int REQUEST_CODE_OPEN_URL = 500;

    public MobileUrl(IIpuMobile ipumobile) {
        super(ipumobile);
    }

    public void openUrl(JSONArray param) throws Exception {
        String url = param.getString(0);
        String title = param.optString(1);
        JSONArray moreButtons = param.optJSONArray(2);
        JSONArray arrayStyles = param.optJSONArray(3);
        // The argument means "hide", so it is inverted before being passed on as isShowTopBar.
        boolean isHideTopBar = param.optBoolean(4, false);

        openUrl(url, !isHideTopBar, title, moreButtons, arrayStyles);
    }

    /**
     * 在新页面中打开url
     *
     * @param url 地址
     * @param isShowTopBar 是否显示顶部栏
     * @param title 标题
     * @param moreButtons 更多按钮
     * @param arrayStyles 样式:顶部栏背景色、文字颜色
     * @throws Exception
     */
    private void openUrl(String url, boolean isShowTopBar, String title, JSONArray moreButtons, JSONArray arrayStyles) throws Exception {

        String[] styleNames = {"topbarbg", "textcolor"};
        // Decodes the percent-encoded URL once, so "a%20b" becomes "a b" and "+" becomes a space.
        // The one-argument form uses the platform default charset.
        url = URLDecoder.decode(url);

        Intent intent = new Intent();
        intent.putExtra("url", url); // 发送地址
        // The extra is only added when the bar should be hidden; otherwise it is left out.
        if (!isShowTopBar) {
            intent.putExtra("isShowTopBar", isShowTopBar);
        }
        if (!isNull(title)) {
            intent.putExtra("title", title);
        }
        if (arrayStyles != null) {
            // Style entries map by position onto styleNames: index 0 is the top bar background and
            // index 1 the text colour. Further entries are ignored, and entries that isNull
            // reports as null are sent as "".
            for (int i = 0; i < arrayStyles.length(); i++) {
                if (i < styleNames.length) {
                    intent.putExtra(styleNames[i], isNull(arrayStyles.getString(i)) ? "" : arrayStyles.getString(i));
                }
            }
        }
        if (moreButtons != null) {
            intent.putExtra("moreButtons", moreButtons.toString());
        }
        // The target is named by string, so this intent always starts IpuNewUrlActivity, whichever
        // activity is hosting the plugin.
        intent.setClassName(context, "com.ai.ipu.mobile.ui.activity.IpuNewUrlActivity"); // 发送哪个activity
        startActivityForResult(intent, REQUEST_CODE_OPEN_URL);
    }

    /**
     * 关闭当前Url页面, 结果回传给打开它的页面
     *
     * @param param 回传数据内容
     */
    public void closeUrl(JSONArray param) throws Exception {
        // A JSON null at index 0 becomes a Java null rather than the text "null".
        String result = param.isNull(0) ? null : param.getString(0);
        // Only the two URL activity types can close themselves this way; from any other activity
        // the call does nothing.
        if (context instanceof IpuNewUrlActivity) {
            ((IpuNewUrlActivity) context).closeUrl(result);
        } else if (context instanceof IpuUrlActivity) {
            ((IpuUrlActivity) context).closeUrl(result);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes are left to the base class call above.
        if (requestCode == REQUEST_CODE_OPEN_URL) {
            String resultData = null;
            if (intent != null) {
                resultData = intent.getStringExtra("result");
            }
            // A page that returns no intent still triggers the callback, with null.
            callback(resultData);
        }
    }
}
