/*
 * Stand-in for the watch's host app: its content providers, on an in-memory SQLite database.
 * Register it for the authorities com.sonyericsson.extras.liveware.aef.notification and
 * com.sonyericsson.extras.liveware.aef.registration. A uri's first path segment names its table.
 * Like the real host, it refuses a column that it doesn't know.
 */
package com.sonyericsson.extras.liveware;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class HostProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE source (_id INTEGER PRIMARY KEY AUTOINCREMENT, enabled INTEGER, iconUri1 TEXT,"
                + " iconUri2 TEXT, iconUriBlackWhite TEXT, updateTime INTEGER, name TEXT, extension_specific_id TEXT,"
                + " packageName TEXT, textToSpeech TEXT, action_icon_1 TEXT, action_icon_2 TEXT, action_icon_3 TEXT)");
        db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, readStatus INTEGER, display_name TEXT,"
                + " profile_image_uri TEXT, message TEXT, personal INTEGER, publishedTime INTEGER, sourceId INTEGER,"
                + " imageUri TEXT, timeStamp TEXT DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE extensions (_id INTEGER PRIMARY KEY AUTOINCREMENT, configurationActivity TEXT,"
                + " configurationText TEXT, extensionIconUri TEXT, extension_key TEXT, iconLargeUri TEXT, name TEXT,"
                + " notificationApiVersion INTEGER, packageName TEXT)");
        db.execSQL("CREATE TABLE display (_id INTEGER PRIMARY KEY AUTOINCREMENT, width INTEGER, height INTEGER,"
                + " menuItems INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
