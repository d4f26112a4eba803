/*
 * Builds the TV app's root screen: a side rail for the top-level pages, a navigation host for
 * every screen, and overlays for the update and watch-together dialogs. Navigation state from the
 * controller decides whether the rail shows and which category is highlighted. Flows from the
 * container for update, watch-together and account state drive the overlays. Play, detail and
 * top-level switch callbacks are built here and passed down, so each screen's navigation follows
 * the same back-stack rules. While a watch-together room is joined as a guest, playback requests
 * are checked and the guest is moved to the host's video automatically.
 */
package com.garvefen.kankan.tv

import android.widget.Toast
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.core.update.UpdateUiState
import com.garvefen.kankan.core.watchtogether.WatchTogetherEvent
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.tv.browse.TvCategoryScreen
import com.garvefen.kankan.tv.browse.TvHomeScreen
import com.garvefen.kankan.tv.browse.TvRankingScreen
import com.garvefen.kankan.tv.detail.TvDetailScreen
import com.garvefen.kankan.tv.library.TvAccountScreen
import com.garvefen.kankan.tv.library.TvFavoritesScreen
import com.garvefen.kankan.tv.library.TvHistoryScreen
import com.garvefen.kankan.tv.library.TvMineScreen
import com.garvefen.kankan.tv.library.TvSettingsScreen
import com.garvefen.kankan.tv.nav.TvRoutes
import com.garvefen.kankan.tv.player.TvPlayerScreen
import com.garvefen.kankan.tv.search.TvSearchScreen
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvRail
import com.garvefen.kankan.tv.update.TvUpdateDialog
import com.garvefen.kankan.tv.watchtogether.TvWatchTogetherDialog
import com.garvefen.kankan.tv.watchtogether.followTarget
import com.garvefen.kankan.tv.watchtogether.shouldBlockTvPlayback
import java.net.URLDecoder
import kotlinx.coroutines.launch

