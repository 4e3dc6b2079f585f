package ke.co.twinfusion.leadpulse.data.repo

/**
 * Logout either finishes or reports how many queued items remain.
 */
sealed interface LogoutResult {
    /** Выход выполнен. */
    data object Done : LogoutResult
    /** [pending] элементов локальной работы всё ещё в очереди. */
    data class PendingWork(val pending: Int) : LogoutResult
}
