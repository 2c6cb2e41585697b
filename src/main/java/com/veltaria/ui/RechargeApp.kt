package com.veltaria.ui

import android.app.Application
import com.google.firebase.FirebaseApp
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class RechargeApp : Hilt_RechargeApp() {
    override fun onCreate() {
        super.onCreate()
        // no FirebaseInitProvider (no manifest merger): initialize from the google_* string resources
        FirebaseApp.initializeApp(this)
    }
}
