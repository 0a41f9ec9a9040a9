/*
 * Turns a picker Uri into a file path string. file: uris return their path directly. content: uris
 * are tried in order: the document-provider rules for external storage, downloads and media, then
 * a DATA column query, and last a copy into the cache directory. A null uri or any other scheme
 * yields null. Query and copy errors are logged and become null.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RealPathUtil {

    // The file path behind a file: or content: uri; a content uri with none is copied into the cache.
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // A document id has the form type:rest; for example, "primary:Download/a.pdf" splits
            // into {"primary", "Download/a.pdf"} and yields <external storage>/Download/a.pdf.
            String[] split = docId.split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                // An external-storage id on a volume other than primary returns null here, without
                // the generic query or the cache copy.
                return null;
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // Only "raw:" ids carry the path itself, after the four-character prefix; other
                // download ids fall through to the generic query below.
                if (docId.startsWith("raw:")) return docId.substring(4);
            } else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Any media type other than image or video is looked up in the audio table.
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // The part after the colon is the row _ID; for example, "image:42" queries the
                // images table with _ID=42. A null result is returned as is, with no cache copy.
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
        }
        // Reached for content uris that are not documents, for download ids without "raw:", and
        // for media ids without a colon.
        String path = getDataColumn(context, uri, null, null);
        return path != null ? path : copyToCache(context, uri);
    }

    // A copy in the app's cache of a document that has no file path (a cloud document), under its own name.
    private static String copyToCache(Context context, Uri uri) {
        // Fallback name, stamped with the current time in milliseconds, used when the provider
        // gives no display name.
        String name = "upload_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
        } catch (Exception e) {
            AppUtil.PrintLogInfo("getRealPath name error:" + e.getMessage());
        }
        // new File(name).getName() keeps only the last path segment, so a display name containing
        // slashes still lands directly in the cache directory; a file of the same name there is
        // overwritten.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns a value of 0 or less.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return file.getAbsolutePath();
        } catch (Exception e) {
            AppUtil.PrintLogInfo("getRealPath copy error:" + e.getMessage());
            return null;
        }
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // DATA holds the on-device file path; when a provider lacks the column, getColumnIndex
        // gives -1 and the method returns null.
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            AppUtil.PrintLogInfo("getRealPath error:" + e.getMessage());
        }
        return null;
    }
}
