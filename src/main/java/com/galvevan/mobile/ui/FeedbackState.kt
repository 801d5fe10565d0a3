/*
 * Pairs a feedback overlay kind with the integer value it shows.
 */
package com.galvevan.mobile.ui

internal data class FeedbackState(val kind: FeedbackKind, val displayValue: Int)
