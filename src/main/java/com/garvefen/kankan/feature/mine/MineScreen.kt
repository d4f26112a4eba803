/*
 * Renders the "Mine" tab. MineScreen gets a MineViewModel, built from container.vod through a
 * viewModel factory, and collects both that view model's UI state and the account repository's
 * state with lifecycle awareness. It then passes plain snapshots and navigation callbacks down to
 * the stateless MineContent. MineContent is a LazyColumn with two keyed items: the header (profile
 * card, settings gear, four quick entries) and the trending strip. No state is kept here, and
 * every click simply invokes a caller-supplied lambda. The header picks the login or account
 * callback from AccountState.loggedIn and derives the watch-together badge from the room member
 * count.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.core.domain.AccountRepository
import com.garvefen.kankan.core.domain.AccountState
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.core.watchtogether.inRoom
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.ui.components.SectionHeader
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 「我的」Tab：顶部薄荷渐变 + 头像(可点) + 登录注册 +
 * 设置，下方四宫格（观看历史/我的收藏/我的下载/一起看），「大家在追」横向滚动竖版卡。
 * 数据源：账号 [account]（登录态）、一起看 [watchTogetherState]（房间人数）、
 * 热门用 feature 专属 VM。
 */
@Composable
fun MineScreen(
  container: AppContainer,
  account: AccountRepository,
  watchTogetherState: WatchTogetherState = WatchTogetherState.Idle,
  onOpenHistory: () -> Unit,
  onOpenFavorites: () -> Unit,
  onOpenDownloads: () -> Unit,
  onOpenSettings: () -> Unit,
  onOpenLogin: () -> Unit,
  onOpenAccount: () -> Unit,
  onOpenWatchTogether: () -> Unit,
  onOpenRanking: () -> Unit,
  onOpenVideo: (String) -> Unit,
) {
  // The factory runs only when this ViewModelStoreOwner has no MineViewModel yet. Later
  // recompositions get the same instance back, so container.vod is read only at first creation.
  val vm: MineViewModel =
    viewModel(
      factory =
        viewModelFactory { initializer { MineViewModel(container.vod) } },
    )
  // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by default,
  // so these flows drive recomposition only while the screen is visible.
  val state by vm.state.collectAsStateWithLifecycle()
  val accountState by account.state.collectAsStateWithLifecycle()

  // Only plain values and callbacks cross into MineContent, so the layout below never touches the
  // view model or the repository directly.
  MineContent(
    state = state,
    account = accountState,
    watchTogetherState = watchTogetherState,
    onOpenSettings = onOpenSettings,
    onOpenLogin = onOpenLogin,
    onOpenAccount = onOpenAccount,
    onOpenHistory = onOpenHistory,
    onOpenFavorites = onOpenFavorites,
    onOpenDownloads = onOpenDownloads,
    onOpenWatchTogether = onOpenWatchTogether,
    onOpenRanking = onOpenRanking,
    onOpenVideo = onOpenVideo,
  )
}

/**
 * Stateless layout: everything it shows comes from its parameters, and every interaction goes out
 * through the callbacks.
 */
@Composable
private fun MineContent(
  state: MineUiState,
  account: AccountState,
  watchTogetherState: WatchTogetherState,
  onOpenSettings: () -> Unit,
  onOpenLogin: () -> Unit,
  onOpenAccount: () -> Unit,
  onOpenHistory: () -> Unit,
  onOpenFavorites: () -> Unit,
  onOpenDownloads: () -> Unit,
  onOpenWatchTogether: () -> Unit,
  onOpenRanking: () -> Unit,
  onOpenVideo: (String) -> Unit,
) {
  // The 24dp bottom content padding keeps the trending strip clear of the list's bottom edge when
  // scrolled to the end.
  LazyColumn(
    modifier = Modifier.fillMaxSize().background(Xjk.bg),
    contentPadding = PaddingValues(bottom = 24.dp),
  ) {
    // Stable string keys tie each item's composition state to "header" and "trending" rather than
    // to list position.
    item(key = "header") {
      MineHeader(
        account = account,
        watchTogetherState = watchTogetherState,
        onOpenSettings = onOpenSettings,
        onOpenLogin = onOpenLogin,
        onOpenAccount = onOpenAccount,
        onOpenHistory = onOpenHistory,
        onOpenFavorites = onOpenFavorites,
        onOpenDownloads = onOpenDownloads,
        onOpenWatchTogether = onOpenWatchTogether,
      )
    }
    item(key = "trending") {
      TrendingSection(
        trending = state.trending,
        loading = state.trendingLoading,
        onOpenRanking = onOpenRanking,
        onOpenVideo = onOpenVideo,
      )
    }
  }
}

