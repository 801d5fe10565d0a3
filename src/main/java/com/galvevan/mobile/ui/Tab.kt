/*
 * Declares the closed set of seven tabs, each carrying a route key, a visible label and two icon
 * variants, filled and outlined.
 */
package com.galvevan.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Whatshot
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because the class is sealed and every member is a data object, the tabs are exactly the seven
 * singletons below, so a when over Tab can cover them all without an else branch.
 */
sealed class Tab(
    val route: String,
    val label: String,
    val iconFilled: ImageVector,
    val iconOutlined: ImageVector
) {
    data object Home : Tab("home", "Inicio", Icons.Filled.Home, Icons.Outlined.Home)
    data object Explore : Tab("explore", "Explorar", Icons.Filled.Explore, Icons.Outlined.Explore)
    /**
     * The route stays "novedades" while the label shown is the shorter "Nuevo".
     */
    data object Novedades : Tab("novedades", "Nuevo", Icons.Filled.Whatshot, Icons.Outlined.Whatshot)
    data object LiveTv : Tab("livetv", "TV", Icons.Filled.LiveTv, Icons.Outlined.LiveTv)
    data object Search : Tab("search", "Buscar", Icons.Filled.Search, Icons.Outlined.Search)
    /**
     * Only MyList pairs icons of different names, a filled Bookmark with an outlined
     * BookmarkBorder; every other tab uses the same icon name in both styles.
     */
    data object MyList : Tab("mylist", "Mi lista", Icons.Filled.Bookmark, Icons.Outlined.BookmarkBorder)
    data object Profile : Tab("profile", "Perfil", Icons.Filled.Person, Icons.Outlined.Person)
}
