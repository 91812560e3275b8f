/*
 * A plain ProgressBar subclass, used by VideoWindow as its centred loading spinner.
 */
package com.nordaza.sdk.video;

import android.content.Context;
import android.widget.ProgressBar;

public class ProgressBarView extends ProgressBar {

	public ProgressBarView(Context context) {
		super(context);
	}
}
