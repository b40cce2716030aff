/*
 * Shows a carousel of SuperLike packages and lets the user send the centred package or go to top
 * up their balance. Everything shown comes from the loaded response inside state.ui. The pager's
 * currentPage selects the current package, and that choice drives the level caption, the button
 * label and what a click does. The pager jumps once to a default page when packages first appear,
 * and a haptic tick follows each later page change. The subscribe checkbox value lives only in
 * this screen and is sent with the package only when the checkbox is shown.
 */
package org.elvefen.super_like.sheet.compose

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.request.models.SuperLikePackages
import org.elvefen.request.models.User
import org.elvefen.super_like.state.LoadingUiState
import org.elvefen.super_like.util.superLikeLevelHintRes
import org.elvefen.super_like.util.superLikeLevelLabelRes
import org.thoughtcrime.securesms.R

private val SIDE_INSET = 20.dp
private val COIN_PAGE_WIDTH = 110.dp
private val CAROUSEL_HEIGHT = 140.dp
/**
 * Kept as a plain Int, not Dp, because it is passed as an Int size to SLAvatarFromProfile and is
 * converted with .dp where a Dp is needed.
 */
private const val AVATAR_SIZE = 22 // dp
/**
 * Smaller than AVATAR_SIZE, so each avatar overlaps the previous one by 8 dp.
 */
private const val AVATAR_OFFSET = 14 // dp
/**
 * Caps the stacked avatars; with three users the stack is 22 + 14·2 = 50 dp wide.
 */
private const val MAX_PREVIEW_AVATARS = 3
private val SUPPORTERS_ROW_HEIGHT = 44.dp
/**
 * Alpha of the accent container while the button is disabled; the content colour keeps full
 * opacity.
 */
private const val DISABLED_BUTTON_ALPHA = 0.6f
/**
 * The slide (500 ms) outlasts the fade (220 ms), so labels are already faded while they finish
 * sliding.
 */
private const val SEND_PHASE_ANIM_MS = 500
private const val SEND_PHASE_FADE_MS = 220
/**
 * ShimmerCoinRow draws this many circles and enlarges only index 1, the middle one.
 */
private const val SHIMMER_COIN_COUNT = 3

/**
 * Карусель SuperLike. Состав: шапка · строка supporters · карусель коинов (шеврон-стрелки по краям) ·
 * подпись уровня · чекбокс подписки · CTA · строка баланса. Цвета/типографика — палитра и Inter-шрифт темы.
 */
