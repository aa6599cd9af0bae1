package com.evbetia.player.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.evbetia.player.ui.IImageProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Android implementation of IImageProcessor that converts SVG files to PNG
 */
public class AndroidImageProcessor implements IImageProcessor {
    public static final String TAG = "AndroidImageProcessor";

    @Override
    public String processImageFile(String imageFile, boolean isSVG) {
        // If not SVG, return the original path
        if (!isSVG) {
            return imageFile;
        }

        // Convert SVG to PNG
        String pngFile = imageFile.replace(".svg", "_converted.png");
        File pngPathFile = new File(pngFile);
        File svgFile = new File(imageFile);
        
        // If converted PNG already exists and is newer than SVG, use it
        if (pngPathFile.exists()) {
            // With ">=", an equal timestamp still reuses the cached PNG.
            if (pngPathFile.lastModified() >= svgFile.lastModified()) {
                Log.d(TAG, "Using existing converted PNG: " + pngFile);
                return pngFile;
            }
            Log.d(TAG, "SVG modified since last conversion, regenerating PNG");
        }

        try {
            Log.d(TAG, "Converting SVG to PNG: " + imageFile);
            SVG svg = SVG.getFromInputStream(new FileInputStream(imageFile));
            // Output is always 256x256, whatever the source size.
            svg.setDocumentWidth(256);
            svg.setDocumentHeight(256);

            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);  // Ensure transparent background
            svg.renderToCanvas(canvas);

            // Save PNG
            try (FileOutputStream out = new FileOutputStream(pngFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            bitmap.recycle();
            Log.d(TAG, "Successfully converted SVG to PNG: " + pngFile);
            return pngFile;
        } catch (Exception e) {
            Log.e(TAG, "Error converting SVG to PNG: " + imageFile, e);
            return imageFile; // Return original file if conversion fails
        }
    }
}