/** 顶部：薄荷渐变底 + 两团圆形光斑 */
@Composable
private fun MineHeader(
  account: AccountState,
  watchTogetherState: WatchTogetherState,
  onOpenSettings: () -> Unit,
  onOpenLogin: () -> Unit,
  onOpenAccount: () -> Unit,
  onOpenHistory: () -> Unit,
  onOpenFavorites: () -> Unit,
  onOpenDownloads: () -> Unit,
  onOpenWatchTogether: () -> Unit,
) {
  // inRoom is non-null only while in a room, so any other state yields 0. For example, Idle gives
  // 0 and no badge, while a room with 3 members gives 3.
  val inRoomCount = watchTogetherState.inRoom?.members ?: 0
  // The gradient goes from mintTop at the top, to mintFade halfway, to Xjk.bg at the bottom, so
  // the header blends into the list background below it.
  Box(
    modifier =
      Modifier.fillMaxWidth()
        .background(
          Brush.verticalGradient(
            colorStops =
              *arrayOf(
                0.0f to Xjk.mintTop,
                0.5f to Xjk.mintFade,
                1.0f to Xjk.bg,
              ),
          ),
        ),
  ) {
    // 右上大光斑
    Box(
      modifier =
        Modifier.align(Alignment.TopEnd)
          .offset(x = 64.dp, y = (-72).dp)
          .size(240.dp)
          .clip(CircleShape)
          .background(Xjk.brandSoft.copy(alpha = 0.55f)),
    )
    // 左侧小光斑
    Box(
      modifier =
        Modifier.align(Alignment.TopStart)
          .offset(x = (-70).dp, y = 24.dp)
          .size(170.dp)
          .clip(CircleShape)
          .background(Xjk.brandSoft.copy(alpha = 0.35f)),
    )
    // statusBarsPadding sits on this inner Column and not on the outer Box, so the gradient and
    // light spots still draw behind the status bar while the content starts below it.
    Column(
      modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 18.dp, bottom = 6.dp),
    ) {
      // 资料卡：头像 + 名称/ID + 设置
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // 头像（可点：登录→账号中心，未登录→登录页）
        Box(
          modifier =
            Modifier.size(84.dp)
              .clip(CircleShape)
              .background(Xjk.bg)
              .border(2.dp, Xjk.bg, CircleShape)
              .clickable(onClick = if (account.loggedIn) onOpenAccount else onOpenLogin),
          contentAlignment = Alignment.Center,
        ) {
          // The tint reflects login state: brandDark when logged in, textTertiary otherwise. The
          // same loggedIn flag chooses the click target on the avatar and on the name column.
          XjkIcon(
            glyph = AppIcons.person,
            contentDescription = "头像",
            tint = if (account.loggedIn) Xjk.brandDark else Xjk.textTertiary,
            size = 46.dp,
          )
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives this column all the width left between the 84dp avatar and the 40dp
        // gear, so a long name ellipsizes instead of pushing the gear off screen. Clipping before
        // clickable keeps the ripple inside the rounded shape.
        Column(
          modifier =
            Modifier.weight(1f)
              .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
              .clickable(onClick = if (account.loggedIn) onOpenAccount else onOpenLogin),
        ) {
          Text(
            if (account.loggedIn) {
              // ifBlank also catches whitespace-only names. For example, a displayName of "  "
              // shows "已登录".
              account.displayName.ifBlank { "已登录" }
            } else {
              "登录 / 注册"
            },
            color = Xjk.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          Spacer(Modifier.height(6.dp))
          // A blank accountId is shown as "ID: -" rather than a bare "ID: ".
          Text(
            if (account.loggedIn) {
              "ID: ${account.accountId.ifBlank { "-" }}"
            } else {
              "登录后同步观看历史与收藏"
            },
            color = Xjk.textTertiary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
        // 设置齿轮
        Box(
          modifier =
            Modifier.size(40.dp)
              .clip(CircleShape)
              .background(Xjk.bg.copy(alpha = 0.9f))
              .clickable(onClick = onOpenSettings),
          contentAlignment = Alignment.Center,
        ) {
          XjkIcon(
            glyph = AppIcons.settings,
            contentDescription = "设置",
            tint = Xjk.textPrimary,
            size = 21.dp,
          )
        }
      }

      // This spacing separates the profile row from the quick-entry grid.
      Spacer(Modifier.height(22.dp))

      // 四宫格
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // QuickEntry is a RowScope extension that applies weight(1f), so the four entries split
        // the row width equally.
        QuickEntry(
          glyph = AppIcons.history,
          label = "观看历史",
          softColor = MineColors.blueSoft,
          tint = MineColors.blue,
          onClick = onOpenHistory,
        )
        QuickEntry(
          glyph = AppIcons.favorite,
          label = "我的收藏",
          softColor = MineColors.pinkSoft,
          tint = MineColors.pink,
          onClick = onOpenFavorites,
        )
        QuickEntry(
          glyph = AppIcons.downloadOutline,
          label = "我的下载",
          softColor = MineColors.greenSoft,
          tint = MineColors.green,
          onClick = onOpenDownloads,
        )
        // The badge appears only for more than one member. A count of 0 or 1 passes null and hides
        // it, while a count of 2 shows "2".
        QuickEntry(
          glyph = AppIcons.watchTogether,
          label = "一起看",
          softColor = MineColors.purpleSoft,
          tint = MineColors.purple,
          onClick = onOpenWatchTogether,
          badge = if (inRoomCount > 1) inRoomCount else null,
        )
      }

      Spacer(Modifier.height(14.dp))
    }
  }
}

/** 四宫格单项：圆形浅底图标 + 文字 + 可选红点计数 */
@Composable
private fun RowScope.QuickEntry(
  glyph: IconGlyph,
  label: String,
  softColor: Color,
  tint: Color,
  onClick: () -> Unit,
  badge: Int? = null,
) {
  // The modifier order is weight, then clickable, then padding. Because padding comes after
  // clickable, the 4dp vertical padding is part of the tappable area.
  Column(
    modifier =
      Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 4.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // TopEnd alignment places the optional badge at the top-right corner of the 58dp icon circle.
    Box(contentAlignment = Alignment.TopEnd) {
      Box(
        modifier =
          Modifier.size(58.dp).clip(CircleShape).background(softColor),
        contentAlignment = Alignment.Center,
      ) {
        XjkIcon(glyph = glyph, contentDescription = label, tint = tint, size = 26.dp)
      }
      // The badge is drawn after the icon circle, so it paints on top of it.
      if (badge != null) {
        // The offset of (4dp, -4dp) nudges the badge partly outside the circle's corner.
        // RoundedCornerShape(50) is a percentage, which turns the 18dp-high box into a pill that
        // widens with the text.
        Box(
          modifier =
            Modifier.offset(x = 4.dp, y = (-4).dp)
              .height(18.dp)
              .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
              .background(Xjk.error)
              .padding(horizontal = 5.dp),
          contentAlignment = Alignment.Center,
        ) {
          // Counts above 99 are capped in the display. For example, 150 shows "99+", while 99
          // shows "99".
          Text(
            if (badge > 99) "99+" else badge.toString(),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
          )
        }
      }
    }
    // This gap separates the icon circle from its label.
    Spacer(Modifier.height(8.dp))
    Text(label, color = Xjk.textPrimary, fontSize = 13.sp)
  }
}

/** 「大家在追」：横滚竖版卡（104×189）+ 排行榜入口 */
@Composable
private fun TrendingSection(
  trending: List<Video>,
  loading: Boolean,
  onOpenRanking: () -> Unit,
  onOpenVideo: (String) -> Unit,
) {
  // The section starts 20dp below the header's quick-entry row.
  Column(modifier = Modifier.fillMaxWidth().padding(top = 20.dp)) {
    // The header's action text "排行榜" calls onOpenRanking.
    SectionHeader(
      title = "大家在追",
      modifier = Modifier.padding(bottom = 10.dp),
      actionText = "排行榜",
      onAction = onOpenRanking,
    )
    // The branches are checked in order. Loading with no data shows placeholders, no data shows a
    // message, and anything else shows the list. If loading is true but trending already has
    // items, the existing items stay visible instead of being replaced by placeholders.
    when {
      loading && trending.isEmpty() ->
        Row(
          modifier = Modifier.padding(horizontal = 16.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // The three grey boxes match the 104×189 card size, so the section keeps the same height
          // while data loads.
          repeat(3) {
            Box(
              modifier =
                Modifier.width(104.dp)
                  .height(189.dp)
                  .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                  .background(Xjk.surfaceAlt),
            )
          }
        }
      // This branch is reached only when trending is empty and loading is false.
      trending.isEmpty() ->
        Text(
          "榜单暂不可用，稍后再试",
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
          color = Xjk.textTertiary,
          fontSize = 12.sp,
        )
      else ->
        LazyRow(
          contentPadding = PaddingValues(horizontal = 16.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // Items are keyed by video id, so ids must be unique within trending, because lazy
          // layouts reject duplicate keys at runtime. Each click passes only the id to
          // onOpenVideo.
          items(trending, key = { it.id }) { video ->
            TrendingPosterCard(
              video = video,
              compact = true,
              onClick = { onOpenVideo(video.id) },
            )
          }
        }
    }
  }
}
