package com.calvivo

/** Drawable ids that painterResource maps to the PNGs under src/main/resources. */
object R {
    object drawable {
        const val nttv_logo_square = 1
        const val nttv_logo_banner = 2
        const val tv_banner = 3
    }
}
