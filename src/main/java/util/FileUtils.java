/*
 * Builds file paths under the app's private directories from Context.getDir, which creates a
 * directory when it is missing, and writes or clears files there. The name-based saveBitmap
 * combines getImagePath with the path-based writer, and clearDirectory empties a directory tree.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the SDK keeps its files: images as JPEG in the private "imageDir" directory, recordings
 * in "vidDir".
 */
public class FileUtils {

    /**
     * Saves the bitmap as imageDir/name.jpg and returns that path.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name) {
        String path = getImagePath(context, name);
        // The writer only logs failures, so the path comes back whether or not the file was
        // written.
        saveBitmap(context, path, bitmap);
        return path;
    }

    /**
     * Writes the bitmap as JPEG to the given path, replacing the file. Errors are logged.
     */
    public static void saveBitmap(Context context, String fullPath, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so an earlier image under the same name
            // is replaced.
            out = new FileOutputStream(fullPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.d("ImageSavingUtils", "Cannot write " + fullPath + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Path of the image saved under the given name (imageDir/name.jpg).
     */
    public static String getImagePath(Context context, String name) {
        return new File(context.getDir("imageDir", Context.MODE_PRIVATE), name + ".jpg").getAbsolutePath();
    }

    /**
     * Path of a recording (vidDir/name).
     */
    public static String getVideoPath(Context context, String name) {
        return new File(context.getDir("vidDir", Context.MODE_PRIVATE), name).getAbsolutePath();
    }

    /**
     * Path imageDir/prefix.ext, for files that are not JPEG images.
     */
    public static String createFilePath(Context context, String prefix, String ext) {
        // Shares imageDir with the JPEG images, so clearing that directory removes these files
        // too.
        return new File(context.getDir("imageDir", Context.MODE_PRIVATE), prefix + "." + ext).getAbsolutePath();
    }

    /**
     * Deletes everything inside the directory; the directory itself stays.
     */
    public static void clearDirectory(File directory) {
        File[] children = directory.listFiles();
        // listFiles gives null when the path is not a directory or cannot be read, which ends the
        // call without deleting anything.
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children are emptied first because File.delete removes a directory only when it is
            // empty; a failed delete is not reported.
            if (child.isDirectory()) {
                clearDirectory(child);
            }
            child.delete();
        }
    }
}
