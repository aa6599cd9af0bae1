/*
 * Shows the welcome layout inside this RelativeLayout only when the measured height, converted to
 * density-independent units, is tall enough for the current orientation; otherwise the view goes
 * invisible. onMeasure inflates and adds the layout again whenever the measured size or the
 * pending orientation differs from the cached values. onConfigurationChanged records a new
 * orientation and clears the children, so the next measure pass rebuilds them. The four int fields
 * hold the last layout decision between these calls.
 */
package com.evbetia.player.app.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;

public class WelcomeScreen extends RelativeLayout {

	/**
	 * -1 matches no Configuration orientation, so the first onMeasure always rebuilds;
	 * newOrientation starts at 0, which is ORIENTATION_UNDEFINED, and onMeasure resolves that
	 * before using it.
	 */
	int lastOrientation = -1;
	int newOrientation = 0;
	int specWidth = 0;
	int specHeight = 0;
	
	public WelcomeScreen(Context context) {
		super(context);
	}

	public WelcomeScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WelcomeScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	
	/**
	 * Uses the configured orientation and falls back to comparing pixel dimensions, where a square
	 * screen counts as landscape.
	 */
	private int getOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		// try to check screen size when orientation from config is not clear
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			Context context = this.getContext();
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			if (displayMetrics.widthPixels >= displayMetrics.heightPixels) {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			} else {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}				
		}		
		return orientation;
	}
	
	
	/**
	 * Storing an orientation that differs from lastOrientation makes the next onMeasure see a
	 * mismatch and inflate the layout again.
	 */
	private void updateOrientation(int conf_orientation) {
		AppContext.logger().trace(getClass().getSimpleName(), "updateOrientation");
		newOrientation = conf_orientation;

		removeAllViews();
		invalidate();
	}

	
	@SuppressLint("DrawAllocation")
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    // Inflation happens here, hence the lint suppression, but only when something changed, so
	    // repeated measure passes with the same size reuse the existing children.
	    if (specWidth != widthSize || specHeight != heightSize
	    	|| newOrientation != lastOrientation) {

	    	if (newOrientation == Configuration.ORIENTATION_UNDEFINED) {
	    		newOrientation = getOrientation();
	    	}
	    	
			lastOrientation = newOrientation;
			specWidth = widthSize;
			specHeight = heightSize;
	
			// The thresholds below use the orientation read from resources now, replacing the
			// value just copied from newOrientation.
			lastOrientation = getOrientation();
			Resources res = this.getResources();
			float dm = res.getDisplayMetrics().density;
			// Height in dp, e.g. 1280 px at density 2.0 gives 640.
			int dih = (int)Math.floor(heightSize / dm);
			// Any orientation other than portrait or landscape keeps this 170 dp minimum.
			int minH = 170;
			switch (lastOrientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				minH = 330;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				minH = 170;
				break;
			}
		
			// E.g. portrait at 640 dp passes the 330 minimum; portrait at 300 dp hides the view.
			if (dih >= minH) {
			    setVisibility(View.VISIBLE);
			    removeAllViews();
			    
				LayoutInflater li = LayoutInflater.from(getContext());
				View welcome_view = li.inflate(R.layout.welcome, null);
				LayoutParams welcomeViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);			
				addView(welcome_view, welcomeViewParams);
	
				// Portrait heights from 330 to 369 dp get the compact form; if the ids are
				// missing, the first and second children of the inflated root are used instead,
				// which requires that root to be a ViewGroup.
				if (lastOrientation == Configuration.ORIENTATION_PORTRAIT && dih < 370) {
					// hide header and drop thumbnail padding, we do not have enough screen space
					View card = welcome_view.findViewById(R.id.welcomeHeader);
					if (card == null) {
						card = ((ViewGroup)welcome_view).getChildAt(0);
					}
					card.setVisibility(GONE);
					View table = welcome_view.findViewById(R.id.welcomeThumbnail);
					if (table == null) {
						table = ((ViewGroup)welcome_view).getChildAt(1);
					}
					table.setPadding(0, 0, 0, 0);
					
				}
					
			} else {
	            // INVISIBLE still keeps the view's space in the parent's layout, unlike GONE.
	            setVisibility(View.INVISIBLE);
			}
		}

	    // Runs on every pass, after any new children were added, so they are measured too.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a real orientation change clears the content; repeated configuration changes with
		// the same orientation leave the views in place.
		if (newConfig.orientation != lastOrientation) {
			updateOrientation(newConfig.orientation);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	
}
