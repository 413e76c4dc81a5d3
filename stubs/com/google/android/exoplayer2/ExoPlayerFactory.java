// Stand-in for ExoPlayer's ExoPlayerFactory (removed before 2.14.2), written for this project; not
// the vendor's code. It hands on to SimpleExoPlayer.Builder of the ExoPlayer on the classpath.
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
