/*
 * Hosts the signed-in experience: a bottom navigation bar switches between seven tab screens, and
 * the admin panel, a stack of detail screens and the player are drawn over the current tab in that
 * order. Navigation is plain remembered state: the selected tab, a list of detail item ids used as
 * a stack, an optional pair of item id and fromStart for the player, and an admin flag. Tabs and
 * overlays report user intent through the openDetail and openPlayer callbacks, and a widget
 * request arriving through PendingOpenItem is pushed onto the same detail stack. Every view model
 * created below belongs to a store that is cleared when this scaffold leaves composition.
 */
package com.galvevan.mobile.ui

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.galvevan.mobile.PendingOpenItem
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.User
import com.galvevan.mobile.ui.components.ConnectivityBanner
import com.galvevan.mobile.ui.tabs.ExploreTab
import com.galvevan.mobile.ui.tabs.HomeTab
import com.galvevan.mobile.ui.tabs.MyListTab
import com.galvevan.mobile.ui.tabs.NovedadesTab
import com.galvevan.mobile.ui.tabs.ProfileTab
import com.galvevan.mobile.ui.tabs.SearchTab
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnMutedGray

/** The seven tabs of the bottom bar, in display order. */
private val Tabs = listOf(Tab.Home, Tab.Explore, Tab.Novedades, Tab.LiveTv, Tab.Search, Tab.MyList, Tab.Profile)

/**
 * Armazón de la app con un perfil elegido: barra inferior con las siete pestañas y, encima de la
 * pestaña, el detalle, el reproductor o el panel admin cuando están abiertos. El banner de
 * conectividad va por encima de todo.
 *
 * Los ViewModels de las pestañas viven en un ViewModelStore propio de este armazón, que se limpia
 * cuando sale de la composición: un perfil nuevo (nueva época) nunca ve los datos del anterior.
 */
