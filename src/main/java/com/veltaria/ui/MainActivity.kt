package com.veltaria.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.hablacuba.ui.R
import dagger.hilt.android.AndroidEntryPoint
import listeners.FragmentLifecycle
import listeners.MainListener

/** Hosts the app's tabs, the shown one from onResume on; the recharge screen is tab 0, its only one. */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity(), MainListener {
    private val tabs = listOf<() -> Fragment>(::RechargeNowFragment)
    private var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onResume() {
        super.onResume()
        onTabRequested(currentTab)
    }

    /** Shows the tab at [position], telling the page it leaves and the page it shows. */
    override fun onTabRequested(position: Int) {
        val manager = supportFragmentManager
        (manager.findFragmentById(R.id.container) as? FragmentLifecycle)?.onPauseFragment()
        val page = manager.findFragmentByTag("tab$position") ?: tabs[position]().also {
            manager.beginTransaction().replace(R.id.container, it, "tab$position").commitNow()
        }
        currentTab = position
        (page as? FragmentLifecycle)?.onResumeFragment()
    }

    companion object {
        fun showNoConnection(activity: Activity) {
            Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_LONG).show()
        }
    }
}
