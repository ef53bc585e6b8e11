/*
 * Builds a fixed set of black 24 by 24 vector icons, each made once on first access and then
 * reused. Every property passes a name and a drawing block to icon, which sets the size and
 * viewport. Inside the block, fillPath or strokePath runs PathBuilder commands and adds the
 * resulting nodes as either a solid fill or a rounded 1.8-unit stroke. The properties share no
 * state, so they can be read in any order.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * A single object backs every icon, and Kotlin's default lazy is synchronized, so a property read
 * first from several threads is still built only once.
 */
object SignalDeckIcons {
    /**
     * Two filled trapezoids: the top one runs 5 to 19 at y 6 and narrows to 8 to 16 at y 10, and
     * the lower one slants from 7 to 17 down to 5 to 14.
     */
    val brand: ImageVector by lazy {
        icon("Brand") {
            fillPath {
                moveTo(5f, 6f)
                lineTo(19f, 6f)
                lineTo(16f, 10f)
                lineTo(8f, 10f)
                close()
                moveTo(7f, 12f)
                lineTo(17f, 12f)
                lineTo(14f, 18f)
                lineTo(5f, 18f)
                close()
            }
        }
    }

    /**
     * Four filled tiles in a 2 by 2 grid with a 2-unit gutter between x 11 and 13; the left tiles
     * are both 6 tall, while the right column splits into 3 over 9.
     */
    val dashboard: ImageVector by lazy {
        icon("Dashboard") {
            fillPath {
                moveTo(4f, 5f)
                lineTo(11f, 5f)
                lineTo(11f, 11f)
                lineTo(4f, 11f)
                close()
                moveTo(13f, 5f)
                lineTo(20f, 5f)
                lineTo(20f, 8f)
                lineTo(13f, 8f)
                close()
                moveTo(4f, 13f)
                lineTo(11f, 13f)
                lineTo(11f, 19f)
                lineTo(4f, 19f)
                close()
                moveTo(13f, 10f)
                lineTo(20f, 10f)
                lineTo(20f, 19f)
                lineTo(13f, 19f)
                close()
            }
        }
    }

    /**
     * Two open vertical strokes at x 5 and 9 and one closed, tilted four-sided outline beside
     * them.
     */
    val library: ImageVector by lazy {
        icon("Library") {
            strokePath {
                moveTo(5f, 5f)
                lineTo(5f, 19f)
                moveTo(9f, 5f)
                lineTo(9f, 19f)
                moveTo(13f, 6f)
                lineTo(17f, 5f)
                lineTo(20f, 18f)
                lineTo(16f, 19f)
                close()
            }
        }
    }

    /**
     * An open polyline that runs flat along y 12, peaks at y 6, dips to y 18 and returns flat, so
     * both ends get round caps instead of a join.
     */
    val activity: ImageVector by lazy {
        icon("Activity") {
            strokePath {
                moveTo(3f, 12f)
                lineTo(7f, 12f)
                lineTo(9.5f, 6f)
                lineTo(13f, 18f)
                lineTo(16f, 10f)
                lineTo(18f, 12f)
                lineTo(21f, 12f)
            }
        }
    }

    val explore: ImageVector by lazy {
        icon("Explore") {
            strokePath {
                moveTo(12f, 3.5f)
                // Four cubic segments approximate a circle of radius 8.5 around (12, 12); the
                // control offset 4.7 is about 0.55 times 8.5, the usual quarter-circle factor.
                curveTo(16.7f, 3.5f, 20.5f, 7.3f, 20.5f, 12f)
                curveTo(20.5f, 16.7f, 16.7f, 20.5f, 12f, 20.5f)
                curveTo(7.3f, 20.5f, 3.5f, 16.7f, 3.5f, 12f)
                curveTo(3.5f, 7.3f, 7.3f, 3.5f, 12f, 3.5f)
                close()
                // Inner diamond whose far corners (15.8, 8.2) and (8.2, 15.8) sit symmetrically
                // about the center.
                moveTo(15.8f, 8.2f)
                lineTo(13.6f, 13.6f)
                lineTo(8.2f, 15.8f)
                lineTo(10.4f, 10.4f)
                close()
            }
        }
    }

