/*
 * Writes each message both to logcat at warning level and to the Crashlytics log, prefixed by the
 * caller's simple class name.
 */
package utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import javax.inject.Inject

class WriteLog @Inject constructor() {
    fun log(message: String, source: Class<*>) {
        Log.w(source.simpleName, message)
        FirebaseCrashlytics.getInstance().log("${source.simpleName}: $message")
    }
}
