/*
 * Scales integer design values to the current screen against a 1280-wide reference. It also
 * converts between Dp, sp and Float or Int pixels, and between their square size and offset forms.
 * Each conversion has a Density-receiver form that does the arithmetic and maps unspecified or
 * non-finite input to a sentinel (Unspecified, NaN or zero). Each also has a @Composable wrapper
 * that reads LocalDensity.current and delegates to that form. The scaling functions read
 * LocalConfiguration, so they too must be called during composition.
 */
package com.evbetia.player.app.onboarding.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun Int.dpForScreen(): Dp {
    val configuration = LocalConfiguration.current

    // Portrait means width < height, so a square screen counts as landscape. The next two lines
    // swap the sides so screenWidthDp always holds the longer side and screenHeightDp the shorter,
    // which gives the same result in either orientation.
    val isPortrait = configuration.screenWidthDp < configuration.screenHeightDp
    val screenWidthDp = if (!isPortrait) configuration.screenWidthDp else configuration.screenHeightDp
    val screenHeightDp = if (!isPortrait) configuration.screenHeightDp else configuration.screenWidthDp

    val referenceWidth = 1280f
    val referenceHeight = 648f

    // Scales only when the screen is below the reference in at least one dimension, and then by
    // the width ratio alone; at or above 1280x648 the value passes through unchanged. Example: a
    // 960x540 screen gives 960/1280 = 0.75, so 20.dpForScreen() is 15.dp.
    return if (screenWidthDp < referenceWidth || screenHeightDp < referenceHeight) {
        // An Int divided by a Float yields a Float, so the ratio is not truncated to 0.
        val scaleWidth = screenWidthDp / referenceWidth
        (this * scaleWidth).dp
    } else this.dp
}

@Composable
fun Int.spForScreen(): TextUnit {
    val configuration = LocalConfiguration.current

    // Takes the longer screen side as the width, matching dpForScreen.
    val screenWidthDp = if (configuration.screenWidthDp < configuration.screenHeightDp) {
        configuration.screenHeightDp
    } else {
        configuration.screenWidthDp
    }

    val referenceWidth = 1280f // Reference width
    val scaleFactor = screenWidthDp / referenceWidth

    // Unlike dpForScreen there is no threshold, so text also grows on larger screens: at 1920 wide
    // the factor is 1.5 and 16.spForScreen() is 24.sp.
    return (this * scaleFactor).sp
}

@Composable
fun Int.lineHeightForScreen(): TextUnit {
    val configuration = LocalConfiguration.current

    val screenWidthDp = if (configuration.screenWidthDp < configuration.screenHeightDp) {
        configuration.screenHeightDp
    } else {
        configuration.screenWidthDp
    }


    val referenceWidth = 1280f // Reference width
    val scaleFactor = screenWidthDp / referenceWidth

    // Same scaling as spForScreen with an extra 1.2 multiplier, so callers pass the font size, not
    // the line height: on a 1280-wide screen 20.lineHeightForScreen() is 24.sp.
    return (this * scaleFactor * 1.2f).sp
}

/** [dpForScreen] in call form, as the pairing screen uses it. */
@Composable
@JvmName("dpForScreenOf")
fun dpForScreen(value: Int): Dp = value.dpForScreen()

/** [spForScreen] in call form, as the pairing screen uses it. */
@Composable
@JvmName("spForScreenOf")
fun spForScreen(value: Int): TextUnit = value.spForScreen()

/** [lineHeightForScreen] in call form, as the pairing screen uses it. */
@Composable
@JvmName("lineHeightForScreenOf")
fun lineHeightForScreen(value: Int): TextUnit = value.lineHeightForScreen()

/*----------------------conversion START--------------------------*/
// Dp to Sp, Px, Rec
fun Density.dpToSp(dp: Dp): TextUnit =
    if (dp.isSpecified) dp.toSp() else TextUnit.Unspecified

/**
 * Unspecified Dp maps to NaN, which keeps it distinguishable from a real zero.
 */
fun Density.dpToFloatPx(dp: Dp): Float =
    if (dp.isSpecified) dp.toPx() else Float.NaN

/**
 * toInt truncates toward zero while dpRoundToPx rounds: 10.3.dp at density 2 is 20.6px, giving 20
 * here and 21 there. Unspecified gives 0.
 */
fun Density.dpToIntPx(dp: Dp): Int =
    if (dp.isSpecified) dp.toPx().toInt() else 0

fun Density.dpRoundToPx(dp: Dp): Int =
    if (dp.isSpecified) dp.roundToPx() else 0

/**
 * Each composable wrapper reads LocalDensity.current and delegates to the matching
 * Density-receiver form, so it can only be called during composition.
 */
@Composable
fun Dp.toSp() = LocalDensity.current.run { dpToSp(this@toSp) }

@Composable
fun Dp.toFloatPx() = LocalDensity.current.run { dpToFloatPx(this@toFloatPx) }