    /**
     * Three filled 4 by 4 squares at x 5, 10 and 15 with 1-unit gaps, spanning y 10 to 14.
     */
    val more: ImageVector by lazy {
        icon("More") {
            fillPath {
                moveTo(5f, 10f)
                lineTo(9f, 10f)
                lineTo(9f, 14f)
                lineTo(5f, 14f)
                close()
                moveTo(10f, 10f)
                lineTo(14f, 10f)
                lineTo(14f, 14f)
                lineTo(10f, 14f)
                close()
                moveTo(15f, 10f)
                lineTo(19f, 10f)
                lineTo(19f, 14f)
                lineTo(15f, 14f)
                close()
            }
        }
    }

    val search: ImageVector by lazy {
        icon("Search") {
            strokePath {
                moveTo(10.5f, 4f)
                // Circle of radius 6.5 around (10.5, 10.5), with control offset 3.6 being roughly
                // 0.55 times 6.5.
                curveTo(14.1f, 4f, 17f, 6.9f, 17f, 10.5f)
                curveTo(17f, 14.1f, 14.1f, 17f, 10.5f, 17f)
                curveTo(6.9f, 17f, 4f, 14.1f, 4f, 10.5f)
                curveTo(4f, 6.9f, 6.9f, 4f, 10.5f, 4f)
                close()
                // The handle starts 4.7 times the square root of 2, about 6.65 units, from the
                // center, just outside the 6.5 radius, so its round cap meets the rim.
                moveTo(15.2f, 15.2f)
                lineTo(20f, 20f)
            }
        }
    }

    val refresh: ImageVector by lazy {
        icon("Refresh") {
            strokePath {
                // An open arc from (19, 8) that sweeps around to (20.1, 14.5); there is no
                // close(), so the gap on the right stays open.
                moveTo(19f, 8f)
                curveTo(17.5f, 5.2f, 14.9f, 3.5f, 11.8f, 3.5f)
                curveTo(7.1f, 3.5f, 3.5f, 7.2f, 3.5f, 12f)
                curveTo(3.5f, 16.7f, 7.3f, 20.5f, 12f, 20.5f)
                curveTo(15.8f, 20.5f, 19f, 18f, 20.1f, 14.5f)
                // The arrowhead is a corner at (19, 8), reached down from (19, 4) and then left to
                // (15, 8), sharing its corner with the arc start.
                moveTo(19f, 4f)
                lineTo(19f, 8f)
                lineTo(15f, 8f)
            }
        }
    }

    /**
     * Inside the path blocks, close() resolves to PathBuilder's close on the innermost receiver,
     * not to this property, so the name does not clash.
     */
    val close: ImageVector by lazy {
        icon("Close") {
            strokePath {
                moveTo(5f, 5f)
                lineTo(19f, 19f)
                moveTo(19f, 5f)
                lineTo(5f, 19f)
            }
        }
    }

    /**
     * The shackle rises from (8, 10), arcs over the top at y 3 and comes down to (16, 10); below
     * it sit a 12 by 10 body and a keyhole stroke.
     */
    val lock: ImageVector by lazy {
        icon("Lock") {
            strokePath {
                moveTo(8f, 10f)
                lineTo(8f, 7.5f)
                curveTo(8f, 4.8f, 9.7f, 3f, 12f, 3f)
                curveTo(14.3f, 3f, 16f, 4.8f, 16f, 7.5f)
                lineTo(16f, 10f)
                moveTo(6f, 10f)
                lineTo(18f, 10f)
                lineTo(18f, 20f)
                lineTo(6f, 20f)
                close()
                moveTo(12f, 14f)
                lineTo(12f, 17f)
            }
        }
    }