@Composable
fun SuperLikeCarouselScreen(
  state: CarouselUiState,
  onInfoClick: () -> Unit,
  onSupportersClick: () -> Unit,
  onReplenishClick: () -> Unit,
  onSendClick: (SuperLikePackages, Boolean) -> Unit,
  onCloseClick: () -> Unit,
  onHeightChanged: (Int) -> Unit = {}
) {
  // Null for any state other than Content, so the layout renders with empty lists, zero counts and
  // disabled controls while loading.
  val data: SuperLikeGetPackagesResponse? = (state.ui as? LoadingUiState.Content)?.data
  // Empty both before data arrives and when the response has no packs; the carousel then shows the
  // placeholder row.
  val packs = data?.packs.orEmpty()

  // The page count is a lambda that reads packs, so the pager picks up a changed list size on
  // recomposition.
  val pagerState = rememberPagerState(pageCount = { packs.size })
  val scope = rememberCoroutineScope()

  // Keyed on packs, so a new list gets a new default index.
  val defaultIndex = remember(packs) { defaultSelectedIndex(packs) }
  InitialPageJump(packs = packs, pagerState = pagerState, defaultIndex = defaultIndex)
  CarouselHaptics(pagerState = pagerState, active = packs.isNotEmpty())

  // getOrNull gives null for an empty list or an out-of-range page, so qty falls back to 0 instead
  // of throwing.
  val current: SuperLikePackages? = packs.getOrNull(if (packs.isEmpty()) 0 else pagerState.currentPage)
  val qty = current?.quantity ?: 0
  // Гейт CTA — по расходуемому балансу.
  val spendable = data?.balance?.spendableBalance ?: 0
  // Compares the package quantity with the spendable balance, e.g. qty 5 with spendable 3 gives
  // false; the button then shows AddBalance and its click calls onReplenishClick instead of
  // onSendClick.
  val canSend = current != null && qty <= spendable

  // Not keyed on the data, so the user's choice persists across reloads while the screen stays
  // composed.
  var subscribeChecked by remember { mutableStateOf(false) }
  // Used both to enable controls and to decide whether the caption and supporters row show
  // content.
  val hasData = data != null

  // Высота контента сообщается наружу через onHeightChanged.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .onSizeChanged { onHeightChanged(it.height) }
      .padding(top = 6.dp, bottom = 12.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    horizontalAlignment = Alignment.Start
  ) {
    // 1. Header.
    SLHeader(
      title = stringResource(R.string.SuperLike_super_like),
      leading = { SLIconButton(iconRes = R.drawable.ic_super_like_info, null, onClick = onInfoClick) },
      modifier = Modifier.padding(horizontal = SIDE_INSET),
      trailing = {
        SLIconButton(
          iconRes = R.drawable.ic_x_20,
          null,
          onClick = onCloseClick,
          iconSize = 12.dp
        )
      }
    )

    // 2. Строка supporters над каруселью.
    SupportersPreviewRow(
      count = data?.supportedUsersCount ?: 0,
      users = data?.supportedUsers.orEmpty(),
      hasSupporters = hasData,
      onClick = onSupportersClick,
      modifier = Modifier.padding(horizontal = SIDE_INSET)
    )

    // 3. Карусель коинов по центру (с шеврон-стрелками по краям).
    CoinCarousel(
      packs = packs,
      pagerState = pagerState,
      onChevronClick = { delta ->
        val target = (pagerState.currentPage + delta).coerceIn(0, (packs.size - 1).coerceAtLeast(0))
        scope.launch { pagerState.animateScrollToPage(target) }
      }
    )

    // 4. Animated level caption.
    AnimatedLevelCaption(
      level = qty,
      active = hasData,
      modifier = Modifier.padding(horizontal = SIDE_INSET)
    )

    // Чекбокс подписки на автора — перед кнопкой отправки.
    val author = state.post.user
    // True when there is no author or isSubscribed is false or null. The send click passes
    // subscribeChecked only combined with this flag, so a hidden checkbox never sends true.
    val subscribeOnAuthor = !(author?.isSubscribed == true)
    // Returns nothing when visible is false, so the Column skips this row and its 14 dp spacing.
    SubscribeToggle(
      visible = subscribeOnAuthor,
      checked = subscribeChecked,
      name = author?.profileName ?: author?.username,
      enabled = hasData && !state.sending,
      onCheckedChange = { subscribeChecked = it },
      modifier = Modifier.padding(horizontal = SIDE_INSET)
    )

    // 5. CTA: метка анимируется вертикальным слайдом при смене фазы.
    SendCta(
      qty = qty,
      canSend = canSend,
      sending = state.sending,
      hasData = hasData,
      onClick = { if (canSend && current != null) onSendClick(current, subscribeChecked && subscribeOnAuthor) else onReplenishClick() },
      modifier = Modifier.padding(horizontal = SIDE_INSET)
    )

    // 6. Строка баланса: метка + число + ссылка «Пополнить».
    BalanceLine(
      balance = spendable,
      onReplenishClick = onReplenishClick,
      modifier = Modifier.padding(horizontal = SIDE_INSET)
    )
  }
}

