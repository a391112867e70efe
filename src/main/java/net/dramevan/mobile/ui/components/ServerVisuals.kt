/*
 * Compose pieces for server cards: banner and badge art with fallbacks, ping colour, chip and
 * sparkline, an animated player meter, a beta ribbon and shimmering skeleton placeholders.
 * rememberBanner checks the BannerImages cache during composition and loads off the cache only on
 * a miss. ServerArt and ServerBadge both call it and draw a fallback while it yields null. Ping
 * visuals route the value through ServerLook.quality to pick colours, and sparklines take their
 * geometry from ServerLook.sparkline. rememberShimmer makes one 0..1 progress state that
 * Modifier.shimmer reads at draw time, so every bar of a skeleton sweeps in step.
 */
package net.dramevan.mobile.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dramevan.mobile.R
import net.dramevan.mobile.servers.BannerImages
import net.dramevan.mobile.servers.ServerLook
import net.dramevan.mobile.ui.theme.UrpColors
import net.dramevan.mobile.ui.theme.overlineStyle

/**
 * Decoded banner image for [url], cached at the requested box size: full card
 * width from ServerArt, the square badge from ServerBadge. null = no banner.
 */
@Composable
fun rememberBanner(url: String?, width: Dp, height: Dp): ImageBitmap? {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Sizes become whole pixels so the cache lookup and the load ask for the same size; for
    // example, 44dp at density 2.75 gives 121px.
    val wPx = with(density) { width.roundToPx() }
    val hPx = with(density) { height.roundToPx() }
    // Keyed on url and pixel size, so the cache is checked again whenever either changes; a null
    // url or a cache miss gives null.
    val cached = remember(url, wPx, hPx) {
        url?.let { BannerImages.cached(it, wPx, hPx)?.asImageBitmap() }
    }
    // The producer restarts when url, size or the cached result changes, and a cache hit is
    // already the initial value, so it shows on the first frame.
    return produceState(cached, url, wPx, hPx) {
        // The produced state outlives key changes, so this reset keeps an image for a previous url
        // from lingering while the new one loads.
        value = cached
        // Loads only on a miss, with the application context. If the load returns null, the value
        // stays null and callers keep their fallback.
        if (url != null && value == null) {
            value = BannerImages.load(context.applicationContext, url, wPx, hPx)?.asImageBitmap()
        }
    }.value
}

/** Ping tier colour (status mark, text, sparklines). */
fun pingColor(pingMs: Long?): Color = when (ServerLook.quality(pingMs)) {
    ServerLook.Quality.GOOD -> UrpColors.online
    ServerLook.Quality.OK -> UrpColors.warn
    ServerLook.Quality.BAD -> UrpColors.danger
    // The NONE tier uses the muted text colour instead of a warning colour.
    ServerLook.Quality.NONE -> UrpColors.textMuted
}

/**
 * Latency sparkline traced from the spans of ServerLook.sparkline (null
 * samples split spans). [fill] tints the area under each span.
 */
@Composable
fun PingSparkline(
    samples: List<Long?>,
    color: Color,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 1.6.dp,
    fill: Boolean = true
) {
    // Paths are built in drawWithCache and only replayed by onDrawBehind.
    Spacer(modifier.drawWithCache {
        // Spans are laid out in a box shrunk by twice the stroke width, and every point is shifted
        // by sw. Strokes and dots at the extremes then stay inside the canvas; a 38x14dp box with
        // a 1.4dp stroke plots inside 35.2x11.2dp.
        val sw = strokeWidth.toPx()
        val spans = ServerLook.sparkline(samples, size.width - 2 * sw, size.height - 2 * sw)
        val paths = mutableListOf<Path>()
        val areas = mutableListOf<Path>()
        val lone = mutableListOf<Offset>()
        // Each span is a list of (x, y) pairs, one run of samples with no null between them.
        spans.forEach { span ->
            if (span.size == 1) {
                // A one-point span goes only to lone, with no path or area, so paths[i] and
                // areas[i] stay paired for the draw loop.
                lone += Offset(span[0].first + sw, span[0].second + sw)
                return@forEach
            }
            paths += Path().apply {
                moveTo(span[0].first + sw, span[0].second + sw)
                span.drop(1).forEach { lineTo(it.first + sw, it.second + sw) }
            }
            // The area drops from the bottom edge under the first point, follows the points and
            // returns to the bottom under the last point. It uses the full height, not the inset,
            // so the fill reaches the bottom.
            areas += Path().apply {
                moveTo(span[0].first + sw, size.height)
                span.forEach { lineTo(it.first + sw, it.second + sw) }
                lineTo(span.last().first + sw, size.height)
                close()
            }
        }
        // The fill is the line colour at 14% alpha.
        val areaColor = color.copy(alpha = 0.14f)
        val strokeStyle = Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Butt, join = StrokeJoin.Miter)
        // The last sample gets a larger dot marking the latest value.
        val lastDot = spans.lastOrNull()?.lastOrNull()?.let { Offset(it.first + sw, it.second + sw) }
        onDrawBehind {
            // Single-point spans render as dots, not as invisible zero-width paths.
            lone.forEach {
                // Each lone dot is a square 2×sw on a side, centred on its point.
                drawRect(color, topLeft = it - Offset(sw, sw), size = Size(2 * sw, 2 * sw))
            }
            // Each area is drawn before its own line, so the stroke sits on top; with fill off,
            // only the strokes are drawn.
            areas.forEachIndexed { i, area ->
                if (fill) drawPath(area, areaColor)
                drawPath(paths[i], color, style = strokeStyle)
            }
            lastDot?.let {
                // The latest point gets a square 2.8×sw on a side, 1.4 times the lone-dot size,
                // centred on the point. It is drawn last so it covers the line end.
                drawRect(
                    color, topLeft = it - Offset(sw * 1.4f, sw * 1.4f),
                    size = Size(sw * 2.8f, sw * 2.8f)
                )
            }
        }
    })
}

