package com.jalvolia.android.modules.login

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvolia.android.NetworkLayer
import com.jalvolia.android.NetworkResult
import com.jalvolia.android.data.LoginRequest
import com.jalvolia.android.data.LoginResponse
import com.jalvolia.android.ui.composables.AppPrimaryButton
import com.jalvolia.android.ui.composables.AppTextField
import com.jalvolia.android.ui.theme.templeAppColorScheme
import com.jalvolia.android.utils.AuthManager

private const val TAG = "LoginScreen"

/**
 * Email and password sign-in: one POST /login; the returned token is kept by AuthManager, which
 * NetworkLayer reads for every later request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    val networkLayer = remember { NetworkLayer(context) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val signIn: () -> Unit = {
        // Empty fields are refused here, so no request is sent for them.
        if (email.isBlank() || password.isEmpty()) {
            error = "Please enter your email and password"
        } else {
            isLoading = true
            error = null
            Log.d(TAG, "Signing in")
            networkLayer.post(
                endpoint = "/login",
                body = LoginRequest(email.trim(), password),
                responseType = LoginResponse::class.java
            ) { result ->
                isLoading = false
                when (result) {
                    is NetworkResult.Success -> {
                        AuthManager.saveAuthToken(context, result.data.token)
                        Log.d(TAG, "Signed in")
                        onLoginSuccess()
                    }
                    is NetworkResult.Error -> {
                        // Prefers the server's message, e.g. for wrong credentials.
                        error = result.getUserFriendlyMessage()
                        Log.e(TAG, "Sign-in failed: ${result.code}")
                    }
                    is NetworkResult.Exception -> {
                        error = result.getUserFriendlyMessage()
                        Log.e(TAG, "Sign-in exception", result.e)
                    }
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sign In") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = templeAppColorScheme.primary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            AppTextField(
                value = email,
                onValueChange = { email = it },
                label = "Email",
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            AppTextField(
                value = password,
                onValueChange = { password = it },
                label = "Password",
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation()
            )
            error?.let {
                Text(text = it, color = Color.Red, fontSize = 14.sp)
            }
            // Disabled while the request runs, so a second tap cannot send it twice.
            AppPrimaryButton(
                text = "Sign In",
                onClick = signIn,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading
            )
        }
    }
}
