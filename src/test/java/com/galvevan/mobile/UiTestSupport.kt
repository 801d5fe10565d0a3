/*
 * Compose test helpers that wait for text, click it and enter Home. They are built on a text
 * lookup that counts matching nodes without asserting, so a missing node reads as false instead of
 * failing.
 */
package com.galvevan.mobile

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick

/** True while some node (merged tree) shows exactly [text]. */
fun ComposeTestRule.shows(text: String): Boolean =
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Waits (splash, network, animations) until [text] is on screen. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { shows(text) }

/** Waits for app state outside the UI (e.g. the stub's), letting the main looper run meanwhile. */
fun ComposeTestRule.waitState(done: () -> Boolean) = waitUntil(10_000) { waitForIdle(); done() }

/** Waits for [text], then clicks the first node showing it. */
fun ComposeTestRule.clickText(text: String, timeoutMs: Long = 10_000) {
    // waitUntil throws after the timeout, so a text that never appears fails the test here.
    waitForText(text, timeoutMs)
    // When several nodes match, the first one in the semantics tree is clicked.
    onAllNodesWithText(text).onFirst().performClick()
}

/**
 * From a launched MainActivity with a seeded session (so it opens on the profile picker): picks the
 * open profile [profileName] and waits for Home (its bottom bar).
 */
fun ComposeTestRule.enterHome(profileName: String) {
    // A longer 15-second timeout covers loading the profile list from the server.
    clickText(profileName, 15_000)
    // "Inicio" is the bottom-bar label, so this waits for Home.
    waitForText("Inicio")
    // Lets Home's first recomposition settle before the caller continues.
    waitForIdle()
}
