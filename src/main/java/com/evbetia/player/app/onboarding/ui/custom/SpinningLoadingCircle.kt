/*
 * Draws the white loading-circle drawable, tinted with the caller's colour, and spins it without
 * end about its centre. An infinite transition produces the angle, and the graphics layer applies
 * it as a rotation.
 */
package com.evbetia.player.app.onboarding.ui.custom

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evbetia.player.R

/**
 * Spinning circle loading indicator
 */
@Composable
fun SpinningLoadingCircle(tint: Color, size: Dp = 40.dp) {
    val infiniteTransition = rememberInfiniteTransition(label = "SpinningLoadingCircle")
    // The angle climbs linearly from 0 to 360 over 1000 ms and then restarts; 360 and 0 look the
    // same, so the jump can't be seen. At 250 ms, for example, the angle is 90.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "SpinningLoadingCircle"
    )
    
    // Reading rotation inside the graphicsLayer block updates only the layer each frame, not the
    // composition. The tint filter replaces the drawable's colours.
    Image(
        painter = painterResource(id = R.drawable.white_loading_circle),
        contentDescription = null,
        modifier = Modifier
            .size(size)
            .graphicsLayer { rotationZ = rotation },
        colorFilter = ColorFilter.tint(tint)
    )
}
