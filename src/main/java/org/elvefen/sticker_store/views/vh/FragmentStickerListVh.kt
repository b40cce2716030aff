/*
 * Wires the sticker store's main screen: a five-tab pager of sticker pages, a banner pager, and a
 * search field that hands clicks to the callback. The pager adapter and glide must be set before
 * onViewCreated, which reads them once; setBanners and isAppBarExpanded rely on views it stores.
 * Tab order fixes the page indexes: 0 my stickers, 1 for you, 2 free, 3 paid, 4 premium.
 */
package org.elvefen.sticker_store.views.vh

import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.FrameLayout
import com.google.android.material.appbar.AppBarLayout
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.sticker_store.adapter.StickerAdapter
import org.elvefen.sticker_store.adapter.StickersViewPagerAdapter
import org.elvefen.sticker_store.base.StickerViewItem
import org.elvefen.sticker_store.views.interfaces.StickerBannerCallback
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentStickersBinding
import org.thoughtcrime.securesms.mms.GlideRequests

class FragmentStickerListVh(private val callback: StickerBannerCallback) : OnClickListener {
    private var glide: GlideRequests? = null
    private var fragmentViewPagerAdapter: StickersViewPagerAdapter? = null
    private var bannerAdapter: StickerAdapter? = null
    private var bannerLayout: FrameLayout? = null
    private var appBarLayout: AppBarLayout? = null

    fun setGlide(glide: GlideRequests) {
        this.glide = glide
    }

    fun onViewCreated(b: FragmentStickersBinding, deeplinkType: String?) {
        b.fragmentViewPager.setAdapter(fragmentViewPagerAdapter)
        bannerLayout = b.bannerLayout
        val params = StickerAdapter.StickerAdapterParams(
            callback = callback,
            glide = glide
        )
        bannerAdapter = StickerAdapter(params)
        b.bannerViewPager.setAdapter(bannerAdapter)
        val context = b.root.context
        // A limit of 5 keeps every one of the five pages alive from any position.
        b.fragmentViewPager.setOffscreenPageLimit(5)
        appBarLayout = b.appbarLayout
        b.tabLayout.setupWithViewPager(b.fragmentViewPager)
        val items = listOf(
            R.string.my_stickers,
            R.string.for_you,
            R.string.free_stickers,
            R.string.paid_stickers,
            R.string.premium_stickers
        )
        // Tabs created by setupWithViewPager are replaced with these five labels.
        b.tabLayout.removeAllTabs()
        for (item in items) {
            b.tabLayout.addTab(b.tabLayout.newTab().setText(item))
        }
        // Assumes the tab layout's first child is the strip holding one view per tab, in tab
        // order.
        val viewGroup = b.tabLayout.getChildAt(0) as ViewGroup
        val tabsCount = b.tabLayout.getTabCount()
        for (j in 0 until tabsCount) {
            val child = viewGroup.getChildAt(j)
            // Set the layout parameters for the tabs
            val layoutParams = child.layoutParams as MarginLayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            // Margins are zeroed first, then 16dp goes before the first tab and after the last, at
            // indexes 0 and 4 here.
            if (j == 0) {
                layoutParams.setMarginStart(AndroidUtilities.newDp(context, 16f))
            } else if (j == b.tabLayout.getTabCount() - 1) {
                layoutParams.setMarginEnd(AndroidUtilities.newDp(context, 16f))
            }

            child.layoutParams = layoutParams
            child.requestLayout()
            // Clicks on the search field go to onClick, which calls onSearchPressed.
            b.searchViewEditText.setOnClickListener(this)
        }

        // Default tab, replaced below by the deeplink's tab if any
        b.fragmentViewPager.setCurrentItem(1, false);

        // Known types pick pages 1 to 4 with a smooth scroll; a null or unknown type leaves page
        // 1.
        deeplinkType?.let {
            when (deeplinkType) {
                "for_you" -> b.fragmentViewPager.setCurrentItem(1)
                "premium" -> b.fragmentViewPager.setCurrentItem(4)
                "free" -> b.fragmentViewPager.setCurrentItem(2)
                "paid" -> b.fragmentViewPager.setCurrentItem(3)
                else -> {}
            }
        }
    }

    fun setFragmentViewPagerAdapter(adapter: StickersViewPagerAdapter) {
        this.fragmentViewPagerAdapter = adapter
    }

    /**
     * A null or empty list hides the banner area; before onViewCreated both references are null
     * and nothing happens.
     */
    fun setBanners(banners: List<StickerViewItem>?) {
        if (banners.isNullOrEmpty()) {
            bannerLayout?.visibility = View.GONE
        } else {
            bannerLayout?.visibility = View.VISIBLE
            bannerAdapter?.submitData(banners)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.search_view_edit_text -> {
                callback.onSearchPressed()
            }
        }
    }

    /**
     * True only when the app bar sits at the top of its parent, meaning fully expanded; false
     * before onViewCreated, since null never equals 0.
     */
    fun isAppBarExpanded() = appBarLayout?.top == 0
}
