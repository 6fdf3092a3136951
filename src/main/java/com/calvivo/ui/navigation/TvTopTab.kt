package com.calvivo.ui.navigation

/** Onglets de la barre de navigation. */
internal enum class TvTopTab { ERSATZ_GUIDE, MANUAL_GUIDE, SETTINGS, INFO }
