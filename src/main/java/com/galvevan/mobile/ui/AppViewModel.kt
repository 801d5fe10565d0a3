package com.galvevan.mobile.ui

/**
 * A const val is fixed at compile time and must be a String or primitive.
 */
const val SERVER_URL = "https://media-server.example"
