/*
 * Screenshots go in as full-quality JPEG in a private app folder and come back as a path string;
 * snapDrawedOnImage later rereads that file, composites the ink over it and rewrites it in place
 * as PNG bytes under the same name. Nothing is cached between calls: every method works straight
 * on the filesystem.
 */
package com.example.decode.shakereport.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.example.decode.shakereport.starter.ShakeStarter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Screenshot files: saving them under ShakeStarter.IMAGE_DIR, drawing the ink over them and
 * removing old ones.
 */
public class FileUtils {

    public static File loadFileFromStorage(String path) {
        return new File(path);
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // listFiles returns null for a plain file or an unreadable folder, so the recursion stops
        // there and only the delete below runs.
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Children go first because File.delete removes a folder only once it is empty.
        fileOrDirectory.delete();
    }

    /**
     * Saves the bitmap as JPEG into the app's IMAGE_DIR folder and returns the saved file's path.
     */
    public static String saveToInternalStorage(Bitmap bitmap, Context context, String fileName) throws IOException {
        // getDir creates the IMAGE_DIR folder when it is missing.
        File directory = new ContextWrapper(context).getDir(ShakeStarter.IMAGE_DIR, Context.MODE_PRIVATE);
        File file = new File(directory, fileName);
        // A file of the same name is truncated and overwritten; the stream is closed even if
        // compress throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        }
        return file.getAbsolutePath();
    }

    /**
     * Draws the saved image and then the ink on top into a width x height canvas, stretching both
     * to fill it, and overwrites imageFile with the result as PNG. If imageFile cannot be opened
     * or decoded, nothing is written.
     */
    public static void snapDrawedOnImage(File imageFile, Bitmap inkBitmap, int height, int width) {
        // Note the parameter order, height before width; the output is exactly width by height
        // pixels, whatever the image's own size.
        Bitmap drawnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawnBitmap);
        Bitmap imageBitmap = null;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (FileInputStream in = new FileInputStream(imageFile)) {
            imageBitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (imageBitmap != null) {
            // The ink is scaled to the image's own size first, so both stretch alike and the
            // marks stay over the same spots of the image.
            Bitmap scaledInk = Bitmap.createScaledBitmap(inkBitmap, imageBitmap.getWidth(), imageBitmap.getHeight(), false);

            // Both drawables get the same bounds, so each stretches over the whole canvas: with a
            // 1080x1920 image, 540x960 ink and a 720x1280 canvas, the ink is first scaled to
            // 1080x1920, and an ink mark at (270,480) and the image pixel at (540,960) both land
            // on (360,640).
            Drawable imageDrawable = new BitmapDrawable(imageBitmap);
            Drawable inkDrawable = new BitmapDrawable(scaledInk);
            imageDrawable.setBounds(0, 0, width, height);
            inkDrawable.setBounds(0, 0, width, height);
            // Image first, ink second, so transparent ink pixels let the image show through.
            imageDrawable.draw(canvas);
            inkDrawable.draw(canvas);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality 0 is ignored; encoding into memory first means
            // imageFile is opened, and so truncated, only once the bytes are ready.
            drawnBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                fos.write(bos.toByteArray());
            } catch (Exception e) {
                // Write errors are logged and not passed on to the caller.
                Timber.d("Exception: " + e.toString());
            }
        }
    }
}