/** Индекс стартовой страницы: отмеченный пакет, иначе второй (если есть), иначе первый. */
private fun defaultSelectedIndex(packs: List<SuperLikePackages>): Int {
  // An empty list yields page 0, which InitialPageJump never scrolls to because it waits for a
  // non-empty list.
  if (packs.isEmpty()) return 0
  // If several packs are marked selected, the first one wins.
  val selected = packs.indexOfFirst { it.isSelected }
  // Example: three packs with none selected gives 1, with the third selected gives 2, and a single
  // unselected pack gives 0.
  return when {
    selected >= 0 -> selected
    packs.size >= 2 -> 1
    else -> 0
  }
}

/** Однократный переход карусели на стартовую страницу после появления пакетов. */
@Composable
private fun InitialPageJump(
  packs: List<SuperLikePackages>,
  pagerState: PagerState,
  defaultIndex: Int
) {
  // Remembered flag so the jump happens only once, even if the list later empties and refills and
  // the effect key flips back to true.
  var applied by remember { mutableStateOf(false) }
  // Keyed on emptiness, not on the list, so replacing one non-empty list with another does not
  // restart the effect.
  LaunchedEffect(packs.isNotEmpty()) {
    if (packs.isNotEmpty() && !applied) {
      // Instant scroll without animation, so the first visible frame already centres the default
      // package.
      pagerState.scrollToPage(defaultIndex)
      applied = true
    }
  }
}

// region Визуал карусели коинов (внутренние компоненты экрана карусели).

@Composable
private fun CoinCarousel(
  packs: List<SuperLikePackages>,
  pagerState: PagerState,
  onChevronClick: (delta: Int) -> Unit
) {
  // Without packages the pager and chevrons are skipped entirely and a same-height placeholder
  // keeps the layout from jumping.
  if (packs.isEmpty()) {
    // Загрузка: шиммер коинов.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(CAROUSEL_HEIGHT),
      contentAlignment = Alignment.Center
    ) {
      ShimmerCoinRow()
    }
    return
  }
  BoxWithConstraints(
    modifier = Modifier
      .fillMaxWidth()
      .height(CAROUSEL_HEIGHT),
    contentAlignment = Alignment.Center
  ) {
    // Equal side padding that centres a single page, e.g. 360 dp available gives (360 − 110) / 2 =
    // 125 dp on each side.
    val sideSpacer = (maxWidth - COIN_PAGE_WIDTH) / 2

    // A fixed 110 dp page plus 12 dp spacing leaves the neighbouring coins visible at the edges of
    // the centred one.
    HorizontalPager(
      state = pagerState,
      modifier = Modifier.fillMaxSize(),
      contentPadding = PaddingValues(horizontal = sideSpacer),
      pageSize = PageSize.Fixed(COIN_PAGE_WIDTH),
      pageSpacing = 12.dp
    ) { page ->
      // Центральный коин крупнее и непрозрачный, соседи уменьшены и приглушены.
      val isMain = page == pagerState.currentPage
      // The scale switches in a single step when currentPage changes during a swipe; it is not
      // interpolated by scroll offset. Neighbours draw at 0.68 × 110 ≈ 75 dp, the centre at 1.04 ×
      // 110 ≈ 114 dp.
      val scale = if (isMain) 1.04f else COIN_FAR_SCALE
      val alpha = if (isMain) 1f else COIN_FAR_ALPHA
      CoinPage(
        packages = packs[page],
        modifier = Modifier.graphicsLayer {
          // Set in graphicsLayer, so scaling and fading affect only drawing and leave page
          // measurement and spacing unchanged.
          scaleX = scale
          scaleY = scale
          this.alpha = alpha
        }
      )
    }

    // Шеврон-стрелки у левого/правого краёв — прокрутка карусели на одну страницу.
    ChevronButton(
      iconRes = R.drawable.ic_baseline_chevron_left_24,
      enabled = pagerState.currentPage > 0,
      onClick = { onChevronClick(-1) },
      modifier = Modifier
        .align(Alignment.CenterStart)
        .padding(start = 8.dp)
    )
    // Disabled on the last page; the screen's handler also clamps the target to the valid page
    // range.
    ChevronButton(
      iconRes = R.drawable.ic_baseline_chevron_right_24,
      enabled = pagerState.currentPage < packs.lastIndex,
      onClick = { onChevronClick(1) },
      modifier = Modifier
        .align(Alignment.CenterEnd)
        .padding(end = 8.dp)
    )
  }
}

