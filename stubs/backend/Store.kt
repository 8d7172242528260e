// Replacement of the app's backend for local runs and tests: its in-memory data (no persistence).
// BackendServer guards every access with synchronized(store).
package backend

import java.text.SimpleDateFormat
import java.util.Date

class User(
    val id: String,
    val mobilePhone: String,
    var password: String,
    var name: String,
    /** Password of the user's XMPP account (its user name is the mobile phone). */
    val xmppPassword: String
) {
    var gender = ""
    var rmk = ""
    var address = ""
    var userHead = ""
    var head: ByteArray? = null

    fun toMap(): MutableMap<String, Any?> = linkedMapOf(
        "id" to id, "name" to name, "mobilePhone" to mobilePhone, "userHead" to userHead,
        "gender" to gender, "rmk" to rmk, "address" to address
    )
}

enum class SessionState { ACTIVE, EXPIRED, REPLACED }

class Session(val token: String, val userId: String, val appKey: String) {
    var state = SessionState.ACTIVE
}

/** A point of one of the three kinds: its fields as the app sends them, and its images (fields only). */
class Point(val type: String, val fields: MutableMap<String, Any?>) {
    val files = mutableListOf<MutableMap<String, Any?>>()
    val id: String
        get() = fields["id"] as String
    val owner: String
        get() = fields["crUID"] as String

    fun toMap(): MutableMap<String, Any?> {
        val map = LinkedHashMap(fields)
        map["files"] = files.map { LinkedHashMap(it) }
        return map
    }
}

/** A recorded track: its RecodeTrackList fields and its points (RecodeTrack maps, kept as sent). */
class Track(val fields: MutableMap<String, Any?>, val points: List<Any?>) {
    val id: String
        get() = fields["id"] as String
    val owner: String
        get() = fields["crUID"] as String

    fun toMap(withPoints: Boolean): MutableMap<String, Any?> {
        val map = LinkedHashMap(fields)
        if (withPoints) map["recodeTracks"] = points
        return map
    }
}

/** A share of a point (PointShare fields) or of a track (RecodeTrackListShare fields); shareType tells which. */
class Share(val fields: MutableMap<String, Any?>) {
    val id: String
        get() = fields["id"] as String
    val kind: String
        get() = fields["shareType"] as String
    val fromUID: String
        get() = fields["crUID"] as String
    val toUID: String
        get() = fields["toUID"] as String
    val targetID: String
        get() = (fields["pointID"] ?: fields["recodeTrackID"]) as String

    /** Not past its end date (no end date: never ends). */
    fun isLive(): Boolean {
        val end = Dates.parse(fields["endDate"] as String?) ?: return true
        return end.after(Date())
    }

    fun isUnread(): Boolean = fields["isRead"] == "0"
}

class Order(val id: String, val userId: String, val productID: String, val crDate: String) {
    var paid = false
}

class SmsCode(val code: String, val expires: Long)

class Store {
    val users = LinkedHashMap<String, User>()
    val sessions = LinkedHashMap<String, Session>()
    val points = LinkedHashMap<String, Point>()
    /** Image bytes by "storeGroup/storeAddr". */
    val images = HashMap<String, ByteArray>()
    val tracks = LinkedHashMap<String, Track>()
    val shares = LinkedHashMap<String, Share>()
    val orders = LinkedHashMap<String, Order>()
    val smsCodes = HashMap<String, SmsCode>()
    /** One-time tickets from checkSSMForForgetPWD, by mobile phone. */
    val resetTickets = HashMap<String, String>()
    val suggestions = mutableListOf<Map<String, Any?>>()

    fun userByPhone(mobilePhone: String): User? = users.values.firstOrNull { it.mobilePhone == mobilePhone }
}

/** Dates as the app writes them: "yyyy-MM-dd HH:mm:ss". */
object Dates {
    private const val FORMAT = "yyyy-MM-dd HH:mm:ss"

    fun format(date: Date): String = SimpleDateFormat(FORMAT).format(date)

    fun now(): String = format(Date())

    fun daysFromNow(days: Int): String = format(Date(System.currentTimeMillis() + days * 86_400_000L))

    /** "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" (the end of that day); null when empty or unreadable. */
    fun parse(s: String?): Date? {
        if (s.isNullOrBlank()) return null
        val text = s.trim().replace('.', '-')
        return try {
            if (text.contains(':')) SimpleDateFormat(FORMAT).parse(text)
            else SimpleDateFormat(FORMAT).parse("$text 23:59:59")
        } catch (e: Exception) {
            null
        }
    }
}
