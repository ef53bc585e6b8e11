/*
 * Models the outcome of loading a poster; only Ready carries a decoded bitmap.
 */
package dev.calvelor.nzb720.features.library

import android.graphics.Bitmap

internal sealed interface PosterState {
    data object Loading : PosterState
    data object Missing : PosterState
    data object Error : PosterState
    data class Ready(val bitmap: Bitmap) : PosterState
}