    /**
     * Same body and keyhole as lock, but the shackle's right side stops at (17, 5.7) and never
     * comes down, leaving it open.
     */
    val unlock: ImageVector by lazy {
        icon("Unlock") {
            strokePath {
                moveTo(8f, 10f)
                lineTo(8f, 7.5f)
                curveTo(8f, 4.8f, 10f, 3f, 12.5f, 3f)
                curveTo(14.6f, 3f, 16.2f, 4.1f, 17f, 5.7f)
                moveTo(6f, 10f)
                lineTo(18f, 10f)
                lineTo(18f, 20f)
                lineTo(6f, 20f)
                close()
                moveTo(12f, 14f)
                lineTo(12f, 17f)
            }
        }
    }

    /**
     * A radius-9 ring around (11, 11) left open at the upper right, where the check mark's long
     * stroke exits to (21, 4).
     */
    val statusHealthy: ImageVector by lazy {
        icon("StatusHealthy") {
            strokePath {
                moveTo(20f, 11f)
                curveTo(20f, 16f, 16f, 20f, 11f, 20f)
                curveTo(6f, 20f, 2f, 16f, 2f, 11f)
                curveTo(2f, 6f, 6f, 2f, 11f, 2f)
                curveTo(13f, 2f, 14.8f, 2.6f, 16.3f, 3.6f)
                moveTo(6.8f, 10.8f)
                lineTo(10.2f, 14.2f)
                lineTo(21f, 4f)
            }
        }
    }

    val statusWarning: ImageVector by lazy {
        icon("StatusWarning") {
            strokePath {
                moveTo(12f, 3f)
                lineTo(22f, 20f)
                lineTo(2f, 20f)
                close()
                moveTo(12f, 9f)
                lineTo(12f, 14f)
                moveTo(12f, 17f)
                // A 0.01-long segment with round caps renders as a dot about the stroke width
                // across; the same idea gives the dots in statusInformation and artwork.
                lineTo(12.01f, 17f)
            }
        }
    }

    /**
     * An octagon with corners cut 5.5 units in, so each straight edge is 8 long, with an X inside
     * it.
     */
    val statusError: ImageVector by lazy {
        icon("StatusError") {
            strokePath {
                moveTo(8f, 2.5f)
                lineTo(16f, 2.5f)
                lineTo(21.5f, 8f)
                lineTo(21.5f, 16f)
                lineTo(16f, 21.5f)
                lineTo(8f, 21.5f)
                lineTo(2.5f, 16f)
                lineTo(2.5f, 8f)
                close()
                moveTo(8.5f, 8.5f)
                lineTo(15.5f, 15.5f)
                moveTo(15.5f, 8.5f)
                lineTo(8.5f, 15.5f)
            }
        }
    }

    val statusInformation: ImageVector by lazy {
        icon("StatusInformation") {
            strokePath {
                moveTo(12f, 2.5f)
                curveTo(17.2f, 2.5f, 21.5f, 6.8f, 21.5f, 12f)
                curveTo(21.5f, 17.2f, 17.2f, 21.5f, 12f, 21.5f)
                curveTo(6.8f, 21.5f, 2.5f, 17.2f, 2.5f, 12f)
                curveTo(2.5f, 6.8f, 6.8f, 2.5f, 12f, 2.5f)
                close()
                // The stem from y 10.5 to 17, then a dot at y 7 above it.
                moveTo(12f, 10.5f)
                lineTo(12f, 17f)
                moveTo(12f, 7f)
                lineTo(12.01f, 7f)
            }
        }
    }

    val statusOffline: ImageVector by lazy {
        icon("StatusOffline") {
            strokePath {
                moveTo(12f, 2.5f)
                curveTo(17.2f, 2.5f, 21.5f, 6.8f, 21.5f, 12f)
                curveTo(21.5f, 17.2f, 17.2f, 21.5f, 12f, 21.5f)
                curveTo(6.8f, 21.5f, 2.5f, 17.2f, 2.5f, 12f)
                curveTo(2.5f, 6.8f, 6.8f, 2.5f, 12f, 2.5f)
                close()
                // A horizontal bar 9 units wide across the ring's center.
                moveTo(7.5f, 12f)
                lineTo(16.5f, 12f)
            }
        }
    }

