/*
 * Shows the recharge screen: the user picks a country and product, types a phone number, email or
 * text, browses a promotions carousel and taps Continue to open a recharge URL. The lifecycle
 * methods bind views and subscribe to RechargeNowViewModel LiveData. Country, product and
 * promotion updates then flow into setCountryCode, showInputField and refreshPromotions. Text
 * watchers validate input as it is typed and toggle the Continue button's look, and handleContinue
 * builds the target URL from the stored country codes and the product. A main-looper Handler
 * drives the auto-advancing slider, and a network callback reloads data when connectivity returns.
 * Companion fields are static, so values such as productName, inputType and keyboardVisible are
 * shared by every instance of this fragment.
 */
package com.veltaria.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import adapters.FastRechargeAdapter
import adapters.PromotionsAdapter
import analytics.GtmUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.hablacuba.ui.R
import com.veltaria.database.ProductsRepository
import com.veltaria.model.CountryCodeClass
import com.veltaria.model.Product
import com.veltaria.model.ProductsPerCountry
import com.veltaria.model.PromotionClass
import com.veltaria.retrofit.ApiCallsRef
import com.veltaria.viewmodels.RechargeNowViewModel
import dagger.hilt.android.AndroidEntryPoint
import databinding.FragmentRechargeNowBinding
import javax.inject.Inject
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import listeners.ConnectivityListener
import listeners.FragmentLifecycle
import listeners.MainListener
import utils.ConnectivityChecker
import utils.UsefulUtils
import utils.WriteLog

/**
 * Hilt-injected fragment that also serves as its own Handler.Callback, FragmentLifecycle and
 * ConnectivityListener, so the host can route tab visibility and connectivity events to it.
 */
