// Stand-in for ExoMedia 4's OnCompletionListener (ExoMedia 4 is not served; see stubs/exomedia/java/.../AudioPlayer.java).
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
