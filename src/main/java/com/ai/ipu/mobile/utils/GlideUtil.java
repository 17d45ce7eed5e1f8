/*
 * Wraps Glide for three jobs: fetching a path into Glide's cache and returning the local file,
 * clearing the disk cache, and loading an image into an ImageView. getFile holds a class-wide lock
 * only while getting the RequestManager.
 */
package com.ai.ipu.mobile.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

public class GlideUtil {

    public static File getFile(Context context,String sourcePath) throws Exception {
        RequestManager requestManager;
        synchronized (GlideUtil.class) {
            requestManager = Glide.with(context);
        }
        // get() blocks the calling thread until the download finishes or fails, so this must run
        // off the main thread.
        return requestManager
                .downloadOnly()
                .load(sourcePath)
                .submit()
                .get();
    }
    /**
     * 清除缓存
     * @param context
     */
    public  static void  clearCache(Context context){
        // Glide requires clearDiskCache to be called on a background thread.
        Glide.get(context).clearDiskCache();
    }

    public  static void  setImageViewContent(Context context,String path,
                                             ImageView v){
        Glide.with(context).load(path).into(v);
    }

}
