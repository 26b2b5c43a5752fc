package com.sydalix.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileUtil {

    public static void saveImage(ByteBuffer rgba, int width, int height, String filename) throws IOException {
        saveImage(rgba, width, height, filename, false);
    }

    /**
     * Writes RGBA pixels to the file, as PNG when its name ends in .png and as JPEG otherwise.
     *
     * @param flip turns the picture upside down, for pixels read bottom row first
     */
    public static void saveImage(ByteBuffer rgba, int width, int height, String filename, boolean flip)
            throws IOException {
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = flip ? height - 1 - y : y;
            for (int x = 0; x < width; x++) {
                int i = (row * width + x) * 4;
                colors[y * width + x] = Color.argb(rgba.get(i + 3) & 0xFF, rgba.get(i) & 0xFF,
                        rgba.get(i + 1) & 0xFF, rgba.get(i + 2) & 0xFF);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(filename)) {
            Bitmap.CompressFormat format = filename.endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            if (!bitmap.compress(format, 100, out)) {
                throw new IOException("Could not encode " + filename);
            }
        } finally {
            bitmap.recycle();
        }
    }
}
