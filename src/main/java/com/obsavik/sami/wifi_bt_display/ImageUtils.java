/*
 * Pads an image file onto a larger canvas with a requested width-to-height ratio and writes the
 * result as a PNG in the external cache directory, returning its path. The source path is returned
 * unchanged when its ratio already matches exactly.
 */
package com.obsavik.sami.wifi_bt_display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ImageUtils {

   /**
    * Adds a 50 px border on the side that is too short for the ratio, then centres the image along
    * the other axis. Example: a 1000x500 image with ratio 1.0 gives newWidth 1100, newHeight 1100,
    * marginLeft 50 and marginTop 300.
    */
   public static String padToAspectRatio(Context context, String file, float ratio) throws IOException, OutOfMemoryError {
      Bitmap srcBitmap = BitmapFactory.decodeFile(file);
      if (srcBitmap == null)
         throw new IOException("Cannot decode image: " + file);
      srcBitmap.setHasAlpha(true);
      float currentRatio = (float) srcBitmap.getWidth() / (float) srcBitmap.getHeight();
      int newHeight;
      int newWidth;
      int marginTop;
      int marginLeft;

      // This is an exact float comparison, so any difference, however small, produces a padded
      // copy.
      if (ratio == currentRatio)
         return file;

      final int BORDER_SIZE = 50;

      marginTop = BORDER_SIZE;
      marginLeft = BORDER_SIZE;

      if (currentRatio > ratio) {
         newWidth = srcBitmap.getWidth() + BORDER_SIZE * 2;
         newHeight = (int) (newWidth / ratio);
         marginTop = (int) ((newHeight - srcBitmap.getHeight()) / 2.0f);
      } else {
         newHeight = srcBitmap.getHeight() + BORDER_SIZE * 2;
         newWidth = (int) (newHeight * ratio);
         marginLeft = (int) ((newWidth - srcBitmap.getWidth()) / 2.0f);
      }

      Bitmap bmpWithBorder = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
      bmpWithBorder.setHasAlpha(true);
      Paint paint = new Paint();
      paint.setDither(true);
      paint.setAntiAlias(true);

      Canvas canvas = new Canvas(bmpWithBorder);
      int pixel = srcBitmap.getPixel(0,0);
      // The shift result is 0 only when the alpha byte is 0. A fully transparent top-left pixel
      // gives a white background, and any other pixel fills the canvas with its own colour.
      canvas.drawColor((pixel & 0xff000000) >> 24 == 0 ? Color.WHITE : pixel);
      canvas.drawBitmap(srcBitmap, marginLeft, marginTop, paint);

      return saveBitmapToCache(context, bmpWithBorder);
   }

   private static String saveBitmapToCache(Context context, Bitmap bitmap) throws FileNotFoundException {
      // Each call writes a new file named from a random UUID, so existing files are never
      // overwritten or removed here.
      String path = new File(context.getExternalCacheDir(), UUID.randomUUID().toString() + "png").getAbsolutePath();

      FileOutputStream fos = null;
      try {
         File dest = new File(path);
         fos = new FileOutputStream(dest);
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
      } finally {
         if (fos != null) {
            try {
               fos.close();
            } catch (IOException e) {
               // Ignore
            }
         }
      }

      return path;
   }
}
