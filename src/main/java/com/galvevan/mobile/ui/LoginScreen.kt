/*
 * Renders the sign-in form and passes both field values to AppViewModel.login. The view model owns
 * validation, the loading flag and the error text, and this screen only reads them from
 * AppUiState. While state.loading is true, both fields and the button are disabled and the button
 * shows a spinner instead of its label, so a second login cannot start during a request. Typing in
 * either field calls clearError, so an old message disappears as soon as the user edits.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.mobile.R
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack

/**
 * Ingreso con usuario y contraseña. El botón queda activo con los campos vacíos: es
 * [AppViewModel.login] quien avisa "Completá usuario y contraseña". Editar un campo borra el error.
 */
@Composable
fun LoginScreen(state: AppUiState, model: AppViewModel) {
    // rememberSaveable keeps the typed text across configuration changes such as rotation, so a
    // half-filled form survives; both fields start empty.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(KnDeepBlack),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The wordmark spans 56% of the column width, which is the screen width minus 28 dp on
            // each side.
            Image(
                painter = painterResource(R.drawable.galvevan_wordmark),
                contentDescription = "GalveVan",
                modifier = Modifier.fillMaxWidth(0.56f),
            )
            Spacer(Modifier.height(32.dp))
            // Each keystroke stores the text and clears the view-model error; neither step reads
            // the other, so their order does not matter.
            OutlinedTextField(
                value = username,
                onValueChange = { username = it; model.clearError() },
                label = { Text("Usuario") },
                singleLine = true,
                enabled = !state.loading,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            // PasswordVisualTransformation only masks what is drawn; password still holds the
            // plain text that is passed to login.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; model.clearError() },
                label = { Text("Contraseña") },
                singleLine = true,
                enabled = !state.loading,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // El error del ViewModel (campos vacíos, credenciales, servidor) va bajo los campos.
            state.error?.let { error ->
                Spacer(Modifier.height(12.dp))
                // The error text and its own 12 dp spacer appear only while state.error is
                // non-null, so no empty gap is left when there is no error.
                Text(error, color = Color(0xFFE74C3C), fontSize = 13.sp)
            }
            Spacer(Modifier.height(24.dp))
            // The click passes the current field values even when they are blank, because the
            // empty-field check lives in AppViewModel.login. The button is disabled while loading,
            // and its disabled container keeps the brand colour at 40% alpha.
            Button(
                onClick = { model.login(username, password) },
                enabled = !state.loading,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = KnBrandOrange,
                    contentColor = Color.White,
                    disabledContainerColor = KnBrandOrange.copy(alpha = 0.4f),
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                // The spinner replaces the label inside the same 48 dp-high button, so the button
                // keeps its size while loading.
                if (state.loading) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                } else {
                    Text("Ingresar", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
