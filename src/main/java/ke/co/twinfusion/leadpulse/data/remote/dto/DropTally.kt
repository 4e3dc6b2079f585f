package ke.co.twinfusion.leadpulse.data.remote.dto

/** Rows dropped while decoding, counted by table path (see [WireDrops]). */
data class DropTally(val byPath: Map<String, Int>) {
    val isEmpty: Boolean get() = byPath.isEmpty()

    /** For example "Lead: 2, User: 1". */
    fun describe(): String = byPath.entries.sortedBy { it.key }.joinToString(", ") { "${it.key}: ${it.value}" }

    operator fun plus(other: DropTally): DropTally =
        DropTally((byPath.keys + other.byPath.keys).associateWith { (byPath[it] ?: 0) + (other.byPath[it] ?: 0) })

    companion object {
        val EMPTY = DropTally(emptyMap())
    }
}
