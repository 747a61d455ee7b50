/*
 * Hosts the app's whole Compose UI in one activity and passes payment results from the Razorpay
 * listener on to callbacks registered through the companion object. On start it shows a two-second
 * splash screen, then runs a version check. The result decides whether a soft update dialog, a
 * blocking hard update dialog or the navigation graph appears. The check runs again on each resume
 * once the splash is gone and no hard update is pending. A few remembered flags, shared by the
 * check callbacks, the dialogs and the content branch, decide what is drawn. System bar colors and
 * insets are set before content, with one path for API 35 and later and another for older
 * releases.
 */
package com.jalvolia.android

import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.compose.rememberNavController
import com.jalvolia.android.models.UpdateType
import com.jalvolia.android.modules.navigation.AppNavigation
import com.jalvolia.android.ui.components.HardUpdateDialog
import com.jalvolia.android.ui.components.NetworkStatusOverlay
import com.jalvolia.android.ui.components.SoftUpdateDialog
import com.jalvolia.android.ui.theme.DGSAASAppTheme
import com.jalvolia.android.ui.theme.FooterTabBarBlue
import com.jalvolia.android.utils.AppStoreUtils
import com.jalvolia.android.utils.AuthManager
import com.jalvolia.android.utils.VersionCheckManager
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import kotlinx.coroutines.delay

/**
 * Implements the payment listener itself, so payment results arrive here and are forwarded to
 * whichever callbacks were last registered.
 */
class MainActivity : ComponentActivity(), PaymentResultWithDataListener {

    companion object {
        /**
         * Holds the most recently created activity so code without an activity reference can
         * register payment callbacks; it is cleared when that activity is destroyed.
         */
        private var instance: MainActivity? = null
        /**
         * Returns null before the first onCreate and after the current activity is destroyed, so
         * callers must handle the absent case.
         */
        fun getInstance(): MainActivity? = instance

        /**
         * Replaces any previously registered pair, so only one payment flow can be observed at a
         * time. If no activity exists yet, the callbacks are silently dropped and later payment
         * results reach no one.
         */
        fun setPaymentCallbacks(
            successCallback: (String, String, String) -> Unit,
            failureCallback: (String, String?) -> Unit
        ) {
            instance?.apply {
                currentPaymentResultCallback = successCallback
                currentPaymentFailureCallback = failureCallback
            }
        }
    }

