/*
 * Keeps one Typeface per asset path in a static map. The first request for a path reads the font
 * from assets, and later requests return the stored object.
 */
package com.obsavik.sami.wifi_bt_display.customWidget;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {
	private static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	public static Typeface loadTypeface(Context context, String filePath) {
		if (typefaceCache.containsKey(filePath)) {
			return (typefaceCache.get(filePath));
		} else {
			Typeface typeface = Typeface.createFromAsset(context.getAssets(),
					filePath);
			typefaceCache.put(filePath, typeface);
			return (typeface);
		}
	}
}
