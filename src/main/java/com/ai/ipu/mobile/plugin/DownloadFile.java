/*
 * Downloads a URL into a file under a relative directory, reports "0" or "1" through the plugin
 * callback, and shows toasts for progress and failures. downloadFile(JSONArray) checks the
 * directory, stores it as the new default and sets isLoading. It then hands the work to an
 * AsyncTask, whose background step streams the URL into a file named after the last path segment.
 * While isLoading is true, a further call gets "1" at once. The flag is cleared in the task's
 * finally block, so failures clear it as well.
 */
package com.ai.ipu.mobile.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.util.DirectionUtil;
import com.ai.ipu.mobile.util.IpuMobileLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;

public class DownloadFile extends Plugin {
    /**
     * Set only after validation passes, and cleared in the task's finally block; while it is true,
     * new requests are refused with "1".
     */
    private boolean isLoading = false;

    /**
     * Default relative directory. Each accepted directory argument replaces it, so a later call
     * without one reuses the last directory.
     */
    String relDirPath = "download";

    public DownloadFile(IIpuMobile ipuMobile) {
        super(ipuMobile);
    }

    public void downloadFile(JSONArray params) {
        if (isLoading) {
            toast(context, "正在下载中");
            callback("1");
        } else {
            String downloadUrl = params.optString(0);
            // An empty second argument, or the literal text "null", falls back to relDirPath.
            String dirPath = (!TextUtils.isEmpty(params.optString(1)) && !params.optString(1).equalsIgnoreCase("null")) ? params.optString(1) : relDirPath;
            // Runs before the value is stored or used, so a rejected path neither changes
            // relDirPath nor sets isLoading.
            if (!isContainedRelativePath(dirPath)) {
                toast(context, "下载异常，保存失败！");
                callback("1");
                return;
            }
            relDirPath = dirPath;
            String localDirPath = DirectionUtil.getInstance(context).getDirection(relDirPath, true);
            isLoading = true;
            downloadFileAsync(context, downloadUrl, localDirPath);
        }
    }

    private void downloadFileAsync(final Activity context, final String downloadUrl, final String localDirPath) {
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // Runs on the background thread. The inner downloadFile rethrows failures as
                    // RuntimeException, which the catch below turns into callback "1".
                    downloadFile(context, downloadUrl, localDirPath);
                } catch (Exception e) {
                    toast(context, "下载异常，保存失败！");
                    callback("1");
                    return false;
                } finally {
                    // Runs on both paths. On success the flag clears before callback("0"); on
                    // failure it clears just after callback("1").
                    isLoading = false;
                }
                callback("0");
                return true;
            }
        }.execute();
    }

    private void downloadFile(Activity context, String downloadUrl, String localDirPath) {
        File fileDir = new File(localDirPath);
        if(!fileDir.exists()){
            fileDir.mkdirs();
        }
        //获取文件名
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        //拼接存储文件的路径
        String filePath = localDirPath + "/" + fileName;
        File file = new File(filePath);
        //如果文件已经存在就不下载了
        if (file.exists()) {
            // An existing file counts as done: no request is made, and the task still reports "0".
            toast(context, "文件已存在");
        } else {
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                // Comparing canonical paths catches a name that would resolve outside fileDir. The
                // IOException goes to the catch below, and the task reports "1".
                if (!fileDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                in = getInByUrlConn(downloadUrl);
                //输出流
                fos = new FileOutputStream(file);
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] bt = new byte[1024];
                int count = 0;
                while ((count = in.read(bt)) != -1) {
                    fos.write(bt, 0, count);
                }
                //刷新缓冲区
                fos.flush();
                //发送广播通知手机下载文件完成
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                // ACTION_MEDIA_SCANNER_SCAN_FILE asks the system media scanner to index the
                // finished file.
                context.sendBroadcast(intent);
                toast(context, "下载成功,文件已保存到" + filePath);
            } catch (Exception e) {
                IpuMobileLog.e("DownloadFile", e.getMessage(), e);
                // A partial file would pass for a finished one on the next try.
                file.delete();
                // Wrapped unchecked so the AsyncTask's catch sees it and sends callback "1".
                throw new RuntimeException(e);
            } finally {
                //关闭流
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        IpuMobileLog.e("DownloadFile", e.getMessage());
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        IpuMobileLog.e("DownloadFile", e.getMessage());
                    }
                }

            }
        }
    }

    /**
     * Walks the path one segment at a time. A named segment goes one level down, "." and empty
     * segments stay put, and ".." goes one level up. Dropping below zero means the path leaves its
     * base. Example: "a/../b" moves 1, 0, 1 and passes, while "a/../../b" reaches -1 at the second
     * ".." and fails.
     */
    private static boolean isContainedRelativePath(String relPath) {
        if (new File(relPath).isAbsolute()) {
            return false;
        }
        int depth = 0;
        // Splits on both "/" and "\" so either separator is counted.
        for (String part : relPath.split("[/\\\\]")) {
            if ("..".equals(part)) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!part.isEmpty() && !".".equals(part)) {
                depth++;
            }
        }
        return true;
    }

    private InputStream getInByUrlConn(String downloadUrl) throws IOException {
        URL url = new URL(downloadUrl);
        //获取网络链接
        URLConnection conn = url.openConnection();
        // Buffered so the small reads in downloadFile are served from memory rather than each
        // going to the connection.
        return new BufferedInputStream(conn.getInputStream());
    }

    /**
     * Also called from the AsyncTask's background thread, and toasts must be shown on the UI
     * thread.
     */
    private void toast(final Activity context, final String msg) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

}
