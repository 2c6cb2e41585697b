/*
 * Drives the recharge flow end to end under Robolectric: MainActivity with its recharge tab, then
 * CountriesList, Promotions, Login and MyWebView, each built from the intent the previous screen
 * started. setUp starts BackendStub and marks the network online. Each test then calls launch,
 * acts through view ids and waits with idleUntil, because the view model's coroutines finish only
 * as the main looper runs. Two tests call the view model's companion and the repository directly.
 */
package com.veltaria

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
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

/** Gives the device's active network internet, or takes it away. */
fun online(connected: Boolean) {
    // Fresh capabilities start empty, so with connected false the network has no internet
    // capability and ConnectivityChecker.isConnected returns false.
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** The recharge screen's jobs, through the real classes against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class RechargeNowFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val app get() = RuntimeEnvironment.getApplication()
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)

    private fun <T : View> view(id: Int): T = controller.get().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * setText runs the field's text watchers at once, so checks made right after typing, such as
     * the continue button's alpha, need no idling.
     */
    private fun type(id: Int, value: String) = view<EditText>(id).setText(value)
    private fun click(id: Int) = view<View>(id).performClick()

    @Before
    fun setUp() {
        BackendStub.start()
        online(true)
        // Keeps log lines under the FA tag, which screenViews counts.
        ShadowLog.setLoggable("FA", Log.VERBOSE)
    }

    @After
    fun tearDown() = Locale.setDefault(Locale.US)

    private fun idleUntil(condition: () -> Boolean) {
        // The 10-second cap makes a condition that never holds fail the final assert instead of
        // hanging the test.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives IO-dispatcher work, such as SQLite and network calls, time to finish
            // between idles.
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** Starts the app with [country] chosen in CountriesList, or the device's country (US). */
    private fun launch(country: String? = null, shownCountry: String? = "United States") {
        // commit writes synchronously, so the choice is stored before the activity's first refresh
        // reads it.
        country?.let { prefs().edit().putString(RechargeNowViewModel.KEY_CHOSEN_COUNTRY, it).commit() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits for the country name and a hidden spinner, which mean the first load has finished.
        // A null shownCountry skips the wait when no country will show.
        shownCountry?.let { idleUntil { text(R.id.rn_country_name) == it && view<View>(R.id.rn_spinner).visibility == View.GONE } }
    }

    private fun prefs() = app.getSharedPreferences(RechargeNowViewModel.PREFERENCES, Context.MODE_PRIVATE)

    private fun startedIntent(): Intent {
        // peek leaves the intent in the queue, and nextStartedActivity then removes it, so each
        // call returns the next screen started.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    private fun screenViews() = ShadowLog.getLogsForTag("FA").count { it.msg.contains("recharge_now") }

    @Test
    fun startShowsDeviceCountryAndItsNumberProduct() {
        launch()
        assertEquals("+1", text(R.id.recharge_number_prefix))
        assertEquals(View.VISIBLE, view<View>(R.id.rn_country_flag).visibility)
        idleUntil { view<EditText>(R.id.recharge_number).hint == "Mobile number" }
        assertEquals(View.GONE, view<View>(R.id.recharge_email).visibility)
        assertEquals(0.7f, view<View>(R.id.continue_button).alpha)
    }

    @Test
    fun withNoCountryContinueAsksForOneAndTypedPrefixDetectsItForSignIn() {
        // The French locale gives iso code fr, for which refreshData finds no country, so nothing
        // is selected and the launch skips its wait.
        Locale.setDefault(Locale.FRANCE)
        runBlocking { ProductsRepository(app).saveProducts(listOf("mr", "em", "gc").map { Product(it, "number") }) }
        launch(shownCountry = null)
        click(R.id.continue_button)
        idleUntil { text(R.id.recharge_error) == "Please select a country" }
        // Typing 53 matches Cuba's calling code: the digits move into the prefix as +53, and the
        // field empties.
        type(R.id.recharge_number, "53")
        idleUntil { text(R.id.rn_country_name) == "Cuba" }
        assertEquals("+53", text(R.id.recharge_number_prefix))
        assertEquals("", text(R.id.recharge_number))
        // The prefix search asks for Cuba's number product, which sets the Mobile number hint.
        idleUntil { view<EditText>(R.id.recharge_number).hint == "Mobile number" }
        type(R.id.recharge_number, "51234567")
        click(R.id.continue_button)
        val intent = startedIntent()
        assertEquals(Login::class.java.name, intent.component!!.className)
        // param joins prefix and number, so +53 and 51234567 give +5351234567.
        assertEquals("+5351234567", intent.getStringExtra("param"))
        assertEquals("Cuba", intent.getStringExtra("country"))
    }

    @Test
    fun continueSignsInThenOpensWebViewWithBuiltUrl() {
        launch()
        type(R.id.recharge_number, "30555")
        // Five digits keep continue dimmed at 0.7, and ten digits raise it to 1.
        assertEquals(0.7f, view<View>(R.id.continue_button).alpha)
        type(R.id.recharge_number, "3055550100")
        assertEquals(1f, view<View>(R.id.continue_button).alpha)
        click(R.id.continue_button)
        val intent = startedIntent()
        // Query values are encoded: the space becomes %20, and the plus sign of +13055550100
        // becomes %2B.
        val url = "https://shop.example/topup?country=United%20States&destination=%2B13055550100"
        assertEquals(Login::class.java.name, intent.component!!.className)
        assertEquals(url, intent.getStringExtra("url"))
        val login = Robolectric.buildActivity(Login::class.java, intent).setup().get()
        login.findViewById<View>(R.id.login_button).performClick()
        // With both fields blank, only email gets the Required error, because the check stops at
        // the first blank field.
        assertEquals("Required", login.findViewById<EditText>(R.id.login_email).error)
        login.findViewById<EditText>(R.id.login_email).setText("ana@mail.com")
        login.findViewById<EditText>(R.id.login_password).setText("secret")
        login.findViewById<View>(R.id.login_button).performClick()
        val next = startedIntent()
        assertEquals(MyWebView::class.java.name, next.component!!.className)
        assertTrue(login.isFinishing)
        val web = Robolectric.buildActivity(MyWebView::class.java, next).setup().get()
        assertEquals(url, shadowOf(content(web) as WebView).lastLoadedUrl)
    }

    @Test
    fun shortNumberAndNoConnectionStopContinue() {
        launch()
        type(R.id.recharge_number, "123")
        click(R.id.continue_button)
        // Three digits stop continue with the too-short error while the network is still up.
        idleUntil { text(R.id.recharge_error) == "The number is too short" }
        type(R.id.recharge_number, "3055550100")
        online(false)
        click(R.id.continue_button)
        // Offline, a valid number gets the no-connection toast, and the null next intent shows
        // that no screen started.
        idleUntil { ShadowToast.getTextOfLatestToast() == "No internet connection" }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun emailProductIsCheckedAsTypedAndGoesIntoUrl() {
        launch("cu", "Cuba")
        // Cuba chosen at launch shows its email field, while the prefix route above lands on its
        // number product.
        idleUntil { view<View>(R.id.recharge_email).visibility == View.VISIBLE }
        assertEquals("Email account", view<EditText>(R.id.recharge_email).hint)
        type(R.id.recharge_email, "ana@")
        // The email is checked while it is typed: ana@ shows the error at once and dims continue.
        assertEquals("Please enter a valid email", text(R.id.recharge_email_error))
        assertEquals(0.7f, view<View>(R.id.continue_button).alpha)
        click(R.id.continue_button)
        idleUntil { view<View>(R.id.recharge_email_error).visibility == View.VISIBLE }
        type(R.id.recharge_email, "ana@mail.cu")
        assertEquals(View.GONE, view<View>(R.id.recharge_email_error).visibility)
        assertEquals(1f, view<View>(R.id.continue_button).alpha)
        click(R.id.continue_button)
        val url = startedIntent().getStringExtra("url")
        // The at sign of the email is encoded as %40 and comes after country and the product's
        // operator.
        assertEquals("https://shop.example/topup?country=Cuba&operator=CubaMail&email=ana%40mail.cu", url)
    }

    @Test
    fun textProductShowsHintAndGoesIntoUrl() {
        launch("mx", "Mexico")
        idleUntil { view<View>(R.id.recharge_text).visibility == View.VISIBLE }
        assertEquals("Gift card message", view<EditText>(R.id.recharge_text).hint)
        type(R.id.recharge_text, "Happy birthday")
        click(R.id.continue_button)
        val url = startedIntent().getStringExtra("url")
        assertEquals("https://shop.example/topup?country=Mexico&operator=Telmex&text=Happy%20birthday", url)
    }

    @Test
    fun countryChosenInListShowsOnResumeWithItsFastRecharges() {
        launch()
        val rows = view<RecyclerView>(R.id.rn_fast_recharge_list)
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        // The US load fills the fast recharge list, and its first row's destination is
        // +13055550100.
        assertEquals("+13055550100", row.findViewById<TextView>(R.id.fast_recharge_destination).text)
        click(R.id.rn_country_container)
        val list = Robolectric.buildActivity(CountriesList::class.java, startedIntent()).setup().get()
        val listView = content(list) as ListView
        idleUntil { listView.adapter?.count == 3 }
        listView.performItemClick(null, 2, 0)
        assertTrue(list.isFinishing)
        // Pausing and resuming the main screen makes it read the stored choice again, which is
        // Mexico, at position 2 of three.
        controller.pause().resume()
        idleUntil { text(R.id.rn_loading_text) == "No promotions available" && text(R.id.rn_country_name) == "Mexico" }
        // Mexico has no promotions and no fast recharges, so the loading text says so and the fast
        // recharge container hides.
        idleUntil { view<View>(R.id.rn_fast_recharge_container).visibility == View.GONE }
        assertEquals("+52", text(R.id.recharge_number_prefix))
        idleUntil { view<View>(R.id.recharge_text).visibility == View.VISIBLE }
    }

    @Test
    fun promotionsSliderShowsAtMost16PagesAdvancesAndOpensList() {
        launch()
        val pager = view<ViewPager2>(R.id.pager)
        // There is one bullet per page. The slider holds 16 pages although the Promotions list
        // below shows 17 rows.
        idleUntil { view<TabLayout>(R.id.bullets_layout).tabCount == 16 }
        assertEquals(16, pager.adapter!!.itemCount)
        assertEquals(0, pager.currentItem)
        // Three seconds of main-looper time move the pager by exactly one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, pager.currentItem)
        click(R.id.rn_promotions_label)
        val listView = content(Robolectric.buildActivity(Promotions::class.java, startedIntent()).setup().get()) as ListView
        idleUntil { listView.adapter?.count == 17 }
    }

    @Test
    fun networkLossShowsOfflineAndItsReturnReloads() {
        launch()
        val callback = shadowOf(connectivity).networkCallbacks.single()
        online(false)
        // The network goes down before onLost, so the screen's own check agrees. The offline text
        // shows and the slider hides within the callback.
        callback.onLost(connectivity.activeNetwork!!)
        assertEquals(View.VISIBLE, view<View>(R.id.offline_text).visibility)
        assertEquals(View.GONE, view<View>(R.id.rn_promotions_slider).visibility)
        val repository = ProductsRepository(app)
        // Emptying the table means that an mr row found later proves the returning network fetched
        // and stored products again.
        runBlocking { repository.saveProducts(emptyList()) }
        online(true)
        callback.onAvailable(connectivity.activeNetwork!!)
        assertEquals(View.GONE, view<View>(R.id.offline_text).visibility)
        idleUntil { runBlocking { repository.getProductByType("mr") } != null }
    }

    @Test
    fun shownScreenAndContactsIconSendScreenView() {
        launch()
        // Showing the screen logs at least one recharge_now screen view, and tapping the contacts
        // icon logs another.
        idleUntil { screenViews() > 0 }
        val before = screenViews()
        click(R.id.recharge_number_contacts_icon)
        idleUntil { screenViews() > before }
    }

    @Test
    fun typedNumberSurvivesRecreation() {
        launch()
        type(R.id.recharge_number, "305555")
        // recreate destroys and rebuilds the activity, and the typed number must come back
        // afterwards.
        controller.recreate()
        idleUntil { text(R.id.recharge_number) == "305555" }
    }

    @Test
    fun keyboardOpeningMarksNumberFieldOnce() {
        launch()
        val number = view<EditText>(R.id.recharge_number)
        val decor = controller.get().window.decorView
        // Clearing the background first means the assertion sees only what the layout listener
        // sets.
        number.background = null
        // Doubling the decor height and then firing the global layout callbacks of rn_root's tree
        // by hand is how this test opens the keyboard.
        decor.layout(0, 0, decor.width, decor.height * 2)
        val observer = view<View>(R.id.rn_root).viewTreeObserver
        observer.dispatchOnGlobalLayout()
        assertEquals(R.drawable.new_underline_active, shadowOf(number.background).createdFromResId)
        number.background = null
        // A second layout pass, with the background cleared again, must leave it null, so the
        // field is marked only once.
        observer.dispatchOnGlobalLayout()
        assertNull(number.background)
    }

    @Test
    fun prefixSearchTakesLongestCallingCode() {
        val countries = listOf(CountryCodeClass("x", callingCode = "5"), CountryCodeClass("cu", callingCode = "53"))
        // +53 5123 keeps the digits 535123. Calling codes 5 and 53 both match, and the longer one,
        // 53, wins. 52 starts only with 5, and +44 matches neither, which gives null.
        assertEquals("cu", RechargeNowViewModel.findByPrefix(countries, "+53 5123")?.isoCode)
        assertEquals("x", RechargeNowViewModel.findByPrefix(countries, "52")?.isoCode)
        assertNull(RechargeNowViewModel.findByPrefix(countries, "+44"))
    }

    @Test
    fun repositoryFindsLastStoredProductOfType() = runBlocking {
        val repository = ProductsRepository(app)
        repository.saveProducts(listOf(Product("mr", "number"), Product("em", "email", operator = "Mail")))
        assertEquals("Mail", repository.getProductByType("em")?.operator)
        // The second save replaces all rows, so em is gone.
        repository.saveProducts(listOf(Product("mr", "number")))
        assertNull(repository.getProductByType("em"))
    }
}
