package com.veltaria

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.hablacuba.ui.R
import com.veltaria.database.ProductsRepository
import com.veltaria.model.CountryCodeClass
import com.veltaria.model.Product
import com.veltaria.ui.CountriesList
import com.veltaria.ui.Login
import com.veltaria.ui.MainActivity
import com.veltaria.ui.MyWebView
import com.veltaria.ui.Promotions
import com.veltaria.viewmodels.RechargeNowViewModel
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub

/** The recharge screen's jobs, through the real classes against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class RechargeNowFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val app get() = RuntimeEnvironment.getApplication()
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)

    private fun <T : View> view(id: Int): T = controller.get().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun type(id: Int, value: String) = view<EditText>(id).setText(value)
    private fun click(id: Int) = view<View>(id).performClick()

    @Before
    fun setUp() {
        BackendStub.start()
        online(true)
        ShadowLog.setLoggable("FA", Log.VERBOSE)
    }

    @After
    fun tearDown() = Locale.setDefault(Locale.US)

    private fun online(connected: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** Starts the app with [country] chosen in CountriesList, or the device's country (US). */
    private fun launch(country: String? = null, shownCountry: String? = "United States") {
        country?.let { prefs().edit().putString(RechargeNowViewModel.KEY_CHOSEN_COUNTRY, it).commit() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shownCountry?.let { idleUntil { text(R.id.rn_country_name) == it && view<View>(R.id.rn_spinner).visibility == View.GONE } }
    }

    private fun prefs() = app.getSharedPreferences(RechargeNowViewModel.PREFERENCES, Context.MODE_PRIVATE)

    private fun startedIntent(): Intent {
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    private fun screenViews() = ShadowLog.getLogsForTag("FA").count { it.msg.contains("recharge_now") }

    @Test
    fun startShowsDeviceCountryAndItsNumberProduct() {
        launch()
        assertEquals("+1", text(R.id.recharge_number_prefix))
        assertEquals(View.VISIBLE, view<View>(R.id.rn_country_flag).visibility)
        assertEquals("Mobile number", view<EditText>(R.id.recharge_number).hint)
        assertEquals(View.GONE, view<View>(R.id.recharge_email).visibility)
        assertEquals(0.7f, view<View>(R.id.continue_button).alpha)
    }

    @Test
    fun typedPrefixDetectsCountryWhenNoneIsKnown() {
        Locale.setDefault(Locale.FRANCE)
        launch(shownCountry = null)
        type(R.id.recharge_number, "53")
        idleUntil { text(R.id.rn_country_name) == "Cuba" }
        assertEquals("+53", text(R.id.recharge_number_prefix))
        assertEquals("", text(R.id.recharge_number))
    }

    @Test
    fun continueOpensWebViewWithBuiltUrl() {
        launch()
        type(R.id.recharge_number, "30555")
        assertEquals(0.7f, view<View>(R.id.continue_button).alpha)
        type(R.id.recharge_number, "3055550100")
        assertEquals(1f, view<View>(R.id.continue_button).alpha)
        click(R.id.continue_button)
        val intent = startedIntent()
        val url = "https://shop.example/topup?country=United%20States&destination=%2B13055550100"
        assertEquals(MyWebView::class.java.name, intent.component!!.className)
        assertEquals(url, intent.getStringExtra("url"))
        val web = Robolectric.buildActivity(MyWebView::class.java, intent).setup().get()
        assertEquals(url, shadowOf(web.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as WebView }).lastLoadedUrl)
    }

    @Test
    fun continueWithoutSessionSignsInThenOpensWebView() {
        Locale.setDefault(Locale.FRANCE)
        launch(shownCountry = null)
        type(R.id.recharge_number, "53")
        idleUntil { text(R.id.rn_country_name) == "Cuba" }
        type(R.id.recharge_number, "51234567")
        click(R.id.continue_button)
        val intent = startedIntent()
        assertEquals(Login::class.java.name, intent.component!!.className)
        assertEquals("+5351234567", intent.getStringExtra("param"))
        assertEquals("Cuba", intent.getStringExtra("country"))
        val login = Robolectric.buildActivity(Login::class.java, intent).setup().get()
        login.findViewById<View>(R.id.login_button).performClick()
        assertEquals("Required", login.findViewById<EditText>(R.id.login_email).error)
        login.findViewById<EditText>(R.id.login_email).setText("ana@mail.cu")
        login.findViewById<EditText>(R.id.login_password).setText("secret")
        login.findViewById<View>(R.id.login_button).performClick()
        val next = startedIntent()
        assertEquals(MyWebView::class.java.name, next.component!!.className)
        assertEquals(intent.getStringExtra("url"), next.getStringExtra("url"))
        assertTrue(login.isFinishing)
    }
}
