package management.screen.smandroid

/** One switchable Kasa relay: a whole plug (childId null) or one outlet of a power strip. */
data class KasaSwitch(
    val name: String,
    val host: String,
    val childId: String?,
    val isOn: Boolean
)
