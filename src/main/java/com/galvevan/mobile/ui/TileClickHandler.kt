/*
 * Decides what tapping a profile tile does. In managing mode the tap opens the editor for this
 * profile. Otherwise it either asks for a PIN or starts the selection animation.
 */
package com.galvevan.mobile.ui

import androidx.compose.runtime.MutableState
import com.galvevan.mobile.data.Profile

internal class TileClickHandler(
    private val profile: Profile,
    private val activeProfileId: Long,
    private val managing: MutableState<Boolean>,
    private val editorTarget: MutableState<Profile?>,
    private val showEditor: MutableState<Boolean>,
    private val selectedForAnim: MutableState<Profile?>,
    private val pinPromptTarget: MutableState<Profile?>,
    private val pinError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (managing.value) {
            editorTarget.value = profile
            showEditor.value = true
        } else if (selectedForAnim.value == null && pinPromptTarget.value == null) {
            if (profile.hasPin && profile.id != activeProfileId) {
                // Clears any earlier PIN error before the new prompt opens. The active profile
                // never needs a PIN.
                pinError.value = false
                pinPromptTarget.value = profile
            } else {
                selectedForAnim.value = profile
            }
        }
    }
}