/** TV 应用根（路由 + 侧导航 + 更新/一起看弹窗）。 */
@Composable
fun TvAppRoot(container: AppContainer, navController: NavHostController) {
    // Reading the back-stack entry as state recomposes the root on every navigation; route is the
    // pattern (e.g. "tv/category/{cat}"), not the filled-in path, so the checks below compare
    // against patterns.
    val backStack by navController.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // Null unless the current entry has a numeric "cat" argument, so the rail highlights no
    // category on other pages.
    val currentCat = backStack?.arguments?.getString("cat")?.toIntOrNull()

    // Loaded once for the rail; any exception from the call leaves the list empty rather than
    // failing the root.
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    LaunchedEffect(Unit) {
        categories = runCatching { container.vod.categories() }.getOrDefault(emptyList())
    }

    // 自动更新状态 + 一起看状态 + 账号状态
    val updateState by container.update.state.collectAsStateWithLifecycle()
    val watchTogether by container.watchTogether.state.collectAsStateWithLifecycle()
    val account by container.account.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Passes the display name only when logged in, otherwise null; this is recomputed on each
    // recomposition from the current account state.
    val suggestedNickname = container.watchTogether.suggestedNickname(account.displayName.takeIf { account.loggedIn })
    var showWatchTogether by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on the container, so the silent check runs once per container instance, not on every
    // recomposition.
    LaunchedEffect(container) {
        container.update.checkSilently()
    }
    // Collects for as long as the root is composed: every event shows its message as a toast, and
    // OpenDialog also opens the watch-together dialog.
    LaunchedEffect(container) {
        container.watchTogether.events.collect { event ->
            Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
            if (event is WatchTogetherEvent.OpenDialog) showWatchTogether = true
        }
    }
    // Any non-Idle update state counts as active; this blocks opening watch-together and is also
    // passed to followTarget.
    val updateActive = updateState !is UpdateUiState.Idle
    val room = watchTogether as? WatchTogetherState.InRoom
    // True only when in a room and not its host; the host is never blocked from choosing playback
    // here.
    val guestInRoom = room != null && !room.isHost
    // Trailing Unit makes the lambda's type () -> Unit.
    val onBlockedPlayback = {
        Toast.makeText(context, "一起看跟看中，播放内容由房主控制；退出房间后才能切换影片/集数", Toast.LENGTH_SHORT).show()
    }

    // 主页/分类/排行/我的显示侧栏；二级页与播放器不显示。
    val topLevel = route == "tv/home" ||
        route == "tv/category/{cat}" ||
        route == "tv/ranking" ||
        route == "tv/mine"

    // 播放器路由：从播放器跳到其它页面前先 pop 掉播放器，返回时不再回到播放器。
    val playerRoutes = setOf("tv/player/{vodId}/{sourceKey}/{episodeIndex}?startMs={startMs}", "tv/play/{vodId}?startMs={startMs}", "tv/rulePlayer/{filmKey}")
    // 统一导航：当前在播放器时先 pop 播放器，再 navigate。
    val navigateRoute: (String) -> Unit = { target ->
        val current = navController.currentDestination?.route
        if (current != null && current in playerRoutes) navController.popBackStack()
        navController.navigate(target)
    }
    // Every play request from the screens passes through here; a blocked guest gets the toast and
    // no navigation, otherwise navigateRoute first pops a player entry so back from the new page
    // skips the old player.
    val onPlay: (String) -> Unit = { playerRoute ->
        if (shouldBlockTvPlayback(guestInRoom, playerRoute)) onBlockedPlayback() else navigateRoute(playerRoute)
    }
    // Popping an existing detail first means detail-to-detail jumps keep one detail entry: stack
    // [home, detail A] opening B becomes [home, detail B].
    val onDetail: (String) -> Unit = { vodId ->
        // 当前已在详情页则先 pop 再进新详情，返回键只退一个详情页。
        val current = navController.currentDestination?.route
        if (current == "tv/detail/{vodId}") navController.popBackStack()
        navController.navigate(TvRoutes.detail(vodId))
    }
    // Search is pushed normally, so back returns to the page it was opened from.
    val onSearch: () -> Unit = { navController.navigate(TvRoutes.search()) }
    // Ranking uses the top-level switch so it never stacks duplicate ranking entries.
    val onRanking: () -> Unit = { switchTopLevel(navController, "tv/ranking") }
    // Ignored while an update is active; the trailing Unit makes the lambda return Unit.
    val onWatchTogetherClick = { if (!updateActive) showWatchTogether = true; Unit }
    // Clearing an Error state on dismiss means the dialog does not reopen still showing the old
    // error.
    val dismissWatchTogetherDialog = {
        showWatchTogether = false
        if (watchTogether is WatchTogetherState.Error) container.watchTogether.clearError()
        Unit
    }
    // Launched in the composition's scope, so the call is cancelled if the root leaves
    // composition.
    val onChangeNickname: (String) -> Unit = { nickname: String ->
        scope.launch { container.watchTogether.changeNickname(nickname) }
        Unit
    }
    // The dialog is left open while joining, unlike create, which hides it first.
    val onJoinWatchTogetherRoom: (String, String) -> Unit = { roomCode: String, nickname: String ->
        scope.launch { container.watchTogether.joinRoom(roomCode, nickname) }
        Unit
    }
    // Hides the dialog before the room is created.
    val onCreateWatchTogetherRoom: (String) -> Unit = { nickname ->
        showWatchTogether = false
        scope.launch { container.watchTogether.createRoom(nickname) }
        Unit
    }
    // Start position is the host's position clamped at zero (e.g. -300 becomes 0); with no room it
    // is -1, the same value the player route uses as its default.
    val onPlayFromWatchTogether: (String, String, Int) -> Unit = { vodId, sourceKey, episodeIndex ->
        showWatchTogether = false
        val startMs = room?.hostPositionMs?.coerceAtLeast(0L) ?: -1L
        navigateRoute(TvRoutes.player(vodId, sourceKey, episodeIndex, startMs))
    }

    // 一起看：房主换集/换源后，非房主自动跟过去。
    val followVideo = followTarget(room, updateActive)
    // Re-runs only when the room code or the follow target's key changes, so a guest is navigated
    // once per host video change rather than on every position update.
    LaunchedEffect(room?.code, followVideo?.key) {
        val target = followVideo ?: return@LaunchedEffect
        val current = room ?: return@LaunchedEffect
        // The host chose the video itself, so only guests are moved.
        if (current.isHost) return@LaunchedEffect
        showWatchTogether = false
        // Goes through navigateRoute so the guest's previous player entry is popped and back does
        // not return to the old episode.
        navigateRoute(TvRoutes.player(target.vodId, target.sourceKey, target.episodeIndex, current.hostPositionMs.coerceAtLeast(0L)))
    }

    // Children are drawn in order, so the key-swallowing overlay and both dialogs sit above the
    // rail and the pages.
    Box(
        Modifier
            .fillMaxSize()
            .background(TvColors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The rail is shown only on the four top-level routes; secondary pages and players
            // take the full width.
            if (topLevel) {
                // Rail selections go through switchTopLevel, which keeps a single entry per
                // top-level page.
                TvRail(
                    currentRoute = route,
                    categories = categories,
                    activeCategoryId = currentCat,
                    watchTogetherRoom = room,
                    onNavigate = { switchTopLevel(navController, it) },
                    onSearch = onSearch,
                    onOpenWatchTogether = onWatchTogetherClick,
                )
            }
            // weight(1f) gives the pages whatever width the rail leaves, or the whole row when the
            // rail is hidden.
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                TvNavHost(
                    controller = navController,
                    container = container,
                    onPlay = onPlay,
                    onDetail = onDetail,
                    onSearch = onSearch,
                    onRanking = onRanking,
                    onWatchTogether = onWatchTogetherClick,
                )
            }
        }
        // 更新进行中吞掉所有按键，避免穿透到底层；Back 收起更新。
        if (updateActive) {
            // The overlay takes focus and returns true for every key event, down or up, so nothing
            // underneath reacts; only a Back key-down dismisses the update.
            Box(Modifier.fillMaxSize().focusable().onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Back) container.update.dismiss()
                true
            })
        }
        // Visibility is driven by showWatchTogether, while the dialog's contents follow the live
        // watch-together state.
        TvWatchTogetherDialog(
            state = watchTogether,
            visible = showWatchTogether,
            nickname = suggestedNickname,
            onDismiss = dismissWatchTogetherDialog,
            onCreate = onCreateWatchTogetherRoom,
            onJoin = onJoinWatchTogetherRoom,
            onLeave = { scope.launch { container.watchTogether.leave() } },
            onFollowVideo = onPlayFromWatchTogether,
        )
        // 自动更新弹窗——覆盖于根之上，不随路由走（发现新版本无论停在哪都弹）。
        TvUpdateDialog(
            state = updateState,
            onDismiss = { container.update.dismiss() },
            onUpdate = { container.update.downloadAndInstall(it) },
            onRetry = { container.update.retry() },
            onReinstall = { container.update.installAgain() },
            onOpenInstallPermission = { container.update.openInstallPermission() },
        )
    }
}