/** Страница карусели: иконка пакета в слоте одного размера для всех состояний. */
@Composable
private fun CoinPage(
  packages: SuperLikePackages,
  modifier: Modifier = Modifier
) {
  // Slot size equals the page width, so every page measures the same whatever the image loads.
  Box(
    modifier = modifier.size(COIN_PAGE_WIDTH),
    contentAlignment = Alignment.Center
  ) {
    // The icon is 96 dp, the same size as the large placeholder circle in ShimmerCoinRow.
    AsyncImage(
      model = packages.iconUrl,
      contentDescription = null,
      modifier = Modifier.size(96.dp)
    )
  }
}

/**
 * Caption: крупный «×N» (анимируемый count с направленным слайдом) и подпись уровня.
 */
@Composable
private fun AnimatedLevelCaption(
  level: Int,
  active: Boolean,
  modifier: Modifier = Modifier
) {
  // Forced to 0 while inactive, which blanks both the number and the hint during loading.
  val shown = if (active) level else 0
  val palette = rememberSLPalette()
  val context = LocalContext.current
  // Rebuilt only when the shown level changes; for level > 0 the label and hint resources are
  // joined with " · ", and for 0 it is empty.
  val hint = remember(shown) {
    if (shown > 0) {
      context.getString(superLikeLevelLabelRes(shown)) +
        " · " +
        context.getString(superLikeLevelHintRes(shown))
    } else {
      ""
    }
  }
  Column(
    modifier = modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(2.dp)
  ) {
    // Число слайдит вверх при росте уровня (новое число снизу), вниз при спаде, с fade.
    val countUp = tween<IntOffset>(220)
    // The fade is shorter than the 220 ms slide, so the text is fully visible or hidden before the
    // slide ends.
    val countFade = tween<Float>(180)
    // The slide direction follows the change, e.g. 3→5 gives dir = 1, so the new number enters
    // from below (+height) and the old one leaves upward (−height); 5→3 mirrors this.
    AnimatedContent(
      targetState = shown,
      transitionSpec = {
        val dir = if (targetState > initialState) 1 else -1
        (slideInVertically(countUp) { (it * dir) } + fadeIn(countFade))
          .togetherWith(slideOutVertically(countUp) { (-it * dir) } + fadeOut(countFade))
      },
      label = "sl-level-count"
    ) { count ->
      Text(
        text = if (count > 0) "×$count" else "",
        color = palette.textPrimary,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = interFont
      )
    }
    // A plain crossfade keyed on the hint string, with a 180 ms fade-in against a 140 ms fade-out.
    AnimatedContent(
      targetState = hint,
      transitionSpec = { fadeIn(tween(180)).togetherWith(fadeOut(tween(140))) },
      label = "sl-level-hint"
    ) { text ->
      Text(
        text = text,
        color = palette.textSecondary,
        fontSize = 12.sp,
        fontFamily = interFont
      )
    }
  }
}

/**
 * Plays a short system tick each time the carousel's current page changes, but not for the page it
 * starts on.
 */
@Composable
private fun CarouselHaptics(
  pagerState: PagerState,
  active: Boolean
) {
  // Until packages exist the effect is not composed; it launches once active turns true.
  if (!active) return
  val context = LocalContext.current
  // Keyed on the pager state, so it keeps collecting across recompositions of this screen.
  LaunchedEffect(pagerState) {
    // Ждём первый кадр и пропускаем начальное значение страницы: отклик только на смену страниц.
    withFrameNanos { }
    // snapshotFlow emits only when the value changes, so a swipe across several pages ticks once
    // for each page passed.
    snapshotFlow { pagerState.currentPage }
      .drop(1)
      .collect {
        // Predefined vibration effects exist only from API 29 (Q); older devices get no tick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // A null Vibrator service skips the call through the safe call.
          context.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
        }
      }
  }
}

