/*
 * Plain Android View with no drawing or behavior of its own.
 */
package app.placeholder;

import android.content.Context;
import android.view.View;

public final class PlaceholderView extends View
{
	public PlaceholderView(Context context)
	{
		super(context);
	}
}
