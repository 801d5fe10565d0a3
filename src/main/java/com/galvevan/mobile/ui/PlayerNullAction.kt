package com.galvevan.mobile.ui

/** Callback sin efecto: siempre devuelve null. */
internal object PlayerNullAction : () -> Nothing? {
    /**
     * The return type Nothing? allows null as the only possible value.
     */
    override fun invoke(): Nothing? = null
}
