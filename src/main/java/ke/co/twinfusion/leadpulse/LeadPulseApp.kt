package ke.co.twinfusion.leadpulse

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log
import androidx.work.Configuration

/**
 * Application entry point.
 *
 * Owns the app-scoped [AppWiring], installs it on start, and registers the notification channels.
 */
class LeadPulseApp : Application(), Configuration.Provider {

    lateinit var wiring: AppWiring
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before any activity exists, since MainActivity reads wiring and reading a
        // lateinit before assignment throws.
        wiring = AppWiring(this)
        wiring.install()
        createNotificationChannels()
    }

    // WorkManager configuration with INFO-level logging.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()

    /**
     * Register notification channels used by sync + follow-up reminders.
     */
    private fun createNotificationChannels() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists only updates its name, so this can run on
        // every start.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_FOLLOW_UPS, getString(R.string.nav_followups), NotificationManager.IMPORTANCE_HIGH)
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_SYNC, "Sync", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Changing these ids creates new channels and leaves the old ones with their user settings.
     */
    companion object {
        /** High-importance channel for follow-up reminders. */
        const val CHANNEL_FOLLOW_UPS = "leadpulse.followups"

        /** Low-importance channel for sync. */
        const val CHANNEL_SYNC = "leadpulse.sync"
    }
}
