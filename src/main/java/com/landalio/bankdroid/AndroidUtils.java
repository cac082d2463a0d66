/*
 * Loads one typeface from the app's assets and applies it, in a given style, to every TextView in
 * a view tree, descending recursively into nested groups.
 */
package com.landalio.bankdroid;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Helpers of the demo app.
 */
public class AndroidUtils {

	/**
	 * Sets the Roboto typeface, in the given style, on every TextView under the group (buttons and
	 * fields are TextViews).
	 *
	 * @param context
	 * @param group
	 * @param style
	 *            a {@link Typeface} style, such as {@link Typeface#ITALIC}
	 */
	public static void setRobotoFont(Context context, ViewGroup group, int style) {
		// The typeface is loaded once per call and shared by every view styled below.
		Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		setTypeface(group, roboto, style);
	}

	private static void setTypeface(ViewGroup group, Typeface typeface, int style) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Groups are checked first, so a view that is both a group and a TextView is descended
			// into rather than styled.
			if (child instanceof ViewGroup) {
				setTypeface((ViewGroup) child, typeface, style);
			} else if (child instanceof TextView) {
				((TextView) child).setTypeface(typeface, style);
			}
		}
	}
}
