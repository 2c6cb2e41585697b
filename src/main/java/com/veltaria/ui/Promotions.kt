/*
 * Lists every promotion for the iso code stored under KEY_ISO_CODE, one row each as title, a
 * newline and description, with no page limit. With no stored code, nothing is fetched and the
 * list stays empty. A failed fetch also leaves it empty.
 */
package com.veltaria.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.veltaria.retrofit.ApiCallsRef
import com.veltaria.viewmodels.RechargeNowViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The current country's promotions. */
@AndroidEntryPoint(AppCompatActivity::class)
class Promotions : Hilt_Promotions() {
    @Inject lateinit var apiCalls: ApiCallsRef

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        val isoCode = getSharedPreferences(RechargeNowViewModel.PREFERENCES, MODE_PRIVATE)
            .getString(RechargeNowViewModel.KEY_ISO_CODE, null) ?: return
        lifecycleScope.launch {
            val promotions = try { apiCalls.getPromotions(isoCode) } catch (e: Exception) { emptyList() }
            list.adapter = ArrayAdapter(
                this@Promotions, android.R.layout.simple_list_item_1,
                promotions.map { "${it.title}\n${it.description}" }
            )
        }
    }
}
