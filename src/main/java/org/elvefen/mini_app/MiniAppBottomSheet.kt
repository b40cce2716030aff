/*
 * Shows a web-based mini app in a bottom sheet dialog and keeps its WebView in an activity-scoped
 * view model, so the page outlives the sheet. When the view is created, the sheet either
 * reattaches the stored WebView or builds a new one and asks the view model to launch the app id.
 * The observed state then switches between API loading, error, and loading the launch URL with
 * theme and init data headers. Back walks the WebView history before dismissing, and close
 * destroys the WebView and hides the mini app in the tabs view model. Touches inside the WebView
 * turn sheet dragging off while scrolling.
 */
package org.elvefen.mini_app

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.elvefen.getHeightForBottomSheet
import org.elvefen.mini_app.viewmodel.MiniAppViewModel
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.databinding.MiniAppBottomSheetBinding
import org.thoughtcrime.securesms.main.BottomSheetDragControl
import org.thoughtcrime.securesms.stories.tabs.ConversationListTabsViewModel
import org.thoughtcrime.securesms.util.CommunicationActions
import org.thoughtcrime.securesms.util.DynamicTheme

class MiniAppBottomSheet : FixedRoundedCornerBottomSheetDialogFragment(),
  View.OnClickListener, BottomSheetDragControl {

  companion object {
    private const val ARG_APP_ID = "app_id"
    const val MARKET_APP_ID = "01992ab5-e6db-95d7-2517-92ae272f8352"

    /**
     * Passing the id through fragment arguments lets it survive fragment recreation, which a
     * constructor parameter would not.
     */
    fun create(appId: String): MiniAppBottomSheet {
      return MiniAppBottomSheet().apply {
        arguments = bundleOf(ARG_APP_ID to appId)
      }
    }
  }

  /**
   * Read lazily and asserted non-null, so a sheet not built through create only fails when appId
   * is first read, in the new-WebView branch of onViewCreated.
   */
  private val appId: String by lazy { requireArguments().getString(ARG_APP_ID)!! }
  private val vm: MiniAppViewModel by activityViewModel()
  /**
   * Null when hosted by any other activity, so closeCompletely then skips hideMiniApp.
   */
  private val tabsViewModel: ConversationListTabsViewModel? by lazy {
    if (requireActivity() is MainActivity) {
      ViewModelProvider(requireActivity())[ConversationListTabsViewModel::class.java]
    } else {
      null
    }
  }

  override val peekHeightPercentage: Float = 1f
  private var binding: MiniAppBottomSheetBinding? = null
  /**
   * Throws once onDestroyView clears binding. WebView callbacks and state handlers use binding?.
   * instead, because the WebView can outlive the view.
   */
  private val b: MiniAppBottomSheetBinding get() = binding!!
  private var webViewAlreadyLoaded = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
    binding = MiniAppBottomSheetBinding.inflate(inflater, container, false)
    return b.root
  }

  @SuppressLint
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    b.root.layoutParams = b.root.layoutParams.apply {
      height = requireActivity().getHeightForBottomSheet(1f)
    }
    b.close.setOnClickListener(this)
    b.back.setOnClickListener(this)
    b.expand.setOnClickListener(this)

    // Переиспользуем существующий WebView если уже был создан
    val existingWebView = vm.persistedWebView
    if (existingWebView != null) {
      // Stops the state observer from reloading the launch URL over a restored page that already loaded.
      webViewAlreadyLoaded = existingWebView.url != null
      (existingWebView.parent as? ViewGroup)?.removeView(existingWebView)
      b.webviewContainer.addView(existingWebView, ViewGroup.LayoutParams(-1, -1))
      // The old client belongs to the previous sheet instance, whose binding is null. Replacing it
      // routes progress and button updates to this sheet.
      existingWebView.webViewClient = createWebViewClient()
      attachWebViewTouchListener(existingWebView)
      updateNavigationButtons()
    } else {
      webViewAlreadyLoaded = false
      val wv = createWebView()
      vm.persistedWebView = wv
      b.webviewContainer.addView(wv, ViewGroup.LayoutParams(-1, -1))
      attachWebViewTouchListener(wv)
      // The launch request happens only here. A reattached WebView relies on state already held by
      // the view model.
      vm.launch(appId)
    }
    observeViewModel()
  }

  @SuppressLint
  private fun createWebView(): WebView {
    return WebView(requireContext()).apply {
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        javaScriptCanOpenWindowsAutomatically = true
        setSupportMultipleWindows(false)
        cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
      }
      webViewClient = createWebViewClient()
    }
  }

  private fun createWebViewClient() = object : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      // A request without a URL, like any non-tel/mailto link, returns false so the WebView loads
      // it itself.
      val url = request.url?.toString() ?: return false
      if (url.startsWith("tel:") || url.startsWith("mailto:")) {
        CommunicationActions.openBrowserLink(requireContext(), url)
        return true
      }
      return false
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
      binding?.pageLoading?.visibility = View.VISIBLE
      updateNavigationButtons()
    }

    override fun onPageFinished(view: WebView, url: String) {
      binding?.pageLoading?.visibility = View.GONE
      updateNavigationButtons()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
    }
  }

  @SuppressLint
  private fun attachWebViewTouchListener(wv: WebView) {
    // Every branch returns false, so the WebView still scrolls. Dragging is disabled on move and
    // restored on up or cancel, letting a vertical scroll stay in the page instead of pulling the
    // sheet down.
    wv.setOnTouchListener { _, event ->
      when (event.actionMasked) {
        MotionEvent.ACTION_MOVE, MotionEvent.ACTION_SCROLL -> {
          setSheetDraggable(false)
          false
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          setSheetDraggable(true)
          false
        }
        else -> false
      }
    }
  }

  private fun observeViewModel() {
    vm.state.observe(viewLifecycleOwner) { state ->
      when {
        state.isLoading -> showApiLoading()
        state.hasError -> showError()
        state.launchURL != null -> {
          hideApiLoading()
          if (!webViewAlreadyLoaded) {
            loadWebView(state.launchURL, state.initData)
          }
        }
      }
    }
  }

  private fun loadWebView(url: String?, initData: String?) {
    val wv = vm.persistedWebView ?: return
    val theme = if (DynamicTheme.isDarkTheme(requireContext())) "dark" else "light"
    // These travel as extra request headers on this first load only. For example, dark mode with
    // initData "abc" sends theme=dark and initData=abc, while null initData sends just the theme.
    val headers = buildMap {
      put("theme", theme)
      initData?.let { put("initData", it) }
    }
    binding?.pageLoading?.visibility = View.VISIBLE
    wv.loadUrl(url, headers)
  }

  private fun updateNavigationButtons() {
    // Close and back are shown mutually exclusively. Back appears only while the WebView has
    // history to return to.
    val canGoBack = vm.persistedWebView?.canGoBack() == true
    binding?.close?.visibility = if (canGoBack) View.GONE else View.VISIBLE
    binding?.back?.visibility = if (canGoBack) View.VISIBLE else View.GONE
  }

  private fun showApiLoading() {
    binding?.apiLoading?.visibility = View.VISIBLE
    binding?.errorView?.visibility = View.GONE
    vm.persistedWebView?.visibility = View.GONE
  }

  private fun hideApiLoading() {
    binding?.apiLoading?.visibility = View.GONE
    vm.persistedWebView?.visibility = View.VISIBLE
  }

  private fun showError() {
    binding?.apiLoading?.visibility = View.GONE
    vm.persistedWebView?.visibility = View.GONE
    binding?.errorView?.visibility = View.VISIBLE
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
    val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
    // On API 35 and above, the dialog window is told not to fit system windows, so content is laid
    // out under the system bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      dialog.window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
    }
    // Registered against this fragment's lifecycle and always enabled, so the system back press
    // never reaches the default dialog cancel.
    dialog.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        navigateBackOrDismiss()
      }
    })
    return dialog
  }

  override fun onClick(v: View?) {
    // A null view id matches no branch and does nothing.
    when (v?.id) {
      b.close.id -> closeCompletely()
      b.back.id -> navigateBackOrDismiss()
      b.expand.id -> expandAndDismiss()
    }
  }

  private fun expandAndDismiss() {
    // WebView остаётся жить во ViewModel даже после dismiss
    dismiss()
  }

  private fun closeCompletely() {
    // Unlike expand and back, this also drops the WebView from the view model, so the next sheet
    // builds a fresh one and launches again.
    vm.destroyWebView()
    tabsViewModel?.hideMiniApp()
    dismiss()
  }

  private fun navigateBackOrDismiss() {
    val wv = vm.persistedWebView
    // Falls back to dismissing when no WebView exists or history is empty. The WebView is kept, so
    // reopening restores the page.
    if (wv != null && wv.canGoBack()) {
      wv.goBack()
    } else {
      dismiss()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Убираем WebView из контейнера, но НЕ уничтожаем — он живёт во ViewModel
    (vm.persistedWebView?.parent as? ViewGroup)?.removeView(vm.persistedWebView)
    binding = null
  }

  /**
   * Called from the WebView touch listener. It does nothing while the dialog is missing or not a
   * BottomSheetDialog.
   */
  override fun setSheetDraggable(enabled: Boolean) {
    (dialog as? BottomSheetDialog)?.behavior?.isDraggable = enabled
  }

}
