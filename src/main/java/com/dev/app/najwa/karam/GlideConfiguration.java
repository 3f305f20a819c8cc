package com.dev.app.najwa.karam;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void a(GlideBuilder builder) {
		// Decode images with the full ARGB_8888 format
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}

}
