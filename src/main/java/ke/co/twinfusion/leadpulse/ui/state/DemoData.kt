/*
 * Holds demo fixtures for the field-sales screens, each list or map wrapped in a MutableStateFlow
 * so screens can collect it and code can replace its value. Every timestamp is an offset from one
 * `now` taken when the instance is built, so relative ages such as "5 hours ago" agree with each
 * other. Records point at each other by string id: details, timeline, media, follow-ups, outbox
 * rows and conflicts all name lead ids from `leads`. The counts inside `syncState` change only
 * when `recomputeCounters` runs, so call it after replacing `outbox`, `media` or `conflicts`.
 */
package ke.co.twinfusion.leadpulse.ui.state

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus
import ke.co.twinfusion.leadpulse.domain.model.SyncConflict
import ke.co.twinfusion.leadpulse.domain.model.SyncPhase
import ke.co.twinfusion.leadpulse.domain.model.SyncState

/**
 * Realistic field-sales fixtures so every screen has something to render,
 * including three edge states: a local-only lead, a failed media upload, and a conflict.
 *
 * The data is kept in memory.
 */
class DemoData {
  /**
   * Properties initialise in declaration order, so this must stay above every flow that reads it;
   * a val Long read before its initialiser runs is still 0, which would put all fixture times near
   * the epoch.
   */
  private val now = System.currentTimeMillis()
  /**
   * Offsets are in milliseconds to match `now`, so hours(3) is 10,800,000 and days(2) is
   * 172,800,000.
   */
  private fun hours(n: Long) = TimeUnit.HOURS.toMillis(n)
  private fun days(n: Long) = TimeUnit.DAYS.toMillis(n)

  /**
   * The first number is the id that LeadRow.stageId refers to, and the last runs from 0 to 6 in
   * list order. Leads copy the stage name, type and colour by hand instead of looking them up, so
   * editing a stage here does not change any lead.
   */
  val stages = MutableStateFlow(
    listOf(
      StageOption(1, "New", "new", "open", "#0097a7", 0),
      StageOption(2, "Contacted", "contacted", "open", "#00bcd4", 1),
      StageOption(3, "Qualified", "qualified", "open", "#2e7d32", 2),
      StageOption(4, "Proposal", "proposal", "open", "#3949ab", 3),
      StageOption(5, "Negotiation", "negotiation", "open", "#f9a825", 4),
      StageOption(6, "Won", "won", "won", "#a5d63f", 5),
      StageOption(7, "Lost", "lost", "lost", "#d32f2f", 6),
    ),
  )

  /**
   * The ids 4 and 5 are the values used by LeadRow.assignedTo, and each lead repeats the matching
   * name in assignedName, so the two must be kept in step by hand.
   */
  val assignees = MutableStateFlow(
    listOf(
      UserOption(4, "Cynthia Wanjiru", "field_agent"),
      UserOption(5, "Juma Otieno", "field_agent"),
      UserOption(2, "Peter Kamau", "sales_manager"),
    ),
  )

