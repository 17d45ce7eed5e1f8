/*
 * Plugin exposing screenshot operations to H5 pages: it toggles FLAG_SECURE, captures the decor
 * view, the WebView or a hand-picked region, and runs a MediaProjection full-screen capture. Each
 * capture writes a timestamped PNG under the app's sdcard path plus "/screen", can insert it into
 * the photo gallery, and calls back with either the path or a Base64 string. Full-screen capture
 * is asynchronous: fullScreenCapture stores the options in fields and asks for consent,
 * onActivityResult hands the result to parseData, and the first frame from the ImageReader is
 * saved and sent back on a background handler thread.
 */
package com.ai.ipu.mobile.common.screenshort;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ai.ipu.mobile.app.IpuAppInfo;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.util.ActivityUtil;
import com.ai.ipu.mobile.util.IpuMobileLog;
import com.ai.ipu.mobile.utils.ViewScreenShortUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class MobileScreenShort extends Plugin {
    public static final int TYPE_PATH = 0;//直接将文件路径走base回调
    public static final int TYPE_BASE64 = 1;//通过字符路径放生成base64回调
    private static final int SCREENCAPTURE_CODE = 100;//开启MediaProjection 打开录屏界面回调
    /**
     * Read once in the constructor; parseData sizes the ImageReader and virtual display from them.
     */
    private int mScreenDensity, mScreenWidth, mScreenHeight;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    /**
     * Set only by parseData and released after the first captured frame.
     */
    private MediaProjection mMediaProjection;
    /**
     * Shared with the asynchronous full-screen capture callback. A new fullScreenCapture call
     * overwrites them before an earlier capture finishes.
     */
    private int resultType;
    private String filePath;
    private int issavetophoto;

    //全局变量
    private Bitmap webBitmap;
    /**
     * Created lazily by getBackgroundHandler and reused by later full-screen captures.
     */
    private Handler backgroundHandler;

    public MobileScreenShort(IIpuMobile ipumobile) {
        super(ipumobile);
        DisplayMetrics metric = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metric);
        mScreenDensity = metric.densityDpi;
        mScreenWidth = metric.widthPixels;
        mScreenHeight = metric.heightPixels;
    }

    /**
     * H5接口，开启或关闭截屏
     * @param param JSONArray，第一个：是否允许截屏
     * @throws Exception
     */
    public void captureScreen(JSONArray param) throws Exception {
        // optBoolean returns false when the argument is missing, so a call without arguments adds
        // FLAG_SECURE and blocks screenshots.
        final boolean isOpen = param.optBoolean(0);
        // getCaptrueScreenStatus reads this stored flag back through ActivityUtil.
        ActivityUtil.setCaptureScreenFlag(isOpen);
        // Window flags are changed on the UI thread because the plugin call may arrive on another
        // thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isOpen) {
                    context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });

    }
    /**
     * H5接口，查询截屏状态
     * @param param ignore
     * @return 字符串true 表示开启 false 表示关闭 回调给H5成功即可，参数是无效的。
     * @throws Exception
     */
    public void getCaptrueScreenStatus(JSONArray param) throws Exception {
        boolean isOpen = ActivityUtil.getCaptureScreenFlag();
        // Answers with the string "true" or "false".
        callback(String.valueOf(isOpen));

    }

    /**
     * H5接口，截取当前界面
     * @param param int 类型，第一个：是否转义成base64  第二个：是否保存到相册 成功直接回调，失败直接抛出异常
     * @return 枚举 0: 字符路径 1:base64  走base64 回调H5
     */
    public void getScreenImage(JSONArray param) throws Exception {
        int resultType = param.optInt(0, TYPE_PATH);
        int isSavetoPhoto = param.optInt(1, 0);
        String filePath = IpuAppInfo.getSdcardAppPath() + "/screen";
        File mFile = new File(filePath);
        if (!mFile.exists()) {
            // mkdir creates only the final directory level.
            mFile.mkdir();
        }
        // Second-level timestamp, giving a name like activity<yyyyMMdd-HHmmss>.png; two captures
        // in the same second share a name and the later file replaces the earlier one.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date date = new Date();
        filePath = filePath + "/activity" + formatter.format(date) + ".png";
        ViewScreenShortUtil.saveViewImage(context, context.getWindow().getDecorView(), filePath);
        // Only the value 1 copies the image into the gallery.
        if (isSavetoPhoto == 1) {
            saveToPhoto(filePath);
        }
        // Only TYPE_BASE64 sends Base64; any other value sends the path.
        if (resultType == TYPE_BASE64) {
            callback(ViewScreenShortUtil.FileToBase64(filePath));
        } else {
            callback(filePath);
        }


    }

    /**
     * H5接口，截取当前WebView（不含状态栏）
     * @param param int 类型，第一个：是否转义成base64  第二个：是否保存到相册 成功直接回调，失败直接抛出异常
     * @return 枚举 0: 字符路径 1:base64  走base64 回调H5
     */
    public void noStatusScreenCapture(JSONArray param) throws Exception {
        int resultType = param.optInt(0, TYPE_PATH);
        int isSavetoPhoto = param.optInt(1, 0);
        String filePath = IpuAppInfo.getSdcardAppPath() + "/screen";
        File mFile = new File(filePath);
        if (!mFile.exists()) {
            mFile.mkdir();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date date = new Date();
        filePath = filePath + "/activity" + formatter.format(date) + ".png";
        // Captures only the current WebView, so the status bar and other window content are left
        // out.
        ViewScreenShortUtil.saveViewImage(context, ipumobile.getCurrentWebView(), filePath);
        if (isSavetoPhoto == 1) {
            saveToPhoto(filePath);
        }
        if (resultType == TYPE_BASE64) {
            callback(ViewScreenShortUtil.FileToBase64(filePath));
        } else {
            callback(filePath);
        }

    }

    /**
     * H5接口，通过MediaProjection全屏截图
     * @param param int 类型，第一个：是否转义成base64  第二个：是否保存到相册  成功直接回调，失败直接抛出异常
     * @return 枚举 0: 字符路径 1:base64  走base64 回调H5  异步回调
     */
    @SuppressLint("NewApi")
    public void fullScreenCapture(JSONArray param) throws Exception {
        // Stored in fields rather than locals because the capture finishes later in the
        // ImageReader callback.
        resultType = param.optInt(0, TYPE_PATH);
        issavetophoto = param.optInt(1, 0);
        filePath = IpuAppInfo.getSdcardAppPath() + "/screen";
        File mFile = new File(filePath);
        if (!mFile.exists()) {
            mFile.mkdir();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date date = new Date();
        filePath = filePath + "/screen" + formatter.format(date) + ".png";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) context.getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE);
            // The user's answer arrives in onActivityResult under SCREENCAPTURE_CODE.
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                    SCREENCAPTURE_CODE);

        } else {
            // Below Lollipop only a log line is written and no callback reaches H5.
            Log.e("TAG", "版本过低,无法截屏");
        }

    }

    /**
     * H5接口，手动选择区域截图
     * @param param int 类型，第一个：是否转义成base64  第二个：是否保存到相册
     * @return 枚举 0: 字符路径 1:base64  走base64 回调H5
     */
    public void handMovementScreenCapture(JSONArray param) throws Exception {
        final int resultType = param.optInt(0, TYPE_PATH);
        final int isSavetoPhoto = param.optInt(1, 0);
        String filePath = IpuAppInfo.getSdcardAppPath() + "/screen";
        File mFile = new File(filePath);
        if (!mFile.exists()) {
            mFile.mkdir();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date date = new Date();
        final String areaPath = filePath + "/screen" + formatter.format(date) + ".png";
        // The window is captured before the overlay is added, so the overlay does not appear in
        // the image it shows.
        final Bitmap bitmap = ViewScreenShortUtil.getViewBitmap(context, context.getWindow().getDecorView());
        // MarkSizeView casts its context to Activity, which the plugin context satisfies.
        MarkSizeView mMarkSizeView = new MarkSizeView(context);
        mMarkSizeView.setOnSelectListener(new OnSelectCompletedListener() {

            @Override
            public void onFinish(Rect rect) {
                // Crops by the selection's left, top, width and height; Bitmap.createBitmap throws
                // IllegalArgumentException if the rectangle reaches past the captured bitmap.
                Bitmap newbitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), null, false);
                ViewScreenShortUtil.saveBitmap(newbitmap, areaPath);
                if (isSavetoPhoto == 1) {
                    saveToPhoto(areaPath);
                }
                // The test here is inverted compared with the other methods: only TYPE_PATH
                // returns the path, and any other value returns Base64.
                if (resultType == TYPE_PATH) {
                    callback(areaPath);
                } else {
                    callback(ViewScreenShortUtil.FileToBase64(areaPath));
                }

            }
        });
        //绘制并显示view
        mMarkSizeView.showView();

    }

    /**
     * H5接口，截取整个WebView
     * @param param int 类型，第一个：是否转义成base64  第二个：是否保存到相册
     * @return 枚举 0: 字符路径 1:base64  走base64 回调H5
     */

    public void webviewScreenCapture(JSONArray param) throws Exception {
        int resultType = param.optInt(0, TYPE_PATH);
        int isSavetoPhoto = param.optInt(1, 0);
        String filePath = IpuAppInfo.getSdcardAppPath() + "/screen";
        File mFile = new File(filePath);
        if (!mFile.exists()) {
            mFile.mkdir();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date date = new Date();
        filePath = filePath + "/screen" + formatter.format(date) + ".png";

		// WebView drawing has to run on the main thread. From another thread the capture is posted
		// there, and this thread waits on its own Thread object until drawn is set.
		Thread mThread = Thread.currentThread();
        if (mThread != Looper.getMainLooper().getThread()) {
            // A one-element array lets the anonymous runnable set the flag that the waiting thread
            // reads.
            final boolean[] drawn = new boolean[1];
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webBitmap = WebViewScreen.getWebViewBitmap(context, ipumobile.getCurrentWebView());
                    synchronized (mThread) {
                        drawn[0] = true;
                        mThread.notify();
                    }
                }
            });

            synchronized (mThread) {
                try {
                    // The loop covers both a spurious wakeup and a runnable that finishes before
                    // wait is reached, since drawn is set under the same lock.
                    while (!drawn[0]) {
                        mThread.wait();
                    }
                } catch (InterruptedException e) {
                    // After an interrupt the method goes on and saves whatever webBitmap currently
                    // holds.
                    IpuMobileLog.e(TAG, e.getMessage());
                }
            }
        } else {
            // On the main thread the bitmap is drawn directly; posting and waiting here would
            // block the thread that has to run the post.
            webBitmap = WebViewScreen.getWebViewBitmap(context, ipumobile.getCurrentWebView());
        }

        ViewScreenShortUtil.saveBitmap(webBitmap, filePath);
        if (isSavetoPhoto == 1) {
            saveToPhoto(filePath);
        }
        if (resultType == TYPE_BASE64) {
            callback(ViewScreenShortUtil.FileToBase64(filePath));
        } else {
            callback(filePath);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A denied consent answers the fail callback. With granted but null data no capture starts
        // and no callback is made.
        if (requestCode == SCREENCAPTURE_CODE && resultCode != Activity.RESULT_OK) {
            error("拒绝截屏");
        } else if (requestCode == SCREENCAPTURE_CODE && data != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                parseData(data);
            }
        }
    }

    /**
     * 解析数据
     *
     * @param data
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void parseData(Intent data) {
        MediaProjectionManager systemService = (MediaProjectionManager) context.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjection = systemService.getMediaProjection(Activity.RESULT_OK, data);
        // Holds at most one image, matching the single frame that is used.
        mImageReader = ImageReader.newInstance(mScreenWidth, mScreenHeight, PixelFormat.RGBA_8888, 1);
        // AUTO_MIRROR makes the virtual display mirror the default display into the reader's
        // surface.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-mirror", mScreenWidth, mScreenHeight,
                                                                mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                int width = image.getWidth();
                int height = image.getHeight();
                int pixelStride = image.getPlanes()[0].getPixelStride();
                int rowStride = image.getPlanes()[0].getRowStride();
                // Rows can be padded beyond width times pixelStride. Example: width 1080,
                // pixelStride 4, rowStride 4352 gives rowPadding 32, so the bitmap is 1088 pixels
                // wide and is then cropped back to 1080.
                int rowPadding = rowStride - pixelStride * width;
                Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                // The bitmap width includes the padding so its row size matches rowStride and
                // copyPixelsFromBuffer reads each row at the right offset.
                bitmap.copyPixelsFromBuffer(buffer);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                image.close();
                // Releasing the display, reader and projection after the first frame means one
                // consent yields one capture.
                mVirtualDisplay.release();
                mImageReader.close();
                mMediaProjection.stop();
                // filePath was set by fullScreenCapture before consent was requested.
                if (!TextUtils.isEmpty(filePath)) {
                    ViewScreenShortUtil.saveBitmap(bitmap, filePath);
                }

                if (issavetophoto == 1) {
                    saveToPhoto(filePath);
                }
                if (resultType == TYPE_BASE64) {
                    callback(ViewScreenShortUtil.FileToBase64(filePath));
                } else {
                    callback(filePath);
                }

            }
        }, getBackgroundHandler());
    }

    /**
     * Inserts the file into MediaStore with its file name as the title, then broadcasts a media
     * scan of the file. A FileNotFoundException is only logged, and the scan broadcast is still
     * sent.
     */
    private void saveToPhoto(String imagePath) {
        File imageFile = new File(imagePath);
        String date = imageFile.getName();
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), imagePath, date, null);
        } catch (FileNotFoundException e) {
           IpuMobileLog.e(TAG, e.getMessage());
        }
        Uri uri = Uri.fromFile(imageFile);
        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scannerIntent);

    }

    /**
     * Starts a single background HandlerThread on first use; later calls return the same handler.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread backgroundThread = new HandlerThread("catwindow",
                                                               Process.THREAD_PRIORITY_BACKGROUND);
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        return backgroundHandler;
    }

}
