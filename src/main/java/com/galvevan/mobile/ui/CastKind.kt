/*
 * Enumerates the cast target kinds: none, DLNA or Google.
 */
package com.galvevan.mobile.ui

enum class CastKind { None, Dlna, Google }
