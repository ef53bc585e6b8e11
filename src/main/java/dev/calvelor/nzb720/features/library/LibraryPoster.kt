/*
 * Fetches a library entry's poster bytes, decodes them within fixed size limits, and shows the
 * bitmap or a placeholder for loading, missing and failed states in Compose.
 * rememberLibraryPosterState creates a state keyed on the entry's ref, artwork and an epoch. Its
 * LaunchedEffect runs the caller's load and decodeBoundedPoster on the IO dispatcher, and its
 * DisposableEffect recycles a Ready bitmap when that state is dropped. LibraryPoster uses a state
 * provided through LocalLibraryPosterState when there is one, otherwise it owns its own, and it
 * draws according to the current value. Frame sizes come from the design's library item strategy
 * and the font scale.
 */
package dev.calvelor.nzb720.features.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.NzbLibraryItemStrategy
import dev.calvelor.nzb720.core.ui.NzbPosterFrame
import dev.calvelor.nzb720.core.ui.NzbProgressIndicator
import dev.calvelor.nzb720.core.ui.Nzb720Design
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Encoded input over 4 MiB (4,194,304 bytes) is rejected before the image bounds are read.
 */
private const val MAX_ENCODED_BYTES = 4 * 1024 * 1024

/**
 * A source is rejected if either of its sides is wider than 8,192 pixels.
 */
private const val MAX_SOURCE_DIMENSION = 8_192

/**
 * Source area cap of 33,554,432 pixels: 8,192 x 4,096 passes exactly, while 8,192 x 8,192 fails.
 */
private const val MAX_SOURCE_PIXELS = 32L * 1024 * 1024

/**
 * The decoded bitmap must fit a 512 x 768 box, which keeps the 2:3 portrait shape that the fixed
 * frame sizes use.
 */
private const val MAX_DECODE_WIDTH = 512

private const val MAX_DECODE_HEIGHT = 768

/**
 * 393,216 pixels; at 4 bytes per pixel in ARGB_8888 that is 1,572,864 bytes per decoded poster at
 * most.
 */
private const val MAX_DECODE_PIXELS = MAX_DECODE_WIDTH.toLong() * MAX_DECODE_HEIGHT

/**
 * The null default means LibraryPoster builds its own state. Because this is a static local,
 * changing the provided value recomposes everything under the provider.
 */
internal val LocalLibraryPosterState: ProvidableCompositionLocal<State<PosterState>?> =
    staticCompositionLocalOf { null }

/**
 * Returns the observable poster state for an entry and starts loading it in the background. The
 * state's holder decides when the bitmap gets recycled.
 */
