/*
 * Reads screen facts from resources: a smallest width of 600 dp or more counts as a tablet.
 */
package com.mimenia.maherz;

import android.content.Context;

public class ScreenUtils {
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	// In pixels, like a view's width.
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