  /**
   * List order matters because `details` reads index 0. The third row uses a temp_ id and isLocal,
   * and the media and outbox fixtures point at that id. The fifth row is flagged isConflicted and
   * is the record named by the conflict fixture. Some updatedAt values lie in the future relative
   * to `now`, while every nextFollowUpAt lies in the past.
   */
  val leads = MutableStateFlow(
    listOf(
      // 1. A normal, mostly-shallow field lead.
      LeadRow(
        id = "8b17a1c2-demo-0001",
        businessName = "Mama Njeri Grocers",
        ownerName = "Njeri Retail",
        phone = "+254712345678",
        email = "owner@grocers.example",
        stageId = 2, stageName = "Contacted", stageType = "contacted", stageColor = "#00bcd4",
        pipelineTag = "contacted", priority = "high", leadSource = "form_agent",
        tags = listOf("kiosk", "nairobi"), assignedTo = 4, assignedName = "Cynthia Wanjiru",
        value = 145_000.0, currency = "KES",
        location = GeoPoint(-1.2921, 36.8219, accuracyM = 8.5, provider = "gps", addressText = "Kilimani, Nairobi"),
        capturedAt = now - hours(5), updatedAt = now + hours(3),
        nextFollowUpAt = now - days(6), lastActivityAt = now - hours(5),
        dataCompleteness = 4,
      ),
      // 2. An urgent lead at the proposal stage.
      LeadRow(
        id = "8b17a1c2-demo-0002",
        businessName = "Westlands Pharmacy",
        ownerName = "Westlands Health Ltd",
        phone = "+254720111222",
        stageId = 4, stageName = "Proposal", stageType = "proposal", stageColor = "#3949ab",
        pipelineTag = "qualified", priority = "urgent", leadSource = "manual",
        tags = listOf("pharmacy"), assignedTo = 4, assignedName = "Cynthia Wanjiru",
        value = 420_000.0, currency = "KES",
        location = GeoPoint(-1.2655, 36.8030, accuracyM = 42.0, provider = "network", addressText = "Westlands, Nairobi"),
        capturedAt = now - days(1), updatedAt = now - hours(20),
        nextFollowUpAt = now - days(14), lastActivityAt = now - days(1),
        dataCompleteness = 9,
      ),
      // 3. A local-only lead that has not synced yet — temp id.
      LeadRow(
        id = "temp_l_local_1",
        businessName = "Roadside Hardware",
        ownerName = null,
        phone = "+254733999888",
        stageId = 1, stageName = "New", stageType = "new", stageColor = "#0097a7",
        pipelineTag = "new", priority = "normal", leadSource = "form_agent",
        tags = listOf("walk-in"), assignedTo = 4, assignedName = "Cynthia Wanjiru",
        value = null, currency = "KES", location = GeoPoint(-1.3021, 36.7819, accuracyM = 130.0, provider = "network"),
        capturedAt = now - hours(1),
        nextFollowUpAt = now - hours(1), lastActivityAt = now - hours(1),
        dataCompleteness = 1, isLocal = true,
      ),
      // 4. A won lead assigned to another field agent.
      LeadRow(
        id = "8b17a1c2-demo-0004",
        businessName = "Thika Road Motors",
        ownerName = "TRM Auto",
        phone = "+254701222333",
        email = "sales@motors.example",
        stageId = 6, stageName = "Won", stageType = "won", stageColor = "#a5d63f",
        pipelineTag = "won", priority = "normal", leadSource = "import",
        tags = listOf("fleet"), assignedTo = 5, assignedName = "Juma Otieno",
        value = 1_250_000.0, currency = "KES",
        capturedAt = now - days(3),
        nextFollowUpAt = now - days(40), lastActivityAt = now - days(3),
        dataCompleteness = 17,
      ),
      // 5. A lead with a CONFLICT to resolve.
      LeadRow(
        id = "8b17a1c2-demo-0005",
        businessName = "Kibera Salon Supplies",
        ownerName = null,
        phone = "+254799123456",
        stageId = 5, stageName = "Negotiation", stageType = "negotiation", stageColor = "#f9a825",
        pipelineTag = "qualified", priority = "high", leadSource = "whatsapp_inbound",
        tags = listOf("beauty", "referral"), assignedTo = 4, assignedName = "Cynthia Wanjiru",
        value = 88_000.0, currency = "KES",
        location = GeoPoint(-1.3133, 36.7896, accuracyM = 15.0, provider = "gps"),
        capturedAt = now - hours(30), updatedAt = now + days(2),
        nextFollowUpAt = now - days(9), lastActivityAt = now - hours(30),
        dataCompleteness = 6, isLocal = false, isConflicted = true,
      ),
    ),
  )

  /**
   * Only lead 0001 has an entry, so a lookup for any other id returns null from the map. The entry
   * keeps the object that sat at leads.value[0] during construction; replacing `leads.value` later
   * does not change it. It also depends on `leads` being declared above.
   */
  val details = MutableStateFlow<Map<String, LeadDetailUi>>(
    mapOf(
      "8b17a1c2-demo-0001" to LeadDetailUi(
        lead = leads.value[0],
        ownerAddress = "Owner",
        geoAddress = "Argwings Kodhek Rd",
        city = "Nairobi",
        country = "KE",
        publicId = "LP-2026-000121",
        pipelineId = 3,
        pipelineName = "Saify POS — Field Survey",
        customFields = listOf(
          CustomFieldValue("business_type", "Business type", "Retail — grocery"),
          CustomFieldValue("has_pos", "Already using a POS?", "No"),
          CustomFieldValue("monthly_turnover", "Monthly turnover", "KES 300,000"),
          CustomFieldValue("area_name", "Area (manual)", "Kilimani"),
        ),
      ),
    ),
  )

