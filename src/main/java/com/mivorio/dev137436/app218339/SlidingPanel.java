/*
 * A LinearLayout that fades itself out and then leaves the layout. The constructor reads a
 * duration attribute, loads the fade animation and attaches a listener. hide starts the animation,
 * and the listener sets the panel to GONE when it ends. SavedState parcels a visibility value
 * after the base view state.
 */
package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Used only as the constructor's fallback in milliseconds before the attribute is read.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The animation length in milliseconds; it falls back to 300 when unset.
        duration = a.getInt(R.styleable.SlidingPanel_android_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Overrides whatever duration the animation resource itself declares.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Fades the panel out; it hides itself once the fade ends.
     */
    void hide()
    {
        startAnimation(fadeAnimation);
    }

    /**
     * One listener on one shared animation instance, so every hide call reuses the same fade.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // An animation alone does not change visibility; without this the faded panel would
            // still take up layout space.
            SlidingPanel.this.setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {
        }
    };

    /**
     * Its fields must be read in the same order they are written in writeToParcel.
     */
    static class SavedState extends View.BaseSavedState
    {
        int visibility;

        /**
         * Reads the base state first and then the visibility int, which mirrors writeToParcel.
         */
        private SavedState(Parcel in)
        {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>()
                {
                    @Override
                    public SavedState createFromParcel(Parcel in)
                    {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size)
                    {
                        return new SavedState[size];
                    }
                };
    }
}
