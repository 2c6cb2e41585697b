/*
 * Gathers small helpers for hiding the soft keyboard, appending encoded query parameters, checking
 * email format, and fading views in and out.
 */
package utils

import android.content.Context
import android.net.Uri
import android.os.IBinder
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import javax.inject.Inject

class UsefulUtils @Inject constructor() {
    fun hideKeyboard(context: Context, windowToken: IBinder?) {
        context.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(windowToken, 0)
    }

    /** Adds one URL-encoded query parameter to the url. */
    fun appendParam(url: String, key: String, value: String): String =
        Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString()

    /**
     * Matches the whole text against the platform's email pattern, so ana@ fails. Null and empty
     * input give false.
     */
    fun isValidEmail(email: CharSequence?): Boolean =
        !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    companion object {
        fun View.fadeIn() {
            // Starting at alpha 0 before VISIBLE keeps the view from flashing at full opacity.
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(1f).setDuration(300L).start()
        }

        fun View.fadeOut(onEnd: () -> Unit) {
            animate().alpha(0f).setDuration(300L).withEndAction {
                visibility = View.GONE
                // Restores alpha so that a later plain VISIBLE shows the view opaque.
                alpha = 1f
                onEnd()
            }.start()
        }
    }
}