/** Строка баланса: метка, число и ссылка «Пополнить». */
@Composable
private fun BalanceLine(
  balance: Int,
  onReplenishClick: () -> Unit,
  modifier: Modifier = Modifier
) {
  // Shows the spendable balance passed in by the screen, the same value used to decide whether
  // sending is possible.
  val palette = rememberSLPalette()
  Row(
    modifier = modifier
      .fillMaxWidth()
      .padding(top = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Center
  ) {
    Text(
      text = stringResource(R.string.SuperLike_balance_label),
      color = palette.textSecondary,
      fontSize = 13.sp,
      fontFamily = interFont
    )
    Spacer(Modifier.width(6.dp))
    Text(
      text = balance.toString(),
      color = palette.textPrimary,
      fontSize = 13.sp,
      fontWeight = FontWeight.SemiBold,
      fontFamily = interFont
    )
    Spacer(Modifier.width(8.dp))
    // A 3 dp round dot separates the balance from the top-up link.
    Box(
      modifier = Modifier
        .size(3.dp)
        .clip(CircleShape)
        .background(palette.textHint)
    )
    Spacer(Modifier.width(8.dp))
    // «Пополнить» — текстовая ссылка в цвете акцента.
    Text(
      text = stringResource(R.string.SuperLike_replenish),
      modifier = Modifier
        .clip(RoundedCornerShape(4.dp))
        .clickable(onClick = onReplenishClick)
        .padding(2.dp),
      color = palette.accent,
      fontSize = 13.sp,
      fontWeight = FontWeight.SemiBold,
      fontFamily = interFont
    )
  }
}

/** Заглушка коинов на загрузке — три круга в слоте карусели. */
@Composable
private fun ShimmerCoinRow() {
  // Circles use the field colour and stay static; only their sizes vary.
  val palette = rememberSLPalette()
  Row(
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top
  ) {
    // Малый · большой · малый.
    for (index in 0 until SHIMMER_COIN_COUNT) {
      // Index 1 is the middle one and uses 96 dp, the same as the real coin icon; the sides are 64
      // dp.
      val size = if (index == 1) 96.dp else 64.dp
      Box(
        modifier = Modifier
          .size(size)
          .clip(CircleShape)
          .background(palette.field)
      )
    }
  }
}

/** Строка поддержавших: аватары, число и переход к списку. */
@Composable
private fun SupportersPreviewRow(
  count: Int,
  users: List<User>,
  hasSupporters: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier
) {
  // The row keeps its 44 dp height and background even without data, so the sheet height stays
  // stable while loading.
  val palette = rememberSLPalette()
  // Clickable only when data exists and at least one supporter avatar is present; a positive count
  // with an empty user list is not clickable.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .height(SUPPORTERS_ROW_HEIGHT)
      .clip(RoundedCornerShape(12.dp))
      .background(palette.field)
      .then(if (hasSupporters && users.isNotEmpty()) Modifier.clickable(onClick = onClick) else Modifier)
      .padding(horizontal = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    // With data the count is shown even when it is 0.
    if (hasSupporters) {
      // Only the first MAX_PREVIEW_AVATARS users are stacked; the count text shows the full total.
      AvatarStack(users = users.take(MAX_PREVIEW_AVATARS))
      Spacer(Modifier.width(10.dp))
      Text(
        text = count.toString(),
        color = palette.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFont
      )
      Spacer(Modifier.width(6.dp))
      // The weight makes the label fill the free space, which pushes the chevron icon to the row's
      // end.
      Text(
        text = stringResource(R.string.SuperLike_supported_users),
        modifier = Modifier.weight(1f),
        color = palette.textSecondary,
        fontSize = 13.sp,
        fontFamily = interFont,
        maxLines = 1
      )
      Icon(
        painter = painterResource(R.drawable.ic_baseline_chevron_right_24),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = palette.textHint
      )
    }
  }
}

/** Стопка аватаров со смещением AVATAR_OFFSET dp. */
@Composable
private fun AvatarStack(users: List<User>) {
  // With no users nothing is drawn, so the 10 dp spacer follows directly at the row's start.
  if (users.isEmpty()) return
  // Width of the overlapped stack, e.g. one user is 22 dp and three users are 22 + 14·2 = 50 dp.
  val widthDp = AVATAR_SIZE + AVATAR_OFFSET * (users.size - 1)
  Box(
    modifier = Modifier
      .height(AVATAR_SIZE.dp)
      .width(widthDp.dp),
    contentAlignment = Alignment.TopStart
  ) {
    // Box draws children in order, so each later avatar is drawn over the one before it.
    users.forEachIndexed { index, user ->
      SLAvatarFromProfile(
        id = user.id,
        name = user.profileName ?: user.username ?: "",
        photoUrl = user.avatar,
        size = AVATAR_SIZE,
        modifier = Modifier
          .offset(x = (AVATAR_OFFSET * index).dp)
          .clip(CircleShape)
      )
    }
  }
}

/**
 * Lays out a header with a centred title between a leading slot at the start and a trailing slot
 * at the end. The 44 dp horizontal padding on the title keeps longer text clear of both icon slots
 * while the title stays centred.
 */
@Composable
private fun SLHeader(
  title: String,
  leading: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  trailing: @Composable () -> Unit = {}
) {
  val palette = rememberSLPalette()
  Box(modifier = modifier
    .fillMaxWidth()
    .padding(vertical = 4.dp)) {
    Box(modifier = Modifier.align(Alignment.CenterStart)) {
      leading()
    }
    Text(
      text = title,
      modifier = Modifier
        .align(Alignment.Center)
        .padding(horizontal = 44.dp),
      color = palette.textPrimary,
      fontSize = 17.sp,
      fontWeight = FontWeight.Bold,
      fontFamily = interFont,
      maxLines = 1
    )
    Box(modifier = Modifier.align(Alignment.CenterEnd)) {
      trailing()
    }
  }
}

/**
 * Шеврон-стрелка карусели — круглая кнопка поверх левого/правого края слота коинов.
 */
@Composable
private fun ChevronButton(
  iconRes: Int,
  enabled: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier
) {
  val palette = rememberSLPalette()
  // clickable with enabled = false turns off both the click and its ripple; the icon tint shows
  // the disabled state.
  Box(
    modifier = modifier
      .size(32.dp)
      .clip(CircleShape)
      .background(palette.surface)
      .clickable(enabled = enabled, onClick = onClick),
    contentAlignment = Alignment.Center
  ) {
    Icon(
      painter = painterResource(iconRes),
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = if (enabled) palette.textPrimary else palette.textHint
    )
  }
}

/** Чекбокс подписки на автора. */
@Composable
private fun SubscribeToggle(
  visible: Boolean,
  checked: Boolean,
  name: String?,
  enabled: Boolean,
  onCheckedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier
) {
  // When hidden, nothing is composed, so the checkbox neither takes space nor accepts input.
  if (!visible) return
  val palette = rememberSLPalette()
  val context = LocalContext.current
  // A blank or null name falls back to the generic text instead of formatting the name into the
  // string.
  val text = if (!name.isNullOrBlank()) {
    context.getString(R.string.SuperLike_subscribe_to_author, name)
  } else {
    stringResource(R.string.SuperLike_subscribe_default)
  }
  // Both the whole row and the checkbox toggle the same value, so tapping the text also flips it.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .clickable(enabled = enabled) { onCheckedChange(!checked) }
      .padding(vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp)
  ) {
    // Only On and Off are ever passed, so the checkbox never shows the indeterminate state.
    TriStateCheckbox(
      state = if (checked) ToggleableState.On else ToggleableState.Off,
      onClick = { onCheckedChange(!checked) },
      enabled = enabled,
      colors = CheckboxDefaults.colors(
        checkedColor = palette.accent,
        uncheckedColor = palette.textSecondary,
        checkmarkColor = palette.onAccent
      )
    )
    Text(
      text = text,
      modifier = Modifier.weight(1f),
      color = palette.textPrimary,
      fontSize = 14.sp,
      fontWeight = FontWeight.Medium,
      fontFamily = interFont,
      maxLines = 2
    )
  }
}

