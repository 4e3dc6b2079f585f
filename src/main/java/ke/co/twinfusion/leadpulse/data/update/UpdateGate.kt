package ke.co.twinfusion.leadpulse.data.update

/**
 * Forced-update gate, decided locally from the release row via the client's own
 * dotted-version math.
 *
 * All three version readings have to agree, not just min-vs-current:
 *  - [latestVersion] itself must be parseable;
 *  - [minClientVersion] must be genuinely ahead of [currentVersion] (otherwise
 *    there is nothing forced to update *to*);
 *  - [latestVersion] can't itself be behind [minClientVersion];
 *  - major versions of current and min must match.
 */
object UpdateGate {
    fun required(currentVersion: String?, minClientVersion: String?, latestVersion: String?): Boolean {
        val current = AppVersion.parse(currentVersion) ?: return false
        AppVersion.parse(minClientVersion) ?: return false // min itself unparseable -> not required
        AppVersion.parse(latestVersion) ?: return false // latest unparseable -> nothing to force to

        // All three values parsed above, so these fallbacks never apply. Equal min and current is
        // no block.
        val minGreaterThanCurrent = (AppVersion.compare(minClientVersion, currentVersion) ?: 0) > 0
        if (!minGreaterThanCurrent) return false

        // Latest equal to min counts: min 0.2.0, latest 0.2.0, current 0.1.9 blocks.
        val latestAtLeastMin = (AppVersion.compare(latestVersion, minClientVersion) ?: -1) >= 0
        if (!latestAtLeastMin) return false

        // Current 0.9.0 with min 1.0.0 is never forced.
        return AppVersion.parse(minClientVersion)!!.first() == current.first() // never cross a major boundary
    }
}
