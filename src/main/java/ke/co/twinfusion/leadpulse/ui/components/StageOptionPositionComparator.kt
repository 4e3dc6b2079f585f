/*
 * Orders stage options by their position, smallest first, using compareValues.
 */
package ke.co.twinfusion.leadpulse.ui.components

import ke.co.twinfusion.leadpulse.ui.state.StageOption

internal class StageOptionPositionComparator : Comparator<StageOption> {
    override fun compare(left: StageOption, right: StageOption): Int =
        compareValues(left.position, right.position)
}
