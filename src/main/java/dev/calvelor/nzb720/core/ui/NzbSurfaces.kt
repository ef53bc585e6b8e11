package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The semantic pair that carries [this] tone in the profile's status colours. */
internal fun NzbSemanticColors.pair(tone: NzbStatusTone): NzbSemanticPair = when (tone) {
    NzbStatusTone.HEALTHY -> healthy
    NzbStatusTone.WARNING -> warning
    NzbStatusTone.ERROR -> error
    NzbStatusTone.NEUTRAL -> unknown
    NzbStatusTone.INFORMATION -> information
    NzbStatusTone.CACHED -> cached
    NzbStatusTone.OFFLINE -> offline
}

/**
 * A content card. Standard cards stand on the page with the profile's border and depth, inset
 * cards sit flat in a container tone, hero cards carry the accent container, overlay cards float
 * like a sheet. A [tone] outlines the card in that status accent; [onClick] makes the whole card
 * one target. Children stack with the profile's related-row spacing inside [contentPadding].
 */
@Composable
fun NzbCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    variant: NzbCardVariant = NzbCardVariant.STANDARD,
    tone: NzbStatusTone? = null,
    contentPadding: PaddingValues? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val design = Nzb720Design.current
    val colors = MaterialTheme.colorScheme
    val container = when (variant) {
        NzbCardVariant.STANDARD -> colors.surface
        NzbCardVariant.INSET -> colors.surfaceContainer
        NzbCardVariant.HERO -> colors.primaryContainer
        NzbCardVariant.OVERLAY -> colors.surfaceContainerHigh
    }
    val elevation = when (variant) {
        NzbCardVariant.STANDARD -> design.depth.card
        NzbCardVariant.INSET, NzbCardVariant.HERO -> 0.dp
        NzbCardVariant.OVERLAY -> design.depth.sheet
    }
    val border = when {
        tone != null -> BorderStroke(design.borders.card.coerceAtLeast(1.dp), design.semantic.pair(tone).accent)
        variant == NzbCardVariant.STANDARD && design.borders.card > 0.dp -> BorderStroke(design.borders.card, colors.outlineVariant)
        else -> null
    }
    val body: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(contentPadding ?: PaddingValues(design.spacing.cardInset)),
            verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
            content = content,
        )
    }
    if (onClick == null) {
        Surface(modifier, MaterialTheme.shapes.medium, container, shadowElevation = elevation, border = border, content = body)
    } else {
        Surface(onClick, modifier, shape = MaterialTheme.shapes.medium, color = container, shadowElevation = elevation, border = border, content = body)
    }
}

/**
 * A sheet surface for popups and panels; [compact] tightens its inset and [shadow] lifts it to
 * the profile's sheet depth.
 */
@Composable
fun NzbSheet(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    shadow: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val design = Nzb720Design.current
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        shadowElevation = if (shadow) design.depth.sheet else 0.dp,
        border = if (design.borders.card > 0.dp) BorderStroke(design.borders.card, MaterialTheme.colorScheme.outlineVariant) else null,
    ) {
        Column(
            modifier = Modifier.padding(if (compact) design.spacing.relatedRow else design.spacing.cardInset),
            verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
            content = content,
        )
    }
}

/**
 * The shared dialog: the Material alert dialog in the profile's shape and depth, each part
 * tagged with [DesignTestTags]; a long body scrolls.
 */
@Composable
fun NzbDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    val design = Nzb720Design.current
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { Box(Modifier.testTag(DesignTestTags.DIALOG_CONFIRM)) { confirmButton() } },
        dismissButton = dismissButton?.let { { Box(Modifier.testTag(DesignTestTags.DIALOG_DISMISS)) { it() } } },
        title = title?.let { { Box(Modifier.testTag(DesignTestTags.DIALOG_TITLE)) { it() } } },
        text = text?.let {
            {
                Box(Modifier.testTag(DesignTestTags.DIALOG_BODY)) {
                    Column(Modifier.testTag(DesignTestTags.DIALOG_SCROLL).verticalScroll(rememberScrollState())) { it() }
                }
            }
        },
        shape = MaterialTheme.shapes.extraLarge,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = design.depth.dialog,
    )
}

/** The alert form of [NzbDialog], with the same slots. */
@Composable
fun NzbAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) = NzbDialog(onDismissRequest, confirmButton, dismissButton, title, text)

/**
 * The full-screen ground of a design: technical grid lines for Orbital, faint printed rules for
 * Printed, a soft vertical wash for Soft, plain background for the neutral chooser.
 */
