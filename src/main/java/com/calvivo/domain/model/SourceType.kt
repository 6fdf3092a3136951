/*
 * The two channel guides: guide 1 (Ersatz TV tuner) and guide 2 (hand-entered sources). Stored by
 * name in the database and in the last-played setting.
 */
package com.calvivo.domain.model

enum class SourceType { ERSATZ_TV, MANUAL }
