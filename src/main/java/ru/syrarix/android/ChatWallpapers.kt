/*
 * Draws chat wallpapers and lets the user pick one. ChatWallpaperBackground paints a wallpaper's
 * palette as a diagonal gradient with a corner glow. For illustrated entries it then tiles either
 * the entry's image resource or the vector drawing from drawRouteWallpaper, tinted with the
 * theme's onSurface at low alpha. chatBubbleColor reads the same palette, so message bubbles pick
 * up the wallpaper's middle colour. ChatWallpaperPicker shows illustrated entries as grid cards
 * and the rest as rows of swatches, each previewed through ChatWallpaperBackground; choosing one
 * calls onSelect and then onClose.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Returns a bubble colour tinted toward the wallpaper. It starts from primaryContainer for
 * outgoing messages or surface for incoming ones, then blends toward the palette's second colour.
 */
@Composable
fun chatBubbleColor(
    wallpaper: ChatWallpaper,
    outgoing: Boolean,
): Color {
    val colors = MaterialTheme.colorScheme
    // The theme counts as dark when its background luminance is under 0.4. ChatWallpaperBackground
    // uses the same test, so bubbles and wallpaper always choose the same palette variant.
    val darkBackground = colors.background.luminance() < 0.4f
    val base = if (outgoing) colors.primaryContainer else colors.surface
    // A palette with fewer than two colours leaves the plain theme colour untouched.
    val overlay = wallpaper.palette(darkBackground).getOrNull(1) ?: return base
    // Outgoing bubbles move 24% of the way toward the palette colour and incoming ones only 10%.
    // For example, a red channel of 0.8 and an overlay red of 0.2 gives 0.8 + (0.2 − 0.8) × 0.24 =
    // 0.656 for an outgoing bubble.
    return lerp(base, overlay, if (outgoing) 0.24f else 0.10f)
}

/**
 * Fills the modifier's bounds with the wallpaper. With pattern = true, illustrated wallpapers draw
 * a smaller or single-drawing motif sized for small previews instead of the full-size tiles.
 */
@Composable
fun ChatWallpaperBackground(
    wallpaper: ChatWallpaper,
    modifier: Modifier = Modifier,
    pattern: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val darkBackground = colors.background.luminance() < 0.4f
    val palette = wallpaper.palette(darkBackground)
    val assetSet = wallpaper.illustration
    // painterResource is a composable call, so it must be resolved here, outside the Canvas draw
    // lambda. A null illustration selects the vector route drawing further down.
    val illustrationPainter = assetSet?.let { painterResource(it) }
    // Mountains and Waves get lighter ink and wider tiles than the other illustrated entries.
    val darkBalance =
        wallpaper == ChatWallpaper.Mountains || wallpaper == ChatWallpaper.Waves
    // Dark themes get two points more alpha than light themes, for example 0.19 instead of 0.17
    // for entries other than Mountains and Waves.
    val illustrationAlpha = if (darkBalance) {
        if (darkBackground) 0.14f else 0.12f
    } else {
        if (darkBackground) 0.19f else 0.17f
    }
    val illustrationTint = colors.onSurface.copy(alpha = illustrationAlpha)
    val illustrationFilter = ColorFilter.tint(illustrationTint)

    Canvas(modifier = modifier) {
        // An empty palette falls back to the theme background. A non-empty palette is read at
        // indices 0 to 2.
        if (palette.isEmpty()) {
            drawRect(colors.background)
        } else {
            // A diagonal gradient from palette[0] at the top-left corner to palette[2] at the
            // bottom-right corner.
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(palette[0], palette[2]),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                ),
            )
            // A glow of palette[1] centred 12% across and 78% down. It fades to transparent over
            // 78% of the longer side, so on a 400×800 area the radius is 624.
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(palette[1], palette[1].copy(alpha = 0f)),
                    center = Offset(size.width * 0.12f, size.height * 0.78f),
                    radius = maxOf(size.width, size.height) * 0.78f,
                ),
            )
        }

        // A zero-sized canvas is skipped, so none of the divisions or tiling loops below run on
        // empty bounds.
        if (wallpaper.isIllustrated && size.width > 0f && size.height > 0f) {
            // Tiles start at negative offsets and overrun the right and bottom edges. clipRect
            // keeps that ink inside the canvas.
            clipRect {
                // With pattern = true and no image resource, a single route drawing is centred
                // instead of tiled.
                if (pattern && illustrationPainter == null) {
                    // The drawing is treated as 320 wide; the height is limited by a 320:210
                    // ratio. For a 100×100 area, 100 × 320/210 ≈ 152, so the width is 100 and the
                    // scale is 0.3125.
                    val routeWidth = minOf(size.width, size.height * (320f / 210f))
                    val routeScale = routeWidth / 320f
                    val xOffset = (size.width - routeWidth) / 2f
                    // Centres the 250-unit-tall drawing vertically. In the 100×100 example this
                    // gives (100 − 78.125) / 2 ≈ 10.9.
                    val yOffset = (size.height - 250f * routeScale) / 2f
                    translate(left = xOffset, top = yOffset) {
                        scale(routeScale, routeScale, pivot = Offset.Zero) {
                            drawRouteWallpaper(illustrationTint)
                        }
                    }
                } else {
                    // Tile width: previews use 190dp capped at 118% of the canvas width, so a 33dp
                    // swatch gets about 38.9dp. Full backgrounds use 333dp for Mountains and
                    // Waves, or 285dp otherwise.
                    val illustrationWidth = if (pattern) {
                        minOf(190.dp.toPx(), size.width * 1.18f)
                    } else {
                        (if (darkBalance) 333.dp else 285.dp).toPx()
                    }
                    val tileWidth = illustrationWidth
                    // Tiles keep the 320:250 ratio, so a 285dp tile is about 222.7dp tall.
                    val tileHeight = illustrationWidth * (250f / 320f)
                    // The first row starts 10% of a tile above the top edge. The loops stop once y
                    // or x reaches the far edge, so the last tile in each direction may be cut off
                    // by the clip.
                    var y = -tileHeight * 0.10f
                    var row = 0
                    while (y < size.height) {
                        // Odd rows shift left by 42% of a tile width, which is about 119.7dp for
                        // 285dp tiles. This staggers the grid so the repeat is less visible.
                        var x = if (row % 2 == 0) 0f else -tileWidth * 0.42f
                        while (x < size.width) {
                            translate(left = x, top = y) {
                                if (illustrationPainter != null) {
                                    with(illustrationPainter) {
                                        draw(
                                            size = Size(tileWidth, tileHeight),
                                            colorFilter = illustrationFilter,
                                        )
                                    }
                                } else {
                                    // Without an image, the vector drawing is scaled from its
                                    // 320-unit width to the tile width.
                                    val tileScale = tileWidth / 320f
                                    scale(tileScale, tileScale, pivot = Offset.Zero) {
                                        drawRouteWallpaper(illustrationTint)
                                    }
                                }
                            }
                            x += tileWidth
                        }
                        y += tileHeight
                        row += 1
                    }
                }
            }
        }
    }
}

