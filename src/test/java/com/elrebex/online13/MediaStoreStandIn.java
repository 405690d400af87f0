/*
 * Keeps media rows in a map in memory, keyed by the ids that insert hands out. query, getType and
 * openFile look a row up by the id at the end of the URI, and delete matches rows by their DATA
 * path. A row must be inserted before any lookup by its id, and openFile opens the file named in
 * DATA, so that path has to exist on disk.
 */
package com.elrebex.online13;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: Robolectric has no media store, so this stands in for it and keeps
 * inserted rows in memory.
 */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * Ids start at 1 and follow insert order.
     */
    private final Map<Long, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id is one more than the current row count: an empty map gives 1, and two stored rows
        // give 3.
        long id = rows.size() + 1;
        // Stores a copy so that later changes the caller makes to its values do not alter the
        // stored row.
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = rows.size();
        // The selection string is ignored; only selectionArgs[0] is compared with each row's DATA,
        // so selectionArgs must hold at least one element.
        rows.values().removeIf(values -> selectionArgs[0].equals(
                values.getAsString(MediaStore.MediaColumns.DATA)));
        // Returns the number of rows removed, 0 when no DATA matched.
        return before - rows.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sortOrder) {
        // An unknown id gives a null cursor rather than an empty one.
        ContentValues values = rows.get(ContentUris.parseId(uri));
        if (values == null) return null;
        // The cursor's columns are exactly the stored keys, so the projection is ignored.
        String[] columns = values.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object value = values.get(columns[i]);
            // Booleans become 1 or 0, so a caller reading the column as an int gets a number.
            row[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues values = rows.get(ContentUris.parseId(uri));
        // An unknown id, or a row without a MIME type, gives null.
        return values != null ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues values = rows.get(ContentUris.parseId(uri));
        // An unknown id throws instead of returning null.
        if (values == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(values.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and always reports 0 rows updated.
        return 0;
    }
}
