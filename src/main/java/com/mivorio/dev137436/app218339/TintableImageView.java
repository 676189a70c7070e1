/*
 * An ImageView that tints its image by setting a color filter picked from a ColorStateList for the
 * current drawable state. The list comes from the tint attribute at construction or from
 * setImageTint. drawableStateChanged reapplies it for stateful lists, so the color follows states
 * such as pressed or focused.
 */
package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // Without a context no attributes can be read, so the view keeps no tint.
        if (context == null)
            return;

        try
        {
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            // A resource reference is resolved through AppCompatResources, which supports themed
            // color-state-list resources on older platforms. Any other value is read straight from
            // the attribute.
            int id = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (id != 0)
            {
                tint = AppCompatResources.getColorStateList(context, id);
            }
            else
            {
                tint = a.getColorStateList(R.styleable.TintableImageView_tint);
            }
            a.recycle();

            applyTint();
        }
        catch (Resources.NotFoundException e)
        {
            /* Nothing to do here */
        }
    }

    private void applyTint()
    {
        if (tint != null)
        {
            // The fallback color 0 is fully transparent, so with SRC_IN an unmatched state would
            // hide the image.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Passing a null color clears any filter; a non-null color is applied right away and the view
     * redrawn.
     */
    public final void setImageTint(ColorStateList color, PorterDuff.Mode mode)
    {
        tint = color;
        tintMode = mode;

        if (tint != null)
        {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // A stateless list returns the same color for every state, so it needs no reapplying.
        if (tint != null && tint.isStateful())
        {
            applyTint();
        }
    }

    private ColorStateList tint;
    /**
     * SRC_IN keeps the image's alpha and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
}
