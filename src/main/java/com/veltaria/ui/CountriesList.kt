/*
 * Lists the countries fetched from the back end and stores the tapped one in the recharge
 * SharedPreferences under KEY_CHOSEN_COUNTRY, which RechargeNowViewModel.refreshData checks first.
 * The adapter and click listener are set only after the fetch ends. A failed fetch leaves an empty
 * list.
 */
package com.veltaria.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.veltaria.model.CountryCodeClass
import com.veltaria.retrofit.ApiCallsRef
import com.veltaria.viewmodels.RechargeNowViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The back end's countries; a tap stores the choice for the recharge screen and closes the list. */
@AndroidEntryPoint(AppCompatActivity::class)
class CountriesList : Hilt_CountriesList() {
    @Inject lateinit var apiCalls: ApiCallsRef

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        lifecycleScope.launch {
            val countries = try { apiCalls.getCountries() } catch (e: Exception) { emptyList() }
            list.adapter = object : ArrayAdapter<CountryCodeClass>(this@CountriesList, android.R.layout.simple_list_item_1, countries) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Text and flag are set on every bind, because convertView may be a recycled
                    // row that still shows another country.
                    val row = super.getView(position, convertView, parent) as TextView
                    val country = countries[position]
                    row.text = country.name
                    // The flag is looked up by drawable name. getIdentifier gives 0 when no
                    // drawable matches, and 0 means no drawable is shown.
                    row.setCompoundDrawablesWithIntrinsicBounds(resources.getIdentifier(country.flagName, "drawable", packageName), 0, 0, 0)
                    return row
                }
            }
            list.setOnItemClickListener { _, _, position, _ ->
                getSharedPreferences(RechargeNowViewModel.PREFERENCES, MODE_PRIVATE).edit()
                    .putString(RechargeNowViewModel.KEY_CHOSEN_COUNTRY, countries[position].isoCode).apply()
                finish()
            }
        }
    }
}