/**
 * Draws a route motif in a 320×250 coordinate space: faint background roads, a dashed route from a
 * start ring to a map pin, all in the one ink colour. Callers scale it to the size they need.
 */
private fun DrawScope.drawRouteWallpaper(ink: Color) {
    val line = Stroke(
        width = 1.7f,
        cap = StrokeCap.Round,
    )
    // Three separate road strokes, each begun with moveTo, share one Path so they can be drawn in
    // a single call.
    val roads = Path().apply {
        moveTo(18f, 82f)
        cubicTo(69f, 105f, 78f, 72f, 124f, 69f)
        cubicTo(181f, 65f, 182f, 110f, 298f, 132f)

        moveTo(94f, 34f)
        cubicTo(123f, 84f, 88f, 133f, 112f, 216f)

        moveTo(232f, 24f)
        cubicTo(249f, 68f, 213f, 113f, 231f, 165f)
        cubicTo(242f, 192f, 270f, 190f, 294f, 222f)
    }
    // Roads are drawn at half the ink's alpha so the dashed route stands out over them.
    drawPath(path = roads, color = ink.copy(alpha = ink.alpha * 0.5f), style = line)

    val start = Offset(42f, 175f)
    val destination = Offset(269f, 83f)
    // The route's end points are the start and destination offsets, so the ring and the pin's tip
    // land exactly on its ends.
    val route = Path().apply {
        moveTo(start.x, start.y)
        cubicTo(92f, 135f, 124f, 198f, 168f, 143f)
        cubicTo(198f, 105f, 229f, 91f, destination.x, destination.y)
    }
    // Dashes are 7 units on and 6 off, in the drawing's own units, so they scale together with the
    // tile.
    drawPath(
        path = route,
        color = ink,
        style = Stroke(
            width = 2.4f,
            cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 6f)),
        ),
    )
    drawCircle(color = ink, radius = 8f, center = start, style = Stroke(width = 2f))

    // A teardrop outline that leaves and returns to the destination point, with its rounded top
    // around y = 44.
    val pin = Path().apply {
        moveTo(destination.x, destination.y)
        cubicTo(260f, 72f, 251f, 60f, 258f, 51f)
        cubicTo(263f, 44f, 276f, 44f, 281f, 51f)
        cubicTo(288f, 60f, 278f, 73f, destination.x, destination.y)
        close()
    }
    drawPath(path = pin, color = ink, style = Stroke(width = 2f))
    // The pin's inner hole, centred inside the teardrop's rounded top.
    drawCircle(color = ink, radius = 4f, center = Offset(269f, 58f), style = Stroke(width = 1.7f))
}

/**
 * Показывает выбор фона чата в нижнем листе.
 */
