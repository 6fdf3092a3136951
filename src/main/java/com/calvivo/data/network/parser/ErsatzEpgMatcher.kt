/*
 * Pairs each Ersatz channel with its best XMLTV EPG channel, or with none. matchChannels sorts the
 * Ersatz channels, then for each one either uses a saved mapping or scores every XMLTV channel
 * with scoreCandidate and keeps the highest score. scoreCandidate puts both names through
 * normalize, then stripNoiseTokens, then stripCityTokens, and compares them at each stage to get a
 * tiered base score. A city bonus is added only when that base passes the 55 gate. The only shared
 * state is the immutable regexes and token lists.
 */
package com.calvivo.data.network.parser

import com.calvivo.data.local.db.entity.ChannelEntity
import java.text.Normalizer
import java.util.Locale

/**
 * Fuzzy matcher that pairs Ersatz channels with XMLTV EPG channels.
 *
 * Channels are matched on normalised names; a saved manual mapping for a
 * channel takes precedence over fuzzy matching.
 *
 * Matching is lenient on country prefixes (CA|, QC|) and quality / region
 * suffixes (HD, 4K, SD, DT, FHD).
 *
 * Montreal stations get a score bonus (unless the Ersatz name names another
 * city) and win ties against other candidates.
 */
object ErsatzEpgMatcher {

    /**
     * After NFD decomposition an accented letter is a base letter plus combining marks, and this
     * regex deletes those marks.
     */
    private val DIACRITICS_REGEX = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    /**
     * Anchored to the start and used only after lowercasing and trim. A prefix needs one of the
     * separators, so "ca | tva" loses "ca | " but "canal" is untouched.
     */
    private val COUNTRY_PREFIX_REGEX = Regex("^(ca|us|uk|fr|qc|int|eu)\\s*[-:|]\\s*")
    /**
     * The \b boundaries remove only whole words, so "cbc hd" becomes "cbc" while "hdnet" is kept.
     */
    private val NOISE_TOKEN_REGEX = Regex("\\b(hd|fhd|uhd|4k|sd|tv|dt|dt1|canada|ca|qc|east|est|west|ouest|french|francais|english)\\b")
    private val NON_ALNUM_REGEX = Regex("[^a-z0-9\\s]+")
    private val MULTI_SPACE_REGEX = Regex("\\s+")

    private val MONTREAL_MARKERS = setOf(
        "montreal", "mtl", "cftm", "cbft", "cbmt", "cfjp", "cjnt", "cfcf",
    )

    // City labels that — when explicitly present in the Ersatz channel name —
    // replace the Montreal bonus with a bonus for candidates naming the same city.
    private val OTHER_CITY_TOKENS = listOf(
        "quebec", "ottawa", "gatineau", "toronto", "vancouver", "calgary",
        "edmonton", "halifax", "winnipeg", "sherbrooke", "trois rivieres",
        "saguenay", "rimouski", "moncton", "regina", "saskatoon", "victoria",
        "barrie", "kitchener", "london", "windsor", "lethbridge", "saint john",
        "st john", "buffalo",
    )

    /**
     * Canonicalise a display name for fuzzy comparison.
     *
     * - Strips diacritics (é → e)
     * - Lower-cases ASCII
     * - Replaces "&" with "and"
     * - Drops a leading country prefix (CA|, QC:, US-…)
     * - Removes non-alphanumeric characters
     * - Collapses extra spaces
     */
    fun normalize(raw: String): String {
        // Example: "CA| Télé-Québec HD" becomes "ca| tele-quebec hd" here.
        val noDiacritics = Normalizer.normalize(raw, Normalizer.Form.NFD)
            .replace(DIACRITICS_REGEX, "")
            .lowercase()
        // "&" gets spaces around it so "a&e" turns into separate tokens. The prefix is stripped
        // after trim so leading blanks cannot hide it, which gives "tele-quebec hd".
        val cleaned = noDiacritics
            .replace("&", " and ")
            .trim()
            .replace(COUNTRY_PREFIX_REGEX, "")
        // Symbols become spaces rather than being deleted, so "tele-quebec hd" ends as the tokens
        // "tele quebec hd".
        return cleaned
            .replace(NON_ALNUM_REGEX, " ")
            .replace(MULTI_SPACE_REGEX, " ")
            .trim()
    }

