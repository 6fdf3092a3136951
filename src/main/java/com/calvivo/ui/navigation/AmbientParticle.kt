package com.calvivo.ui.navigation

/** Particule flottante dans le fond ambient. */
internal data class AmbientParticle(
    val xFrac: Float,        // position X fractionnelle
    val yOffset: Float,      // offset vertical
    val speed: Float,        // vitesse de défilement
    val radiusDp: Float,     // rayon du point
    val alpha: Float,        // opacité
    val useAccent: Boolean,  // utiliser la couleur accent
)
