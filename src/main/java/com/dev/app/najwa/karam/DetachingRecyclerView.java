package com.dev.app.najwa.karam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// This stops the data backing the RecyclerView being held in memory longer than necessary
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing null with true drops the adapter and recycles existing views, so the adapter and
		// its data are no longer referenced after detaching.
		swapAdapter(null, true);
	}
}