    /** Removes noise tokens AFTER normalizing — used for tolerant matching. */
    private fun stripNoiseTokens(normalized: String): String {
        // The result can be empty when a name is all noise, such as "hd". Callers then fall back
        // to the unstripped text.
        val stripped = normalized.replace(NOISE_TOKEN_REGEX, " ")
        return stripped.replace(MULTI_SPACE_REGEX, " ").trim()
    }

    /** Removes city tokens AFTER normalizing — used for tolerant matching. */
    private fun stripCityTokens(normalized: String): String {
        // Padding both ends means only whole tokens are removed, including two-word cities such as
        // "trois rivieres" at the start or end of a name.
        var out = " $normalized "
        for (city in ALL_CITY_TOKENS) {
            out = out.replace(" $city ", " ")
        }
        return out.replace(MULTI_SPACE_REGEX, " ").trim()
    }

    /**
     * Reads OTHER_CITY_TOKENS, so it must stay declared after that list, because object properties
     * are initialised from top to bottom.
     */
    private val ALL_CITY_TOKENS = listOf("montreal", "mtl") + OTHER_CITY_TOKENS

    /** True if the id or a display name of this XMLTV channel contains a Montreal marker. */
    fun isMontrealCandidate(xmlCh: XmlTvChannelInfo): Boolean {
        val haystacks = buildList {
            // The id is checked as well, so a channel whose display names never mention Montreal
            // still counts when its id carries a call sign.
            add(normalize(xmlCh.id))
            xmlCh.displayNames.forEach { add(normalize(it)) }
        }
        return haystacks.any { text ->
            val tokens = text.split(" ").toSet()
            // The substring test also catches markers joined to other text, such as "cftmhd".
            MONTREAL_MARKERS.any { tokens.contains(it) || text.contains(it) }
        }
    }

    /** Returns the explicit non-Montreal city token found in this name, if any. */
    private fun explicitNonMontrealCity(ersatzNormalized: String): String? {
        val padded = " $ersatzNormalized "
        // List order decides which city is returned when a name contains several.
        return OTHER_CITY_TOKENS.firstOrNull { padded.contains(" $it ") }
    }

    /**
     * Scores an XMLTV candidate against an Ersatz channel.
     *
     * Score = base similarity ∈ [0, 100] + either a Montreal bonus or a
     * same-city bonus. The second value tells whether the Montreal bonus applied.
     * Bonuses are applied AFTER the base-score gate so they cannot rescue a
     * fundamentally bad match.
     */
    fun scoreCandidate(ersatzName: String, xmlCh: XmlTvChannelInfo): Pair<Int, Boolean> {
        val eNorm = normalize(ersatzName)
        if (eNorm.isEmpty()) return 0 to false
        // Each ifEmpty fallback keeps the previous stage, so two names made only of noise or city
        // words do not both shrink to "" and match at 95 or 85.
        val eNoNoise = stripNoiseTokens(eNorm).ifEmpty { eNorm }
        val eNoCity = stripCityTokens(eNoNoise).ifEmpty { eNoNoise }
        val eTokens = eNoCity.split(" ").filter { it.isNotEmpty() }.toSet()
        val explicitCity = explicitNonMontrealCity(eNorm)

        val allNames = buildList {
            addAll(xmlCh.displayNames)
            // Drops the last dot-suffix of the id, so "TVA.ca" gives "TVA". An id without a dot is
            // kept whole.
            val cleanId = xmlCh.id.substringBeforeLast('.')
            if (cleanId.isNotBlank()) add(cleanId)
        }

        var bestBase = 0
        for (rawCandidate in allNames) {
            val cNorm = normalize(rawCandidate)
            if (cNorm.isEmpty()) continue
            val cNoNoise = stripNoiseTokens(cNorm).ifEmpty { cNorm }
            val cNoCity = stripCityTokens(cNoNoise).ifEmpty { cNoNoise }
            val cTokens = cNoCity.split(" ").filter { it.isNotEmpty() }.toSet()

            // The first true branch wins. The token branch is capped at 74 so it always ranks
            // below containment at 78. Example: {tele, quebec} against {tele, quebec, info} gives
            // 2/3×50 + 2/2×25 = 58.
            val base = when {
                eNorm == cNorm -> 100
                eNoNoise == cNoNoise -> 95
                eNoCity == cNoCity -> 85
                " $cNoNoise ".contains(" $eNoNoise ") || " $eNoNoise ".contains(" $cNoNoise ") -> 78
                eTokens.isNotEmpty() && cTokens.isNotEmpty() -> {
                    val inter = eTokens.intersect(cTokens).size
                    if (inter == 0) 0
                    else {
                        val union = eTokens.union(cTokens).size
                        val jaccard = inter.toDouble() / union
                        val coverage = inter.toDouble() / minOf(eTokens.size, cTokens.size)
                        ((jaccard * 50.0) + (coverage * 25.0)).toInt().coerceIn(0, 74)
                    }
                }
                else -> 0
            }
            // The best base across all display names and the trimmed id is kept.
            if (base > bestBase) bestBase = base
        }

        // Skip the city bonuses entirely for low-confidence matches — they're
        // a tie-breaker for ambiguous matches, not a way to manufacture one.
        if (bestBase < 55) return bestBase to false

        var montrealBoosted = false
        var finalScore = bestBase

        // For example, Ersatz "CTV Ottawa" gives +15 only to candidates whose full normalised
        // names contain "ottawa". A Montreal candidate then gets nothing. The highest possible
        // score is 115.
        if (explicitCity != null) {
            // Ersatz explicitly references a non-Montreal city — only boost
            // candidates that reference the same city.
            val paddedCand = " " + allNames.joinToString(" ") { normalize(it) } + " "
            if (paddedCand.contains(" $explicitCity ")) {
                finalScore += 15
            }
        } else if (isMontrealCandidate(xmlCh)) {
            finalScore += 15
            montrealBoosted = true
        }

        return finalScore to montrealBoosted
    }

