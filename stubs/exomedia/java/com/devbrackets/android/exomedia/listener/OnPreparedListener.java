// Stand-in for ExoMedia 4's OnPreparedListener (ExoMedia 4 is not served; see stubs/exomedia/java/.../AudioPlayer.java).
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