  /**
   * Keyed by lead id, with entries only for lead 0001. They are listed newest first by occurredAt
   * (5 hours, 1 day, 1 day, 2 days, 6 days ago), and the four kind values used are activity,
   * history, message and submission, some with a GeoPoint and some without.
   */
  val timeline = MutableStateFlow<Map<String, List<TimelineEntry>>>(
    mapOf(
      "8b17a1c2-demo-0001" to listOf(
        TimelineEntry(
          id = "t1", kind = "activity", activityType = "visit",
          title = "Site visit", subtitle = "Met the owner, took photos of the counter.",
          outcome = "met", performedByName = "Cynthia Wanjiru",
          attemptNo = 25, occurredAt = now - hours(5),
          location = GeoPoint(-1.2921, 36.8219, accuracyM = 8.5, provider = "gps"),
        ),
        TimelineEntry(
          id = "t2", kind = "activity", activityType = "call",
          title = "Outbound call", subtitle = "Confirmed the appointment.",
          outcome = "connected", performedByName = "Cynthia Wanjiru",
          direction = "outbound", attemptNo = 4, occurredAt = now - days(1),
        ),
        TimelineEntry(
          id = "t3", kind = "history", activityType = "stage_change",
          title = "Stage changed to Contacted",
          performedByName = "Cynthia Wanjiru", occurredAt = now - days(1),
        ),
        TimelineEntry(
          id = "t4", kind = "message", activityType = "whatsapp",
          title = "WhatsApp received", subtitle = "Naomba unitumie bei ya mashine.",
          direction = "inbound", occurredAt = now - days(2),
        ),
        TimelineEntry(
          id = "t5", kind = "submission", activityType = null,
          title = "Form submitted — Saify POS Field Survey",
          performedByName = "Cynthia Wanjiru", occurredAt = now - days(6),
          location = GeoPoint(-1.2921, 36.8219, accuracyM = 11.0, provider = "gps"),
        ),
      ),
    ),
  )

  /**
   * One row is CONFIRMED and one FAILED. `recomputeCounters` treats every state except CONFIRMED
   * as pending, so this list gives pendingMedia = 1. The failed row is attached to the local temp_
   * lead, not to a synced id.
   */
  val media = MutableStateFlow(
    listOf(
      MediaRow(
        id = "m-demo-1", type = "photo", mime = "image/jpeg",
        state = MediaUploadState.CONFIRMED, sizeBytes = 1_842_112,
        capturedAt = now - hours(5),
        location = GeoPoint(-1.2921, 36.8219, accuracyM = 8.5, provider = "gps"),
        attachTargetId = "8b17a1c2-demo-0001",
        attachTargetName = "Mama Njeri Grocers",
      ),
      // A FAILED upload.
      MediaRow(
        id = "m-demo-2", type = "photo", mime = "image/jpeg",
        state = MediaUploadState.FAILED, sizeBytes = 3_201_004,
        capturedAt = now - hours(1),
        errorText = "Upload timed out", attempt = 3,
        attachTargetId = "temp_l_local_1",
        attachTargetName = "Roadside Hardware",
      ),
    ),
  )

