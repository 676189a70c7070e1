package com.mivorio.dev137436.app218339;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(final f_2 glideBuilder)
    {
        // ARGB_8888 decoding gives full colour quality and uses more memory than the RGB_565
        // format.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
