package com.ai.ipu.mobile.common.screenshort;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.webkit.WebView;

/**
 * 截取整个WebView(含屏幕外的内容)
 */
public class WebViewScreen {

    /**
     * 把WebView的全部内容画成一张图,须在主线程调用。屏幕外的部分只有在创建任何WebView之前调用过
     * WebView.enableSlowWholeDocumentDraw()时才会画出。
     *
     * @param context 上下文
     * @param webView 要截取的WebView
     * @return 宽为WebView宽度、高为内容高度的图
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getWebViewBitmap(Context context, WebView webView) {
        // getContentHeight is in CSS pixels; the scale turns it into view pixels
        int height = Math.max(webView.getHeight(), (int) (webView.getContentHeight() * webView.getScale()));
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        webView.draw(canvas);
        return bitmap;
    }
}
