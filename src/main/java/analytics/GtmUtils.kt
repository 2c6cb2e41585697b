package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import javax.inject.Inject

class GtmUtils @Inject constructor() {
    /** Logs a screen_view of [screenName]; [loggedIn] says whether the user had signed in. */
    fun sendScreenView(context: Context, screenName: String, loggedIn: Boolean) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        params.putString("logged_in", loggedIn.toString())
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }
}
