/*
 * Glide module that sets decoding to prefer full 32-bit ARGB_8888 bitmaps.
 */
package com.mivorio.dev137436.app218339;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(final Context context, final GlideBuilder glideBuilder)
    {
        glideBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no custom loaders or decoders are added.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide)
    {
    }
}
