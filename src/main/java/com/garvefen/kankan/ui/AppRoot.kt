/*
 * Root Compose shell that turns the app container's state flows (settings, watch-together, cast,
 * update, account) into a scaffold with a bottom bar, a navigation host, floating session banners,
 * a global room sheet and an update dialog. AppRoot collects that state and builds the play
 * callbacks, then hands them to AppNavHost, which maps route patterns to screens. Each play
 * callback blocks a following guest with a toast, and otherwise pops an open player before pushing
 * the new one. Tab taps go through switchTab, which saves and restores each tab's state. The two
 * player route strings are written out in several places and must match the NavHost declarations
 * exactly.
 */
package com.garvefen.kankan.ui

import android.widget.Toast
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.garvefen.kankan.core.cast.CastState
import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.account.LoginScreen
import com.garvefen.kankan.feature.cast.CastingBanner
import com.garvefen.kankan.feature.download.DownloadsScreen
import com.garvefen.kankan.feature.home.HomeScreen
import com.garvefen.kankan.feature.mine.FavoritesScreen
import com.garvefen.kankan.feature.mine.HistoryScreen
import com.garvefen.kankan.feature.mine.MineScreen
import com.garvefen.kankan.feature.mine.SettingsScreen
import com.garvefen.kankan.feature.player.PlayerScreen
import com.garvefen.kankan.feature.ranking.RankingScreen
import com.garvefen.kankan.feature.search.SearchScreen
import com.garvefen.kankan.feature.watchtogether.WatchTogetherEntry
import com.garvefen.kankan.feature.watchtogether.followState
import com.garvefen.kankan.ui.components.SessionBanner
import com.garvefen.kankan.ui.components.UpdateDialog
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.nav.BottomTab
import com.garvefen.kankan.ui.nav.Routes
import com.garvefen.kankan.ui.theme.LocalShowScore
import com.garvefen.kankan.ui.theme.SystemBarAppearance
import com.garvefen.kankan.ui.theme.Xjk
import java.net.URLDecoder

/** 底部 Tab 三根 + 各 Tab 根页 + 播放器，按 [BottomTab] 路由决定底栏显隐。 */
@Composable
fun AppRoot(container: AppContainer) {
    // Convenience entry that creates and remembers its own nav controller and always passes false
    // for darkTheme.
    AppRoot(container, rememberNavController(), false)
}

