/*
 * Lists four detail tabs, each holding its display label, in declaration order.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

private enum class DetailTab(val label: String) {
    Overview("Overview"),
    Timeline("Timeline"),
    /**
     * Label differs from the constant name, so display text must come from label.
     */
    FollowUps("Follow-ups"),
    Media("Media"),
}