    /**
     * A 16 by 18 frame holding an open ridge line and a single dot.
     */
    val artwork: ImageVector by lazy {
        icon("Artwork") {
            strokePath {
                moveTo(4f, 3f)
                lineTo(20f, 3f)
                lineTo(20f, 21f)
                lineTo(4f, 21f)
                close()
                moveTo(7f, 17f)
                lineTo(10.5f, 12.5f)
                lineTo(13f, 15f)
                lineTo(15.5f, 11.5f)
                lineTo(19f, 17f)
                moveTo(8.5f, 7.5f)
                lineTo(8.51f, 7.5f)
            }
        }
    }

    /**
     * A shaft from y 20 up to the tip at (12, 5), with head legs 6.5 units across and down on each
     * side; arrowDown mirrors this.
     */
    val arrowUp: ImageVector by lazy {
        icon("ArrowUp") {
            strokePath {
                moveTo(12f, 20f)
                lineTo(12f, 5f)
                moveTo(5.5f, 11.5f)
                lineTo(12f, 5f)
                lineTo(18.5f, 11.5f)
            }
        }
    }

    val arrowDown: ImageVector by lazy {
        icon("ArrowDown") {
            strokePath {
                moveTo(12f, 4f)
                lineTo(12f, 19f)
                moveTo(5.5f, 12.5f)
                lineTo(12f, 19f)
                lineTo(18.5f, 12.5f)
            }
        }
    }

    /**
     * A plus with 14-unit arms crossing at the center; decrease reuses the same horizontal bar, so
     * the two line up when swapped.
     */
    val increase: ImageVector by lazy {
        icon("Increase") {
            strokePath {
                moveTo(12f, 5f)
                lineTo(12f, 19f)
                moveTo(5f, 12f)
                lineTo(19f, 12f)
            }
        }
    }

    val decrease: ImageVector by lazy {
        icon("Decrease") {
            strokePath {
                moveTo(5f, 12f)
                lineTo(19f, 12f)
            }
        }
    }

    /**
     * A chevron 7 units tall pointing down; expandLess is the same shape flipped.
     */
    val expandMore: ImageVector by lazy {
        icon("ExpandMore") {
            strokePath {
                moveTo(5f, 9f)
                lineTo(12f, 16f)
                lineTo(19f, 9f)
            }
        }
    }

    val expandLess: ImageVector by lazy {
        icon("ExpandLess") {
            strokePath {
                moveTo(5f, 15f)
                lineTo(12f, 8f)
                lineTo(19f, 15f)
            }
        }
    }

    /** A plain placeholder (one filled square) for the open-elsewhere action until it has its own art. */
    val openExternal: ImageVector by lazy {
        icon("OpenExternal") {
            fillPath {
                // The square spans 6 to 18 on both axes, which centers it in the viewport.
                moveTo(6f, 6f)
                lineTo(18f, 6f)
                lineTo(18f, 18f)
                lineTo(6f, 18f)
                close()
            }
        }
    }

    /**
     * The default size and viewport are both 24, so one path unit equals 1 dp at default size and
     * scales proportionally otherwise. The block adds paths in call order, with later ones painted
     * over earlier ones, and build() produces the finished ImageVector.
     */
    private fun icon(name: String, draw: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply(draw).build()

    /**
     * Adds the built nodes as a black fill with no stroke, so filled shapes end exactly on their
     * coordinates.
     */
    private fun ImageVector.Builder.fillPath(draw: PathBuilder.() -> Unit) {
        val path = PathBuilder().apply(draw).nodes
        addPath(
            pathData = path,
            fill = SolidColor(Color.Black),
        )
    }

    /**
     * The stroke is centered on the path, so a 1.8 width extends 0.9 on each side; for example,
     * the radius-9.5 rings reach 21.5 plus 0.9, or 22.4, which still fits inside 24. Round caps
     * and joins soften open ends and corners and turn the tiny segments into dots.
     */
    private fun ImageVector.Builder.strokePath(draw: PathBuilder.() -> Unit) {
        val path = PathBuilder().apply(draw).nodes
        addPath(
            pathData = path,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
}