@Composable
fun NzbBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val design = Nzb720Design.current
    val colors = MaterialTheme.colorScheme
    val line = design.ambientAccent.copy(alpha = 0.06f)
    val rule = colors.outlineVariant.copy(alpha = 0.35f)
    Surface(modifier = modifier.fillMaxSize(), color = colors.background) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    when (design.composition.backdrop) {
                        NzbBackdropStrategy.ORBITAL_TECHNICAL -> {
                            val step = 32.dp.toPx()
                            var x = 0f
                            while (x < size.width) {
                                drawLine(line, Offset(x, 0f), Offset(x, size.height))
                                x += step
                            }
                            var y = 0f
                            while (y < size.height) {
                                drawLine(line, Offset(0f, y), Offset(size.width, y))
                                y += step
                            }
                        }
                        NzbBackdropStrategy.PRINTED_PAPER -> {
                            val step = 28.dp.toPx()
                            var y = step
                            while (y < size.height) {
                                drawLine(rule, Offset(0f, y), Offset(size.width, y))
                                y += step
                            }
                        }
                        NzbBackdropStrategy.SOFT_CANVAS ->
                            drawRect(Brush.verticalGradient(listOf(colors.surfaceContainerLow, colors.background)))
                        NzbBackdropStrategy.NEUTRAL -> Unit
                    }
                },
            content = content,
        )
    }
}

/**
 * The frame of a poster or its placeholder: placeholder ground, the profile's frame border (the
 * selection colour when [selected]) and one spoken [contentDescription] for what it shows.
 */
@Composable
fun NzbPosterFrame(
    contentDescription: String,
    modifier: Modifier,
    selected: Boolean,
    content: @Composable BoxScope.() -> Unit,
) {
    val design = Nzb720Design.current
    val shape = MaterialTheme.shapes.small
    val borderColor = if (selected) design.semantic.selection else MaterialTheme.colorScheme.outlineVariant
    Box(
        modifier = modifier
            .clip(shape)
            .background(design.semantic.posterPlaceholder)
            .border(design.artwork.frameBorder.coerceAtLeast(if (selected) 2.dp else 0.dp), borderColor, shape)
            .semantics {
                this.contentDescription = contentDescription
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * One entry of a timeline with its gutter: a node on a line for Orbital, a ledger rule for
 * Printed; Soft groups entries without a gutter.
 */
@Composable
fun NzbTimelineFrame(content: @Composable () -> Unit) {
    val design = Nzb720Design.current
    val accent = MaterialTheme.colorScheme.primary
    val rule = MaterialTheme.colorScheme.outline
    if (design.composition.timeline == NzbTimelineStrategy.SOFT_GROUPED) {
        content()
        return
    }
    Row(Modifier.height(IntrinsicSize.Min)) {
        Box(
            Modifier
                .width(20.dp)
                .fillMaxHeight()
                .drawBehind {
                    val x = size.width / 2f
                    if (design.composition.timeline == NzbTimelineStrategy.ORBITAL_NODES) {
                        drawLine(accent.copy(alpha = 0.4f), Offset(x, 0f), Offset(x, size.height), 2.dp.toPx())
                        drawCircle(accent, 5.dp.toPx(), Offset(x, 24.dp.toPx()))
                    } else {
                        drawLine(rule, Offset(x, 0f), Offset(x, size.height), design.borders.structuralRule.toPx())
                    }
                },
        )
        Box(Modifier.weight(1f)) { content() }
    }
}

/** The body of a plain tooltip: a short label on the inverse surface. */
@Composable
fun NzbTooltip(label: String) {
    Surface(
        shape = MaterialTheme.shapes.extraSmall,
        color = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
    ) {
        Text(label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The page scaffold on the design's backdrop: [topBar] above, [content] given the scaffold
 * insets plus the design's page gutter and vertical spacing. While the shell shows its bottom
 * navigation ([showBottomBar]), that bar owns the bottom system inset, so the page leaves it out.
 */
@Composable
fun NzbAppScaffold(
    topBar: @Composable () -> Unit = {},
    showBottomBar: Boolean = true,
    content: @Composable (PaddingValues) -> Unit,
) {
    val design = Nzb720Design.current
    val layoutDirection = LocalLayoutDirection.current
    val insets = if (showBottomBar) {
        WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
    } else {
        WindowInsets.systemBars
    }
    NzbBackdrop {
        Scaffold(
            topBar = topBar,
            containerColor = Color.Transparent,
            contentWindowInsets = insets,
        ) { padding ->
            AppScaffoldContent(true, layoutDirection, design.pageHorizontalPadding.value, design, content)(padding)
        }
    }
}
