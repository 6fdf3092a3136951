/*
 * Provides two text helpers. One folds accents and case so search terms match regardless of
 * diacritics. The other sorts a channel into series, VOD or live using id markers, URL schemes,
 * path segments, file extensions and group titles.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity
import java.text.Normalizer
import java.util.Locale

// Precompiled regexes used by [detectContentCategory].
private val SERIES_GROUP_REGEX = Regex("\\bs[eé]ries?\\b")
/**
 * Word boundaries keep matches to whole words, so "movies" matches but "movieset" does not.
 */
private val VOD_GROUP_REGEX = Regex("\\b(vod|movies?|films?)\\b")

// Matches any Unicode combining-diacritic mark (incl. combining accent, cedilla,
// grave…), used to fold accented characters down to their base letters for search.
private val COMBINING_DIACRITICS_REGEX = Regex("\\p{Mn}+")

/**
 * Normalize a string for accent-insensitive (and case-insensitive) matching.
 *
 * Splits composed characters into base letter + combining mark (NFD), strips those
 * combining marks, then lowercases and trims. Result: typing "ete" matches "Été",
 * "cafe" matches "Café", etc. If the input is blank, returns an empty string.
 */
private fun normalizeSearchText(input: String): String {
  if (input.isBlank()) return ""
  // Example: "Été " becomes "Ete " after marks are stripped, then "ete" after lowercasing and
  // trimming.
  return Normalizer.normalize(input, Normalizer.Form.NFD)
    .replace(COMBINING_DIACRITICS_REGEX, "")
    .lowercase(Locale.ROOT)
    .trim()
}

/**
 * Classifies a channel as series, VOD or live from its channel id markers,
 * stream URL prefixes/extensions and group title. Series checks win over VOD.
 */
fun ChannelEntity.detectContentCategory(): ContentCategoryFilter {
  // Lowercasing with the root locale keeps matches the same whatever the device language is.
  val g = groupTitle.lowercase(Locale.ROOT)
  val u = streamUrl.lowercase(Locale.ROOT)
  val id = channelId.lowercase(Locale.ROOT)
  // Branch order matters, so a URL such as ".../series/x.mp4" hits the series rule first and is
  // never counted as VOD.
  return when {
    id.contains("_series_") ||
      u.startsWith("xtream-series://") ||
      u.startsWith("stalker-cmd://series") ||
      u.contains("/series/") ||
      g.contains("📺 séries") ||
      SERIES_GROUP_REGEX.containsMatchIn(g) -> ContentCategoryFilter.SERIES
    // Extensions count only at the very end of the URL, so ".mkv?token=1" falls through to the
    // group checks.
    id.contains("_vod_") ||
      u.startsWith("stalker-cmd://vod") ||
      u.contains("/movie/") ||
      u.endsWith(".mp4") ||
      u.endsWith(".mkv") ||
      u.endsWith(".avi") ||
      g.contains("🎬 vod") ||
      VOD_GROUP_REGEX.containsMatchIn(g) -> ContentCategoryFilter.VOD
    else -> ContentCategoryFilter.LIVE
  }
}