/**
 * CTA-кнопка: метка анимируется слайдом при смене фазы (Sending · Send · AddBalance).
 */
@Composable
private fun SendCta(
  qty: Int,
  canSend: Boolean,
  sending: Boolean,
  hasData: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier
) {
  val palette = rememberSLPalette()
  val context = LocalContext.current
  // Sending takes priority over canSend; for example sending with enough balance still shows
  // Sending, and not sending with too little balance shows AddBalance.
  val phase = when {
    sending -> SuperLikeSendPhase.Sending
    canSend -> SuperLikeSendPhase.Send
    else -> SuperLikeSendPhase.AddBalance
  }
  // Disabled only while loading or sending; in AddBalance the button stays enabled and its click
  // goes to top-up.
  Button(
    onClick = onClick,
    modifier = modifier
      .fillMaxWidth()
      .height(48.dp),
    // Кнопка неактивна во время отправки и пока нет данных; canSend=false ведёт в AddBalance.
    enabled = hasData && !sending,
    shape = RoundedCornerShape(14.dp),
    colors = ButtonDefaults.buttonColors(
      containerColor = palette.accent,
      contentColor = palette.onAccent,
      disabledContainerColor = palette.accent.copy(alpha = DISABLED_BUTTON_ALPHA),
      disabledContentColor = palette.onAccent
    )
  ) {
    // Labels are built from the lambda's currentPhase, so the outgoing label keeps its old text
    // while the new one slides in.
    AnimatedContent(
      targetState = phase,
      transitionSpec = sendPhaseTransition(),
      label = "carousel-send-phase"
    ) { currentPhase ->
      Text(
        color = palette.onAccent,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFont,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
        text = sendPhaseLabel(phase = currentPhase, qty = qty, context = context)
      )
    }
  }
}

