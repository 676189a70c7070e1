/*
 * Stand-in for the ad network's options, which are not rebuilt here.
 */
package com.mivorio.dev137436.app218339;

public final class AdOptions {

    private AdOptions() {
    }

    public enum Placement {
        NONE
    }
}