@Composable
internal fun rememberLibraryPosterState(
    entry: ArrLibraryEntry,
    artworkEpoch: Long,
    load: suspend (ArrLibraryEntry) -> ByteArray,
): State<PosterState> {
    // A fresh state is created whenever the ref, the artwork or artworkEpoch changes, so raising
    // the epoch forces a reload even when the artwork is unchanged. Both effects are keyed on this
    // object, so they restart with it.
    val state =
        remember(entry.ref, entry.artwork, artworkEpoch) {
            val initialSnapshot = entry
            // Starting in Loading when artwork exists keeps the first frame from showing Missing.
            mutableStateOf(initialPosterState(initialSnapshot.artwork != null))
        }
    // Runs when the key changes or the poster leaves composition. Only a bitmap already published
    // as Ready is recycled here.
    DisposableEffect(state) {
        onDispose {
            (state.value as? PosterState.Ready)?.bitmap?.recycle()
        }
    }

    // The entry captured at launch is used. Changes to fields outside the remember keys, such as
    // the title, do not restart loading.
    LaunchedEffect(state) {
        if (entry.artwork == null) {
            state.value = PosterState.Missing
            return@LaunchedEffect
        }
        state.value = PosterState.Loading
        LibraryPosterDiagnostics.recordLoad()
        // Cleared once the state owns the bitmap; anything still held here is recycled.
        var bitmap: Bitmap? = null
        try {
            // Returns null when decodeBoundedPoster rejects the image or cannot decode it.
            // Exceptions thrown by load come out of withContext and are caught below.
            val decoded =
                withContext(Dispatchers.IO) { decodeBoundedPoster(load(entry)) }
            bitmap = decoded
            // If the effect was cancelled during the IO work, this throws, and finally then
            // recycles the bitmap instead of publishing it.
            coroutineContext.ensureActive()
            if (decoded == null) {
                state.value = PosterState.Error
            } else {
                state.value = PosterState.Ready(decoded)
                // The state now owns the bitmap. Clearing the local keeps finally from recycling
                // the bitmap that is on screen.
                bitmap = null
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            state.value = PosterState.Error
        } finally {
            // Still non-null only when a decoded bitmap was never handed to the state.
            bitmap?.recycle()
        }
    }
    return state
}

/**
 * Renders an entry's poster at the size set by presentation and gives each state its own
 * accessibility description.
 */
@Composable
fun LibraryPoster(
    entry: ArrLibraryEntry,
    artworkEpoch: Long,
    load: suspend (ArrLibraryEntry) -> ByteArray,
    modifier: Modifier = Modifier,
    presentation: LibraryPosterPresentation = LibraryPosterPresentation.LIST,
) {
    // A provided state wins, and in that case entry is used here only for its title.
    val ownedState = LocalLibraryPosterState.current ?: rememberLibraryPosterState(entry, artworkEpoch, load)
    val currentState = ownedState.value
    val title = entry.title
    val region = "$title poster"
    val sizedModifier = modifier.posterSize(presentation)
    when (val currentStateValue = currentState) {
        is PosterState.Ready -> {
            NzbPosterFrame(
                contentDescription = region,
                modifier = sizedModifier,
                selected = false,
            ) {
                // The frame already carries the description, so the image itself has none. Fit
                // scales the whole poster inside the frame without cropping.
                Image(
                    bitmap = currentStateValue.bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        PosterState.Loading ->
            PosterPlaceholder(
                "$region loading",
                sizedModifier,
                PlaceholderKind.LOADING,
            )

        PosterState.Missing ->
            PosterPlaceholder(
                "$region not provided by the service",
                sizedModifier,
                PlaceholderKind.MISSING,
            )

        PosterState.Error ->
            PosterPlaceholder(
                "$region could not be loaded",
                sizedModifier,
                PlaceholderKind.ERROR,
            )
    }
}

/**
 * Chooses between Loading and Missing from whether the entry has artwork.
 */
internal fun initialPosterState(hasArtwork: Boolean): PosterState =
    if (hasArtwork) {
        PosterState.Loading
    } else {
        PosterState.Missing
    }

/**
 * Draws the short visible label for a non-ready state inside the same frame. The fuller spoken
 * description goes on the frame.
 */
@Composable
private fun PosterPlaceholder(
    description: String,
    modifier: Modifier,
    kind: PlaceholderKind,
) {
    val design = Nzb720Design.current
    val label = visibleLabel(kind, design.composition.libraryItem)
    NzbPosterFrame(
        contentDescription = description,
        modifier = modifier,
        selected = false,
    ) {
        when (kind) {
            PlaceholderKind.LOADING ->
                Column(
                    modifier = Modifier.padding(design.artwork.contentInset),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    NzbProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = design.semantic.information.accent,
                        strokeWidth = 2.dp,
                    )
                    // Limited to two lines so the label stays inside the small fixed frames.
                    Text(
                        label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }

            PlaceholderKind.MISSING ->
                CompositionLocalProvider(
                    LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant,
                ) {
                    Text(label, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                }

            PlaceholderKind.ERROR ->
                CompositionLocalProvider(
                    LocalContentColor provides MaterialTheme.colorScheme.error,
                ) {
                    Text(label, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                }
        }
    }
}

/**
 * Gives each visual strategy its own wording, for example Loading, LOADING or LOAD for the same
 * state.
 */
private fun visibleLabel(
    kind: PlaceholderKind,
    strategy: NzbLibraryItemStrategy,
): String =
    when (strategy) {
        NzbLibraryItemStrategy.SOFT_POSTER ->
            when (kind) {
                PlaceholderKind.LOADING -> "Loading"
                PlaceholderKind.MISSING -> "No art"
                PlaceholderKind.ERROR -> "Load error"
            }

        NzbLibraryItemStrategy.PRINTED_CATALOGUE ->
            when (kind) {
                PlaceholderKind.LOADING -> "LOADING"
                PlaceholderKind.MISSING -> "NO ART"
                PlaceholderKind.ERROR -> "ERROR"
            }

        NzbLibraryItemStrategy.ORBITAL_TELEMETRY ->
            when (kind) {
                PlaceholderKind.LOADING -> "LOAD"
                PlaceholderKind.MISSING -> "NO ART"
                PlaceholderKind.ERROR -> "ERROR"
            }
    }

/**
 * CARD fills the available width at the design's artwork aspect ratio. Other presentations get a
 * fixed 2:3 size for each strategy.
 */
@Composable
private fun Modifier.posterSize(presentation: LibraryPosterPresentation): Modifier {
    val design = Nzb720Design.current
    val fontScale = LocalDensity.current.fontScale
    // A font scale of exactly 1.3 already selects the larger frames.
    val largeText = fontScale >= 1.3f
    return then(
        if (presentation == LibraryPosterPresentation.CARD) {
            Modifier.fillMaxWidth().aspectRatio(
                design.artwork.aspectWidth.toFloat() / design.artwork.aspectHeight.toFloat(),
            )
        } else {
            when (design.composition.libraryItem) {
                NzbLibraryItemStrategy.SOFT_POSTER ->
                    if (largeText) {
                        Modifier.size(104.dp, 156.dp)
                    } else {
                        Modifier.size(72.dp, 108.dp)
                    }

                NzbLibraryItemStrategy.PRINTED_CATALOGUE ->
                    if (largeText) {
                        Modifier.size(96.dp, 144.dp)
                    } else {
                        Modifier.size(68.dp, 102.dp)
                    }

                NzbLibraryItemStrategy.ORBITAL_TELEMETRY ->
                    if (largeText) {
                        Modifier.size(88.dp, 132.dp)
                    } else {
                        Modifier.size(64.dp, 96.dp)
                    }
            }
        },
    )
}

/**
 * runCatching turns any failed require or decoder exception into a null result.
 */
internal fun decodeBoundedPoster(bytes: ByteArray): Bitmap? =
    runCatching {
        LibraryPosterDiagnostics.recordDecode()
        // Rejects an empty array as well as one over the byte cap.
        require(bytes.size in 1..MAX_ENCODED_BYTES)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode allocates no pixels. For data it cannot decode, outWidth is -1, so
        // the next require fails.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth in 1..MAX_SOURCE_DIMENSION)
        require(bounds.outHeight in 1..MAX_SOURCE_DIMENSION)
        require(bounds.outWidth.toLong() * bounds.outHeight <= MAX_SOURCE_PIXELS)
        // The sample size doubles until width, height and area all fit. Example: 2,000 x 3,000
        // needs 4, giving 500 x 750 and 375,000 pixels.
        var sampleSize = 1
        while (bounds.outWidth / sampleSize > MAX_DECODE_WIDTH ||
            bounds.outHeight / sampleSize > MAX_DECODE_HEIGHT ||
            bounds.outWidth.toLong() * bounds.outHeight / sampleSize / sampleSize >
            MAX_DECODE_PIXELS
        ) {
            sampleSize *= 2
        }
        val decodeOptions =
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        // Returns null when the decode fails, and that null is passed straight through.
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
        // Checks the size the decoder actually produced rather than the predicted one. An
        // oversized result is recycled and dropped.
        if (
            decoded != null &&
            (
                decoded.width > MAX_DECODE_WIDTH ||
                    decoded.height > MAX_DECODE_HEIGHT ||
                    decoded.width.toLong() * decoded.height > MAX_DECODE_PIXELS
            )
        ) {
            decoded.recycle()
            null
        } else {
            decoded
        }
    }.getOrNull()
