/*
 * Turns a file path into a Uri. A null or empty path gives null. On API 24 and above it tries a
 * FileProvider content Uri, and it falls back to a file Uri when that lookup throws or the API
 * level is lower.
 */
package com.obsavik.sami.wifi_bt_display;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

public class GenericFileProvider extends FileProvider {

   public static Uri getUriForPath(Context context, String path) {
      if (TextUtils.isEmpty(path)) {
         return null;
      } else {
         Uri uri = null;
         if (Build.VERSION.SDK_INT >= 24) {
            try {
               // The authority is the application package name plus a fixed suffix, so it has to
               // match the provider's declared authority or the lookup fails.
               uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.obsavik.sami.wifi_bt_display.provider", new File( path));
            } catch (Exception e) {
               ;
            }
         }

         if (uri == null) {
            uri = Uri.fromFile(new File(path));
         }

         return uri;
      }
   }
}