@Composable
fun ChatWallpaperPicker(
    current: ChatWallpaper,
    onSelect: (ChatWallpaper) -> Unit,
    onClose: () -> Unit,
) {
    // The two lists split the entries by isIllustrated, so each wallpaper appears in exactly one
    // section.
    val illustrated = ChatWallpaper.entries.filter { it.isIllustrated }
    val swatches = ChatWallpaper.entries.filterNot { it.isIllustrated }
    val colors = MaterialTheme.colorScheme
    // Every choice in the picker runs through this helper, so the sheet closes right after
    // onSelect is called.
    fun applySelection(wallpaper: ChatWallpaper) {
        onSelect(wallpaper)
        onClose()
    }
    AppBottomSheet(onClose) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Фон чата",
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = "Закрыть")
                }
            }
            // Adaptive columns fit as many cells of at least 132dp as the width allows. The grid
            // is capped at 62% of the screen height and scrolls beyond that.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(132.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.62f).dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Full-span item, so the section header takes a whole row above the cards.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Иллюстрации", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Text(
                            "Лёгкий пунктирный поверх базового тона",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Keys use the entry name, so each card keeps its identity across recompositions.
                items(illustrated.size, key = { illustrated[it].name }) { index ->
                    val wallpaper = illustrated[index]
                    val active = wallpaper == current
                    Surface(
                        onClick = { applySelection(wallpaper) },
                        modifier = Modifier
                            .semantics { selected = active }
                            .heightIn(max = 156.dp),
                        shape = androidx.compose.material3.MaterialTheme.shapes.small,
                        color = if (active) colors.surfaceContainerHigh else colors.surface,
                        border = if (active) BorderStroke(1.dp, colors.primary) else null,
                    ) {
                        Column(
                            modifier = Modifier
                                .padding(6.dp)
                                .fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(5.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The preview's aspect ratio matches ChatWallpaperBackground's tile
                            // width over 250: 333 for Mountains and Waves, 285 for the others.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(
                                        if (wallpaper == ChatWallpaper.Mountains ||
                                            wallpaper == ChatWallpaper.Waves
                                        ) {
                                            333f / 250f
                                        } else {
                                            285f / 250f
                                        },
                                    )
                                    .clip(androidx.compose.material3.MaterialTheme.shapes.small),
                            ) {
                                // Drawn without pattern, so the card shows the same tiling as the
                                // real chat background.
                                ChatWallpaperBackground(wallpaper, Modifier.matchParentSize())
                                if (active) {
                                    SelectionCheck(true)
                                }
                            }
                            Text(
                                wallpaper.label,
                                style = MaterialTheme.typography.labelMedium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                // The tones section is a single full-span item with its own Rows, not grid cells.
                // Swatches therefore use fixed rows of four, whatever the number of adaptive
                // columns.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Spacer(Modifier.height(4.dp))
                        Text("Тона", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Text(
                            "Ровная основа, без отвлекающего рисунка",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(1.dp))
                        // Rows hold up to four swatches each. With six tones, the second row has
                        // two, and weight(1f) makes each of those fill half the width.
                        swatches.chunked(4).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                row.forEach { wallpaper ->
                                    WallpaperSwatch(
                                        wallpaper = wallpaper,
                                        active = wallpaper == current,
                                        modifier = Modifier.weight(1f),
                                        onClick = { applySelection(wallpaper) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Applies the chosen wallpaper, then closes the picker. */
internal fun applyWallpaper(onSelect: (ChatWallpaper) -> Unit, onClose: () -> Unit, wallpaper: ChatWallpaper) {
    // Selection comes before closing, matching the local applySelection inside
    // ChatWallpaperPicker.
    onSelect(wallpaper)
    onClose()
}

/** Body of a tone swatch: the pattern preview, checked when selected, over the tone's name. */
@Composable
internal fun WallpaperSwatchContent(wallpaper: ChatWallpaper, selected: Boolean) {
    // The 64dp minimum height keeps swatches even when a label wraps to fewer lines.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 3.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(33.dp).clip(MaterialTheme.shapes.small), // маленькое квадратное превью тона
            contentAlignment = Alignment.Center,
        ) {
            // Drawn with pattern = true, so an illustrated entry shown here gets the compact motif
            // sized for this 33dp box.
            ChatWallpaperBackground(wallpaper, Modifier.matchParentSize(), pattern = true)
            if (selected) SelectionCheck(true)
        }
        Text(wallpaper.label, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
    }
}

/**
 * A clickable tone card that marks itself selected for accessibility. It gets the highlight colour
 * and a primary border only while active.
 */
@Composable
internal fun WallpaperSwatch(
    wallpaper: ChatWallpaper,
    active: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = modifier
            .semantics { selected = active },
        shape = androidx.compose.material3.MaterialTheme.shapes.medium,
        color = if (active) colors.surfaceContainerHigh else colors.surface,
        border = if (active) BorderStroke(1.dp, colors.primary) else null,
    ) {
        WallpaperSwatchContent(wallpaper, active)
    }
}