@AndroidEntryPoint(BaseFragment::class)
class RechargeNowFragment :
    Hilt_RechargeNowFragment(),
    Handler.Callback,
    FragmentLifecycle,
    ConnectivityListener {
    /**
     * Activity-independent view model scoped to this fragment through viewModels(); every access
     * goes through getRechargeViewModel().
     */
    private val viewModel: RechargeNowViewModel by viewModels()
    /**
     * Nullable view binding, assigned in onCreateView and dereferenced with !! while the view
     * fields below are copied out of it.
     */
    private var binding: FragmentRechargeNowBinding? = null
    /**
     * Main-looper handler created at the end of onCreateView; it runs sliderRunnable and is used
     * with !! inside that runnable.
     */
    private var sliderHandler: Handler? = null
    /**
     * Index of the promotion page shown; it is updated by page callbacks and tab configuration and
     * advanced by sliderRunnable.
     */
    private var currentPage = 0
    /**
     * Number of promotions handed to the pager, capped at 16 by setupPromotionsSlider;
     * sliderRunnable wraps to page 0 when it reaches this count minus one.
     */
    private var promotionsCount = 0
    /**
     * Kept so the next setupPromotionsSlider call can detach the old mediator before attaching a
     * new one.
     */
    private var tabMediator: TabLayoutMediator? = null
    /**
     * Page callback registered by setupPromotionsSlider; the isInitialized checks let it be
     * replaced or unregistered only if one was registered.
     */
    private lateinit var mPagerCallback: ViewPager2.OnPageChangeCallback
    private lateinit var mCrashlytics: FirebaseCrashlytics
    private lateinit var rechargeEmailHolder: ConstraintLayout
    private lateinit var productsSelector: LinearLayout
    private lateinit var rechargeNumber: EditText
    private lateinit var rechargeEmail: EditText
    private lateinit var rechargeText: EditText
    private lateinit var rechargeNumberPrefix: TextView
    private lateinit var countryName: TextView
    private lateinit var countryFlag: ImageView
    private lateinit var loaderText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var promotionsHeader: TextView
    private lateinit var fastRechargeLV: RecyclerView
    private lateinit var rechargeEmailError: TextView
    private lateinit var rechargeError: TextView
    private lateinit var promotionsCard: CardView
    private lateinit var fastRechargeContainer: RelativeLayout
    private lateinit var countryContainer: ConstraintLayout
    private lateinit var continueButton: MaterialButton
    private lateinit var imageBtnContacts: ImageButton
    private lateinit var slider: LinearLayout
    private lateinit var bulletsLayout: TabLayout
    /**
     * Not private, and assigned twice in onCreateView: first from the binding, then again by
     * findViewById with the same id.
     */
    lateinit var mPager: ViewPager2
    private lateinit var mPromotionAdapter: PromotionsAdapter
    @Inject lateinit var connectivity: ConnectivityChecker
    @Inject lateinit var apiCalls: ApiCallsRef
    @Inject lateinit var useful: UsefulUtils
    @Inject lateinit var repository: ProductsRepository
    @Inject lateinit var gtmUtils: GtmUtils
    @Inject lateinit var writeLog: WriteLog
    /**
     * Host activity callback, set in onAttach only when the context implements MainListener;
     * otherwise the contacts button does nothing.
     */
    private var listener: MainListener? = null
    /**
     * ISO code of the selected country; while empty, the number watchers search for a country by
     * dial prefix instead.
     */
    private var countryIsoCode = ""
    /**
     * Starts empty; handleContinue opens MyWebView only when this is non-empty, otherwise it opens
     * Login.
     */
    private var sessionToken = ""
    private lateinit var offlineText: TextView
    /**
     * Display name of the chosen country; handleContinue refuses to continue while it is null or
     * empty.
     */
    private var selectedCountry: String? = ""
    /**
     * Dial prefixes stored with a leading "+" by setCountryCode, for example callingCode 53 gives
     * "+53"; dialCode is shown beside the number and prepended to it on Continue.
     */
    private var countryCallingCode = ""
    private var dialCode = ""
    private var secondaryPrefix = ""
    /**
     * Only read by the network callbacks, which log its emptiness and use it to decide whether
     * onLost refreshes the promotions area.
     */
    private var promoList: MutableList<PromotionClass> = ArrayList()
    /**
     * Latest promotions from the view model; refreshPromotions and setupPromotionsSlider read it.
     */
    private var promotionsList: List<PromotionClass> = ArrayList()
    /**
     * Cached by observeViewModel; the product observer acts only when this holds at least one
     * product.
     */
    private var productsPerCountry: ProductsPerCountry? = null
    private lateinit var dividerPromotions: View
    private lateinit var promotionsArrowImage: ImageView
    private lateinit var fastRechargeAdapter: FastRechargeAdapter
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is inflated without attaching to the container, as fragments require; the
        // framework adds the returned root.
        binding = FragmentRechargeNowBinding.inflate(inflater, container, false)
        val view = binding!!.root
        rechargeEmailHolder = binding!!.numberEmailLayout
        productsSelector = binding!!.productSelector
        rechargeNumber = binding!!.rechargeNumber
        rechargeEmail = binding!!.rechargeEmail
        rechargeText = binding!!.rechargeText
        rechargeNumberPrefix = binding!!.rechargeNumberPrefix
        countryName = binding!!.rnCountryName
        countryFlag = binding!!.rnCountryFlag
        loaderText = binding!!.rnLoadingText
        progressBar = binding!!.rnSpinner
        promotionsHeader = binding!!.rnPromotionsLabel
        fastRechargeLV = binding!!.rnFastRechargeList
        rechargeEmailError = binding!!.rechargeEmailError
        rechargeError = binding!!.rechargeError
        promotionsCard = binding!!.promotionsCard
        fastRechargeContainer = binding!!.rnFastRechargeContainer
        countryContainer = binding!!.rnCountryContainer
        continueButton = binding!!.continueButton
        slider = binding!!.rnPromotionsSlider
        bulletsLayout = binding!!.bulletsLayout
        mPager = binding!!.pager
        offlineText = binding!!.offlineText
        dividerPromotions = binding!!.rnPromotionsDivider
        promotionsArrowImage = binding!!.rnPromoArrow
        imageBtnContacts = binding!!.rechargeNumberContactsIcon

        mPromotionAdapter = PromotionsAdapter(this)

        // Country chosen by default or from the list: records its ISO code and fills the country
        // fields without clearing the typed number.
        getRechargeViewModel().countryCodeLiveData().observe(viewLifecycleOwner, Observer { countryCodeClass ->
            countryCodeClass?.let {
                countryIsoCode = it.isoCode.orEmpty()
                setCountryCode(it, false)
            }
        })

        // Country found by dial prefix from the number watchers: fromPrefix=true lets
        // setCountryCode clear the number field in one case.
        getRechargeViewModel().prefixCountryLiveData().observe(viewLifecycleOwner, Observer { countryCodeClass ->
            countryCodeClass?.let {
                Log.d("debug_log", "observe _selectedCountryByPrefix: ${it.isoCode}")
                countryIsoCode = it.isoCode.orEmpty()
                setCountryCode(it, true)
            }
        })

        getRechargeViewModel().isoCodeLiveData().observe(viewLifecycleOwner, Observer { isoCode ->
            isoCode?.let {
                // The iso code is the country's, not a session: Continue still goes through Login.
                countryIsoCode = it

                // Pushes the ISO code back into the view model, loads that country's products and
                // tells the promotions adapter the country, so product and promotion views follow
                // the selection.
                getRechargeViewModel().setIsoCode(it)
                getRechargeViewModel().fetchProducts(it, true)
                mPromotionAdapter.setCountry(it)
            }
        })

        // Each new promotions list rebuilds the promotions area through refreshPromotions.
        getRechargeViewModel().promoListLiveData().observe(viewLifecycleOwner, Observer { list ->
            list?.let {
                promotionsList = it
                refreshPromotions()
            }
        })

        getRechargeViewModel().statusLiveData().observe(viewLifecycleOwner, Observer { })

        fastRechargeAdapter = FastRechargeAdapter(requireActivity())

        // A non-empty list shows the fast recharge section and reattaches adapter and layout
        // manager on each emission; an empty list hides the whole section.
        getRechargeViewModel().fastRechargeLiveData().observe(viewLifecycleOwner, Observer { fastRechargeList ->
            Log.d("debug_log", "onCreateView: FastRechargeList size is ${fastRechargeList.size}")
            if (fastRechargeList.isNotEmpty()) {
                fastRechargeContainer.visibility = View.VISIBLE
                fastRechargeAdapter.setItems(fastRechargeList)
                fastRechargeLV.adapter = fastRechargeAdapter
                fastRechargeLV.setHasFixedSize(true)
                fastRechargeLV.layoutManager = LinearLayoutManager(requireContext())
            } else {
                fastRechargeContainer.visibility = View.GONE
            }
        })

        // Listeners are attached before the saved number is restored, so setText below already
        // runs the number watchers and their country search.
        setupListeners()

        // The number saved under "phoneNumber" in onSaveInstanceState is put back after
        // recreation; the other inputs are not restored here.
        if (savedInstanceState != null) {
            val phoneNumber = savedInstanceState.getString("phoneNumber")
            Log.d("RechargeNow", "onCreateView: PhoneNumber in savedInstance is: $phoneNumber")
            rechargeNumber.setText(phoneNumber)
        } else {
            Log.d("RechargeNow", "onCreateView: PhoneNumber is null")
        }

        val rootScroll = view.findViewById<ScrollView>(R.id.rn_root)
        val mainContainer = view.findViewById<ConstraintLayout>(R.id.rn_main_container)
        // Global layout listeners fire on every layout pass; the keyboard detection in
        // onKeyboardScroll and onRootLayoutChanged compares the visible window frame with the root
        // height on each one.
        rootScroll.viewTreeObserver.addOnGlobalLayoutListener {
            onKeyboardScroll(rootScroll)
        }

        mainContainer.viewTreeObserver.addOnGlobalLayoutListener {
            onRootLayoutChanged(mainContainer)
        }

        slider = view.findViewById(R.id.rn_promotions_slider)
        mPager = view.findViewById(R.id.pager)
        currentPage = 0
        // isSliderActive is static, so this also re-enables the slider for any other instance
        // sharing the companion object.
        isSliderActive = true

        sliderHandler = Handler(Looper.getMainLooper())

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the static handler set in onCreate, so the static reference to this fragment's
        // callback does not outlive the fragment.
        mainHandler = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the pager callback only if setupPromotionsSlider ever registered one; the
        // isInitialized guard avoids an UninitializedPropertyAccessException on lateinit.
        if (::mPagerCallback.isInitialized) {
            mPager.unregisterOnPageChangeCallback(mPagerCallback)
        }
        // Mirrors the SDK-version check in onViewCreated, so the network callback is only
        // unregistered when it was registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the slider while the fragment is paused; onResume reposts it.
        if (sliderHandler != null && sliderRunnable != null) {
            sliderHandler!!.removeCallbacks(sliderRunnable!!)
        }
        useful.hideKeyboard(requireContext(), rechargeNumber.windowToken)
    }

    override fun onResume() {
        super.onResume()
        isSliderActive = true
        // Removes any pending post before posting again, so repeated resumes keep a single slider
        // chain instead of stacking several 3-second timers.
        sliderHandler?.let {
            it.removeCallbacks(sliderRunnable!!)
            it.postDelayed(sliderRunnable!!, 3000L)
        }
        // A stale email error is hidden on return to the screen, and the view model refreshes its
        // data.
        if (rechargeEmailError.visibility == View.VISIBLE) {
            rechargeEmailError.visibility = View.GONE
        }
        getRechargeViewModel().refreshData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val phoneNumber = rechargeNumber.text.toString()
        Log.d("RechargeNow", "onSaveInstanceState: PhoneNumber saved: $phoneNumber")
        // Saved under the same "phoneNumber" key that onCreateView reads back.
        outState.putString("phoneNumber", phoneNumber)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCrashlytics = FirebaseCrashlytics.getInstance()
        // Static handler bound to the main looper with this fragment as callback; handleMessage
        // consumes every message without acting on it.
        mainHandler = Handler(Looper.getMainLooper(), this)
    }

    /**
     * Returning true marks each message as handled, so nothing is dispatched further.
     */
    override fun handleMessage(m: Message): Boolean = true

    override fun onResumeFragment() {
        // Reports a "recharge_now" screen view each time the host says this fragment became
        // visible.
        gtmUtils.sendScreenView(requireContext(), "recharge_now", false)
    }

    override fun onPauseFragment() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ConnectivityManager delivers these callbacks on its own thread, so the view work is
        // posted with runOnUiThread.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Log.d("RechargeNow", "onAvailable: Triggered promoList empty = ${promoList.isEmpty()}")
                // On regained connectivity, re-sends any known ISO code, asks the view model to
                // reload and redraws promotions, which now take the online path.
                if (countryIsoCode.isNotEmpty()) {
                    getRechargeViewModel().setIsoCode(countryIsoCode)
                }
                getRechargeViewModel().reload()
                requireActivity().runOnUiThread { refreshPromotions() }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                Log.d("RechargeNow", "onLost: triggered promoList empty = ${promoList.isEmpty()}")
                requireActivity().runOnUiThread {
                    // After a lost network, the promotions area is redrawn only while promoList is
                    // empty, which shows the offline state through refreshPromotions.
                    if (promoList.isEmpty()) {
                        refreshPromotions()
                    }
                }
            }
        }

        // registerNetworkCallback with a NetworkRequest exists from API 21, but registration here
        // is limited to API 23+; onDestroyView uses the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager = requireActivity().getSystemService(ConnectivityManager::class.java)
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        }

        observeViewModel()
    }

    /**
     * Matches any network reporting internet capability; used by the connectivity callback above.
     */
    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

    private fun setupListeners() {
        countryContainer.setOnClickListener { onCountryClick() }
        rechargeEmail.setOnClickListener { onEmailClick() }
        rechargeNumber.setOnClickListener { onNumberClick() }
        promotionsHeader.setOnClickListener { onPromotionsClick() }
        continueButton.setOnClickListener { onContinueButtonClick() }
        imageBtnContacts.setOnClickListener { onContactsClick() }
        // Number field: beforeTextChanged dims Continue on every edit, then onTextChanged may
        // re-enable it if the number is long enough, and afterTextChanged drives the
        // country-by-prefix search.
        rechargeNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                disableContinue()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                handleNumberInput(s)
            }

            override fun afterTextChanged(s: Editable) {
                handleNumberChange(s)
            }
        })

        // All three country-name hooks set the same country error visibility from the field's
        // text.
        countryName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                refreshCountryError()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateCountryErrorState()
            }

            override fun afterTextChanged(s: Editable) {
                updateCountryError()
            }
        })

        // Email field: each edit first resets the underline and dims Continue, then the two
        // validators restore the state for valid or invalid input.
        rechargeEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                resetEmailField()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateEmailOnChange()
            }

            override fun afterTextChanged(s: Editable) {
                validateEmail()
            }
        })

    }

    private fun onCountryClick() {
        openCountriesList()
    }

    private fun onEmailClick() {
        highlightEmailField()
    }

    private fun onNumberClick() {
        highlightNumberField()
    }

    private fun onPromotionsClick() {
        openPromotions()
    }

    private fun onContinueButtonClick() {
        // Runs in the view's lifecycle scope, so the work is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            launchContinueFlow()
        }
    }

    private fun onContactsClick() {
        // Asks the host to switch to tab 0; a null listener makes this a no-op.
        listener?.onTabRequested(0)
    }

    private fun openCountriesList() {
        // Countries and Promotions are separate activities; a country picked there reaches this
        // fragment through the view model's LiveData.
        startActivity(Intent(requireActivity(), CountriesList::class.java))
    }

    private fun openPromotions() {
        startActivity(Intent(requireActivity(), Promotions::class.java))
    }

    private fun highlightEmailField() {
        rechargeEmail.background = ResourcesCompat.getDrawable(
            resources, R.drawable.new_underline_active, requireActivity().theme
        )
    }

    private fun highlightNumberField() {
        rechargeNumber.background = ResourcesCompat.getDrawable(
            resources, R.drawable.new_underline_active, requireActivity().theme
        )
    }

    /**
     * Called before each email edit: dims Continue and sets the neutral underline until the
     * validators decide.
     */
    private fun resetEmailField() {
        setContinueEnabled(false)
        rechargeEmail.background = ResourcesCompat.getDrawable(
            resources, R.drawable.background_underline, requireActivity().theme
        )
    }

    /**
     * Only the button's alpha changes, 1 when enabled and 0.7 otherwise; the click listener stays
     * attached, so handleContinue repeats its own checks.
     */
    private fun setContinueEnabled(enabled: Boolean) {
        continueButton.alpha = if (enabled) 1f else 0.7f
    }

    /**
     * Reads the product for the static productName from the repository, which defaults to "mr"
     * until showInputField stores a type. It wraps the result in a one-value flow whose catch logs
     * errors, and hands a non-null product to handleContinue.
     */
    private fun launchContinueFlow() {
        Log.d("debug_log", "->clickContinue")
        if (productName != null) {
            viewLifecycleOwner.lifecycleScope.launch {
                repository.getProductByType(getProductName())?.let {
                    flowOf(repository.getProductByType(getProductName()))
                        .catch { e ->
                            writeLog.log(
                                "Error for getProductByType() : $e",
                                RechargeNowFragment::class.java
                            )
                        }
                        .collect { product ->
                            if (product != null) {
                                handleContinue(product)
                            }
                        }
                }
            }
        }
    }

    private fun getRechargeViewModel(): RechargeNowViewModel {
        return viewModel
    }

    /**
     * The progress bar is shown first; the offline branch hides it at once, while the online
     * branch fades it out after the slider or the "no promotions" text is set.
     */
    private fun refreshPromotions() {
        progressBar.visibility = View.VISIBLE
        // Offline: hides the header, arrow, divider, slider and loader, and shows only the offline
        // text.
        if (!connectivity.isConnected()) {
            progressBar.visibility = View.GONE
            loaderText.visibility = View.GONE
            offlineText.visibility = View.VISIBLE
            promotionsHeader.visibility = View.GONE
            promotionsArrowImage.visibility = View.GONE
            dividerPromotions.visibility = View.GONE
            slider.visibility = View.GONE
            return
        }

        offlineText.visibility = View.GONE
        promotionsHeader.visibility = View.VISIBLE
        promotionsArrowImage.visibility = View.VISIBLE
        dividerPromotions.visibility = View.VISIBLE
        slider.visibility = View.VISIBLE
        // With promotions the slider is rebuilt; with none the slider is hidden and a faded-in "no
        // promotions available" message is shown.
        if (promotionsList.isNotEmpty()) {
            setupPromotionsSlider()
            loaderText.visibility = View.GONE
            slider.visibility = View.VISIBLE
        } else {
            slider.visibility = View.GONE
            loaderText.text = getString(R.string.no_promotions_available)
            loaderText.visibility = View.VISIBLE
            with(UsefulUtils) { loaderText.fadeIn() }
        }
        with(UsefulUtils) { progressBar.fadeOut(onEnd = {}) }
    }

    private fun updateCountryError() {
        if (countryName.text != null) {
            rechargeError.visibility = View.GONE
        } else {
            rechargeError.visibility = View.VISIBLE
        }
    }

    private fun refreshCountryError() {
        if (countryName.text != null) {
            rechargeError.visibility = View.GONE
        } else {
            rechargeError.visibility = View.VISIBLE
        }
    }

    /**
     * Runs after each email edit. An invalid address in a visible field gets the error text and
     * error underline and dims Continue; a valid address, or a hidden field, clears the error and
     * restores full opacity.
     */
    private fun validateEmail() {
        if (!useful.isValidEmail(rechargeEmail.text) && rechargeEmail.visibility == View.VISIBLE) {
            rechargeEmailError.text = getString(R.string.please_enter_a_valid_email)
            rechargeEmail.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.background_underline_error,
                requireActivity().theme
            )
            setContinueEnabled(false)
            return
        }
        rechargeEmailError.visibility = View.GONE
        rechargeEmail.background = ResourcesCompat.getDrawable(
            resources,
            R.drawable.new_underline_active,
            requireActivity().theme
        )
        setContinueEnabled(true)
    }

    /**
     * Switches the visible input to the product's type and records productName and inputType in
     * the static companion. A null inputType leaves everything untouched; a type other than
     * number, text or email changes no views but is still stored.
     */
    private fun showInputField(product: Product) {
        Log.d("RechargeNow", "showInputField: Product input type is ${product.inputType}")
        if (product.inputType == null) {
            return
        }

        when (product.inputType) {
            "number" -> {
                rechargeNumber.hint = product.hint
                rechargeNumber.visibility = View.VISIBLE
                rechargeNumberPrefix.visibility = View.VISIBLE
                imageBtnContacts.visibility = View.VISIBLE
                rechargeEmail.visibility = View.GONE
                rechargeEmailError.visibility = View.GONE
                rechargeText.visibility = View.GONE
            }
            "text" -> {
                rechargeText.hint = product.hint
                rechargeText.visibility = View.VISIBLE
                rechargeNumber.visibility = View.GONE
                rechargeNumberPrefix.visibility = View.GONE
                imageBtnContacts.visibility = View.GONE
                rechargeEmailHolder.visibility = View.GONE
                rechargeEmailError.visibility = View.GONE
            }
            "email" -> {
                rechargeEmail.hint = product.hint
                rechargeNumber.visibility = View.GONE
                rechargeNumberPrefix.visibility = View.GONE
                imageBtnContacts.visibility = View.GONE
                rechargeError.visibility = View.GONE
                rechargeEmailHolder.visibility = View.VISIBLE
                rechargeEmail.visibility = View.VISIBLE
                rechargeText.visibility = View.GONE
            }
        }
        // productType is dereferenced with !!, so a product with an input type but no productType
        // throws here.
        productName = product.productType!!
        inputType = product.inputType!!
        // Email and text products start with Continue at full opacity; number products start
        // dimmed until handleNumberInput sees a long enough number.
        setContinueEnabled(inputType != "number")
    }

    private fun updateProductsSelector(isVisible: Boolean, smallKeyboard: Boolean) {
        if (isVisible) {
            productsSelector.visibility
        }
    }

    /**
     * Enables Continue when the calling code plus the typed digits exceeds 7 characters and a flag
     * is shown. Example: "+53" with "55512" gives "+5355512", 8 characters, so Continue is
     * enabled. A hidden flag, set when setCountryCode found no flag drawable, keeps this branch
     * off.
     */
    private fun handleNumberInput(text: CharSequence) {
        val countryPhonePrefix = countryCallingCode + text

        if (countryPhonePrefix.length > 7 && countryFlag.visibility == View.VISIBLE) {
            setContinueEnabled(true)
            rechargeError.visibility = View.GONE
            rechargeNumber.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.new_underline_active,
                requireActivity().theme
            )

            // Without a chosen country the combined prefix is sent as a search; the country found
            // comes back through prefixCountryLiveData and setCountryCode.
            if (countryIsoCode.isEmpty()) {
                if (text.toString().isNotEmpty()) {
                    getRechargeViewModel().setSearch(countryPhonePrefix)
                    return
                }
                getRechargeViewModel().setSearch(countryCallingCode)
            }
            return
        }
        // A short number that was cleared hides the error; a short non-empty number keeps Continue
        // dimmed.
        if (text.toString().isEmpty()) {
            rechargeError.visibility = View.GONE
        } else {
            setContinueEnabled(false)
        }
    }

    /**
     * Runs after each number edit. For a non-number product with both number and country name
     * empty, the number underline turns red and the search is skipped.
     */
    private fun handleNumberChange(s: CharSequence) {
        if (inputType != "number" && (rechargeNumber.text.isEmpty() && countryName.text.isEmpty())) {
            rechargeNumber.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.background_underline_error,
                requireActivity().theme
            )
            return
        }
        // With no country yet, the search uses calling code plus input once it has 2 or more
        // characters. Example: "+1" with "8" searches "+1", while "+1" with "80" searches "+180".
        if (countryIsoCode.isEmpty()) {
            if (s.length > 1) {
                getRechargeViewModel().setSearch(countryCallingCode + s)
            } else {
                getRechargeViewModel().setSearch(countryCallingCode)
            }
        }
    }

    /**
     * Runs during each email edit; unlike validateEmail it toggles the error text's visibility but
     * not the underline.
     */
    private fun validateEmailOnChange() {
        if (!useful.isValidEmail(rechargeEmail.text) && rechargeEmail.visibility == View.VISIBLE) {
            rechargeEmailError.text = getString(R.string.please_enter_a_valid_email)
            rechargeEmailError.visibility = View.VISIBLE
            setContinueEnabled(false)
            return
        }
        rechargeEmailError.visibility = View.GONE
        setContinueEnabled(true)
    }

    private fun updateCountryErrorState() {
        if (countryName.text != null) {
            rechargeError.visibility = View.GONE
        } else {
            rechargeError.visibility = View.VISIBLE
        }
    }

    /**
     * Validates the input for the product type, builds the target URL and opens the web view or
     * login. Offline, it shows the host's no-connection notice and returns before any check.
     */
    private fun handleContinue(product: Product) {
        Log.d("debug_log", "->click")
        useful.hideKeyboard(requireContext(), rechargeNumber.windowToken)

        if (!connectivity.isConnected()) {
            MainActivity.showNoConnection(requireActivity())
            return
        }

        // A country name is required; without one, the branch at the end shows the "please select
        // country" error instead.
        if (selectedCountry != null && selectedCountry != "") {
            var paramValue = ""
            rechargeError.visibility = View.GONE

            if (!useful.isValidEmail(rechargeEmail.text) && inputType == "email") {
                rechargeEmailError.visibility = View.VISIBLE
                rechargeEmail.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.background_underline_error,
                    requireActivity().theme
                )
            } else {
                rechargeEmail.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.new_underline_active,
                    requireActivity().theme
                )
                rechargeEmailError.visibility = View.GONE
            }
            // The country name goes on every URL; the operator is added only when it is non-empty
            // and not "MobileRecharge".
            var targetUrl = useful.appendParam(product.url, "country", selectedCountry!!)

            val operator = product.operator
            if (!operator.isNullOrEmpty() && operator != "MobileRecharge") {
                targetUrl = useful.appendParam(targetUrl, "operator", operator)
            }

            val bundle = Bundle()
            // inputType is reread from the product, so the branch below follows the product passed
            // in, not the last product shown.
            inputType = product.inputType.toString()

            // Each type adds its value under its own key: "email", "text" or "destination". An
            // invalid email or a short number returns before any activity starts.
            when (inputType) {
                "email" -> {
                    paramValue = rechargeEmail.text.toString()
                    if (useful.isValidEmail(paramValue)) {
                        rechargeEmailError.visibility = View.GONE
                        rechargeEmailError.background = ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.new_underline_active,
                            requireActivity().theme
                        )
                        targetUrl = useful.appendParam(targetUrl, "email", paramValue)
                    } else {
                        rechargeEmailError.text = getString(R.string.please_enter_a_valid_email)
                        return
                    }
                }
                "text" -> {
                    paramValue = rechargeText.text.toString()
                    targetUrl = useful.appendParam(targetUrl, "text", paramValue)
                }
                "number" -> {
                    // The number sent is the dial code plus the typed digits; under 8 characters
                    // is rejected. Example: "+53" with "1234" gives "+531234", 7 characters, so
                    // the formatting error is shown.
                    paramValue = dialCode + rechargeNumber.text
                    if (paramValue.length < 8) {
                        rechargeError.text = getString(R.string.error_formating_number)
                        rechargeNumber.background = ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.background_underline_error,
                            requireActivity().theme
                        )
                        rechargeError.visibility = View.VISIBLE
                        return
                    }
                    rechargeNumber.background = ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.new_underline_active,
                        requireActivity().theme
                    )
                    rechargeError.visibility = View.GONE
                    targetUrl = useful.appendParam(targetUrl, "destination", paramValue)
                }
            }

            Log.d("debug_log", "--->mSessionToken=$sessionToken")

            // With a session token, MyWebView opens the URL directly. Otherwise Login receives the
            // URL, the raw input value and the country, with FLAG_ACTIVITY_CLEAR_TOP and action
            // "login_action".
            val intent = if (sessionToken.isNotEmpty()) {
                Intent(requireContext(), MyWebView::class.java).apply {
                    bundle.putString("url", targetUrl)
                    putExtras(bundle)
                }
            } else {
                Intent(requireContext(), Login::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    bundle.putString("url", targetUrl)
                    bundle.putString("param", paramValue)
                    bundle.putString("country", selectedCountry)
                    putExtras(bundle)
                    action = "login_action"
                }
            }
            startActivity(intent)
        } else {
            rechargeError.visibility = View.VISIBLE
            rechargeError.text = getString(R.string.please_select_country)
        }
    }

    private fun disableContinue() {
        setContinueEnabled(false)
    }

    /**
     * Fills the country row and dial prefixes from the selected country. Callers set
     * countryIsoCode first, because the first flag lookup builds its drawable name from that
     * field.
     */
    private fun setCountryCode(countryCodeClass: CountryCodeClass, fromPrefix: Boolean) {
        Log.d("debug_log", "---> setInitialCountryFields ${countryCodeClass.isoCode}")
        val resId = requireActivity().resources.getIdentifier(
            "x_$countryIsoCode", "drawable", requireActivity().packageName
        )
        selectedCountry = countryCodeClass.name
        countryFlag.setImageResource(resId)
        countryName.setText(selectedCountry)
        rechargeError.visibility = View.GONE
        Log.d("debug_log", "fromPrefix = $fromPrefix")
        // Since secondaryPrefix is assigned below with a leading "+", this clear happens only on a
        // prefix-driven call before any earlier setCountryCode call in this instance; setText("")
        // also runs the number watchers.
        if (fromPrefix && secondaryPrefix.isEmpty()) {
            rechargeNumber.setText("")
        }
        dialCode = "+" + countryCodeClass.dialCode
        secondaryPrefix = "+" + countryCodeClass.secondaryCode
        countryCallingCode = "+" + countryCodeClass.callingCode
        rechargeNumberPrefix.text = dialCode
        rechargeNumberPrefix.visibility = View.VISIBLE

        // getIdentifier returns 0 when no drawable has that name. In that case the row shows the
        // "select country" text and hides the flag, which also blocks Continue in
        // handleNumberInput.
        val drawableId = requireContext().resources.getIdentifier(
            countryCodeClass.flagName, "drawable", requireContext().packageName
        )
        if (drawableId != 0) {
            countryName.text = selectedCountry
            countryFlag.visibility = View.VISIBLE
            countryFlag.setImageResource(drawableId)
        } else {
            countryName.text = requireContext().resources.getString(R.string.select_country)
            countryFlag.visibility = View.GONE
        }
    }

    /**
     * Products per country and the selected product arrive separately. The product observer acts
     * only once a non-empty products list is cached, so a product emitted before that list only
     * logs.
     */
    private fun observeViewModel() {
        getRechargeViewModel().productsPerCountryLiveData().observe(viewLifecycleOwner, Observer { productsPerCountry ->
            this@RechargeNowFragment.productsPerCountry = productsPerCountry
        })

        getRechargeViewModel().productLiveData().observe(viewLifecycleOwner, Observer { product ->
            if (productsPerCountry != null && productsPerCountry!!.products.size > 0) {
                val perCountry = productsPerCountry!!.products[0]
                val operatorName = product?.operator
                Log.d(
                    "RechargeNow",
                    "populateCountryView: ProductPerCountry is ${perCountry} and product is ${operatorName}"
                )
                if (product != null && product.inputType != null) {
                    Log.d(
                        "RechargeNow", "Product in populateCountryView input type is: ${product.inputType}"
                    )
                    // A product with an input type switches the visible input field. In either
                    // case the products selector is hidden while the cached list has entries.
                    showInputField(product)
                } else {
                    writeLog.log(
                        "Product is null in populateCountryView().", RechargeNowFragment::class.java
                    )
                }
                productsSelector.visibility = View.GONE
            } else {
                Log.d("RechargeNow", "ProductPerCountry is null in populateCountryView()")
            }
        })
    }

    /**
     * Rebuilds the carousel from promotionsList: sets the adapter, caps the pages, swaps the page
     * callback and reattaches the bullet mediator. Example: 20 promotions give 16 pages and
     * promotionsCount 16.
     */
    private fun setupPromotionsSlider() {
        mPager.adapter = mPromotionAdapter
        val visiblePromotions = ArrayList<PromotionClass>()
        for (promotion in promotionsList) {
            // At most 16 promotions are shown; promotionsCount ends as the number shown.
            promotionsCount = visiblePromotions.size
            if (promotionsCount <= 15) {
                visiblePromotions.add(promotion)
            }
        }
        promotionsCount = visiblePromotions.size
        mPromotionAdapter.setItems(visiblePromotions)
        val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                currentPage = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Asks the parents, including the enclosing ScrollView, not to intercept touches
                // while the pager scrolls, so horizontal swipes stay with the pager.
                mPager.requestDisallowInterceptTouchEvent(true)
                currentPage = position
            }
        }
        if (::mPagerCallback.isInitialized) {
            mPager.unregisterOnPageChangeCallback(mPagerCallback)
        }
        mPagerCallback = pageChangeCallback
        mPager.registerOnPageChangeCallback(mPagerCallback)
        // Creates one bullet tab per pager page and keeps the tab and page selection in step,
        // replacing the mediator of the previous refresh.
        tabMediator?.detach()
        tabMediator = TabLayoutMediator(bulletsLayout, mPager) { tab, position ->
            onConfigureTab(tab, position)
        }.apply { attach() }
    }

    /**
     * The mediator calls this once per page in order on attach, so currentPage ends at the last
     * index; the next slider tick then wraps it to 0.
     */
    private fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        currentPage = position
    }

    // Advances the promotions slider every 3 seconds, waiting 6 seconds after a pause.
    private var sliderRunnable: Runnable? = object : Runnable {
        override fun run() {
            if (mPager != null) {
                if (isSliderActive) {
                    if (!sliderPaused) {
                        try {
                            // Wraps to the first page after the last one. Example: with 3
                            // promotions, pages run 0, 1, 2, then back to 0; with 0 promotions
                            // currentPage stays 0.
                            if (currentPage < promotionsCount - 1) {
                                currentPage += 1
                                mPager.currentItem = currentPage
                            } else {
                                currentPage = 0
                                mPager.currentItem = currentPage
                            }
                        } catch (e: Exception) {
                            // A failed page change is recorded in Crashlytics with position, count
                            // and pager, and the runnable still reposts itself.
                            mCrashlytics.recordException(
                                Exception(
                                    "Slider crash: poss: $currentPage/$promotionsCount, mPager: $mPager"
                                )
                            )
                        }
                        sliderHandler!!.postDelayed(this, 3000L)
                    } else {
                        // A pause skips one advance; the flag is cleared and the next tick waits 6
                        // seconds instead of 3.
                        sliderPaused = false
                        sliderHandler!!.postDelayed(this, 6000L)
                    }
                }
            }
        }
    }

    private val pageChangeRunnable = Runnable {
        advanceSlider()
    }

    /**
     * Moves the pager to currentPage when the slider is active, recording any exception in
     * Crashlytics.
     */
    private fun advanceSlider() {
        if (mPager != null && isSliderActive) {
            try {
                mPager.currentItem = currentPage
            } catch (e: Exception) {
                mCrashlytics.recordException(Exception("Slider crash: $e"))
            }
        }
    }

    // Scrolls the inputs into view once when the soft keyboard opens.
    private fun onKeyboardScroll(scrollView: ScrollView) {
        // The keyboard height is the root view height minus the bottom of the visible window
        // frame. Example: root 2000 with visible bottom 1200 gives 800, which is above 15% of 2000
        // (300), so the keyboard counts as open.
        val rect = Rect()
        scrollView.getWindowVisibleDisplayFrame(rect)
        val screenHeight = scrollView.rootView.height
        val keypadHeight = screenHeight - rect.bottom
        val emailLocation = intArrayOf(0, 0)
        rechargeEmail.getLocationOnScreen(emailLocation)
        // Scrolls to half the email field's on-screen y; for example, a field at y 900 scrolls to
        // 450.
        val yLocation = emailLocation[1] / 2
        if (keypadHeight > screenHeight * 0.15) {
            // The static keyboardVisible flag allows one scroll per keyboard opening; it resets
            // when the keyboard height drops to 15% or less.
            if (!keyboardVisible) {
                scrollView.smoothScrollTo(0, yLocation)
                rechargeNumber.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.new_underline_active,
                    requireActivity().theme
                )
                keyboardVisible = true
            }
        } else {
            keyboardVisible = false
        }
    }

    /**
     * Compares the visible frame height with the root height. Example: root 2000 with visible
     * height 1200 leaves 800 above 200 on a root above 1000, so it calls
     * updateProductsSelector(true, false).
     */
    private fun onRootLayoutChanged(container: ConstraintLayout) {
        val visibleFrame = Rect()
        container.getWindowVisibleDisplayFrame(visibleFrame)
        val visibleHeight = visibleFrame.bottom - visibleFrame.top
        val screenHeight = container.rootView.height
        if (screenHeight - visibleHeight > 200) {
            if (screenHeight > 1000) {
                updateProductsSelector(true, false)
            } else {
                updateProductsSelector(true, true)
            }
        } else if (screenHeight > visibleHeight) {
            updateProductsSelector(false, false)
        }
    }

    /**
     * Static state shared by every instance: slider flags, the current product type and input
     * type, keyboard state and the message handler.
     */
    companion object {
        private var isSliderActive = false
        private var sliderPaused = false
        /**
         * Starts as "mr"; showInputField replaces it with the shown product's type, and
         * launchContinueFlow looks products up by this value.
         */
        private var productName: String? = "mr"
        /**
         * Empty until showInputField runs; the number watchers and handleContinue branch on it.
         */
        private var inputType = ""
        private var keyboardVisible = false
        var mainHandler: Handler? = null

        fun getProductName(): String? = productName
    }
}
