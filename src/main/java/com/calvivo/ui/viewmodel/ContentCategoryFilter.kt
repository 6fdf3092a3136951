/*
 * Defines four filter choices: ALL, plus the LIVE, VOD and SERIES categories.
 */
package com.calvivo.ui.viewmodel

enum class ContentCategoryFilter {
    ALL,
    LIVE,
    VOD,
    SERIES
}
