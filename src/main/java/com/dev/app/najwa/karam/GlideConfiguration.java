/*
 * Configures Glide when it loads this module, asking it to decode images in ARGB_8888.
 */
package com.dev.app.najwa.karam;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Decode images with the full ARGB_8888 format
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so no components of its own are registered.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}

}
