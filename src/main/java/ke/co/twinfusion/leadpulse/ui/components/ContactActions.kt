package ke.co.twinfusion.leadpulse.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Turns contact details into the platform intents that reach them: call,
 * text, WhatsApp, email and a maps handoff for navigation.
 *
 * None of these functions throw. When there is no number, or no app to handle
 * the intent, they say so with a toast and carry on.
 */
object ContactActions {

    /** Open a dialler for [phone]. Nothing is placed until the user taps call. */
    fun dial(context: Context, phone: String?) {
        // Null covers a null, blank or under-six-character number.
        val number = normalise(phone)
        if (number == null) {
            toast(context, "No phone number on this lead")
            return
        }
        launch(
            context,
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")),
            failureMessage = "No dialler on this device",
        )
    }

    /** Open the messaging app with [phone] prefilled. Sending is left to the user. */
    fun sms(context: Context, phone: String?, body: String? = null) {
        val number = normalise(phone)
        if (number == null) {
            toast(context, "No phone number on this lead")
            return
        }
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).apply {
            // A blank or null body adds no extra, leaving the composer empty.
            if (!body.isNullOrBlank()) putExtra("sms_body", body)
        }
        launch(context, intent, failureMessage = "No messaging app on this device")
    }

    /** Open a WhatsApp chat with [phone], prefilled if [message] is given. */
    fun whatsApp(context: Context, phone: String?, message: String? = null) {
        val number = normalise(phone)?.removePrefix("+")
        if (number == null) {
            toast(context, "No phone number on this lead")
            return
        }
        // wa.me takes the number without the leading "+".
        val text = message?.takeIf { it.isNotBlank() }?.let { "?text=${Uri.encode(it)}" }.orEmpty()
        launch(
            context,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number$text")),
            failureMessage = "WhatsApp is not installed",
        )
    }

    /** Open an email composer addressed to [address]. */
    fun email(context: Context, address: String?, subject: String? = null) {
        // Only the presence of "@" is checked; anything else is passed through trimmed.
        val clean = address?.trim()?.takeIf { it.contains("@") }
        if (clean == null) {
            toast(context, "No email address on this lead")
            return
        }
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$clean")).apply {
            if (!subject.isNullOrBlank()) putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        launch(context, intent, failureMessage = "No email app on this device")
    }

    /**
     * Hand a point off to the phone's maps app for turn-by-turn directions.
     *
     * The navigation intent is tried first; when no app handles it, a `geo:`
     * query for the point (with [label], if given) is opened instead.
     */
    fun navigateTo(context: Context, lat: Double, lng: Double, label: String? = null) {
        // Started directly rather than via launch, so a missing handler falls through to the geo:
        // fallback instead of a toast.
        val navigation = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(navigation)
            return
        } catch (e: ActivityNotFoundException) {
            // No Google Maps: hand the point to whatever map the phone has.
        }
        // Label "Depot" at (-1.2, 36.8) gives q=-1.2,36.8(Depot); the label is URL-encoded.
        val place = label?.takeIf { it.isNotBlank() }?.let { "$lat,$lng(${Uri.encode(it)})" } ?: "$lat,$lng"
        launch(
            context,
            Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$place")),
            failureMessage = "No maps app on this device",
        )
    }

    /** Open the device map at [lat],[lng], zoomed to street level. */
    fun openMap(context: Context, lat: Double, lng: Double) {
        launch(
            context,
            Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?z=17")),
            failureMessage = "No maps app on this device",
        )
    }

    /**
     * Strip everything that is not a dialable digit, keeping a single leading
     * "+" for the international form. Returns null when nothing usable is left.
     */
    fun normalise(phone: String?): String? {
        val trimmed = phone?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // '+' survives only at index 0 of the trimmed text: "+254 712-345" → "+254712345", "0+7" →
        // "07". A kept '+' counts toward the six-character minimum.
        val kept = trimmed.filterIndexed { i, c -> c.isDigit() || (i == 0 && c == '+') }
        // Reject numbers shorter than six characters.
        return kept.takeIf { it.length >= 6 }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context, start
     * the intent.
     */
    private fun launch(context: Context, intent: Intent, failureMessage: String) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // No app handles the intent: show a toast instead of crashing.
            toast(context, failureMessage)
        }
    }

    private fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