@Composable
fun AppRoot(container: AppContainer, navController: NavHostController, darkTheme: Boolean = false) {
    // Reading the back stack as state recomposes this function on every navigation.
    // destination.route is the declared pattern, such as "play/{vodId}?startMs={startMs}", so it
    // can be compared with literal pattern strings.
    val backStack by navController.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // The bar is shown only on the exact tab root routes, so any pushed screen (search, player,
    // settings) hides it.
    val showBottomBar = BottomTab.entries.any { it.route == route }
    // AppSettings() is used until the settings flow first emits, so the first frames use its
    // default score flag.
    val settings by container.settings.settings.collectAsStateWithLifecycle(initialValue = AppSettings())
    val watchTogetherState by container.watchTogether.state.collectAsStateWithLifecycle()
    val castState by container.cast.state.collectAsStateWithLifecycle()
    val updateState by container.update.state.collectAsStateWithLifecycle()
    // 一起看默认昵称：登录后用账号显示名。
    val accountState by container.account.state.collectAsStateWithLifecycle()
    // The account display name is offered only when logged in; otherwise null is passed and
    // suggestedNickname decides alone.
    val wtNickname = container.watchTogether.suggestedNickname(
        if (accountState.loggedIn) accountState.displayName else null,
    )

    // 进 app 后静默检查更新；发现新版本才弹窗。
    LaunchedEffect(container) { container.update.checkSilently() }

    // Shared open flag for the room sheet: MineScreen, the session banner and the auto-follow
    // effect change it, and WatchTogetherEntry reads it.
    var showRoomSheet by remember { mutableStateOf(false) }
    // 一起看「跟看」态：非 null 时浮动条可一键跟看房主。
    val follow = watchTogetherState.followState()
    // Null whenever the state is anything other than InRoom, which disables the banner, the guest
    // guard and auto-follow.
    val wt = watchTogetherState as? WatchTogetherState.InRoom
    val ctx = LocalContext.current
    // True only for a room member who is not the host; hosts and users outside a room may switch
    // content freely.
    val guestFollowing = wt != null && !wt.isHost
    // 跟随房主时播放内容(影片/集数)由房主控制，切换前先提示。
    val onFollowedEpGuarded: () -> Unit = {
        Toast
            .makeText(ctx, "一起看跟看中，播放内容由房主控制；退出房间后才能切换影片/集数", Toast.LENGTH_SHORT)
            .show()
    }

    // Only checks whether the current destination is one of the two player patterns and never
    // navigates itself.
    val tryPushPlayer = {
        val cur = navController.currentDestination?.route
        cur == "player/{vodId}/{sourceKey}/{episodeIndex}?localTaskId={localTaskId}&startMs={startMs}" ||
            cur == "play/{vodId}?startMs={startMs}"
    }

    // 已在播放页时先弹出当前播放页，避免播放页层层堆叠。
    val pushPlayer: (to: String) -> Unit = { to ->
        if (tryPushPlayer()) {
            // Replaces the open player instead of stacking another one, so Back from the new
            // player returns to the screen below the old one.
            navController.popBackStack()
        }
        navController.navigate(to)
    }

    // Guests following a host get the toast instead of navigation; everyone else opens the vod
    // with source and episode left to the player.
    val onAutoPlay: (String) -> Unit = { vodId ->
        if (guestFollowing) onFollowedEpGuarded() else pushPlayer(Routes.autoPlayer(vodId))
    }

    // Same guest guard as onAutoPlay, but routes to a fixed source and episode.
    val onPlay: (String, String, Int) -> Unit = { vodId, sourceKey, episode ->
        if (guestFollowing) onFollowedEpGuarded() else pushPlayer(Routes.player(vodId, sourceKey, episode))
    }

    // 跟房主看：带上房主当前播放位置；不在房间时 -1 = 不指定。
    val onWtPlay: (String, String, Int) -> Unit = { vodId, sourceKey, episode ->
        val room = watchTogetherState as? WatchTogetherState.InRoom
        val hostPos = if (room != null) room.hostPositionMs else -1L
        pushPlayer(Routes.player(vodId, sourceKey, episode, hostPos))
    }

    // 跟看联动：房主换了影片(key)时，观众自动跳转到对应集，并套用房主当前进度。
    // 只以房间码与影片 key 为键，房主进度心跳不会重复触发。
    val curEpVideo = follow?.video
    // The follow target's video key; when the host switches video or episode, this key changes and
    // restarts the effect below.
    val curEpKey = curEpVideo?.key
    val curRoomCode = wt?.code
    // Keyed only on room code and video key, so host position heartbeats do not relaunch it.
    // follow and wt are the values from the composition that started the effect.
    LaunchedEffect(curRoomCode, curEpKey) {
        // Nothing to follow, for example when the followState helper yields null, so no navigation
        // happens.
        val target = follow ?: return@LaunchedEffect
        val cur = wt ?: return@LaunchedEffect
        // The host drives playback and is never redirected to its own episode.
        if (cur.isHost) return@LaunchedEffect
        // Closes the room sheet before jumping so the player is not covered.
        showRoomSheet = false
        // The host position is clamped to zero or more, so an unknown -1 becomes startMs 0 (start
        // from the beginning) rather than the route's -1 "no position" default.
        pushPlayer(Routes.player(target.video.vodId, target.video.sourceKey, target.video.episodeIndex, cur.hostPositionMs.coerceAtLeast(0L)))
    }

    // Keyed on the route (Unit when null) so the bar appearance is applied again after each
    // navigation; it receives the negation of darkTheme.
    SystemBarAppearance(!darkTheme, key = route ?: Unit)

    // 「显示评分」设置经 CompositionLocal 下发给各页面。
    CompositionLocalProvider(LocalShowScore provides settings.showDoubanScore) {
        // Zero content insets mean the inner padding reflects only the bottom bar, not the system
        // bars; the banners add navigationBarsPadding themselves.
        Scaffold(
            bottomBar = { if (showBottomBar) XjkBottomBar(route = route, navController = navController) },
            containerColor = Xjk.bg,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { inner ->
            Box(Modifier.fillMaxSize()) {
                // Applying the inner padding keeps screens above the bottom bar when it is shown.
                Column(Modifier.fillMaxSize().padding(inner)) {
                    AppNavHost(
                        navController = navController,
                        container = container,
                        onAutoPlay = onAutoPlay,
                        onPlay = onPlay,
                        onWtPlay = onWtPlay,
                        wtState = watchTogetherState,
                        onShowWtSheet = { showRoomSheet = true },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // 底部浮条优先级：投屏中 > 一起看房间 > 无；播放页内不显示。
                val casting = castState as? CastState.Casting
                // Same two pattern strings as tryPushPlayer; the banners are hidden on both player
                // routes.
                val inPlayer = route == "player/{vodId}/{sourceKey}/{episodeIndex}?localTaskId={localTaskId}&startMs={startMs}" ||
                    route == "play/{vodId}?startMs={startMs}"
                // Casting takes priority, so the room banner is shown only when nothing is
                // casting.
                if (casting != null && !inPlayer) {
                    CastingBanner(
                        state = casting,
                        onClick = {},
                        onStop = { container.cast.stopCasting() },
                        modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                            .padding(start = 12.dp, end = 12.dp, bottom = inner.calculateBottomPadding() + 8.dp),
                    )
                } else if (wt != null && !inPlayer) {
                    // Both tapping a room with no follow target and dismissing the banner open the
                    // room sheet; the banner is not hidden by dismissing.
                    SessionBanner(
                        icon = AppIcons.watchTogetherOutline,
                        title = "一起看 · 房间 ${wt.code}",
                        subtitle = buildString {
                            // Example: three members, a guest, video title "X" gives the subtitle
                            // "3 人 · 跟随房主 · X".
                            append("${wt.members} 人")
                            append(if (wt.isHost) " · 我是房主" else " · 跟随房主")
                            // A blank video title adds no trailing segment.
                            wt.videoTitle.takeIf { it.isNotBlank() }?.let { append(" · $it") }
                        },
                        ctaLabel = if (follow != null) "跟看" else "查看",
                        onClick = {
                            if (follow != null) onWtPlay(follow.video.vodId, follow.video.sourceKey, follow.video.episodeIndex)
                            else showRoomSheet = true
                        },
                        onDismiss = { showRoomSheet = true },
                        modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                            .padding(start = 12.dp, end = 12.dp, bottom = inner.calculateBottomPadding() + 8.dp),
                    )
                }
            }
        }

        // 一起看：房间面板，全局常驻。
        WatchTogetherEntry(
            container.watchTogether,
            showRoomSheet,
            { showRoomSheet = false },
            onFollow = onWtPlay,
            fallbackNickname = wtNickname,
        )

        // Each dialog action forwards directly to the update component, which owns all update
        // state.
        UpdateDialog(
            state = updateState,
            onDismiss = { container.update.dismiss() },
            onUpdate = { manifest -> container.update.downloadAndInstall(manifest) },
            onRetry = { container.update.retry() },
            onInstall = { container.update.installAgain() },
            onOpenSettings = { container.update.openInstallPermission() },
        )
    }
}

/**
 * One navigation item per BottomTab entry, with selection and clicks driven by the current route.
 */
@Composable
private fun XjkBottomBar(route: String?, navController: NavHostController) {
    // Zero tonal elevation and the app background colour keep the bar flat against the page.
    NavigationBar(containerColor = Xjk.bg, tonalElevation = 0.dp) {
        BottomTab.entries.forEach { tab ->
            val selected = route == tab.route
            // Selected only when the current route equals the tab's route exactly, so no tab looks
            // selected on pushed screens (the bar is hidden there anyway).
            NavigationBarItem(
                selected = selected,
                onClick = { switchTab(navController, tab.route) },
                icon = { XjkIcon(when (tab) {
                        // The when over BottomTab has no else branch, so adding a tab entry makes
                        // it fail to compile until an icon is given.
                        BottomTab.HOME -> AppIcons.tabHome
                        BottomTab.RANKING -> AppIcons.tabRanking
                        BottomTab.MINE -> AppIcons.tabMine
                    },
                    tab.label,
                    size = 22.dp,
                ) },
                label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Xjk.brand,
                    selectedTextColor = Xjk.brand,
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = Xjk.textTertiary,
                    unselectedTextColor = Xjk.textTertiary,
                ),
            )
        }
    }
}

/** 底栏切 tab：逐 tab 各自保持状态（切回不重置页面状态），且不让 tab backstack 无限堆叠。 */
private fun switchTab(controller: NavHostController, route: String) {
    val cur = controller.currentDestination?.route
    // Tapping the tab already on screen does nothing; it neither resets nor reloads the page.
    if (cur == route) return
    // If the tab is already on the back stack, pop back to it, saving the state of the popped
    // screens. Example: from [home, ranking], tapping Home pops ranking and saves its state.
    if (controller.popBackStack(route, inclusive = false, saveState = true)) return
    // Otherwise clear back to the start destination with state saved, avoid a duplicate top entry,
    // and restore any state saved earlier for the target tab, so switching back shows the page as
    // it was left.
    controller.navigate(route) {
        popUpTo(controller.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Declares every route and converts its string arguments for the screens. Play actions arrive as
 * callbacks from AppRoot, so the guest guard lives there; downloads is the exception and applies
 * the guard here from wtState.
 */
@Composable
private fun AppNavHost(
    navController: NavHostController,
    container: AppContainer,
    onAutoPlay: (String) -> Unit,
    onPlay: (vodId: String, sourceKey: String, episodeIndex: Int) -> Unit,
    onWtPlay: (vodId: String, sourceKey: String, episodeIndex: Int) -> Unit,
    wtState: WatchTogetherState,
    onShowWtSheet: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val wt = wtState as? WatchTogetherState.InRoom
    // Recomputed from the wtState passed in, mirroring AppRoot's check for the downloads screen.
    val guestFollowing = wt != null && !wt.isHost
    // Pushes a new downloads entry each time it is called, including from inside a player.
    val openDownloads = { navController.navigate("downloads") }
    // "home" is also what findStartDestination resolves to in switchTab, so tab switches always
    // pop back to home.
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = modifier,
        // 前进从右侧滑入，返回时反向。
        enterTransition = { slideInHorizontally(tween(280)) { it } },
        exitTransition = { slideOutHorizontally(tween(280)) { -it / 4 } },
        popEnterTransition = { slideInHorizontally(tween(280)) { -it / 4 } },
        popExitTransition = { slideOutHorizontally(tween(280)) { it } },
        ) {
        // Ranking from home goes through switchTab rather than navigate, so it behaves like
        // tapping the tab.
        composable("home") {
            HomeScreen(
                container = container,
                onSearch = { navController.navigate(Routes.search()) },
                onOpenRanking = { switchTab(navController, "ranking") },
                onOpenHistory = { navController.navigate("history") },
                onOpenDetail = onAutoPlay,
                onPlay = onPlay,
            )
        }
        // Tab root; opening an item goes through the guarded auto-play callback.
        composable("ranking") { RankingScreen(container = container, onOpenDetail = onAutoPlay) }
        // Both the account and login entries lead to the same "account" route.
        composable("mine") {
            MineScreen(
                container = container,
                account = container.account,
                watchTogetherState = wtState,
                onOpenHistory = { navController.navigate("history") },
                onOpenFavorites = { navController.navigate("favorites") },
                onOpenDownloads = { navController.navigate("downloads") },
                onOpenSettings = { navController.navigate("settings") },
                onOpenAccount = { navController.navigate("account") },
                onOpenLogin = { navController.navigate("account") },
                onOpenWatchTogether = onShowWtSheet,
                onOpenRanking = { switchTab(navController, "ranking") },
                onOpenVideo = onAutoPlay,
            )
        }

        // 搜索：wd 为初始关键词，可为空。
        composable(
            route = "search?wd={wd}",
            arguments = listOf(
                navArgument("wd") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            SearchScreen(
                container,
                { navController.popBackStack() },
                onAutoPlay,
                entry.arguments?.getString("wd") ?: "",
            )
        }

        // Simple detail screens receive the container, a back action that pops one entry, and the
        // guarded auto-play callback.
        composable(route = "history") {
            HistoryScreen(
                container,
                { navController.popBackStack() },
                onAutoPlay,
            )
        }

        composable(route = "favorites") {
            FavoritesScreen(
                container,
                { navController.popBackStack() },
                onAutoPlay,
            )
        }

        // Settings can push the account route on top of itself.
        composable(route = "settings") {
            SettingsScreen(
                container,
                container.account,
                { navController.popBackStack() },
                { navController.navigate("account") },
            )
        }

        // 下载管理：点已下载任务进本地播放；跟看中只提示不跳转。
        composable(route = "downloads") {
            // Unlike the other play entry points, local playback is pushed directly, without
            // popping an existing player first.
            DownloadsScreen(
                container.downloads,
                container.network,
                container.settings,
                { navController.popBackStack() },
                { task ->
                    if (guestFollowing) {
                        // Same message as AppRoot's guard, shown instead of opening the local
                        // player.
                        Toast
                            .makeText(ctx, "一起看跟看中，播放内容由房主控制；退出房间后才能切换影片/集数", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        // Opens the specific-player route with the download task id, so the player
                        // plays the local file.
                        navController.navigate(Routes.localPlayer(task.id, task.vodId, task.sourceKey, task.episodeIndex))
                    }
                },
                onOpenSettings = { navController.navigate("settings") },
            )
        }

        // Both callbacks simply pop back, returning to whichever screen opened login.
        composable(route = "account") {
            LoginScreen(
                container.account,
                { navController.popBackStack() },
                { navController.popBackStack() },
            )
        }

        // 自动播放：只给 vodId，源与集数由播放器自行决定。
        composable(
            route = "play/{vodId}?startMs={startMs}",
            arguments = listOf(
                navArgument("vodId") { type = NavType.StringType },
                // 跟看跳转携带房主位点；默认 -1 = 无。
                navArgument("startMs") { type = NavType.LongType; defaultValue = -1L },
            ),
        ) { entry ->
            val vodId = entry.arguments?.getString("vodId") ?: ""
            // -1 is the "no start position" value and is used both when the argument is missing
            // and when arguments are null.
            val startMs = entry.arguments?.getLong("startMs", -1L) ?: -1L
            // An empty source key and episode 0 are passed so the player chooses them itself.
            PlayerScreen(container, vodId, "", 0,
                { navController.popBackStack() },
                onWatchWithHost = onWtPlay,
                onOpenDetail = onAutoPlay,
                onOpenDownloads = openDownloads,
                initialStartMs = startMs)
        }

        // 指定源与集数的播放器；localTaskId 非空时播放本地下载。
        composable(
            route = "player/{vodId}/{sourceKey}/{episodeIndex}?localTaskId={localTaskId}&startMs={startMs}",
            arguments = listOf(
                navArgument("vodId") { type = NavType.StringType },
                navArgument("sourceKey") { type = NavType.StringType },
                navArgument("episodeIndex") { type = NavType.IntType; defaultValue = 1 },
                navArgument("localTaskId") { type = NavType.StringType; defaultValue = "" },
                // 跟看跳转携带房主位点；默认 -1 = 无。
                navArgument("startMs") { type = NavType.LongType; defaultValue = -1L },
            ),
        ) { entry ->
            val vodId = entry.arguments?.getString("vodId") ?: ""
            // 路由编码过 sourceKey（可能含 / 等字符），取出后解码
            val sourceKey = URLDecoder.decode(entry.arguments?.getString("sourceKey") ?: "", "UTF-8")
            // Falls back to 1, the same as the argument's declared default.
            val episode = entry.arguments?.getInt("episodeIndex") ?: 1
            // An empty id means online playback; a non-empty one selects a local download.
            val localTaskId = entry.arguments?.getString("localTaskId") ?: ""
            val startMs = entry.arguments?.getLong("startMs", -1L) ?: -1L
            // localTaskId is passed by position right after the back action, so the parameter
            // order here must match PlayerScreen's signature.
            PlayerScreen(
                container,
                vodId,
                sourceKey,
                episode,
                { navController.popBackStack() },
                localTaskId,
                onWatchWithHost = onWtPlay,
                onOpenDetail = onAutoPlay,
                onOpenDownloads = openDownloads,
                initialStartMs = startMs,
            )
        }
    }
}
