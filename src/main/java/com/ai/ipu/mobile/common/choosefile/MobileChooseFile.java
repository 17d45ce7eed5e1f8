/*
 * A plugin action that opens the system content picker and returns the chosen file paths through
 * callback. chooseFile reads the MIME type and the multi-select flag from the JSON parameters and
 * starts the picker under FILE_REQUEST_CODE. onActivityResult turns the returned file or content
 * URIs into paths, using FileUriUtil for non-file URIs. A single pick comes back as a plain path
 * string, several picks as a JSON array string.
 */
package com.ai.ipu.mobile.common.choosefile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;

import org.json.JSONArray;

public class MobileChooseFile extends Plugin
{

    /**
     * Checked in onActivityResult so results of other requests on the same activity are ignored.
     */
    private final int FILE_REQUEST_CODE = 200;

    public MobileChooseFile(IIpuMobile ipumobile)
    {
        super(ipumobile);
    }

    /**
     * 选择文件
     * 
     * @param params
     * @throws Exception
     */
    public void chooseFile(JSONArray params) throws Exception
    {
        // 文件类型
        String type = params.optString(0, "*/*");
        // 是否支持多选
        boolean isMultiple = params.optBoolean(1, false);

        this.chooseFile(type, isMultiple);
    }

    private void chooseFile(String acceptType, boolean isMultiple)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Covers an explicitly empty type such as params [""], which optString returns as-is
        // instead of the default.
        if (TextUtils.isEmpty(acceptType))
        {
            acceptType = "*/*";
        }
        intent.setType(acceptType);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, FILE_REQUEST_CODE);
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or foreign results produce no callback at all.
        if (requestCode == FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            // A file URI already holds a filesystem path, so FileUriUtil is skipped.
            if (intent.getData() != null && "file".equalsIgnoreCase(intent.getData().getScheme()))
            {
                // 单选中一个文件，并且文件的uri为file类型
                String path = intent.getData().getPath();
                this.callback(path);
                return;
            }

            // ClipData is checked before getData because a multi-pick is delivered there; even a
            // single ClipData item yields a JSON array. Only on API levels above JELLY_BEAN.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && intent.getClipData() != null)
            {
                // 允许多选，确认选中了多个文件
                int count = intent.getClipData().getItemCount();
                JSONArray paths = new JSONArray();
                for (int currentItem = 0; currentItem < count; currentItem++)
                {
                    Uri imageUri = intent.getClipData().getItemAt(currentItem).getUri();
                    String path = FileUriUtil.getPath(context, imageUri);
                    paths.put(path);
                }
                this.callback(paths.toString());
                return;
            }
            else if (intent.getData() != null)
            {
                // 非多选，拿到一个文件的uri
                Uri fileUri = intent.getData();
                String path = FileUriUtil.getPath(context, fileUri);
                this.callback(path);
                return;
            }
        }
    }

}