/** 侧栏顶级项切换：popUpTo 起点只保留一份，避免返回栈堆叠。 */
private fun switchTopLevel(controller: NavHostController, target: String) {
    // Already on this exact route (compared as a pattern), so nothing is pushed.
    if (controller.currentDestination?.route == target) return
    // 分类路由带 cat 参数，单独处理。
    if (target.startsWith("tv/category/")) {
        // The category id is the last path segment, e.g. "tv/category/12" gives "12".
        val targetCat = target.substringAfterLast('/')
        val curr = controller.currentDestination?.route
        // 已在目标分类页——不重复入栈。
        if (curr == "tv/category/{cat}") {
            // The pattern alone matches every category, so the actual argument is compared to skip
            // only the same category.
            val cur = controller.currentBackStackEntry?.arguments?.getString("cat")
            if (cur == targetCat) return
        }
        // 先弹回首页根再进分类：返回栈=[首页, 目标分类]，返回一步即回首页。
        controller.popBackStack("tv/home", inclusive = false)
        controller.navigate(target)
        return
    }
    // If the target is already on the stack, popping back to it is enough: [home, ranking, detail]
    // switching to ranking becomes [home, ranking].
    val popped = controller.popBackStack(target, false)
    if (!popped) {
        // Otherwise the stack is cut back to the start destination with its state saved: [home,
        // category/3] switching to mine gives [home, mine]; singleTop and restoreState stop
        // duplicates and bring back saved state.
        controller.navigate(target) {
            popUpTo(controller.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
}

/**
 * Declares every route the app can reach with its arguments; all transitions are short fades, 180
 * ms in and 140 ms out.
 */
@Composable
private fun TvNavHost(
    controller: NavHostController,
    container: AppContainer,
    onPlay: (String) -> Unit,
    onDetail: (String) -> Unit,
    onSearch: () -> Unit,
    onRanking: () -> Unit,
    onWatchTogether: () -> Unit
) {
    // 页面切换用淡入淡出。
    NavHost(
        navController = controller,
        startDestination = "tv/home",
        modifier = Modifier.fillMaxSize(),
        enterTransition = { fadeIn(tween(180)) },
        exitTransition = { fadeOut(tween(140)) },
        popEnterTransition = { fadeIn(tween(180)) },
        popExitTransition = { fadeOut(tween(140)) },
    ) {
        // Home's play callback builds a player route without a start position, and category taps
        // use the top-level switch.
        composable("tv/home") { TvHomeScreen(container, onDetail, { vodId, sourceKey, episodeIndex -> onPlay(TvRoutes.player(vodId, sourceKey, episodeIndex)) }, { category -> switchTopLevel(controller, TvRoutes.category(category.id.toString())) }, onRanking, onSearch) }
        // Declared as a string and parsed here; a missing or non-numeric value falls back to
        // category 0.
        composable("tv/category/{cat}", arguments = listOf(navArgument("cat") { type = NavType.StringType })) { entry ->
            val cat = entry.arguments?.getString("cat")?.toIntOrNull() ?: 0
            TvCategoryScreen(container, cat, onDetail)
        }
        composable("tv/ranking") { TvRankingScreen(container, onDetail) }
        // Sub-pages of mine are pushed normally, so back returns to mine; they are not top-level,
        // so the rail is hidden on them.
        composable("tv/mine") {
            TvMineScreen(
                container,
                onOpenSettings = { controller.navigate("tv/settings") },
                onOpenHistory = { controller.navigate("tv/history") },
                onOpenFavorites = { controller.navigate("tv/favorites") },
                onOpenAccount = { controller.navigate("tv/account") },
                onOpenWatchTogether = onWatchTogether,
            )
        }
        // A missing id becomes an empty string; related videos open through onDetail, which
        // replaces this detail entry.
        composable("tv/detail/{vodId}", arguments = listOf(navArgument("vodId") { type = NavType.StringType })) { entry ->
            val vodId = entry.arguments?.getString("vodId") ?: ""
            TvDetailScreen(container, vodId, onBack = { controller.popBackStack() }, onPlay = { sourceKey, episodeIndex, startMs -> onPlay(TvRoutes.player(vodId, sourceKey, episodeIndex, startMs)) }, onOpenVideo = onDetail)
        }
        // The query is optional with an empty default, so "tv/search" alone opens an empty search.
        composable("tv/search?wd={wd}", arguments = listOf(navArgument("wd") { type = NavType.StringType; defaultValue = "" })) { entry ->
            val defaultWd = entry.arguments?.getString("wd") ?: ""
            TvSearchScreen(container, defaultWd, onBack = { controller.popBackStack() }, onOpenDetail = onDetail)
        }
        // Settings can push account, so back from account returns to settings.
        composable("tv/settings") { TvSettingsScreen(container, onBack = { controller.popBackStack() }, onOpenAccount = { controller.navigate("tv/account") }) }
        composable("tv/history") { TvHistoryScreen(container, onBack = { controller.popBackStack() }, onOpenVideo = onDetail) }
        composable("tv/favorites") { TvFavoritesScreen(container, onBack = { controller.popBackStack() }, onOpenVideo = onDetail) }
        composable("tv/account") { TvAccountScreen(container, onBack = { controller.popBackStack() }) }

        // 播放器：vodId + startMs
        composable(
            "tv/play/{vodId}?startMs={startMs}",
            arguments = listOf(
                navArgument("vodId") { type = NavType.StringType },
                navArgument("startMs") { type = NavType.LongType; defaultValue = -1L },
            ),
        ) { entry ->
            val vodId = entry.arguments?.getString("vodId") ?: ""
            // -1 when startMs is absent; the player receives it unchanged as initialPosMs.
            val startMs = entry.arguments?.getLong("startMs", -1L) ?: -1L
            TvPlayerScreen(container, vodId, initialSourceKey = "", initialEpisode = 0, onBack = { controller.popBackStack() }, onOpenDetail = onDetail, onWatchTogether = onWatchTogether, initialPosMs = startMs)
        }
        // 播放器（指定源/集）
        composable(
            "tv/player/{vodId}/{sourceKey}/{episodeIndex}?startMs={startMs}",
            arguments = listOf(
                navArgument("vodId") { type = NavType.StringType },
                navArgument("sourceKey") { type = NavType.StringType },
                navArgument("episodeIndex") { type = NavType.IntType; defaultValue = 1 },
                navArgument("startMs") { type = NavType.LongType; defaultValue = -1L },
            ),
        ) { entry ->
            val vodId = entry.arguments?.getString("vodId") ?: ""
            // The source key is URL-decoded as UTF-8, e.g. "a%2Fb" becomes "a/b", so a key
            // containing a slash can still travel as one path segment.
            val sourceKey = URLDecoder.decode(entry.arguments?.getString("sourceKey") ?: "", "UTF-8")
            // Falls back to episode 1 when the arguments are missing.
            val episodeIndex = entry.arguments?.getInt("episodeIndex") ?: 1
            val startMs = entry.arguments?.getLong("startMs", -1L) ?: -1L
            // Same callbacks as the vodId-only player route, but the source and episode come from
            // the route instead of "" and 0.
            TvPlayerScreen(container, vodId, initialSourceKey = sourceKey, initialEpisode = episodeIndex, onBack = { controller.popBackStack() }, onOpenDetail = onDetail, onWatchTogether = onWatchTogether, initialPosMs = startMs)
        }
    }
}