  /**
   * Due times are spread around `now`: fu-demo-1 is 3 hours ahead, fu-demo-2 is 20 hours overdue,
   * fu-demo-3 is 2 days ahead, and fu-demo-4 is already done with a completedAt. Rows without
   * status or priority take the LeadRow-independent defaults of FollowUpRow.
   */
  val followUps = MutableStateFlow(
    listOf(
      FollowUpRow(
        id = "fu-demo-1", subject = "Deliver the quotation", type = "visit",
        priority = "high", dueAt = now + hours(3), durationMinutes = 30,
        leadId = "8b17a1c2-demo-0001",
        leadName = "Mama Njeri Grocers", leadPhone = "+254712345678",
        assignedName = "Cynthia Wanjiru",
      ),
      FollowUpRow(
        id = "fu-demo-2", subject = "Chase the signed contract", type = "call",
        priority = "urgent", dueAt = now - hours(20), leadId = "8b17a1c2-demo-0002",
        leadName = "Westlands Pharmacy", leadPhone = "+254720111222",
        assignedName = "Cynthia Wanjiru",
      ),
      FollowUpRow(
        id = "fu-demo-3", subject = "Second demo with the manager", type = "meeting",
        dueAt = now + days(2), leadId = "8b17a1c2-demo-0005",
        leadName = "Kibera Salon Supplies",
        assignedName = "Cynthia Wanjiru",
      ),
      FollowUpRow(
        id = "fu-demo-4", subject = "Confirm installation date", type = "call",
        status = "done", outcome = "connected",
        dueAt = now - days(3), leadId = "8b17a1c2-demo-0004",
        leadName = "Thika Road Motors",
        assignedName = "Juma Otieno",
        completedAt = now - days(3),
      ),
    ),
  )

  /**
   * Both rows are in a status that `recomputeCounters` counts (PENDING and RETRYING), giving
   * pendingOutbox = 2. The RETRYING row carries an attempt count, last error and a nextRetryAt 1
   * hour ahead. The creation mutation's entityId matches the local lead's temp_ id.
   */
  val outbox = MutableStateFlow(
    listOf(
      OutboxRow("m-demo-01", "leads", MutationAction.CREATE, MutationStatus.PENDING,
        entityId = "temp_l_local_1", entityName = "Roadside Hardware", createdAt = now - hours(1)),
      OutboxRow("m-demo-02", "activities", MutationAction.CREATE, MutationStatus.RETRYING,
        entityId = "temp_a_local_1", entityName = "Visit — Roadside Hardware",
        createdAt = now - hours(1), attempt = 2, lastError = "Network unavailable",
        nextRetryAt = now + hours(1)),
    ),
  )

  /**
   * A single conflict on lead 0005 pairs server and client values as strings for each field. The
   * mutationId m-demo-03 is not among the outbox rows, so the outbox and conflict fixtures do not
   * depend on each other.
   */
  val conflicts = MutableStateFlow(
    listOf(
      ConflictRow(
        conflictId = "c-demo-01", mutationId = "m-demo-03", table = "leads",
        recordKey = "8b17a1c2-demo-0005", recordLabel = "Kibera Salon Supplies",
        detectedAtMillis = now - hours(2), kind = "field_conflict",
        fields = listOf(
          SyncConflict("stage_id", serverValue = "Proposal", clientValue = "Negotiation"),
          SyncConflict("value", serverValue = "95000", clientValue = "88000"),
        ),
      ),
    ),
  )

  /**
   * The seeded counts 2, 1 and 1 are typed by hand to equal what `recomputeCounters` derives from
   * the outbox, media and conflict fixtures above. Change a fixture and these numbers go stale
   * until the method is called.
   */
  val syncState = MutableStateFlow(
    SyncState(
      phase = SyncPhase.IDLE,
      lastSuccessAt = now - TimeUnit.MINUTES.toMillis(12),
      lastAttemptAt = now - TimeUnit.MINUTES.toMillis(12),
      pendingOutbox = 2,
      pendingMedia = 1,
      activeConflicts = 1,
      isDemo = true,
    ),
  )

  /**
   * Recompute outbox / media / conflict counts after in-memory mutations.
   */
  fun recomputeCounters() {
    // Reads the current state once and copies it, so phase, timestamps and isDemo carry over
    // unchanged and only the three counts are replaced.
    val s = syncState.value
    syncState.value = s.copy(
      pendingOutbox = outbox.value.count {
        // Any other MutationStatus is left out of the count. For example, removing the PENDING row
        // from the seeded outbox and calling this method gives pendingOutbox = 1.
        it.status == MutationStatus.PENDING || it.status == MutationStatus.RETRYING
      },
      pendingMedia = media.value.count { it.state != MediaUploadState.CONFIRMED },
      activeConflicts = conflicts.value.size,
    )
  }
}
