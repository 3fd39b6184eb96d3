package app.repo

/**
 * The stored and synced user: settings, own devices and the devices joined through invites.
 */
data class LanguageSettings(
    var id: String?,
    var email: String?,
    var lang: String?,
    var newsletter: Boolean,
    var devices: ArrayList<MyMiDevice>,
    var associated_devices: ArrayList<MyMiDevice>,
    var note: String?,
    var android_token: String?
)
