/*
 * Renders the profile screen's session card as a lazy-list item, drawn from a Compose State that
 * holds a SessionSnapshot. Reading that state inside invoke ties the card to it, so a new snapshot
 * redraws the whole card. A header row shows the avatar beside the user's name, email and
 * humanised role. Label/value rows follow for the tenant, locale, device and permission fields.
 * Nothing here changes the session; it only reads the current snapshot.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.InfoRow
import ke.co.twinfusion.leadpulse.ui.components.InitialsAvatar
import ke.co.twinfusion.leadpulse.ui.components.Pill
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.SessionSnapshot
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/**
 * Session section card: avatar, identity, role pill, and the identity
 * metadata rows (tenant / plan / timezone / currency / device / permissions).
 */
internal class ProfileSessionItem(
    private val sessionSnapshot: State<SessionSnapshot>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading through the `by` delegate inside the composable subscribes it to the State, so
        // publishing a new snapshot recomposes this card.
        val snapshot by sessionSnapshot
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // orEmpty hands the avatar a non-null string even when there is no user or the
                // user has no name.
                InitialsAvatar(name = snapshot.user?.name.orEmpty(), size = 52.dp)
                Spacer(Modifier.width(Spacing.medium))
                // weight(1f) gives the text column only the width left after the 52dp avatar and
                // spacer, so long names and emails ellipsize on one line instead of stretching the
                // row.
                Column(Modifier.weight(1f)) {
                    // Shows "Signed in" when either the user or its name is null.
                    Text(
                        snapshot.user?.name ?: "Signed in",
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        snapshot.user?.email.orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(6.dp))
                    Pill(Fmt.humanise(snapshot.role), color = BrandColors.teal, filled = false)
                }
            }
            Spacer(Modifier.height(Spacing.small))
            InfoRow("Tenant", snapshot.tenant?.name)
            // The plan is humanised only when both tenant and plan are non-null; otherwise InfoRow
            // receives null.
            InfoRow("Plan", snapshot.tenant?.plan?.let { Fmt.humanise(it) })
            InfoRow("Timezone", snapshot.timezone)
            InfoRow("Currency", snapshot.currency)
            InfoRow("Device id", snapshot.deviceId)
            // The row is left out for an empty list; otherwise only the count is shown, e.g. three
            // permissions give "3 granted".
            if (snapshot.permissions.isNotEmpty()) {
                InfoRow("Permissions", "${snapshot.permissions.size} granted")
            }
        }
    }
}