@Composable
fun Dp.toIntPx() = LocalDensity.current.run { dpToIntPx(this@toIntPx) }

@Composable
fun Dp.roundToPx() = LocalDensity.current.run { dpRoundToPx(this@roundToPx) }

//Dp To RecDpSize
fun Dp.toRecDpSize(): DpSize =
    if (isSpecified) {
        // Square size with both sides equal to this value.
        DpSize(this, this)
    } else {
        DpSize.Unspecified
    }

// Dp to RecDpOffset
fun Dp.toRecDpOffset(): DpOffset =
    if (isSpecified) {
        DpOffset(this, this)
    } else {
        DpOffset.Unspecified
    }

// Sp to Dp,Float,Int
fun Density.spToDp(sp: TextUnit): Dp =
    if (sp.isSpecified) sp.toDp() else Dp.Unspecified

fun Density.spToFloatPx(sp: TextUnit): Float =
    if (sp.isSpecified) sp.toPx() else Float.NaN

/**
 * Truncates like dpToIntPx, and unspecified sp gives 0.
 */
fun Density.spToIntPx(sp: TextUnit): Int =
    if (sp.isSpecified) sp.toPx().toInt() else 0

fun Density.spRoundToPx(sp: TextUnit): Int =
    if (sp.isSpecified) sp.roundToPx() else 0

@Composable
fun TextUnit.toDp() = LocalDensity.current.run { spToDp(this@toDp) }

@Composable
fun TextUnit.toFloatPx() = LocalDensity.current.run { spToFloatPx(this@toFloatPx) }

@Composable
fun TextUnit.toIntPx() = LocalDensity.current.run { spToIntPx(this@toIntPx) }

@Composable
fun TextUnit.roundToPx() = LocalDensity.current.run { spRoundToPx(this@roundToPx) }

//Float to Dp,Sp,toInt,toRec
fun Density.floatPxToDp(px: Float): Dp =
    if (px.isInfinite() || px.isNaN()) {
        // Non-finite pixel values have no Dp equivalent, so they map to Unspecified.
        Dp.Unspecified
    } else {
        px.toDp()
    }

fun Density.floatPxToSp(px: Float): TextUnit =
    if (px.isInfinite() || px.isNaN()) {
        TextUnit.Unspecified
    } else {
        px.toSp()
    }

@Composable
fun Float.toDp() = LocalDensity.current.run { floatPxToDp(this@toDp) }

@Composable
fun Float.toSp() = LocalDensity.current.run { floatPxToSp(this@toSp) }

/**
 * NaN and infinities map to 0; Float.toInt would otherwise clamp infinities to Int.MAX_VALUE or
 * Int.MIN_VALUE.
 */
fun Float.toIntPx(): Int = if (isInfinite() || isNaN()) 0 else toInt()

/**
 * The guard is needed because roundToInt throws IllegalArgumentException on NaN.
 */
fun Float.roundToPx(): Int = if (isInfinite() || isNaN()) 0 else roundToInt()

fun Float.toRecSize(): Size =
    if (isInfinite() || isNaN()) {
        Size.Unspecified
    } else {
        // Square size; a non-finite side would leave the size unusable, so that case becomes
        // Size.Unspecified.
        Size(this, this)
    }

fun Float.toRecOffset(): Offset =
    if (isInfinite() || isNaN()) {
        Offset.Unspecified
    } else {
        Offset(this, this)
    }


//Int to Dp,Sp,Float,toRecIntSize,toRecIntOffset
fun Density.intPxToDp(px: Int): Dp = px.toDp()

/**
 * Int pixels have no unspecified sentinel, so these conversions apply no guard.
 */
fun Density.intPxToSp(px: Int): TextUnit = px.toSp()


@Composable
fun Int.toDp() = LocalDensity.current.run { intPxToDp(this@toDp) }

@Composable
fun Int.toSp() = LocalDensity.current.run { intPxToSp(this@toSp) }

fun Int.toFloatPx(): Float = this.toFloat()

// Int to RecIntSize
fun Int.toRecIntSize(): IntSize = IntSize(this, this)

fun Int.toRecIntOffset(): IntOffset = IntOffset(this, this)

//DpSize To IntSize,Size
fun Density.dpSizeToIntSize(dpSize: DpSize): IntSize =
    if (dpSize.isSpecified) {
        // Each side is truncated. Unspecified input gives IntSize.Zero, whereas dpSizeToSize gives
        // Size.Unspecified.
        IntSize(dpSize.width.toPx().toInt(), dpSize.height.toPx().toInt())
    } else {
        IntSize.Zero
    }

fun Density.dpSizeRoundToIntSize(dpSize: DpSize): IntSize =
    if (dpSize.isSpecified) {
        // Rounds each side instead of truncating.
        IntSize(dpSize.width.roundToPx(), dpSize.height.roundToPx())
    } else {
        IntSize.Zero
    }

