package com.veltaria.model

/** A country of the back end; the codes are digits without "+". */
data class CountryCodeClass(
    val isoCode: String? = null,
    val name: String? = null,
    val dialCode: String? = null,
    val secondaryCode: String? = null,
    val callingCode: String? = null,
    val flagName: String? = null
)

/** A product; inputType is "number", "email" or "text". Fast recharges carry name and destination. */
data class Product(
    val productType: String? = null,
    val inputType: String? = null,
    val hint: String? = null,
    val operator: String? = null,
    val url: String = "",
    val name: String? = null,
    val destination: String? = null
)

data class ProductsPerCountry(val country: String? = null, val products: List<Product> = emptyList())

data class PromotionClass(val title: String? = null, val description: String? = null)
