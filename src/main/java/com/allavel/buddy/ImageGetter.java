package com.allavel.buddy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Gives, for an <img src="NAME"> in an alert, the app's drawable of that name.
 */
public class ImageGetter implements Html.ImageGetter
{
	/**
	 * Drawables are looked up by name through this context's resources and package.
	 */
	private Context context;

	public ImageGetter(Context context)
	{
		this.context = context;
	}

	public Drawable getDrawable(String source)
	{
		int resId = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
		// getIdentifier gives 0 for a name with no drawable; Html then draws its own placeholder
		// image instead.
		if (resId == 0)
			return null;
		Drawable d = context.getResources().getDrawable(resId);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
}
