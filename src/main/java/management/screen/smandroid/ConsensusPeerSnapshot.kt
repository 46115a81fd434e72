package management.screen.smandroid

/** One screen's answer in a finished time-consensus session, as the page reads it. */
data class ConsensusPeerSnapshot(
    val sourceId: String,
    val sourceIp: String,
    val macAddress: String?,
    val reportedTimeMs: Long,
    val localReceiveTimeMs: Long,
    val offsetMs: Long,
    val deltaFromConsensusMs: Long,
    val isSelf: Boolean
)
