// A plain stand-in of the ExoPlayer 2.9-era API for this project (no registry serves that version):
// only the members PayNewActivity calls. The player keeps its state and plays and draws nothing.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class RawResourceDataSource {
    private RawResourceDataSource() {
    }

    /** A Uri naming the app's raw resource with this id. */
    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse("rawresource:///" + rawResourceId);
    }
}
