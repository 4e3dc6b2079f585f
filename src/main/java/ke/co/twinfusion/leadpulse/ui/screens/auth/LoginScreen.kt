/*
 * Renders the sign-in form and drives the login exchange through the session object taken from
 * LocalUiGraph. Form input, the current step and every outcome message live in local Compose
 * state. submit() clears that state, awaits graph.session.login and maps each LoginOutcome back
 * onto it. The flag mfaStep picks which half of an AnimatedContent is shown, and the error,
 * offline, reset and incompatibility banners sit below it on either step. Banner draws each
 * notice, and the previews wrap the screen in LeadPulseTheme.
 */
package ke.co.twinfusion.leadpulse.ui.screens.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.SignalWifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ke.co.twinfusion.leadpulse.R
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.state.LoginOutcome
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.LeadPulseTheme
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * The sign-in screen: brand lockup, form card and footer over a navy gradient.
 * Handles keyboard avoidance, IME submit, scrolling on small screens and the
 * two-step handoff to the MFA step.
 */
@Composable
fun LoginScreen(onForgotPassword: () -> Unit, modifier: Modifier = Modifier) {
    // The graph comes from a composition local, so the screen can only run under a provider that
    // supplies LocalUiGraph.
    val graph = LocalUiGraph.current
    // Collected with the lifecycle so the remembered email below can prefill the form once the
    // session emits it.
    val session by graph.session.session.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current

    // These fields use rememberSaveable, so typed input, the current step and the checkbox are
    // restored after activity recreation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    var rememberMe by rememberSaveable { mutableStateOf(true) }
    var mfaStep by rememberSaveable { mutableStateOf(false) }
    // Busy, error and notice state use plain remember, so they start empty again after recreation
    // while the saveable fields above keep their values.
    var busy by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }
    var offline by remember { mutableStateOf(false) }
    // Keys used on this screen are "email", "password" and "_". The "_" key holds a form-level
    // message that is shown as a banner, not under a field.
    var fieldErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var incompatibleReason by remember { mutableStateOf<String?>(null) }
    var incompatibleDetail by remember { mutableStateOf<String?>(null) }
    // This flag is saveable but incompatibleReason is not. After recreation the panel therefore
    // stays hidden, because the check near the end also needs a reason.
    var showLimitedInsights by rememberSaveable { mutableStateOf(false) }
    var resetNotice by remember { mutableStateOf<String?>(null) }
    val mfaFocus = remember { FocusRequester() }

    // Keyed on the remembered email, it fills the field only while it is blank, so it never
    // overwrites typed text. A null value becomes an empty string.
    LaunchedEffect(session.rememberedEmail) {
        if (email.isBlank()) email = session.rememberedEmail ?: ""
    }
    // Focus handoff: move the cursor to the MFA field when the second step appears.
    LaunchedEffect(mfaStep) { if (mfaStep) runCatching { mfaFocus.requestFocus() } }

    // For the credentials step, email "a@b" with password "abc" fails the check (3 < 4), and
    // "abcd" passes. The code field is capped at six digits, so the MFA step accepts 4 to 6
    // digits.
    val valid = if (mfaStep) code.length >= 4 else email.isNotBlank() && password.length >= 4

    // Both the button and the IME Done actions call this function. The busy check stops a second
    // login from starting while one is still in flight.
    fun submit() {
        if (busy) return
        keyboard?.hide()
        loginError = null; offline = false; fieldErrors = emptyMap()
        incompatibleReason = null; incompatibleDetail = null; showLimitedInsights = false
        busy = true
        scope.launch {
            // The code is sent only on the MFA step. On the credentials step null is passed, even
            // if a stale code remains in state.
            val outcome = graph.session.login(email, password, code.takeIf { mfaStep }, rememberMe)
            // Busy is cleared before the outcome is handled, so the button becomes active again
            // whatever the result.
            busy = false
            when (outcome) {
                // Success changes no local state here.
                LoginOutcome.Success -> Unit
                // Setting mfaStep starts the slide animation and fires the focus effect, which
                // moves the cursor into the code field.
                LoginOutcome.MfaRequired -> { mfaStep = true; loginError = null }
                LoginOutcome.InvalidMfaCode -> loginError = "That code is not right. Try the newest one."
                // Rejected credentials send the user back to the first step, even when the
                // rejection came in answer to a code submission.
                LoginOutcome.InvalidCredentials -> { mfaStep = false; loginError = "Those credentials do not match our records." }
                // The offline banner text comes from a string resource, not from the outcome.
                LoginOutcome.Offline -> offline = true
                is LoginOutcome.FieldErrors -> fieldErrors = outcome.fields
                is LoginOutcome.Failed -> loginError = outcome.message
                is LoginOutcome.Incompatible -> { incompatibleReason = outcome.message; incompatibleDetail = outcome.detail }
                is LoginOutcome.UpdateRequired -> loginError = "This version of LeadPulse is too old. " +
                    "Update to ${outcome.minVersion} to sign in."
            }
        }
    }

    // The reset goes to the typed address; the answer never says whether that address has an account.
    fun requestReset() {
        // A blank email replaces every existing field error with a single email error, and no
        // request is sent.
        if (email.isBlank()) { fieldErrors = mapOf("email" to "Enter your email address first."); return }
        scope.launch {
            // A false result leaves the notice unchanged, so a failed request shows nothing.
            if (graph.session.requestPasswordReset(email)) resetNotice = "If $email has an account, a reset link is on its way."
        }
    }

    // The gradient fills the whole screen behind the system bars. The column below adds the inset
    // padding.
    Box(
        modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(BrandColors.navy, BrandColors.navy700))),
        contentAlignment = Alignment.TopStart,
    ) {
        // The inset and IME paddings come before verticalScroll, so the scroll viewport shrinks
        // above the keyboard and the fields can be scrolled into view. The horizontal gutter comes
        // after it and applies inside the scrolled content.
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(Spacing.section))
            // The 56dp mark is centred in an 84dp tile, which leaves 14dp of gradient on each
            // side.
            Box(
                Modifier.size(84.dp).clip(RoundedCornerShape(22.dp))
                    .background(Brush.linearGradient(listOf(BrandColors.teal700, BrandColors.teal, BrandColors.cyan))),
                contentAlignment = Alignment.Center,
            ) {
                // The mark is decorative (null description). The app name text below supplies the
                // readable label.
                Image(
                    painter = painterResource(R.drawable.brand_mark),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                )
            }
            Spacer(Modifier.height(Spacing.gutter))
            Text(stringResource(R.string.app_name), color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Text(
                stringResource(R.string.app_tagline),
                color = BrandColors.lime,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(Spacing.xLarge))

            Card(
                Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(
                    Modifier.padding(Spacing.xLarge),
                    verticalArrangement = Arrangement.spacedBy(Spacing.large),
                ) {
                    // Going forward, the code step enters from a quarter width to the right and
                    // the credentials step leaves to the left. Going back reverses this. On a
                    // 400px-wide card the entering content starts 100px off.
                    AnimatedContent(
                        targetState = mfaStep,
                        transitionSpec = {
                            if (targetState) {
                                (slideInHorizontally { it / 4 } + fadeIn()) togetherWith
                                    (slideOutHorizontally { -it / 4 } + fadeOut())
                            } else {
                                (slideInHorizontally { -it / 4 } + fadeIn()) togetherWith
                                    (slideOutHorizontally { it / 4 } + fadeOut())
                            }
                        },
                        label = "mfa-step",
                    ) { step ->
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.large)) {
                    // This branches on the animation's own state, step, not on mfaStep, so
                    // outgoing content keeps its layout while it slides away.
                    if (!step) {
                        Text(
                            stringResource(R.string.welcome_back),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // A login error marks this field red but adds no supporting text. Only an
                        // "email" field error shows a message. Typing clears the login error.
                        OutlinedTextField(
                            value = email, onValueChange = { email = it; loginError = null },
                            label = { Text(stringResource(R.string.email)) },
                            singleLine = true, isError = fieldErrors.containsKey("email") || loginError != null,
                            supportingText = if (fieldErrors.containsKey("email")) {
                                { Text(fieldErrors["email"]!!, color = BrandColors.red) }
                            } else null,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next, keyboardType = KeyboardType.Email),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Done submits only when the form is valid, so the keyboard cannot bypass
                        // the disabled state of the button.
                        OutlinedTextField(
                            value = password, onValueChange = { password = it; loginError = null },
                            label = { Text(stringResource(R.string.password)) },
                            singleLine = true,
                            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            isError = fieldErrors.containsKey("password") || loginError != null,
                            trailingIcon = {
                                TextButton(onClick = { passwordVisible = !passwordVisible }) {
                                    // Switching between None and the password transformation only
                                    // changes how the text is shown. The stored value is the same.
                                    Text(if (passwordVisible) "Hide" else "Show", style = MaterialTheme.typography.labelSmall)
                                }
                            },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done, keyboardType = KeyboardType.Password),
                            keyboardActions = KeyboardActions(onDone = { if (valid) submit() }),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Remember me starts checked and is passed to login on every submit.
                            Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                            Text(
                                "Remember me",
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(start = 4.dp, end = 8.dp),
                            )
                            Spacer(Modifier.weight(1f))
                            // requestReset only launches a coroutine, so onForgotPassword runs at
                            // once without waiting for the reset result. With a blank email it
                            // runs after the email error is set.
                            TextButton(onClick = { requestReset(); onForgotPassword() }) {
                                Text(stringResource(R.string.forgot_password), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        // The form-level error appears only on the credentials step, because it is
                        // inside the step-one branch.
                        fieldErrors["_"]?.let {
                            Banner(it, BrandColors.red, Icons.Outlined.ErrorOutline)
                        }
                    } else {
                        Text(
                            stringResource(R.string.two_step_title),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            stringResource(R.string.two_step_body),
                            color = BrandColors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Only digits are kept, up to six, so pasting "12 34-567" stores "123456".
                        // The focus requester is attached here so the focus effect has a target.
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.filter(Char::isDigit).take(6); loginError = null },
                            label = { Text(stringResource(R.string.verification_code)) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(onDone = { if (valid) submit() }),
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(mfaFocus),
                        )
                        // The email and password are kept, so the user can resubmit at once to get
                        // a new code.
                        TextButton(onClick = { mfaStep = false; code = ""; loginError = null }) {
                            Text("Start over")
                        }
                    }}}
                    // These banners sit outside the animated content, so they show on either step.
                    if (offline) Banner(stringResource(R.string.banner_offline), BrandColors.red, Icons.Outlined.SignalWifiOff)
                    loginError?.let { Banner(it, BrandColors.red, Icons.Outlined.ErrorOutline) }
                    resetNotice?.let { Banner(it, BrandColors.teal, Icons.Outlined.MarkEmailRead) }
                    // An incompatible outcome shows its reason with a button that opens the
                    // limited panel. Its optional detail appears in muted text under the button.
                    incompatibleReason?.let { reason ->
                        Column(verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
                            Banner(reason, BrandColors.gold, Icons.Outlined.ErrorOutline)
                            // Nothing on this screen hides the panel again once it is opened,
                            // except the reset at the start of the next submit.
                            FilledTonalButton(
                                onClick = { showLimitedInsights = true },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Icon(
                                    Icons.Outlined.Lock,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                )
                                Text(
                                    " View limited insights",
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            incompatibleDetail?.let {
                                Text(
                                    it,
                                    color = BrandColors.textMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    // The panel needs both the flag and a reason. A later submit clears both
                    // flags.
                    if (showLimitedInsights) {
                        incompatibleReason?.let { reason ->
                            LimitedInsightsPanel(reason = reason, detail = incompatibleDetail)
                        }
                    }
                    // The button is disabled while a login runs or while the current step's input
                    // is too short.
                    Button(
                        onClick = { submit() },
                        enabled = valid && !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The spinner and the label cross-fade. The label reads finish or sign in,
                        // depending on the current step.
                        AnimatedContent(busy, label = "busy") { isBusy ->
                            if (isBusy) CircularProgressIndicator(
                                Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
                            ) else Text(stringResource(if (mfaStep) R.string.finish_sign_in else R.string.sign_in))
                        }
                    }
                }
            }

            Spacer(Modifier.height(Spacing.xLarge))
            // Drawn at 60% opacity, so the footer stands back from the form on the navy
            // background.
            Text(
                "Powered by ${stringResource(R.string.brand_owner)}",
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
            // The bottom spacer mirrors the top one, so the footer can scroll clear of the
            // navigation bar.
            Spacer(Modifier.height(Spacing.section))
        }
    }
}

/** Inline banner used for login errors and notices. */
@Composable
fun Banner(text: String, color: Color, icon: ImageVector, modifier: Modifier = Modifier) {
    // The top padding comes before clip, so the gap sits outside the tinted area. The inner
    // padding comes after the background, so text is inset within the 12% tint.
    Row(
        modifier
            .fillMaxWidth()
            .padding(top = Spacing.medium)
            .clip(MaterialTheme.shapes.small)
            .background(color.copy(alpha = 0.12f))
            .padding(Spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has a null description, so only the text carries the message.
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Two previews render the same screen in light and night UI modes.
 */
@Preview(showBackground = true, showSystemUi = true, name = "Login (light)")
@Preview(
    showBackground = true, showSystemUi = true, name = "Login (dark)",
    uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES,
)
@Composable
private fun LoginPreview() {
    // The forgot-password callback is a no-op here.
    LeadPulseTheme { LoginScreen(onForgotPassword = {}) }
}
