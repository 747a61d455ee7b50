package com.jalvolia.android.modules.booking

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.jalvolia.android.data.booking.BookingData
import com.jalvolia.android.data.booking.ContactInfo
import com.jalvolia.android.ui.composables.AppPrimaryButton
import com.jalvolia.android.ui.composables.AppTextField

/**
 * First step of the flow. Fields start from bookingData.contactInfo, so coming back to this step
 * keeps what was entered. First name, email and mobile are required.
 */
@Composable
fun ContactInfoScreen(
    bookingData: BookingData,
    navController: NavController?,
    onBookingDataCollected: (ContactInfo, Map<String, String>) -> Unit,
    onBackNavigation: () -> Unit
) {
    val initial = bookingData.contactInfo
    var firstName by remember { mutableStateOf(initial.firstname) }
    var lastName by remember { mutableStateOf(initial.lastname) }
    var email by remember { mutableStateOf(initial.email) }
    var mobile by remember { mutableStateOf(initial.mobile) }
    var address1 by remember { mutableStateOf(initial.address1) }
    var address2 by remember { mutableStateOf(initial.address2) }
    var pincode by remember { mutableStateOf(initial.pincode) }
    var country by remember { mutableStateOf(initial.country) }
    // Errors show only after the first Continue, so an empty form does not start out red.
    var showErrors by remember { mutableStateOf(false) }

    val isFirstNameValid = firstName.isNotBlank()
    val isEmailValid = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    val isMobileValid = mobile.trim().let { it.length == 10 && it.all(Char::isDigit) }
    // The first failing rule, in the order the fields appear.
    val errorMessage = when {
        !isFirstNameValid -> "Please enter your first name"
        email.isBlank() -> "Please enter your email"
        !isEmailValid -> "Please enter a valid email address"
        mobile.isBlank() -> "Please enter your mobile number"
        !isMobileValid -> "Mobile number must be 10 digits"
        else -> null
    }

    Scaffold(
        topBar = { BookingTopBar("Contact Details", onBackNavigation) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val fieldModifier = Modifier.fillMaxWidth()
            AppTextField(
                value = firstName,
                onValueChange = { firstName = it },
                label = "First Name",
                modifier = fieldModifier,
                isError = showErrors && !isFirstNameValid
            )
            AppTextField(value = lastName, onValueChange = { lastName = it }, label = "Last Name", modifier = fieldModifier)
            AppTextField(
                value = email,
                onValueChange = { email = it },
                label = "Email",
                modifier = fieldModifier,
                isError = showErrors && !isEmailValid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            AppTextField(
                value = mobile,
                onValueChange = { mobile = it },
                label = "Mobile",
                modifier = fieldModifier,
                isError = showErrors && !isMobileValid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            AppTextField(value = address1, onValueChange = { address1 = it }, label = "Address Line 1", modifier = fieldModifier)
            AppTextField(value = address2, onValueChange = { address2 = it }, label = "Address Line 2", modifier = fieldModifier)
            AppTextField(
                value = pincode,
                onValueChange = { pincode = it },
                label = "Pincode",
                modifier = fieldModifier,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            AppTextField(value = country, onValueChange = { country = it }, label = "Country", modifier = fieldModifier)

            if (showErrors && errorMessage != null) {
                Text(text = errorMessage, color = Color.Red, fontSize = 14.sp)
            }

            AppPrimaryButton(
                text = "Continue",
                onClick = {
                    showErrors = true
                    if (errorMessage == null) {
                        android.util.Log.d("ContactInfoScreen", "Contact details valid, continuing")
                        onBookingDataCollected(
                            ContactInfo(
                                firstname = firstName.trim(),
                                lastname = lastName.trim(),
                                email = email.trim(),
                                mobile = mobile.trim(),
                                address1 = address1.trim(),
                                address2 = address2.trim(),
                                pincode = pincode.trim(),
                                country = country.trim()
                            ),
                            bookingData.formData
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
