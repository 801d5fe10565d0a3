/*
 * Defines the closed set of app screens. The profile picker and home screens carry the signed-in
 * user.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.User

sealed interface AppScreen {
    data object Splash : AppScreen
    data object Login : AppScreen
    data class ProfilePicker(val user: User, val forcePicker: Boolean = false) : AppScreen
    data class Home(val user: User) : AppScreen
}