fun Density.dpSizeToSize(dpSize: DpSize): Size =
    if (dpSize.isSpecified) {
        Size(dpSize.width.toPx(), dpSize.height.toPx())
    } else {
        Size.Unspecified
    }

@Composable
fun DpSize.toIntSize() = LocalDensity.current.run { dpSizeToIntSize(this@toIntSize) }

@Composable
fun DpSize.roundToIntSize() = LocalDensity.current.run { dpSizeRoundToIntSize(this@roundToIntSize) }

@Composable
fun DpSize.toSize() = LocalDensity.current.run { dpSizeToSize(this@toSize) }

/**
 * True only when both sides are specified and strictly positive, so an unspecified size is false.
 */
fun DpSize.isSpaced(): Boolean = if (isSpecified) width > 0.dp && height > 0.dp else false

//Size To DpSize, IntSize
fun Density.sizeToDpSize(size: Size): DpSize =
    if (size.isSpecified) DpSize(size.width.toDp(), size.height.toDp()) else DpSize.Unspecified

@Composable
fun Size.toDpSize(): DpSize {
    // The unspecified case returns before LocalDensity is read, though sizeToDpSize would also
    // return Unspecified.
    if (this.isSpecified) {
        return LocalDensity.current.run { sizeToDpSize(this@toDpSize) }
    } else {
        return DpSize.Unspecified
    }
}

/**
 * Truncates each side; an unspecified size gives IntSize.Zero.
 */
fun Size.toIntSize(): IntSize = if (isSpecified) IntSize(width.toInt(), height.toInt()) else IntSize.Zero

fun Size.isSpaced(): Boolean = isSpecified && width > 0 && height > 0

//IntSize to DpSize,Size
fun Density.intSizeToDpSize(intSize: IntSize): DpSize =
    DpSize(intSize.width.toDp(), intSize.height.toDp())

@Composable
fun IntSize.toDpSize() = LocalDensity.current.run { intSizeToDpSize(this@toDpSize) }

@Composable
fun IntSize.toSize(): Size {
    return Size(this.width.toFloat(), this.height.toFloat())
}

/**
 * IntSize has no unspecified state, so only positivity is checked.
 */
fun IntSize.isSpaced(): Boolean = width > 0 && height > 0

//DpOffset to IntOffset,Offset
fun Density.dpOffsetToIntOffset(dpOffset: DpOffset): IntOffset =
    if (dpOffset.isSpecified) {
        // Truncates each coordinate, while dpOffsetRoundToIntOffset rounds them.
        IntOffset(dpOffset.x.toPx().toInt(), dpOffset.y.toPx().toInt())
    } else {
        IntOffset.Zero
    }

fun Density.dpOffsetRoundToIntOffset(dpOffset: DpOffset): IntOffset =
    if (dpOffset.isSpecified) {
        IntOffset(dpOffset.x.roundToPx(), dpOffset.y.roundToPx())
    } else {
        IntOffset.Zero
    }

fun Density.dpOffsetToOffset(dpOffset: DpOffset): Offset =
    if (dpOffset.isSpecified) {
        Offset(dpOffset.x.toPx(), dpOffset.y.toPx())
    } else {
        // An unspecified DpOffset stays unspecified here, but becomes IntOffset.Zero in the
        // integer variants.
        Offset.Unspecified
    }

@Composable
fun DpOffset.toIntOffset() = LocalDensity.current.run { dpOffsetToIntOffset(this@toIntOffset) }

@Composable
fun DpOffset.roundToIntOffset() = LocalDensity.current.run { dpOffsetRoundToIntOffset(this@roundToIntOffset) }

@Composable
fun DpOffset.toOffset() = LocalDensity.current.run { dpOffsetToOffset(this@toOffset) }

//Offset to DpOffset
fun Density.offsetToDpOffset(offset: Offset): DpOffset =
    if (offset.isSpecified) {
        // Each pixel coordinate is divided by the density to give its Dp value.
        DpOffset(offset.x.toDp(), offset.y.toDp())
    } else {
        DpOffset.Unspecified
    }

@Composable
fun Offset.toDpOffset() = LocalDensity.current.run { offsetToDpOffset(this@toDpOffset) }

/**
 * Truncates toward zero, so -1.7 becomes -1; an unspecified offset gives IntOffset.Zero.
 */
fun Offset.toIntOffset(): IntOffset =
    if (isSpecified) IntOffset(this.x.toInt(), this.y.toInt()) else IntOffset.Zero

//IntOffset to DpOffset
fun Density.intOffsetToDpOffset(intOffset: IntOffset): DpOffset =
    DpOffset(intOffset.x.toDp(), intOffset.y.toDp())

@Composable
fun IntOffset.toDpOffset() = LocalDensity.current.run { intOffsetToDpOffset(this@toDpOffset) }

fun IntOffset.toOffset(): Offset = Offset(x.toFloat(), y.toFloat())

/*----------------------conversion END--------------------------*/