    fun matchChannels(
        ersatzChannels: List<ChannelEntity>,
        xmlChannels: List<XmlTvChannelInfo>,
        savedMappings: Map<String, String>, // Ersatz EPG id (or channel id) -> XMLTV channel id
    ): List<EpgMatchSuggestion> {
        // If ids repeat, associateBy keeps the last channel with that id.
        val xmlById = xmlChannels.associateBy { it.id }

        // Channels without a number sort after the numbered ones, with ties broken by lowercase
        // name. The returned list follows this order.
        val sortedErsatz = ersatzChannels.sortedWith(
            compareBy<ChannelEntity> { it.channelNumber ?: Int.MAX_VALUE }
                .thenBy { it.name.lowercase() },
        )

        return sortedErsatz.map { ch ->
            val key = ch.epgChannelId.ifBlank { ch.channelId }
            val savedXmlId = savedMappings[key]
            // A saved id that is missing from the current XMLTV list gives null here, so that
            // channel falls through to fuzzy matching.
            val savedXml = savedXmlId?.let { xmlById[it] }

            if (savedXml != null) {
                // A saved mapping is always reported as score 100 and applied, however different
                // the names are.
                EpgMatchSuggestion(
                    ersatzChannel = ch,
                    matchedXmlChannel = savedXml,
                    score = 100,
                    isMontrealBoosted = isMontrealCandidate(savedXml),
                    confirmed = true,
                    isManualOverride = true,
                )
            } else {
                // Tie-breaker on equal scores: prefer Montreal-flagged candidates.
                var bestXml: XmlTvChannelInfo? = null
                // Starting at 0 with a strict comparison means a zero-score candidate is never
                // picked, and among equal scores the first one wins unless a later one is
                // Montreal-boosted.
                var bestScore = 0
                var bestMtl = false
                for (xmlCh in xmlChannels) {
                    val (score, mtl) = scoreCandidate(ch.name, xmlCh)
                    if (score > bestScore ||
                        (score == bestScore && mtl && !bestMtl)
                    ) {
                        bestScore = score
                        bestXml = xmlCh
                        bestMtl = mtl
                    }
                }
                // This uses the same 55 threshold as the gate in scoreCandidate. A channel that
                // falls below it gets a suggestion with no XMLTV channel and score 0.
                if (bestScore >= 55 && bestXml != null) {
                    EpgMatchSuggestion(ch, bestXml, bestScore, bestMtl, confirmed = false, isManualOverride = false)
                } else {
                    EpgMatchSuggestion(ch, null, 0, false, confirmed = false, isManualOverride = false)
                }
            }
        }
    }
}
