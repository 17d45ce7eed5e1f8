/*
 * Turns a picked-file Uri into a filesystem path. file Uris give their path directly. Document
 * Uris from the external-storage provider are joined to the external storage root, and those from
 * the media provider are looked up by id in the external MediaStore files table. Any other Uri,
 * including documents from other providers, is queried for its _data column, and null means no
 * path was found.
 */
package com.ai.ipu.mobile.common.choosefile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 由选择文件返回的Uri得到文件路径
 */
public class FileUriUtil
{

    /**
     * @param context
     * @param uri
     *            file或content类型的Uri
     * @return 文件的绝对路径,无法得到时为null
     */
    public static String getPath(Context context, Uri uri)
    {
        if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri))
        {
            // 文档id形如"primary:Download/a.txt"或"image:123"
            String[] docId = DocumentsContract.getDocumentId(uri).split(":", 2);
            // Only the primary volume is mapped, giving a path such as the external root plus
            // "/Download/a.txt"; ids on other volumes fall through to the query at the end.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && "primary".equalsIgnoreCase(docId[0]))
            {
                return Environment.getExternalStorageDirectory() + "/" + docId[1];
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()))
            {
                // For "image:123" this queries the files table with _id = 123; the type prefix is
                // dropped because that table holds every media type.
                return queryData(context, MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns._ID + "=?", new String[] { docId[1] });
            }
        }
        return queryData(context, uri, null, null);
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
        if (cursor == null)
        {
            return null;
        }
        try
        {
            // 其他应用的FileProvider等不提供_data列, 此时无法得到路径
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // Only the first row is used; an empty cursor or a missing column gives null.
            return column != -1 && cursor.moveToFirst() ? cursor.getString(column) : null;
        }
        finally
        {
            // Closed in finally so the cursor is freed even when reading throws.
            cursor.close();
        }
    }
}
