/*
 * The two guides whose channels and programmes are stored side by side, kept by name in the database.
 */
package com.calvivo.domain.model

enum class SourceType { ERSATZ_TV, MANUAL }
