/*
 * Shows the login form. The typed user name and password, the error text and the loading flag all
 * live in LoginViewModel; the screen only reads them and forwards edits and the login press. The
 * view model is created through a factory that hands it the app container. While vm.login runs,
 * the button is disabled and shows a spinner, so a second tap cannot start another login. A
 * forgot-password link is offered only when container.localAuth is set, and it opens
 * ForgotPasswordDialog with the name currently typed.
 */
package com.galvalia.kaidan.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.R
import com.galvalia.kaidan.ui.common.BlueTopBar
import com.galvalia.kaidan.ui.common.LangSwitch
import com.galvalia.kaidan.util.tr

/** Login form over [LoginViewModel]; a saved session makes AppNav move on to home. */
@Composable
fun LoginScreen(container: AppContainer) {
    // The initializer runs only when this owner has no LoginViewModel yet. Later recompositions
    // get the same instance with its field values intact.
    val vm: LoginViewModel = viewModel(factory = viewModelFactory { initializer { LoginViewModel(container) } })
    // rememberSaveable keeps the dialog open across rotation, which plain remember would not.
    var forgot by rememberSaveable { mutableStateOf(false) }
    Scaffold(topBar = { BlueTopBar(stringResource(R.string.app_name), null, true, actions = { LangSwitch() }) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = vm.username, onValueChange = vm::onUsernameChange,
                label = { Text(tr("用户名", "User ID")) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = vm.password, onValueChange = vm::onPasswordChange,
                label = { Text(tr("密码", "Password")) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // The error line exists only while vm.error is non-null, so the button moves down when
            // an error appears.
            vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is disabled for as long as vm.loading is true, and for that same span the
            // spinner takes the place of the label.
            Button(onClick = vm::login, enabled = !vm.loading, modifier = Modifier.fillMaxWidth()) {
                if (vm.loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text(tr("登录", "Log in"))
            }
            // Local users only: demo mode has no stored passwords to reset.
            if (container.localAuth) TextButton(onClick = { forgot = true }) { Text(tr("忘记密码？", "Forgot password?")) }
        }
    }
    // Drawn after the Scaffold, so the dialog sits over the form. It gets the user name now in the
    // field, and its callback only closes it.
    if (forgot) ForgotPasswordDialog(container, vm.username) { forgot = false }
}
