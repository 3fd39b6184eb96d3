package app.repo

import java.io.Serializable
import java.util.UUID

/**
 * A cushion: the user's own or one joined through an invite. Stored with the user and synced.
 */
data class MyMiDevice(
    var id: Int? = null,
    var name: String? = null,
    var sex: Char? = null,
    var address: String?,
    var battery: Int? = null,
    var firmware: String? = null,
    var babyPresence: Boolean = false,
    var connected: Boolean = false,
    var imageURI: String? = null,
    var lat: Double? = null,
    var lng: Double? = null,
    var dateTime: Long? = null,
    var locality: String? = null,
    var associatedPeople: ArrayList<Invite> = arrayListOf(),
    var guest: Boolean = false
) : BaseModel(), Serializable {

    companion object {
        // The cushion's own handshake and notify services are settings of its firmware: these are
        // fixed values chosen for this build, not taken from a device.
        @JvmField
        val HANDSHAKE_SERVICE_UUID: UUID = UUID.fromString("4d794d69-0000-1000-8000-000000000100")
        /**
         * The GATT tests read the written handshake back from this characteristic.
         */
        @JvmField
        val HANDSHAKE_CHAR_UUID: UUID = UUID.fromString("4d794d69-0000-1000-8000-000000000101")
        @JvmField
        val NOTIFY_SERVICE_UUID: UUID = UUID.fromString("4d794d69-0000-1000-8000-000000000200")
        /**
         * Its notifications carry one byte: the top bit is presence, the low seven bits the
         * battery; e.g. 0x85 is present with 5.
         */
        @JvmField
        val NOTIFY_CHAR_UUID: UUID = UUID.fromString("4d794d69-0000-1000-8000-000000000201")

        // Standard client characteristic configuration descriptor (0x2902)
        @JvmField
        val NOTIFY_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // Standard firmware revision string (0x2A26)
        @JvmField
        val FIRMWARE_CHAR_UUID: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
    }
}
