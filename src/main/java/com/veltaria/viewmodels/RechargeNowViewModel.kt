package com.veltaria.viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veltaria.database.ProductsRepository
import com.veltaria.model.CountryCodeClass
import com.veltaria.model.Product
import com.veltaria.model.ProductsPerCountry
import com.veltaria.model.PromotionClass
import com.veltaria.retrofit.ApiCallsRef
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class RechargeNowViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val apiCalls: ApiCallsRef,
    private val repository: ProductsRepository
) : ViewModel() {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val _selectedCountry = MutableLiveData<CountryCodeClass>()
    private val _selectedCountryByPrefix = MutableLiveData<CountryCodeClass>()
    private val _isoCode = MutableLiveData<String>()
    private val _promoList = MutableLiveData<List<PromotionClass>>()
    private val _status = MutableLiveData<String>()
    private val _fastRecharge = MutableLiveData<List<Product>>()
    private val _productsPerCountry = MutableLiveData<ProductsPerCountry>()
    private val _product = MutableLiveData<Product>()
    private var countries: List<CountryCodeClass> = emptyList()

    fun countryCodeLiveData(): LiveData<CountryCodeClass> = _selectedCountry
    fun prefixCountryLiveData(): LiveData<CountryCodeClass> = _selectedCountryByPrefix
    fun isoCodeLiveData(): LiveData<String> = _isoCode
    fun promoListLiveData(): LiveData<List<PromotionClass>> = _promoList

    /** "loading", "ready", or "error: " and the cause, for the last back-end call. */
    fun statusLiveData(): LiveData<String> = _status
    fun fastRechargeLiveData(): LiveData<List<Product>> = _fastRecharge
    fun productsPerCountryLiveData(): LiveData<ProductsPerCountry> = _productsPerCountry
    fun productLiveData(): LiveData<Product> = _product

    /** Stores the current country's code; emits nothing. */
    fun setIsoCode(isoCode: String) {
        preferences.edit().putString(KEY_ISO_CODE, isoCode).apply()
    }

    /**
     * The normal lookup: the country chosen in CountriesList, else the device's country. Emits the
     * country and its iso code, then its promotions and fast recharges.
     */
    fun refreshData() = load {
        val isoCode = preferences.getString(KEY_CHOSEN_COUNTRY, null) ?: Locale.getDefault().country.lowercase()
        val country = countries().firstOrNull { it.isoCode == isoCode } ?: return@load
        _selectedCountry.value = country
        _isoCode.value = isoCode
        fetchPromotionsAndFastRecharges(isoCode)
    }

    /** Fetches everything again for the stored iso code, or runs the lookup when there is none. */
    fun reload() {
        val isoCode = preferences.getString(KEY_ISO_CODE, null)
        if (isoCode == null) {
            refreshData()
            return
        }
        fetchProducts(isoCode, true)
        load { fetchPromotionsAndFastRecharges(isoCode) }
    }

    /** Emits, on the prefix LiveData alone, the country whose calling code starts [prefix]. */
    fun setSearch(prefix: String) = load {
        val country = findByPrefix(countries(), prefix) ?: return@load
        _selectedCountryByPrefix.value = country
        fetchProducts(country.isoCode.orEmpty(), false)
    }

    /**
     * Fetches the country's products, stores them (Continue reads them there), then emits them and
     * the product that picks the input field: the first, or with [firstProduct] false the number
     * product, so that a typed number stays a number.
     */
    fun fetchProducts(isoCode: String, firstProduct: Boolean) = load {
        val productsPerCountry = apiCalls.getProducts(isoCode)
        val products = productsPerCountry.products
        repository.saveProducts(products)
        _productsPerCountry.value = productsPerCountry
        val product = if (firstProduct) products.firstOrNull() else products.firstOrNull { it.inputType == "number" }
        product?.let { _product.value = it }
    }

    private suspend fun fetchPromotionsAndFastRecharges(isoCode: String) {
        _promoList.value = apiCalls.getPromotions(isoCode)
        _fastRecharge.value = apiCalls.getFastRecharges(isoCode)
    }

    private suspend fun countries(): List<CountryCodeClass> {
        if (countries.isEmpty()) {
            countries = apiCalls.getCountries()
        }
        return countries
    }

    private fun load(block: suspend () -> Unit) = viewModelScope.launch {
        _status.value = "loading"
        _status.value = try {
            block()
            "ready"
        } catch (e: Exception) {
            "error: $e"
        }
    }

    companion object {
        const val PREFERENCES = "recharge"
        /** Written by CountriesList. */
        const val KEY_CHOSEN_COUNTRY = "chosen_country"
        const val KEY_ISO_CODE = "iso_code"

        /** The country with the longest calling code that starts [prefix] ("+" and spaces aside). */
        fun findByPrefix(countries: List<CountryCodeClass>, prefix: String): CountryCodeClass? {
            val digits = prefix.filter { it.isDigit() }
            return countries.filter { !it.callingCode.isNullOrEmpty() && digits.startsWith(it.callingCode) }
                .maxByOrNull { it.callingCode!!.length }
        }
    }
}