@Composable
fun MainScaffold(user: User, onLogout: () -> Unit, onSwitchProfile: () -> Unit) {
    // Every viewModel() call inside this block resolves to the scaffold's own store instead of the
    // activity's, which ties tab view models to the scaffold's lifetime.
    CompositionLocalProvider(LocalViewModelStoreOwner provides rememberScreenViewModelStoreOwner()) {
        var tab by remember { mutableStateOf<Tab>(Tab.Home) }
        // Detail screens opened one from another; back pops the last one.
        val details = remember { mutableStateListOf<Long>() }
        // Null means no player; otherwise the pair holds the item id and whether to start from the
        // beginning (true) or resume (false).
        var player by remember { mutableStateOf<Pair<Long, Boolean>?>(null) }
        var showAdmin by remember { mutableStateOf(false) }
        // Pushing does not check for duplicates, so opening the same title twice stacks two detail
        // screens, and back pops them one at a time.
        val openDetail: (MediaItem) -> Unit = { details.add(it.id) }
        // Tabs always open the player in resume mode; only DetailScreen's onPlay can pass
        // fromStart = true.
        val openPlayer: (MediaItem) -> Unit = { player = it.id to false }

        // The widget's "open this title" request, set by MainActivity from its intent extra.
        LaunchedEffect(Unit) {
            // After pushing, the id is reset to null so the same request is consumed once; the
            // null emission caused by that reset is ignored by the check.
            PendingOpenItem.id.collect { id ->
                if (id != null) {
                    details.add(id)
                    PendingOpenItem.id.value = null
                }
            }
        }

        Box(Modifier.fillMaxSize().background(KnDeepBlack), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the tab and its overlays all the height the navigation bar
                // leaves, or the full height when the bar is hidden.
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                    // Switching tabs removes the previous tab's composable, but its view models
                    // stay in the scaffold store until the scaffold is disposed.
                    when (tab) {
                        Tab.Home -> HomeTab(user, onItemClick = openDetail, onPlayClick = openPlayer)
                        Tab.Explore -> ExploreTab(onItemClick = openDetail)
                        Tab.Novedades -> NovedadesTab(onItemClick = openDetail)
                        Tab.LiveTv -> LiveTvScreen(user)
                        Tab.Search -> SearchTab(onItemClick = openDetail, onPlayItem = openPlayer)
                        Tab.MyList -> MyListTab(onItemClick = openDetail, onPlayItem = openPlayer)
                        Tab.Profile -> ProfileTab(user, onLogout, onSwitchProfile, onOpenAdmin = { showAdmin = true })
                    }
                    // Each layer sits on a Surface, which keeps taps from reaching the screen below.
                    if (showAdmin) {
                        BackHandler { showAdmin = false }
                        Surface(Modifier.fillMaxSize(), color = KnDeepBlack) { AdminScreen(onBack = { showAdmin = false }) }
                    }
                    // The detail layer exists only while the stack is non-empty, so
                    // removeAt(lastIndex) in the handler and in onBack never runs on an empty
                    // list. Only the top id is composed, so a lower entry is composed again from
                    // scratch when it returns to the top.
                    details.lastOrNull()?.let { itemId ->
                        BackHandler { details.removeAt(details.lastIndex) }
                        Surface(Modifier.fillMaxSize(), color = KnDeepBlack) {
                            // onOpenItem pushes the new item over the current detail, and onPlay
                            // sets the player with the fromStart flag chosen by the detail screen.
                            DetailScreen(
                                itemId = itemId,
                                onBack = { details.removeAt(details.lastIndex) },
                                onPlay = { id, fromStart -> player = id to fromStart },
                                onOpenItem = { details.add(it) },
                            )
                        }
                    }
                    // PlayerScreen handles back itself.
                    player?.let { (itemId, fromStart) ->
                        Surface(Modifier.fillMaxSize(), color = KnDeepBlack) {
                            // Closing the player only clears it; the detail stack and the selected
                            // tab stay as they were, so the user returns to the screen underneath.
                            PlayerScreen(itemId = itemId, fromStart = fromStart, onBack = { player = null })
                        }
                    }
                }
                // The bar hides under the player and while live TV is full screen.
                if (player == null && !LiveFullscreenBus.active) {
                    // The loop walks Tabs, so adding or reordering entries there changes the bar;
                    // the selected entry switches to its filled icon and the brand colour.
                    NavigationBar(containerColor = KnDeepBlack) {
                        for (t in Tabs) {
                            val selected = t == tab
                            NavigationBarItem(
                                selected = selected,
                                onClick = { tab = t },
                                icon = { Icon(if (selected) t.iconFilled else t.iconOutlined, contentDescription = null) },
                                label = { Text(t.label, fontSize = 10.sp) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = KnBrandOrange,
                                    selectedTextColor = KnBrandOrange,
                                    unselectedIconColor = KnMutedGray,
                                    unselectedTextColor = KnMutedGray,
                                    indicatorColor = Color.Transparent,
                                ),
                            )
                        }
                    }
                }
            }
            // Composed last inside the outer Box, so the banner draws over both the tab area and
            // the navigation bar.
            ConnectivityBanner()
        }
    }
}

/**
 * Un ViewModelStoreOwner propio de la pantalla que lo recuerda: sus ViewModels nacen con ella y se
 * limpian cuando sale de la composición.
 */
@Composable
internal fun rememberScreenViewModelStoreOwner(): ViewModelStoreOwner {
    // AndroidViewModelFactory needs an Application, which is taken from the application context so
    // that this store can build view models that take one.
    val app = LocalContext.current.applicationContext as Application
    // remember without keys builds the owner once for as long as the caller stays composed, so
    // recompositions keep the same store and view models.
    val owner = remember {
        object : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
            override val viewModelStore = ViewModelStore()
            override val defaultViewModelProviderFactory: ViewModelProvider.Factory =
                ViewModelProvider.AndroidViewModelFactory(app)
        }
    }
    // Leaving composition clears the store, which calls onCleared on each of its view models; the
    // next composition gets a new owner and new view models.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    return owner
}
