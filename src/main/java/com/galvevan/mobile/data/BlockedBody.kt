package com.galvevan.mobile.data

/** Bloquea (true) o desbloquea (false) una cuenta. */
data class BlockedBody(val blocked: Boolean)
