package com.galvevan.mobile.ui

/**
 * Tipo del indicador de feedback superpuesto al player.
 */
internal enum class FeedbackKind { Brightness, Volume, SeekForward, SeekBackward, QualityDown, QualityUp, Recovering }
