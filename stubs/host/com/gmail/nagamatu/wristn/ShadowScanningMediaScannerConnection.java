/*
 * Stand-in for the platform's media scanner: a Robolectric shadow of MediaScannerConnection whose
 * scanFile registers the file with the media store and hands its content uri to the client, on
 * the main looper. A missing file gives null. Registered for every run in robolectric.properties.
 */
package com.gmail.nagamatu.wristn;

import android.content.*;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import java.io.File;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaScannerConnection.class)
public class ShadowScanningMediaScannerConnection extends ShadowMediaScannerConnection {
  @RealObject private MediaScannerConnection real;

  @Implementation
  protected void scanFile(String path, String mimeType) {
    if (!real.isConnected()) throw new IllegalStateException("not connected to MediaScannerService");
    Context context = ReflectionHelpers.getField(real, "mContext");
    MediaScannerConnection.MediaScannerConnectionClient client = ReflectionHelpers.getField(real, "mClient");
    new Handler(Looper.getMainLooper()).post(() -> { // runs only when the main looper is idled
      Uri uri = new File(path).isFile() ? insertOrFind(context.getContentResolver(), path, mimeType) : null;
      if (client != null) client.onScanCompleted(path, uri);
    });
  }

  private static Uri insertOrFind(ContentResolver cr, String path, String mimeType) {
    Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    try (Cursor c = cr.query(images, new String[] {"_id"}, "_data = ?", new String[] {path}, null)) {
      if (c.moveToFirst()) return ContentUris.withAppendedId(images, c.getLong(0));
    }
    ContentValues v = new ContentValues();
    v.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
    v.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    Uri uri = cr.insert(images, v); // FakeMediaProvider rejects _data on insert but accepts it on update:
    v.clear(); v.put(MediaStore.MediaColumns.DATA, path); cr.update(uri, v, null, null);
    return uri;
  }
}