/** Лейбл кнопки отправки для фазы. */
private fun sendPhaseLabel(
  phase: SuperLikeSendPhase,
  qty: Int,
  context: Context
): String = when (phase) {
  SuperLikeSendPhase.Sending -> context.getString(R.string.SuperLike_sent_sheet_sending)
  // Formats the package quantity into the send label; the quantity comes from the currently
  // centred package.
  SuperLikeSendPhase.Send -> context.getString(R.string.SuperLike_send_amount, qty)
  SuperLikeSendPhase.AddBalance -> context.getString(R.string.SuperLike_add_balance)
}

/** Смена фазы CTA: новая метка въезжает снизу, старая уезжает вверх. */
private fun sendPhaseTransition(): AnimatedContentTransitionScope<SuperLikeSendPhase>.() -> ContentTransform = {
  val slide = tween<IntOffset>(SEND_PHASE_ANIM_MS, easing = EaseOutExpo)
  val fade = tween<Float>(SEND_PHASE_FADE_MS, easing = LinearEasing)
  (slideInVertically(slide) { it } + fadeIn(fade)) togetherWith
    (slideOutVertically(slide) { -it } + fadeOut(fade))
}

// endregion

// Кривая слайда метки CTA: cubic-bezier(.16,1,.3,1).
private val EaseOutExpo = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

// Соседние коины карусели: прозрачность и масштаб.
private const val COIN_FAR_ALPHA = 0.3f
/**
 * Neighbouring pages draw the 96 dp icon at about 65 dp (96 × 0.68) next to the slightly enlarged
 * centre coin.
 */
private const val COIN_FAR_SCALE = 0.68f
