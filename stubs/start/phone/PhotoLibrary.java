/*
 * Stand-in for the phone's photo library (the system's MediaStore provider, which Robolectric
 * lacks): each inserted photo is a file under target/photos. Registered by Phone and the tests.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PhotoLibrary extends ContentProvider {
    public final List<File> photos = new ArrayList<>();
    public final List<ContentValues> values = new ArrayList<>();

    @Override public boolean onCreate() {
        return true;
    }

    /**
     * Unlike MediaStore, this uses only the display name, as a file under target/photos, and
     * numbers ids from 1 in insertion order; query, getType, delete and update do nothing.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        File dir = new File("target/photos");
        dir.mkdirs();
        photos.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        this.values.add(values);
        return ContentUris.withAppendedId(uri, photos.size());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File photo = photos.get((int) ContentUris.parseId(uri) - 1);
        return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
