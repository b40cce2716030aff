package org.elvefen.trending.views.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import org.elvefen.profile.adapters.UsersListType
import org.elvefen.trending.views.fragments.TrendingFragment
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R

/**
 * Trending users, one tab per period: today, this week, this month and all time.
 */
class TrendingActivity : BaseActivity() {

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, TrendingActivity::class.java)

        private val TABS: List<Pair<UsersListType, Int>> = listOf(
            UsersListType.TrendToday to R.string.trending_today,
            UsersListType.TrendWeek to R.string.trending_week,
            UsersListType.TrendMonth to R.string.trending_month,
            UsersListType.TrendAll to R.string.trending_all,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trending)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val pager = findViewById<ViewPager2>(R.id.view_pager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = TABS.size
            override fun createFragment(position: Int): Fragment = TrendingFragment.newFragment(TABS[position].first)
        }
        TabLayoutMediator(findViewById<TabLayout>(R.id.tabs), pager) { tab, position ->
            tab.setText(TABS[position].second)
        }.attach()
    }
}