    /**
     * Receives the payment id, order id and signature in that order, as forwarded by
     * onPaymentSuccess. While null, success results are ignored.
     */
    private var currentPaymentResultCallback: ((String, String, String) -> Unit)? = null
    /**
     * Receives a code of the form "error_<n>" and the optional description. While null, failures
     * are ignored.
     */
    private var currentPaymentFailureCallback: ((String, String?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any content is composed, so screens can register payment callbacks as soon as
        // they appear.
        instance = this

        enableEdgeToEdge()

        // Runs after enableEdgeToEdge, so the bar colors and flags chosen here are the ones left
        // in place.
        configureSystemBars()

        setContent {
            DGSAASAppTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.systemBars)
                    ) {
                        // Network status overlay
                        NetworkStatusOverlay()

                        // These flags are remembered across recompositions. The version check
                        // callbacks, the dialogs and the content branch below all read and write
                        // them.
                        var showSplashScreen by remember { mutableStateOf(true) }
                        var showSoftUpdateDialog by remember { mutableStateOf(false) }
                        var showHardUpdateDialog by remember { mutableStateOf(false) }
                        var updateMessage by remember { mutableStateOf("") }
                        // Stays false until the check passes, is skipped, fails or the soft dialog
                        // is cancelled. While false after the splash, neither the app nor the
                        // splash is drawn, only any open dialog.
                        var versionCheckCompleted by remember { mutableStateOf(false) }
                        val context = LocalContext.current
                        val navController = rememberNavController()
                        // Read login state once
                        val isUserLoggedIn = remember {
                            // Read once per composition lifetime, so logging in or out later does
                            // not change the start destination chosen below.
                            AuthManager.isLoggedIn(context)
                        }
                        val lifecycleOwner = LocalLifecycleOwner.current

                        // Function to perform version check
                        val performVersionCheck = {
                            VersionCheckManager.checkVersion(
                                context = context,
                                onUpdateRequired = { updateType, message ->
                                    updateMessage = message
                                    when (updateType) {
                                        // A soft update is shown only outside its cooldown. Inside
                                        // it, the app proceeds as if no update were needed.
                                        UpdateType.SOFT -> {
                                            // Check cooldown before showing soft update
                                            if (VersionCheckManager.shouldShowSoftUpdate(context)) {
                                                showSoftUpdateDialog = true
                                                // Keeps the main content hidden until the user
                                                // cancels the soft dialog.
                                                versionCheckCompleted = false
                                            } else {
                                                Log.d(
                                                    "MainActivity",
                                                    "Soft update in cooldown period, skipping"
                                                )
                                                versionCheckCompleted = true
                                            }
                                        }
                                        // Nothing in this activity clears this flag, so once set
                                        // the main content stays hidden and resume checks stop.
                                        UpdateType.HARD -> {
                                            showHardUpdateDialog = true
                                            versionCheckCompleted = false
                                        }
                                        UpdateType.NONE -> {
                                            versionCheckCompleted = true
                                        }
                                    }
                                },
                                onNoUpdateRequired = {
                                    versionCheckCompleted = true
                                },
                                onError = { error ->
                                    Log.e("MainActivity", "Version check failed: $error")
                                    // On error, proceed to main app
                                    versionCheckCompleted = true
                                }
                            )
                        }

                        // Show splash screen and perform version check
                        LaunchedEffect(Unit) {
                            // Runs once per composition because the key is Unit, so the splash and
                            // the first check are not repeated on recomposition.
                            delay(2000) // Show splash for 2 seconds
                            showSplashScreen = false

                            // Perform version check after splash
                            performVersionCheck()
                        }

                        // Check version on app resume
                        DisposableEffect(lifecycleOwner) {
                            // The lambda reads the state delegates when each event arrives, so it
                            // sees current values rather than those captured when it was created.
                            val observer = LifecycleEventObserver { _, event ->
                                if (event == Lifecycle.Event.ON_RESUME && !showSplashScreen && !showHardUpdateDialog) {
                                    Log.d("MainActivity", "App resumed - checking version")
                                    performVersionCheck()
                                }
                            }
                            lifecycleOwner.lifecycle.addObserver(observer)
                            onDispose {
                                // Removing the observer when the lifecycle owner changes or the
                                // composition leaves stops stale observers from triggering extra
                                // checks.
                                lifecycleOwner.lifecycle.removeObserver(observer)
                            }
                        }

                        // Show soft update dialog if needed
                        if (showSoftUpdateDialog) {
                            // Choosing update opens the store but leaves the dialog open and
                            // content hidden. Only cancel records the dismissal for the cooldown
                            // and lets the app show.
                            SoftUpdateDialog(
                                message = updateMessage,
                                onUpdate = {
                                    AppStoreUtils.openPlayStore(context)
                                },
                                onCancel = {
                                    // Record dismiss time for cooldown
                                    VersionCheckManager.recordSoftUpdateDismiss(context)
                                    showSoftUpdateDialog = false
                                    versionCheckCompleted = true
                                }
                            )
                        }

                        // Show hard update dialog if needed (blocking)
                        if (showHardUpdateDialog) {
                            // Has no cancel path, so the user can only leave through the store.
                            HardUpdateDialog(
                                message = updateMessage,
                                onUpdate = {
                                    AppStoreUtils.openPlayStore(context)
                                }
                            )
                        }

                        // Show app content
                        if (showSplashScreen) {
                            // Show splash screen briefly on app start
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color.White),
                                contentAlignment = Alignment.Center
                            ) {
                                // Background pattern - fit height
                                Image(
                                    painter = painterResource(id = R.drawable.blue_bg_pattern),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.FillHeight
                                )

                                // Logo
                                Image(
                                    painter = painterResource(id = R.drawable.dg_text_only_white),
                                    contentDescription = "Dagdusheth Ganapati Logo",
                                    modifier = Modifier.fillMaxWidth(0.7f)
                                )
                            }
                        } else if (versionCheckCompleted && !showHardUpdateDialog) {
                            // Only show main app if version check passed and no hard update
                            // Check if we should navigate to login
                            val shouldNavigateToLogin =
                                intent?.getBooleanExtra("navigate_to_login", false) == true
                            // For example, a logged-in user whose intent carries
                            // navigate_to_login=true still starts at "login". "main" is used only
                            // when the extra is absent or false and the user is logged in.
                            val startDestination = if (shouldNavigateToLogin || !isUserLoggedIn) {
                                "login"
                            } else {
                                "main"
                            }
                            // Reached only after the splash is gone, the check has completed and
                            // no hard update is pending.
                            AppNavigation(navController, startDestination)
                        }
                    }

                    // Render background behind navigation bar
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        // Has no children, so its height comes only from the navigation bar inset
                        // padding. Sitting outside the inset-padded box and aligned to the bottom,
                        // it fills the area behind the bar with the footer color.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(FooterTabBarBlue)
                                .windowInsetsPadding(WindowInsets.navigationBars)
                                .align(Alignment.BottomCenter)
                        )
                    }
                }
            }
        }
    }

    private fun configureSystemBars() {
        // On API 35 and later the navigation bar is made transparent and its color comes from the
        // decor view background and the footer box drawn in Compose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            window.statusBarColor =
                android.graphics.Color.parseColor("#FFA500") // keep orange status bar

            // The listener clears the decor view's padding and paints it with the primary color.
            // It returns the insets unchanged so Compose still receives them for its own padding.
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(0, 0, 0, 0) // no padding
                view.setBackgroundColor(getColor(R.color.app_primary))
                insets
            }

            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // False asks for light icons, suited to the dark bars.
            controller.isAppearanceLightStatusBars = false

        } else {
            // Any failure while styling the bars is logged and swallowed so that startup continues
            // with default bar colors.
            try {
                // Keep original status bar color
                window.statusBarColor = android.graphics.Color.parseColor("#FFA500")

                // Keep original navigation bar color
                window.navigationBarColor = getColor(R.color.app_primary)

                // Enable status bar drawing
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

                // White icons for dark backgrounds
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API 30 the insets controller sets icon appearance. Below that, the
                    // legacy visibility flags are edited directly.
                    WindowCompat.getInsetsController(
                        window,
                        window.decorView
                    ).apply {
                        isAppearanceLightStatusBars = false
                        isAppearanceLightNavigationBars = false
                    }
                } else {
                    var flags = window.decorView.systemUiVisibility
                    // ANDing with the inverted mask clears only the light-icon bit and leaves
                    // every other visibility flag as it was.
                    flags = flags and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    flags = flags and android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                    window.decorView.systemUiVisibility = flags
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error configuring system bars", e)
            }
        }

    }

    override fun onDestroy() {
        // A newer activity may have taken the reference already; only this one's own is dropped.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Forwards the ids and signature to the registered success callback. Does nothing if none is
     * set.
     */
    override fun onPaymentSuccess(razorpayPaymentId: String, data: PaymentData) {
        val orderId = data.orderId
        val signature = data.signature

        currentPaymentResultCallback?.invoke(razorpayPaymentId, orderId!!, signature!!)
    }

    override fun onPaymentError(code: Int, description: String?, data: PaymentData?) {
        // For example, code 2 becomes "error_2" before being passed on with the description, which
        // may be null.
        val errorCode = "error_$code"
        currentPaymentFailureCallback?.invoke(errorCode, description)
    }
}
