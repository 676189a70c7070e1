package com.mivorio.dev137436.app218339;

/**
 * Resource ids the app's custom views read their XML attributes with.
 */
final class ResourceIds {

    private ResourceIds() {
    }

    static final class Styleable {
        // Index 0: the panel's animation duration in milliseconds.
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        // Index 0: the tint colour or colour state list.
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
