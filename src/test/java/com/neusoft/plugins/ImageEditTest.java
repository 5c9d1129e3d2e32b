/*
 * Checks that ImageEdit copies a picture into /sdcard/pregnantFile/editImage as numbered JPEGs and
 * answers the saved file URI; the picture can be given as a file URI or a content URI. A large
 * picture is checked for its saved size and its JPEG header. A small content provider answers the
 * media gallery's query, so the content URI resolves to a path. The second test covers a file that
 * is no picture and an output name that cannot be written; both answer errors.
 */
package com.neusoft.plugins;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.valnono.pregnant.AppHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ImageEditTest {
    /** The gallery: answers a picture's file path in MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is built; every query answers this one path,
         * whatever the URI.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After
    public void clean() throws Exception {
        AppHarness.removeFolders();
    }

    @Test
    public void bigPictureIsSampledDownAndSavedAsNumberedJpegs() throws Exception {
        AppHarness.folder("/sdcard/pregnantFile/editImage");
        // Each pixel gets a colour from its coordinates, so the picture is not a flat fill.
        Bitmap photo = Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 1000; y++) {
            for (int x = 0; x < 1200; x++) {
                photo.setPixel(x, y, 0xff000000 | (x * 7 % 256) << 16 | (y * 3 % 256) << 8 | (x * y % 256));
            }
        }
        File source = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(source);
        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();

        AppHarness app = new AppHarness();
        assertEquals("file:///sdcard/pregnantFile/editImage/img_0.jpg",
                app.exec("ImageEdit", "editImage", "file://" + source.getPath()).next().getStrMessage());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile("/sdcard/pregnantFile/editImage/img_0.jpg", options);
        // The 1200 by 1000 source comes back as 600 by 500, so it was sampled down by two in each
        // direction.
        assertEquals(600, options.outWidth);
        assertEquals(500, options.outHeight);
        byte[] saved = Files.readAllBytes(new File("/sdcard/pregnantFile/editImage/img_0.jpg").toPath());
        // JPEG files start with the bytes FF D8, which shows the copy was saved as JPEG.
        assertEquals(0xFFD8, (saved[0] & 0xFF) << 8 | (saved[1] & 0xFF));

        Gallery.path = source.getPath();
        // Registers Gallery under the authority media, so the content URI below resolves to the
        // temp file's path through the DATA column.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        // A second picture in the same folder is numbered img_1, after the img_0 saved above.
        assertEquals("file:///sdcard/pregnantFile/editImage/img_1.jpg",
                app.exec("ImageEdit", "editImage", "content://media/external/images/media/9").next().getStrMessage());
        BitmapFactory.decodeFile("/sdcard/pregnantFile/editImage/img_1.jpg", options);
        assertEquals(600, options.outWidth);
    }

    @Test
    public void aPictureThatCannotBeReadOrSavedAnswersAnError() throws Exception {
        // Makes Robolectric's decoder reject bytes that are not a picture, so the text file cannot
        // be read.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notes = File.createTempFile("notes", ".txt");
        AppHarness app = new AppHarness();
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                app.exec("ImageEdit", "editImage", "file://" + notes.getPath()).next().getStatus());

        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // A folder named img_0.jpg takes the place of the first output file, so the otherwise
        // valid photo cannot be saved.
        AppHarness.folder("/sdcard/pregnantFile/editImage/img_0.jpg");
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                app.exec("ImageEdit", "editImage", "file://" + photo.getPath()).next().getStatus());
    }
}
