/*
 * Hosts the Compose UI and gates it behind the phone's own screen lock or biometric check,
 * reporting each outcome to the view model. The prompt is built once in onCreate, and its
 * callbacks clear the authenticating flag and either unlock the view model or set a message. Links
 * that launch or re-enter the activity are passed to purchaseReturned. onStart prompts whenever
 * the view model is locked, and onStop hides content unless the activity is only being recreated.
 */
package ru.calnerio.local

import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.content.Intent
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import ru.calnerio.local.ui.CalneRioApp

class MainActivity : FragmentActivity() {
    private val vm: MemoViewModel by viewModels()
    private lateinit var prompt: BiometricPrompt
    /**
     * True only between prompt.authenticate and a success or error callback; it stops onStart or
     * the UI from opening a second prompt.
     */
    private var authenticating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Callbacks run on the main executor, so the flag and view model fields change on the UI
        // thread.
        prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                authenticating = false
                vm.enterAuthenticated()
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                authenticating = false
                // Cancellations get a retry hint; any other error shows the system text plus the
                // folder-password fallback.
                vm.authenticationMessage =
                    if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_CANCELED)
                        "Вход отменён. Записи скрыты; можно попробовать снова."
                    else errString.toString() + ". Можно войти по паролю рабочей папки."
            }
        })
        setContent { CalneRioApp(vm, ::authenticate) }
        vm.purchaseReturned(intent?.dataString)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the newest intent so later reads of intent see it, not the launch one.
        setIntent(intent)
        vm.purchaseReturned(intent.dataString)
    }

    /**
     * prompt is already set here because onCreate runs before onStart.
     */
    override fun onStart() { super.onStart(); vm.showForeground(); if (vm.appLocked && !authenticating) authenticate() }
    /**
     * A rotation keeps content visible, while real backgrounding hides it.
     */
    override fun onStop() { if (!isChangingConfigurations) vm.hidePrivateContent(); super.onStop() }

    fun authenticate() {
        if (authenticating || !vm.appLocked) return
        val keyguard = getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager counts as an insecure device.
        if (keyguard?.isDeviceSecure != true) {
            vm.authenticationMessage = "Настройте PIN, графический ключ или отпечаток в настройках безопасности телефона. Сейчас можно войти по паролю рабочей папки."
            return
        }
        // Strong biometrics on API 30+, weak ones below; the screen lock credential is always allowed.
        val authenticators = BiometricManager.Authenticators.DEVICE_CREDENTIAL or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            } else {
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            }
        // On failure the flag stays false, so the next onStart or UI call tries again.
        if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
            vm.authenticationMessage = "Системная проверка сейчас недоступна. Войдите по паролю рабочей папки."
            return
        }
        authenticating = true
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle("Вход в CalneRio")
            .setSubtitle("Отпечаток или способ защиты экрана телефона")
            .setAllowedAuthenticators(authenticators)
            .build())
    }
}
