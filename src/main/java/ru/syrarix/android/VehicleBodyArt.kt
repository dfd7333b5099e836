/*
 * Picks a body-style illustration for a vehicle and draws it. The vehicle's name and id are
 * searched against an ordered table of regex patterns, and the first hit names one of two sprite
 * sheets and a cell in it. A Canvas then crops that cell and scales it to fit, centred. The table
 * is only ever read top to bottom, so the order of its entries decides which art wins when several
 * patterns match.
 */
package ru.syrarix.android

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

// Rare body types are listed first so they win over the broader common patterns.
private val bodyArtTiles = buildList {
    add(BodyArtTile("ландо|landau".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_rare, 0, 2))
    // A name such as "Phaeton Wagon" matches here before the plain phaeton rule below and the
    // common wagon rule, so it gets its own cell.
    add(
        BodyArtTile(
            "фаэтон.*универсал|phaeton.*wagon".toRegex(RegexOption.IGNORE_CASE),
            R.drawable.car_body_rare,
            2,
            2,
        ),
    )
    add(BodyArtTile("фаэтон|phaeton".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_rare, 1, 2))
    add(BodyArtTile("спидстер|speedster".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_rare, 3, 2))
    add(BodyArtTile("тарга|targa".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_rare, 3, 1))
    add(BodyArtTile("купе.*хард|coupe.*hard".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_rare, 0, 1))
    add(BodyArtTile("седан.*хард|sedan.*hard".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_rare, 1, 1))
    add(BodyArtTile("фастбек|fastback".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_rare, 2, 1))
    // Both off-road variants must stay above the broad off-road/SUV rule further down, which would
    // otherwise catch them first.
    add(
        BodyArtTile(
            "внедорож.*откры|allroad_open".toRegex(RegexOption.IGNORE_CASE),
            R.drawable.car_body_rare,
            1,
            0,
        ),
    )
    add(BodyArtTile("внедорож.*3|allroad_3".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_rare, 0, 0))
    add(BodyArtTile("компактвэн|compactvan".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_rare, 2, 0))
    add(BodyArtTile("микровэн|microvan".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_rare, 3, 0))
    add(BodyArtTile("лифтбек|liftback".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 2, 0))
    add(BodyArtTile("родстер|roadster".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 3, 1))
    add(BodyArtTile("седан|sedan".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 0, 0))
    add(BodyArtTile("хэтч|хетч|hatchback".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 1, 0))
    add(BodyArtTile("универсал|wagon".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 3, 0))
    add(
        BodyArtTile(
            "внедорож|кроссовер|allroad|suv".toRegex(RegexOption.IGNORE_CASE),
            R.drawable.car_body_common,
            0,
            1,
        ),
    )
    add(BodyArtTile("купе|coupe".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 1, 1))
    add(BodyArtTile("кабрио|cabrio".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 2, 1))
    add(BodyArtTile("минивэн|minivan".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 0, 2))
    add(BodyArtTile("пикап|pickup".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 2, 2))
    // Because contains finds a substring anywhere, "van" also hits minivan, compactvan and
    // microvan; those entries come earlier and take precedence, so this rule has to stay after
    // them.
    add(BodyArtTile("фургон|van".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 1, 2))
    add(BodyArtTile("лимузин|limousine".toRegex(RegexOption.IGNORE_CASE), R.drawable.car_body_common, 3, 2))
}

@Composable
fun VehicleBodyArt(id: String, name: String, modifier: Modifier = Modifier) {
    // The lookup reruns only when id or name changes; if no pattern matches, the function returns
    // without emitting anything, so the caller's space stays empty.
    val tile = remember(id, name) {
        // The name comes first and the id is appended, so a pattern can match text in either.
        val value = "$name $id"
        bodyArtTiles.firstOrNull { value.contains(it.pattern) }
    } ?: return
    val image = ImageBitmap.imageResource(tile.resource)
    // Each sheet is a 4 x 3 grid of tiles.
    val tileWidth = image.width / 4
    // Integer division drops any leftover pixels at the right or bottom edge of the sheet.
    val tileHeight = image.height / 3
    Canvas(modifier) {
        // Taking the smaller ratio keeps the whole tile inside the canvas with its aspect ratio;
        // e.g. a 200 x 100 canvas and a 100 x 80 tile give scale min(2, 1.25) = 1.25, output 125 x
        // 100, and a left offset of (200 - 125) / 2 = 37.5, rounded to 38.
        val scale = minOf(size.width / tileWidth, size.height / tileHeight)
        val outputWidth = (tileWidth * scale).roundToInt()
        val outputHeight = (tileHeight * scale).roundToInt()
        // The source rectangle starts at the chosen cell's column and row multiplied by the tile
        // size.
        drawImage(
            image,
            srcOffset = IntOffset(tile.column * tileWidth, tile.row * tileHeight),
            srcSize = IntSize(tileWidth, tileHeight),
            dstOffset = IntOffset(
                ((size.width - outputWidth) / 2f).roundToInt(),
                ((size.height - outputHeight) / 2f).roundToInt(),
            ),
            dstSize = IntSize(outputWidth, outputHeight),
        )
    }
}
