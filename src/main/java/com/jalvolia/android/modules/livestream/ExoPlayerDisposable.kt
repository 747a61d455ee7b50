/*
 * Releases an ExoPlayer when a Compose DisposableEffect is disposed; with a null player, disposal
 * does nothing.
 */
package com.jalvolia.android.modules.livestream

import androidx.compose.runtime.DisposableEffectResult

import com.google.android.exoplayer2.ExoPlayer

class ExoPlayerDisposable(private val exoPlayer: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.release()
    }
}
