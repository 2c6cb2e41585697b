/*
 * Checks that email and password are filled in, posts them to the back end's sign-in call, and
 * opens MyWebView with this screen's own url extra when the answer carries a token. The title
 * shows the param and country extras, for example +5351234567 and Cuba from the recharge screen.
 */
package com.veltaria.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.hablacuba.ui.R
import com.veltaria.retrofit.ApiCallsRef
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/** Signs in through the back end, then opens MyWebView with the "url" it was given. */
@AndroidEntryPoint(AppCompatActivity::class)
class Login : Hilt_Login() {
    @Inject lateinit var apiCalls: ApiCallsRef

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        title = getString(R.string.sign_in_for, intent.getStringExtra("param"), intent.getStringExtra("country"))
        findViewById<Button>(R.id.login_button).setOnClickListener { signIn() }
    }

    private fun signIn() {
        val email = findViewById<EditText>(R.id.login_email)
        val password = findViewById<EditText>(R.id.login_password)
        // Email is checked first, and the loop stops at the first blank field, so only one error
        // shows at a time.
        for (field in listOf(email, password)) {
            if (field.text.isBlank()) {
                field.error = getString(R.string.required)
                return
            }
        }
        lifecycleScope.launch {
            val token = try {
                // A failed call and an answer without a token both end as null, which shows the
                // failure toast.
                apiCalls.signIn(email.text.toString(), password.text.toString())["token"]
            } catch (e: Exception) {
                null
            }
            if (token == null) {
                Toast.makeText(this@Login, R.string.sign_in_failed, Toast.LENGTH_LONG).show()
                return@launch
            }
            startActivity(Intent(this@Login, MyWebView::class.java).putExtra("url", intent.getStringExtra("url")))
            // Finishing removes this screen, so going back from the web view skips sign-in.
            finish()
        }
    }
}
