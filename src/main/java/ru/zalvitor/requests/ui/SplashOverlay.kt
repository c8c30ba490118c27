/*
 * Draws a full-screen opaque white layer with the splash icon centred at a fixed size, hiding
 * whatever is composed beneath it while shown.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.zalvitor.requests.R

@Composable
fun SplashOverlay() {
    // An opaque fill over the whole screen keeps underlying content from showing through.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription makes accessibility services skip the image, and Fit keeps the
        // drawable's aspect ratio inside the 168 dp square.
        Image(
            painter = painterResource(R.drawable.splash_icon_img),
            contentDescription = null,
            modifier = Modifier.size(168.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
