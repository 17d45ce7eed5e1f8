/*
 * Resolves image URLs to local files through GlideUtil, and can also clear that cache or copy an
 * image into the picture directory. The single-URL, clear and save calls each run in an AsyncTask
 * and answer through the plugin callback. The batch call runs each URL on a static pool of five
 * threads and reports every result as an 'ipuImgDownload' JavaScript event instead. A FIFO queue
 * pairs each call with its callback name; the batch call and error both drop the newest name so
 * later calls are not answered with it.
 */
package com.ai.ipu.mobile.plugin;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.string.EscapeUnescape;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.util.DirectionUtil;
import com.ai.ipu.mobile.utils.GlideUtil;
import com.ailk.common.data.impl.DataMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class ImageCache extends Plugin {
    /**
     * 函数回调
     */
    private LinkedList<String> callbacks = new LinkedList<String>();

    /**
     * Static, so all ImageCache instances share one pool of THREAD_POOL_SIZE threads, created on
     * first use.
     */
    private static ExecutorService threadPool = null;
    private static final int THREAD_POOL_SIZE = 5;

    /**
     * Double-checked locking. The unsynchronized first test skips the lock once the pool exists.
     * The second test, inside the lock, stops two threads that both saw null from creating two
     * pools.
     */
    private static ExecutorService getThreadPool() {
        if (threadPool == null) {
            synchronized (ImageCache.class) {
                if (threadPool == null) {
                    threadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
                }
            }
        }
        return threadPool;
    }

    public ImageCache(IIpuMobile ipumobile) {
        super(ipumobile);
    }

    /**
     * 设置回调函数
     *
     * @param callback 回调函数名称
     */
    public void setCallback(String callback) {
        callbacks.add(callback);
    }

    /**
     * 获取一个调用对应的回调函数
     *
     * @return 回调函数名称
     */
    protected String getCallback() {
        // poll returns null on an empty queue; that becomes "" so callers never receive null.
        String res = callbacks.poll();
        if (res == null) {
            res = "";
        }
        return res;
    }

    /**
     * 调用出错时以失败回调返回, 取出本次调用排入的回调函数以免错给后续调用
     */
    @Override
    public void error(String message) {
        // Removes from the tail, unlike getCallback, which takes from the head.
        callbacks.pollLast();
        super.error(message);
    }

    /**
     * 根据url生成加载图片文件路径,如果不存在则下载到缓存
     *
     * @param param
     * @throws Exception
     */
    public void setImageWithURLs(JSONArray param) throws Exception {
        JSONArray urls = param.getJSONArray(0);
        // optBoolean gives false when the second argument is missing, so the cached file is reused
        // by default.
        boolean forceDownload = param.optBoolean(1);
        callbacks.pollLast(); // 以事件返回结果, 取出本次调用排入的回调函数以免错给后续调用
        // Each URL becomes its own pool task. Results can therefore arrive in any order, and each
        // event carries a single url/path pair.
        for (int i = 0; i < urls.length(); i++) {
            final String url = urls.getString(i);
            setImageWithURLs(url, forceDownload);
        }
    }

    private void setImageWithURLs(final String url, final boolean forceDownload) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    File f = GlideUtil.getFile(context, url);
                    // A forced refresh deletes the cached file and then asks GlideUtil for it
                    // again.
                    if (forceDownload) {
                        f.delete();
                        f = GlideUtil.getFile(context, url);
                    }
                    DataMap data = new DataMap();
                    data.put("url", url);
                    data.put("path", Uri.fromFile(f).toString());
                    sendCallbackMsg(data.toString());
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                    DataMap data = new DataMap();
                    data.put("url", url);
                    data.put("path", "");
                    sendCallbackMsg(data.toString());
                }
            }
        };
        getThreadPool().execute(task);
    }

    /**
     * 返回格式为
     * <p>
     * <pre>
     * [
     *  {
     *      "url":"http://xxx/10001.png",
     *      "path":"xxx"
     *  },
     *  {
     *      "url":"http://xxx/10002.png",
     *      "path":"xxx"
     *  }
     * ]
     * </pre>
     * <p>
     * </p>
     *
     * @param resultStr 返回的数据
     */
    private void sendCallbackMsg(String resultStr) {
        String callback = "IpuMobile.triggerEvent";
        // Builds the wrapper
        // (function(msg){IpuMobile.triggerEvent('ipuImgDownload',unescape(msg));}), which is
        // invoked immediately with the payload.
        callback = new StringBuilder("(function(msg){").append(callback).append("('ipuImgDownload',unescape(msg));})").toString();
        // Newlines and single quotes become %0a and %27 before escaping, so the payload stays on
        // one line inside the single-quoted JavaScript string. The wrapper's unescape restores
        // them.
        String js = new StringBuilder(callback).append("('").append(EscapeUnescape.escape(resultStr.replaceAll("\n", "%0a").replaceAll("'", "%27"))).append("')").toString();
        Log.d(TAG, js);
        executeJs(js);
    }

    /**
     * 根据url生成加载图片文件路径,如果不存在则下载到缓存
     *
     * @param param
     * @throws Exception
     */
    public void setImageWithURL(JSONArray param) throws Exception {
        String url = param.getString(0);
        boolean forceDownload = param.optBoolean(1);
        setImageWithURL(url, forceDownload);

    }

    public void setImageWithURL(final String url, final boolean forceDownload) throws Exception {
        // The file lookup runs in doInBackground, and onPostExecute hands the path to the callback
        // on the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String path = null;
                try {
                    File file = GlideUtil.getFile(context, url);
                    if (forceDownload) {
                        file.delete();
                        file = GlideUtil.getFile(context, url);
                    }
                    path = Uri.fromFile(file).toString();
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
                return path;
            }

            @Override
            protected void onPostExecute(String path) {
                callback(path);
            }
        }.execute();
    }

    /**
     * 清理图片缓存
     *
     * @param param
     * @throws Exception
     */
    public void clearImageCache(JSONArray param) throws Exception {
        // Clearing runs off the UI thread; callback(null) only signals that it has finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GlideUtil.clearCache(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                callback(null);
            }
        }.execute();
    }

    /**
     * 保存图片到相册
     *
     * @param param
     * @throws Exception
     */
    public void saveImageToAlbum(JSONArray param) throws Exception {
        final String url = param.getString(0);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                File file = null;
                try {
                    // If the lookup fails, file stays null. The FileInputStream in
                    // copyFileToSdcrad then throws, the copy returns false, and the callback gets
                    // "1".
                    file = GlideUtil.getFile(context, url);
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
                return copyFileToSdcrad(file, getSuffix(url));
            }

            @Override
            protected void onPostExecute(Boolean success) {
                callback(success ? "0" : "1");
            }
        }.execute();

    }

    /**
     * Falls back to "jpg" when FileUtil finds no extension, so the generated name never ends in a
     * bare dot.
     */
    protected String getSuffix(String url) {
        String res = FileUtil.getFileExtension(url);
        if (res == null || res.isEmpty()) {
            res = "jpg";
        }
        return res;
    }

    /**
     * 将文件复制到图片目录并通知媒体库
     *
     * @param file 源文件
     * @param suffix 文件后缀
     * @return 是否复制成功
     */
    private boolean copyFileToSdcrad(File file, String suffix) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            String dir = DirectionUtil.getInstance(context).getImageDirection(true);
            // The name is a timestamp to the second, so two saves within the same second produce
            // the same path.
            String fileName = generateFileName(suffix);
            String path = FileUtil.connectFilePath(dir, fileName);
            FileUtil.writeFile(in, path);
            // Sent only after writeFile returns, so the scanner is told only about completed
            // copies.
            notifyMediaScanner(path);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }
        return true;
    }

    /**
     * 通知媒体库扫描文件
     *
     * @param path 文件路径
     */
    private void notifyMediaScanner(String path) {
        File f = new File(path);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
    }

    /**
     * 以当前时间生成文件名
     *
     * @return 文件名
     */
    private String generateFileName(String suffix) {
        // "kk" is the 1-24 hour field, so a save during the midnight hour prints 24 rather than
        // 00; a save at 14:05:09 ends in 140509 before the suffix.
        DateFormat format = new SimpleDateFormat("yyyyMMddkkmmss");
        return format.format(new Date()) + "." + suffix;
    }
}
