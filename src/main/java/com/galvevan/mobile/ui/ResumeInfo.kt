/*
 * Groups target item and first episode ids, a label, and a progress fraction with a has-progress
 * flag.
 */
package com.galvevan.mobile.ui

internal data class ResumeInfo(
    val targetItemId: Long,
    val firstEpisodeId: Long,
    val label: String,
    val progressFraction: Double,
    val hasProgress: Boolean,
)
