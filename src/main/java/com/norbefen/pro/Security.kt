/*
 * Shows a biometric prompt as soon as this fragment is created and reports the outcome only
 * through short toasts. The constructor stores the newest instance in Security.current. onCreate
 * builds the prompt on the main executor of MainActivity.current, so that activity must already be
 * set. Errors, successes and failed attempts each show a toast through the activity's application
 * context, and nothing else is told of the result.
 */
package com.norbefen.pro

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.util.concurrent.Executor

class Security : Fragment() {

    /**
     * Runs when the fragment is constructed, before any lifecycle call, so current points at the
     * newest fragment even if it is never attached.
     */
    init {
        Log.d("==== Security", "init")
        Security.current = this
    }

    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("==== Security", "onCreate")

        // The cast throws if MainActivity.current is null.
        executor = ContextCompat.getMainExecutor(MainActivity.current as Context)
        biometricPrompt = BiometricPrompt(
            this, executor, object : BiometricPrompt.AuthenticationCallback() {
                // Called for errors that end the prompt, including cancellation and a press on the
                // negative button.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    Toast.makeText(
                        MainActivity.current?.applicationContext,
                        "Authentication error: $errString", Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Toast.makeText(
                        MainActivity.current?.applicationContext,
                        "Authentication succeeded!", Toast.LENGTH_SHORT
                    ).show()
                }

                // Called when a biometric is rejected; the prompt stays open and the user can try
                // again.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(
                        MainActivity.current?.applicationContext, "Authentication failed",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })

        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login for my app")
            .setSubtitle("Log in using your biometric credential")
            .setNegativeButtonText("Use account password")
            .build()

        // Starts from onCreate, so the prompt appears again every time the fragment is created
        // anew.
        biometricPrompt.authenticate(promptInfo)
    }

    companion object {
        var current: Security? = null
    }
}