/** Flat ping chip: status mark + "92 MS" + sparkline. */
@Composable
fun PingPill(
    ping: Long?,
    samples: List<Long?>,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false
) {
    // One colour is shared by the status mark, the label and the sparkline, so all three agree on
    // the tier.
    val colour = pingColor(ping)
    val shape = RectangleShape
    Row(
        modifier = modifier
            .background(if (highlighted) Color(0x9E0A0B0D) else Color.Transparent, shape)
            .border(1.dp, UrpColors.outline, shape)
            .padding(start = 8.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StatusMark(ServerLook.quality(ping), colour, size = 8.dp)
        Spacer(Modifier.width(7.dp))
        // A null ping shows a dash in place of the number. Uppercasing applies to the whole
        // formatted string.
        Text(
            text = stringResource(R.string.home_ping_ms, ping?.toString() ?: "—").uppercase(),
            color = if (highlighted) Color.White else UrpColors.textPrimary,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
        // A line needs at least two non-null samples. With fewer, the sparkline and its spacer are
        // left out and the pill narrows.
        if (samples.count { it != null } >= 2) {
            Spacer(Modifier.width(6.dp))
            PingSparkline(
                samples = samples, color = colour,
                modifier = Modifier.width(38.dp).height(14.dp),
                strokeWidth = 1.4.dp, fill = false
            )
        }
    }
}

/** Square player meter: a flat track with an animated fill from [ServerLook.fill]. */
@Composable
fun PlayersBar(
    players: Int,
    capacity: Int,
    modifier: Modifier = Modifier,
    height: Dp = 6.dp,
    track: Color = Color(0x2EF4F4F2)
) {
    val ratio = ServerLook.fill(players, capacity)
    // Ratio changes glide over 700ms instead of jumping.
    val animated by animateFloatAsState(ratio, animationSpec = tween(700), label = "players")
    // Read during composition and captured by the draw lambda below.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Fill grows from the right edge in RTL layouts.
    Box(modifier.height(height).background(track).drawBehind {
        // A zero ratio draws nothing. Any positive ratio is drawn at least 2% wide, so a ratio of
        // 0.005 still shows a sliver.
        if (animated > 0f) {
            val w = size.width * animated.coerceAtLeast(0.02f)
            drawRect(
                UrpColors.blue,
                topLeft = Offset(if (isRtl) size.width - w else 0f, 0f),
                size = Size(w, size.height)
            )
        }
    })
}

/**
 * Fallback banner: a dark canvas with diagonal lines and, optionally, the
 * server's initials ([ServerLook.initials]).
 */
@Composable
fun GeneratedBanner(name: String, modifier: Modifier = Modifier, initials: Boolean = true) {
    // Initials are worked out once per name, not on every recomposition.
    val initialsText = remember(name) { ServerLook.initials(name) }
    // Clipping trims the diagonal lines that start left of the box and the offset initials.
    Box(modifier.clipToBounds()) {
        Canvas(Modifier.fillMaxSize()) {
            drawRect(Color(0xFF16181C))
            // Faint diagonal lines every 14dp.
            val step = 14.dp.toPx()
            // Each line rises at 45° from (x, height) to (x + height, 0). Starting at minus the
            // height lets the first lines still cross the lower-left corner, and the loop runs
            // until x reaches the width so the top-right is covered too.
            var x = -size.height
            while (x < size.width) {
                drawLine(
                    Color.White.copy(alpha = 0.05f),
                    start = Offset(x, size.height), end = Offset(x + size.height, 0f),
                    strokeWidth = 1.dp.toPx()
                )
                x += step
            }
        }
        // ServerBadge turns this off and draws its own larger, centred initials.
        if (initials) {
            Text(
                text = initialsText,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 14.dp)
                    .offset(y = 6.dp),
                color = Color.White.copy(alpha = 0.14f),
                fontSize = 64.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = 4.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Server banner: the image at [url] when it resolves, else [SunsetArt] for
 * the URP server or [GeneratedBanner] for any other.
 */
@Composable
fun ServerArt(
    name: String,
    url: String?,
    isUrp: Boolean,
    modifier: Modifier = Modifier,
    sunsetFade: Boolean = true
) {
    // The decode size comes from the screen width at a 2:1 aspect, not from the measured card.
    // Every card then asks for the same size for a given url.
    val config = LocalConfiguration.current
    val width = config.screenWidthDp.dp
    val image = rememberBanner(url, width, width / 2)
    // Keyed on the decoded image, so the switch from fallback to loaded banner fades over 350ms.
    Crossfade(image, modifier = modifier, animationSpec = tween(350), label = "banner") { decoded ->
        when {
            decoded != null -> Image(
                bitmap = decoded, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
            )
            isUrp -> SunsetArt(Modifier.fillMaxSize(), sunsetFade)
            else -> GeneratedBanner(name, Modifier.fillMaxSize())
        }
    }
}

/** Square server badge: the image at [url] cropped to fit; while it loads or
 *  when it fails, the generated banner with initials shows (for [isUrp]:
 *  the blue square with "URP"). */
@Composable
fun ServerBadge(
    name: String,
    url: String?,
    isUrp: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp
) {
    // The badge asks for its own square size, so its image is cached and decoded apart from the
    // card banner.
    val image = rememberBanner(url, size, size)
    Box(
        modifier.size(size).clipToBounds(),
        contentAlignment = Alignment.Center
    ) {
        if (image != null) {
            Image(
                bitmap = image, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
            )
        } else if (isUrp) {
            Box(Modifier.fillMaxSize().background(UrpColors.blue))
            // The text scales with the badge; at 44dp it is 12.32sp.
            Text(
                "URP", color = Color.White,
                fontSize = (size.value * 0.28f).sp, fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp
            )
        } else {
            // Banner drawn without its own initials, since the centred initials below replace
            // them.
            GeneratedBanner(name, Modifier.fillMaxSize(), false)
            // At the default 44dp the initials are 15.84sp.
            Text(
                text = remember(name) { ServerLook.initials(name) },
                color = Color.White,
                fontSize = (size.value * 0.36f).sp,
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

/** Ribbon marking beta servers. */
@Composable
fun BetaRibbon(modifier: Modifier = Modifier, text: String = stringResource(R.string.home_beta)) {
    // The text is uppercased here, so the default string resource can be in any case.
    Text(
        text = text.uppercase(),
        modifier = modifier
            .background(UrpColors.blue, RectangleShape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.White,
        style = overlineStyle,
        textAlign = TextAlign.Center,
        maxLines = 1
    )
}

/** Shared shimmer progress — one infinite transition drives every shimmer
 *  of a skeleton. */
@Composable
fun rememberShimmer(): State<Float> {
    val transition = rememberInfiniteTransition("shimmer")
    // Runs linearly from 0 to 1 every 1200ms, then jumps back to 0 instead of reversing.
    return transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmerT"
    )
}

/**
 * Clips to [shape], fills with the surface colour and sweeps a faint 240px
 * white band across as [t] runs from 0 to 1.
 */
fun Modifier.shimmer(t: State<Float>, shape: Shape = RectangleShape): Modifier = this
    .clip(shape) // sharp by default
    .background(UrpColors.surfaceHigh)
    .drawBehind {
        val width = 240f
        // At t=0 the band sits just off the left edge (x=-240); at t=1 it sits just past the right
        // edge. On a 400px box, t=0.5 puts it at x=80. The state is read inside the draw, so each
        // tick redraws without recomposing, and the 240 is raw pixels, not dp.
        val x = ((size.width + width) * t.value) - width
        drawRect(
            Color.White.copy(alpha = 0.05f),
            topLeft = Offset(x, 0f), size = Size(width, size.height)
        )
    }

/** Placeholder server card: shimmering banner, title, subtitle and meter bars. */
@Composable
fun ServerCardSkeleton(modifier: Modifier = Modifier) {
    // One shimmer state is passed to every bar, so all of them sweep in phase.
    val pulse = rememberShimmer()
    Box(
        modifier.fillMaxWidth()
            .background(UrpColors.glass)
    ) {
        Column {
            // This block stands in for the banner area.
            Box(Modifier.fillMaxWidth().height(76.dp).shimmer(pulse))
            Column(Modifier.padding(14.dp)) {
                Box(Modifier.fillMaxWidth(0.6f).height(16.dp).shimmer(pulse))
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth(0.4f).height(12.dp).shimmer(pulse))
                Spacer(Modifier.height(12.dp))
                // This bar matches PlayersBar's default 6dp height.
                Box(Modifier.fillMaxWidth().height(6.dp).shimmer(pulse))
            }
        }
    }
}
