/*
 * Holds the drawable ids of the two cockroach sizes' walk frames, indexed by frame number 0 to 2.
 */
package com.alrotra.killcockroach;

public class SpriteIds {
    /**
     * Walk frames. The frame index runs 0, 1, 2, 1, 0, so each array needs three.
     */
    public static final int[] cockroaches = {R.drawable.cockroach_0, R.drawable.cockroach_1, R.drawable.cockroach_2};
    public static final int[] smallCockroaches = {R.drawable.small_cockroach_0, R.drawable.small_cockroach_1, R.drawable.small_cockroach_2};
}
