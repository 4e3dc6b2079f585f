/*
 * Draws the login card from state holders owned by the caller, switching between an email and
 * password form and a verification-code form according to mfaStep. Every submit route (keyboard
 * Done on the password or code field, the main button and "Try again") goes through the private
 * submit(), which passes all the state holders, the scope and the graph to submitLogin. The card
 * itself only renders what those holders contain and writes user edits back into them. canSubmit
 * is a plain Boolean fixed when the instance is built, so this class never recomputes it as fields
 * change.
 */
package ke.co.twinfusion.leadpulse.ui.screens.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import ke.co.twinfusion.leadpulse.R
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the login card: credentials step or two-step verification step,
 * status banners and the submit button.
 */
internal class LoginScreenKtLoginScreen3_1_2(
    private val email: MutableState<String>,
    private val canSubmit: Boolean,
    private val keyboard: SoftwareKeyboardController,
    private val showDetail: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val graph: UiGraph,
    private val password: MutableState<String>,
    private val mfaStep: MutableState<Boolean>,
    private val mfaCode: MutableState<String>,
    private val rememberMe: MutableState<Boolean>,
    private val mfaFocus: FocusRequester,
    private val fieldErrors: MutableState<Map<String, String>>,
    private val showPassword: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val offline: MutableState<Boolean>,
    private val incompatible: MutableState<String?>,
    private val incompatibleDetail: MutableState<String?>,
    private val onForgotPassword: () -> Unit,
) {
    /**
     * Each submit path funnels through here, so the argument list is written only once.
     * submitLogin takes the holders positionally, so this argument order must match its parameters
     * even though the constructor order does not need to.
     */
    private fun submit() {
        submitLogin(
            keyboard, scope, busy, error, offline, fieldErrors, incompatible, incompatibleDetail,
            showDetail, graph, email, password, mfaStep, mfaCode, rememberMe,
        )
    }

    /**
     * Declared as an operator so an instance is called like a composable function. Reading each
     * holder's value during composition makes Compose recompose the card when submitLogin or an
     * edit changes it.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(modifier = Modifier.padding(Spacing.large)) {
            // Title and subtitle both follow mfaStep. Only the sign-in title comes from a string
            // resource, and the other texts are literals.
            Text(
                text = if (mfaStep.value) "Two-step verification" else stringResource(R.string.auth_sign_in),
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(modifier = Modifier.height(Spacing.tiny))
            Text(
                text = if (mfaStep.value) {
                    "Enter the 6-digit code from your authenticator app or SMS."
                } else {
                    "Sign in to capture leads in the field."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(Spacing.gutter))
            // When mfaStep turns true, these fields leave composition, but email and password keep
            // their values in their holders. Going Back therefore shows the fields already filled
            // in.
            if (!mfaStep.value) {
                // fieldErrors is keyed by field name, and only the "email" and "password" keys are
                // shown. Any other key is never rendered.
                val emailError = fieldErrors.value["email"]
                // Any edit replaces the whole map with an empty one, so typing in email also
                // clears a password error. supportingText is null when there is no message, which
                // leaves the slot out entirely.
                OutlinedTextField(
                    value = email.value,
                    onValueChange = {
                        email.value = it
                        fieldErrors.value = emptyMap()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    supportingText = emailError?.let { message -> { Text(message) } },
                    isError = fieldErrors.value.containsKey("email"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(Spacing.medium))
                val passwordError = fieldErrors.value["password"]
                // The Done action applies the same canSubmit guard as the main button, but it does
                // not check busy.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = {
                        password.value = it
                        fieldErrors.value = emptyMap()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    trailingIcon = {
                        TextButton(onClick = { showPassword.value = !showPassword.value }) {
                            // The label names the action the button will take. While the text is
                            // visible it reads "Hide".
                            Text(if (showPassword.value) "Hide" else "Show")
                        }
                    },
                    supportingText = passwordError?.let { message -> { Text(message) } },
                    isError = fieldErrors.value.containsKey("password"),
                    visualTransformation = if (showPassword.value) {
                        // Only the display changes here: password.value holds the plain text in
                        // both modes.
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (canSubmit) submit() }),
                    singleLine = true,
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = Spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // rememberMe is only stored here and is read when it is passed into
                    // submitLogin on submit.
                    Checkbox(
                        checked = rememberMe.value,
                        onCheckedChange = { rememberMe.value = it },
                    )
                    Text("Remember me", style = MaterialTheme.typography.bodyMedium)
                    Spacer(modifier = Modifier.weight(1f))
                    // The callback is invoked as given. The card changes no state of its own for
                    // this action.
                    TextButton(onClick = onForgotPassword) {
                        Text("Forgot password?")
                    }
                }
            } else {
                // mfaFocus is attached only while this branch is composed, so focus can be moved
                // here only during the verification step. As an example of the filter, typing
                // "12-34 56" stores "123456", and pasting "1234567890" stores "12345678".
                OutlinedTextField(
                    value = mfaCode.value,
                    // Keep digits only, at most 8 of them
                    onValueChange = { input -> mfaCode.value = input.filter { it.isDigit() }.take(8) },
                    modifier = Modifier.fillMaxWidth().focusRequester(mfaFocus),
                    label = { Text("Verification code") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (canSubmit) submit() }),
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(Spacing.small))
                // The email still held from the credentials step identifies the account being
                // verified.
                Text(
                    text = "Signing in as " + email.value,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Each banner has its own condition, so the error, offline and incompatible messages
            // can appear together. orEmpty passes "" to Text while the error is null, including
            // during the exit animation.
            AnimatedVisibility(visible = error.value != null) {
                Text(
                    text = error.value.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shown purely from the offline flag, independent of error.
            AnimatedVisibility(visible = offline.value) {
                Text(
                    text = "You're offline. Check your connection and try again.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // incompatibleDetail and showDetail are not drawn here. They are only handed to
            // submitLogin.
            AnimatedVisibility(visible = incompatible.value != null) {
                Column {
                    Text(
                        text = incompatible.value.orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Calls submit directly, without the canSubmit and busy checks that the main
                    // button applies.
                    TextButton(onClick = { submit() }) {
                        Text("Try again")
                    }
                }
            }
            Spacer(modifier = Modifier.height(Spacing.gutter))
            // The button is disabled while busy is true, which blocks a second tap during a
            // request.
            Button(
                onClick = { submit() },
                modifier = Modifier.fillMaxWidth().heightIn(min = Spacing.touchTarget),
                enabled = canSubmit && !busy.value,
            ) {
                Text(
                    when {
                        // busy is checked first, so "Signing in…" replaces "Verify" during the
                        // verification step too.
                        busy.value -> "Signing in…"
                        mfaStep.value -> "Verify"
                        else -> stringResource(R.string.auth_sign_in)
                    }
                )
            }
            // Only the code and the step flag are reset. error, offline, incompatible and
            // fieldErrors keep their values, so a banner from the verification attempt stays
            // visible on the credentials form.
            if (mfaStep.value) {
                // Leave the verification step and discard the entered code
                TextButton(
                    onClick = {
                        mfaStep.value = false
                        mfaCode.value = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Back")
                }
            }
        }
    }
}
