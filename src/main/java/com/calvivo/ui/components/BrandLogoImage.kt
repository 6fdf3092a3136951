/*
 * Shows the brand logo from its URL, with the app's own square logo while it loads, when it fails
 * and when no URL is set.
 */
package com.calvivo.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import com.calvivo.R

@Composable
fun BrandLogoImage(logoUrl: String, brandName: String, modifier: Modifier = Modifier) {
    val appLogo = painterResource(R.drawable.nttv_logo_square)
    if (logoUrl.isBlank()) {
        Image(painter = appLogo, contentDescription = brandName, modifier = modifier, contentScale = ContentScale.Fit)
    } else {
        AsyncImage(
            model = logoUrl,
            contentDescription = brandName,
            modifier = modifier,
            placeholder = appLogo,
            error = appLogo,
            contentScale = ContentScale.Fit,
        )
    }
}
