// Replacement of the app's backend for local runs and tests: an in-memory server on the loopback that answers
// every Api.kt call the app makes (base "<server>/data/"), the images ("/img/"), the user head images and the
// map tiles ("/mapServer/", "/gmap/").
package backend

import com.alrilin.fishing_map_kotlin.utils.AESUtils
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A refused call: the reply carries this code and message. */
class Fail(val code: String, message: String) : Exception(message)

class BackendServer(port: Int = 0) {

    companion object {
        // Codes as in the app's utils/ResultCode.kt.
        private const val SUCCESS = "200"
        private const val DATA_EXISTS = "202"
        private const val NON_PERMISSION = "203"
        private const val DATA_NOT_EXISTS = "209"
        private const val FAILURE = "400"
        private const val NO_LOGIN = "401"

        private const val POINT = "point"
        private const val RECODE_TRACK = "recodeTrack"
        private val POINT_TYPES = setOf("fishingPoint", "fishingPointInfo", "mapMarker")

        /** Daily track limits "normal,vip" (maxRecodeCount). */
        private const val MAX_RECODE_COUNT = "5,20"
        private const val TRACK_SHARE_DAYS = 30
        private const val SMS_CODE_MINUTES = 10
        private const val IMAGE_GROUP = "group1"
        private const val THUMB = "_thum"
        private const val ABOUT = "钓点地图：记录钓点、渔获和地图标记，记录轨迹并分享给钓友。"

        /** Point fields the server sets itself, never taken from a save. */
        private val POINT_CONTROL = setOf(
            "id", "__status", "files", "type", "isLocal", "isUpload", "crUID", "crUN", "crDate",
            "province", "city", "county", "detailAddr"
        )
        private val IMAGE_CONTROL = setOf(
            "id", "__status", "fileName", "binaryFile", "binaryThumbFile", "isAddImage", "isUpload",
            "storeGroup", "storeAddr", "thumb", "mid"
        )

        /** The server started last; tests reach the running server through it. */
        lateinit var instance: BackendServer
            private set

        fun start(port: Int = 0): BackendServer = BackendServer(port).also { it.start() }

        fun expireTokens(mobilePhone: String) = instance.expireTokens(mobilePhone)

        /** Starts the server on the port given (default 8080) and prints its base URL (G.G_SERVER). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
            println(server.baseUrl)
        }
    }

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "backend").apply { isDaemon = true }
    }
    private val store = Store()
    private val gson = Gson()
    private val random = SecureRandom()
    /** Notices raised while handling a call; sent once the store lock is released. */
    private val outbox = mutableListOf<() -> Unit>()

    /** The XMPP side; does nothing until set. */
    @Volatile
    var notices: Notices = object : Notices {}

    val port: Int
        get() = http.address.port
    val baseUrl: String
        get() = "http://127.0.0.1:$port"

    init {
        http.executor = executor
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { send(exchange, 500, "text/plain", (e.message ?: "error").toByteArray(UTF_8)) }
            } finally {
                exchange.close()
            }
        }
    }

    fun start() {
        http.start()
        instance = this
    }

    /** Marks the user's live tokens expired, as a session timeout does: they then answer NO_LOGIN. */
    fun expireTokens(mobilePhone: String) = synchronized(store) {
        val user = store.userByPhone(mobilePhone) ?: return@synchronized
        store.sessions.values
            .filter { it.userId == user.id && it.state == SessionState.ACTIVE }
            .forEach { it.state = SessionState.EXPIRED }
    }

    /** Marks an order paid (what the payment provider would report). It grants nothing. */
    fun setPaid(orderId: String) = synchronized(store) {
        store.orders[orderId]?.paid = true
    }

    // ---------------------------------------------------------------- dispatch

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        when {
            path.startsWith("/data/user/userSettings/get/") -> headImage(exchange, path.substringAfterLast('/'))
            path.startsWith("/data/") -> api(exchange, path.removePrefix("/data/"))
            path.startsWith("/img/") -> image(exchange, path.removePrefix("/img/"))
            path.startsWith("/mapServer/") || path.startsWith("/gmap/") -> tile(exchange)
            else -> send(exchange, 404, "text/plain", "not found".toByteArray(UTF_8))
        }
    }

    private fun api(exchange: HttpExchange, path: String) {
        val req = Requests.read(exchange)
        val pending: List<() -> Unit>
        val reply: Map<String, Any?>? = synchronized(store) {
            val r = try {
                route(req, path)
            } catch (f: Fail) {
                reply(f.code, f.message ?: "")
            }
            pending = outbox.toList()
            outbox.clear()
            r
        }
        pending.forEach { runCatching(it).onFailure { e -> e.printStackTrace() } }
        if (reply == null) {
            send(exchange, 404, "text/plain", "not found".toByteArray(UTF_8))
        } else {
            send(exchange, 200, "application/json;charset=UTF-8", gson.toJson(reply).toByteArray(UTF_8))
        }
    }

    private fun route(req: Request, path: String): Map<String, Any?>? = when (path) {
        "user/about" -> ok(ABOUT)
        "user/login" -> login(req)
        "user/logOut" -> logOut(req)
        "user/register/register" -> register(req)
        "user/register/changePassword" -> changePassword(req)
        "user/ssm/sendSSMForForgetPWD" -> sendSms(req)
        "user/ssm/checkSSMForForgetPWD" -> checkSms(req)
        "user/ssm/changedPWDForSSM" -> resetPassword(req)
        "user/userSettings/uploadUserHead" -> uploadHead(req)
        "user/userSettings/updateUserInfo" -> updateUserInfo(req)
        "user/suggestion" -> suggestion(req)
        "user/vip/isExists" -> { auth(req); throw Fail(FAILURE, "未开通VIP授权，不能使用该地图") }
        "user/vip/setCode" -> setCode(req)
        "user/iospay/purchase" -> purchase(req)
        "user/iospay/verify" -> verifyPay(req)
        "message/openfire/getUser" -> openfireUser(req)
        "pointInfo/geoWeather" -> { auth(req); val (lon, lat) = coordinates(req); ok(data = listOf(Weather.at(lon, lat))) }
        "pointInfo/ditu/getPointGeo" -> { auth(req); val (lon, lat) = coordinates(req); ok(data = listOf(Geo.place(lon, lat))) }
        "pointInfo/myPoints" -> myPoints(req)
        "pointInfo/myDataCount" -> myDataCount(req)
        "pointInfo/getPoint" -> getPoint(req)
        "pointInfo/pointShare/share" -> sharePoints(req)
        "pointInfo/pointShare/setShareIsRead" -> setRead(req, POINT)
        "pointInfo/pointShare/toUserDel" -> deleteShareToMe(req)
        "pointInfo/pointShare/logPageList" -> shareLog(req, POINT)
        "pointInfo/pointShare/delete" -> deleteShareLog(req, POINT)
        "pointInfo/recodeTrackShare/share" -> shareTracks(req)
        "pointInfo/recodeTrackShare/setShareIsRead" -> setRead(req, RECODE_TRACK)
        "pointInfo/recodeTrackShare/logPageList" -> shareLog(req, RECODE_TRACK)
        "pointInfo/recodeTrackShare/delete" -> deleteShareLog(req, RECODE_TRACK)
        "pointInfo/recodeTrackShare/getShareRecodeTracks" -> sharedTracks(req)
        "pointInfo/share/getShareNoIsReadCount" -> unreadCount(req)
        "pointInfo/share/getToUserShareData" -> sharesToMe(req)
        "pointInfo/recodeTrack/upload" -> uploadTrack(req)
        "pointInfo/recodeTrack/getIDList" -> trackIds(req)
        "pointInfo/recodeTrack/getList" -> trackList(req)
        "pointInfo/recodeTrack/delete" -> deleteTrack(req)
        "pointInfo/recodeTrack/maxRecodeCount" -> { auth(req); ok(MAX_RECODE_COUNT) }
        else -> {
            val type = path.removePrefix("pointInfo/")
            if (path.startsWith("pointInfo/") && type in POINT_TYPES) pointAct(req, type) else null
        }
    }

    private fun pointAct(req: Request, type: String): Map<String, Any?>? = when (req.query["act"]) {
        "save" -> savePoint(req, type)
        "get" -> pointGet(req)
        "delete" -> deletePoint(req)
        "pageList" -> pointPage(req, type)
        "getInfoListForGeo" -> pointsNear(req, type)
        else -> null
    }

    // ---------------------------------------------------------------- replies and request values

    private fun reply(
        code: String, msg: String, data: List<Any?>? = null, id: String? = null, page: Map<String, Any?>? = null
    ): MutableMap<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        map["code"] = code
        map["msg"] = msg
        if (id != null) map["id"] = id
        if (data != null) map["data"] = data
        if (page != null) map["page"] = page
        return map
    }

    private fun ok(msg: String = "", data: List<Any?>? = null, id: String? = null, page: Map<String, Any?>? = null) =
        reply(SUCCESS, msg, data, id, page)

    private fun later(notice: () -> Unit) {
        outbox.add(notice)
    }

    private fun newId(): String = UUID.randomUUID().toString()

    private fun str(v: Any?): String = when (v) {
        null -> ""
        is Double -> if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    private fun num(v: Any?): Int? = when (v) {
        is Number -> v.toInt()
        else -> v?.toString()?.toDoubleOrNull()?.toInt()
    }

    @Suppress("UNCHECKED_CAST")
    private fun json(s: String?): Map<String, Any?> {
        if (s.isNullOrBlank()) return emptyMap()
        return try {
            (gson.fromJson(s, Map::class.java) as? Map<String, Any?>) ?: emptyMap()
        } catch (e: Exception) {
            throw Fail(FAILURE, "参数格式错误")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun jsonList(s: String?): List<Any?> {
        if (s.isNullOrBlank()) return emptyList()
        return try {
            (gson.fromJson(s, List::class.java) as? List<Any?>) ?: emptyList()
        } catch (e: Exception) {
            throw Fail(FAILURE, "参数格式错误")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun asMap(v: Any?): Map<String, Any?> = (v as? Map<String, Any?>) ?: emptyMap()

    /** The "data" field's JSON with its "boData" entries laid over the top-level ones. */
    private fun args(req: Request): Map<String, Any?> {
        val data = json(req.field("data"))
        return data + asMap(data["boData"])
    }

    /** The "data" field decrypted with the app's AESUtils, as SR.getAllParm(m, true) sends it. */
    private fun aes(req: Request): Map<String, Any?> {
        val raw = req.field("data") ?: throw Fail(FAILURE, "参数错误")
        val text = try {
            AESUtils.decrypt(raw)
        } catch (e: Exception) {
            throw Fail(FAILURE, "参数错误")
        }
        return json(text)
    }

    private fun phoneOf(v: Any?): String = str(v).replace("-", "").replace(" ", "")

    private fun coordinates(req: Request): Pair<Double, Double> {
        val a = args(req)
        val lon = str(a["longitude"]).toDoubleOrNull()
        val lat = str(a["latitude"]).toDoubleOrNull()
        if (lon == null || lat == null) throw Fail(FAILURE, "缺少经纬度")
        return lon to lat
    }

    /** Page of a list: the request's Page JSON gives pageNo/pageSize. */
    private fun <T> paged(all: List<T>, page: Map<String, Any?>?): Pair<List<T>, Map<String, Any?>> {
        val pageNo = maxOf(1, num(page?.get("pageNo")) ?: 1)
        val size = (num(page?.get("pageSize")) ?: 10).let { if (it <= 0) 10 else it }
        val rows = if (page == null) all else all.drop((pageNo - 1) * size).take(size)
        val info = linkedMapOf<String, Any?>(
            "rowCount" to all.size, "pageNo" to pageNo, "pageSize" to size,
            "mPageNo" to pageNo, "mPageSize" to size, "pageStart" to (pageNo - 1) * size,
            "pagerCount" to (all.size + size - 1) / size
        )
        return rows to info
    }

    private fun distance(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }

    // ---------------------------------------------------------------- users and sessions

    private fun auth(req: Request): User {
        val session = req.token?.let { store.sessions[it] } ?: throw Fail(NO_LOGIN, "用户未登录")
        when (session.state) {
            SessionState.EXPIRED -> throw Fail(NO_LOGIN, "登录已过期，请重新登录")
            SessionState.REPLACED -> throw Fail(NON_PERMISSION, "您的账号已在其他设备登录")
            SessionState.ACTIVE -> {}
        }
        return store.users[session.userId] ?: throw Fail(NO_LOGIN, "用户未登录")
    }

    private fun login(req: Request): Map<String, Any?> {
        val m = aes(req)
        val user = store.userByPhone(phoneOf(m["mobilePhone"])) ?: throw Fail(FAILURE, "用户不存在")
        if (user.password != str(m["password"])) throw Fail(FAILURE, "密码错误")
        val appKey = str(m["AppIDKey"])
        var replaced = false
        for (s in store.sessions.values.filter { it.userId == user.id }) {
            if (s.appKey == appKey) {
                store.sessions.remove(s.token)
            } else if (s.state == SessionState.ACTIVE) {
                s.state = SessionState.REPLACED
                replaced = true
            }
        }
        val token = newId()
        store.sessions[token] = Session(token, user.id, appKey)
        if (replaced) {
            later {
                notices.notify(
                    user.mobilePhone, "loginChangedDevice", "账号在其他设备登录",
                    "您的账号已在设备 ${str(m["deviceName"])} 登录"
                )
            }
        }
        return ok("登录成功", data = listOf(user.toMap()), id = token).also { it["tokenKey"] = token }
    }

    private fun logOut(req: Request): Map<String, Any?> {
        req.token?.let { store.sessions.remove(it) }
        return ok("已退出登录")
    }

    private fun register(req: Request): Map<String, Any?> {
        val m = aes(req)
        val phone = phoneOf(m["mobilePhone"])
        val password = str(m["password"])
        if (phone.isEmpty() || password.isEmpty()) throw Fail(FAILURE, "手机号和密码不允许为空")
        if (store.userByPhone(phone) != null) throw Fail(DATA_EXISTS, "该手机号已注册")
        val user = User(newId(), phone, password, str(m["name"]).ifEmpty { phone }, newId().replace("-", ""))
        store.users[user.id] = user
        later { notices.accountCreated(user.mobilePhone, user.xmppPassword) }
        return ok("注册成功")
    }

    private fun changePassword(req: Request): Map<String, Any?> {
        val user = auth(req)
        val m = aes(req)
        if (user.password != str(m["password"])) throw Fail(FAILURE, "原密码错误")
        val newPassword = str(m["password1"])
        if (newPassword.isEmpty()) throw Fail(FAILURE, "新密码不允许为空")
        user.password = newPassword
        return ok("密码修改成功")
    }

    private fun sendSms(req: Request): Map<String, Any?> {
        val phone = phoneOf(aes(req)["mobilePhone"])
        store.userByPhone(phone) ?: throw Fail(FAILURE, "该手机号未注册")
        val code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000))
        store.smsCodes[phone] = SmsCode(code, System.currentTimeMillis() + SMS_CODE_MINUTES * 60_000L)
        Sms.send(phone, code)
        return ok("验证码已发送")
    }

    private fun checkSms(req: Request): Map<String, Any?> {
        val m = aes(req)
        val phone = phoneOf(m["mobilePhone"])
        val sent = store.smsCodes[phone]
        if (sent == null || sent.code != str(m["code"]).trim()) throw Fail(FAILURE, "验证码错误")
        store.smsCodes.remove(phone)
        if (sent.expires < System.currentTimeMillis()) throw Fail(FAILURE, "验证码已过期，请重新获取")
        val ticket = newId()
        store.resetTickets[phone] = ticket
        return ok(ticket)
    }

    private fun resetPassword(req: Request): Map<String, Any?> {
        val m = aes(req)
        val phone = phoneOf(m["mobilePhone"])
        val ticket = store.resetTickets[phone]
        if (ticket == null || ticket != str(m["code"])) throw Fail(FAILURE, "验证码错误或已失效")
        val password = str(m["password"])
        if (password.isEmpty()) throw Fail(FAILURE, "密码不允许为空")
        val user = store.userByPhone(phone) ?: throw Fail(FAILURE, "该手机号未注册")
        store.resetTickets.remove(phone)
        user.password = password
        return ok("密码设置成功")
    }

    private fun uploadHead(req: Request): Map<String, Any?> {
        val user = auth(req)
        val file = req.part("file")?.takeIf { it.bytes.isNotEmpty() } ?: throw Fail(FAILURE, "缺少图片")
        user.head = file.bytes
        user.userHead = "$baseUrl/data/user/userSettings/get/${user.id}?v=${newId()}"
        return ok("上传成功", data = listOf(linkedMapOf("id" to user.id, "fullPath" to user.userHead)))
    }

    private fun updateUserInfo(req: Request): Map<String, Any?> {
        val user = auth(req)
        val a = args(req)
        val name = str(a["name"])
        if (name.isEmpty()) throw Fail(FAILURE, "用户名不允许为空")
        user.name = name
        user.address = str(a["address"])
        user.rmk = str(a["rmk"])
        user.gender = str(a["gender"])
        return ok("更新成功", data = listOf(user.toMap()))
    }

    private fun suggestion(req: Request): Map<String, Any?> {
        val user = auth(req)
        val rmk = req.field("rmk") ?: ""
        if (rmk.isBlank()) throw Fail(FAILURE, "请填写意见内容")
        store.suggestions.add(linkedMapOf("crUID" to user.id, "rmk" to rmk, "contact" to (req.field("contact") ?: ""), "crDate" to Dates.now()))
        return ok("感谢您的反馈")
    }

    private fun openfireUser(req: Request): Map<String, Any?> {
        val user = auth(req)
        return ok(data = listOf(linkedMapOf("userName" to user.mobilePhone, "password" to user.xmppPassword)))
    }

    // ---------------------------------------------------------------- licence and billing stand-in

    /** The VIP code is a licence check this replacement cannot pass: every code is refused. */
    private fun setCode(req: Request): Map<String, Any?> {
        auth(req)
        aes(req)
        throw Fail(FAILURE, "授权码无效")
    }

    /** Billing stand-in: creates an unpaid order and answers its id. */
    private fun purchase(req: Request): Map<String, Any?> {
        val user = auth(req)
        val order = Order(newId(), user.id, req.field("productID") ?: "", Dates.now())
        store.orders[order.id] = order
        return ok("订单已创建", data = listOf(orderMap(order)), id = order.id)
    }

    /** Billing stand-in: an order is paid only once setPaid marked it; paying grants no VIP. */
    private fun verifyPay(req: Request): Map<String, Any?> {
        val user = auth(req)
        val id = req.field("id") ?: ""
        val order = store.orders[id]?.takeIf { it.userId == user.id } ?: throw Fail(DATA_NOT_EXISTS, "订单不存在")
        if (!order.paid) throw Fail(FAILURE, "订单未支付")
        return ok("支付成功", data = listOf(orderMap(order)), id = order.id)
    }

    private fun orderMap(order: Order) = linkedMapOf<String, Any?>(
        "id" to order.id, "productID" to order.productID, "paid" to if (order.paid) "1" else "0", "crDate" to order.crDate
    )

    // ---------------------------------------------------------------- points

    /** The point with this id that the user may read: their own, or one shared to them (by share or point id). */
    private fun visiblePoint(user: User, id: String): Pair<Point, Share?>? {
        store.points[id]?.let { if (it.owner == user.id) return it to null }
        val share = store.shares[id]?.takeIf { it.kind == POINT && it.toUID == user.id && it.isLive() }
            ?: store.shares.values.firstOrNull { it.kind == POINT && it.toUID == user.id && it.isLive() && it.targetID == id }
            ?: return null
        val point = store.points[share.targetID] ?: return null
        return point to share
    }

    private fun pointReply(point: Point, share: Share?): MutableMap<String, Any?> {
        val map = point.toMap()
        if (share != null) map["share"] = share.id
        return map
    }

    /** A point as a map marker: no files or bDate (the map reads its attributes as strings). */
    private fun mapEntry(point: Point): MutableMap<String, Any?> {
        val map = LinkedHashMap(point.fields)
        map.remove("bDate")
        return map
    }

    private fun getPoint(req: Request): Map<String, Any?> {
        val user = auth(req)
        val (point, share) = visiblePoint(user, req.field("id") ?: "") ?: throw Fail(DATA_NOT_EXISTS, "数据不存在")
        return ok(data = listOf(pointReply(point, share)))
    }

    private fun pointGet(req: Request): Map<String, Any?> {
        val user = auth(req)
        val (point, share) = visiblePoint(user, str(args(req)["id"])) ?: throw Fail(DATA_NOT_EXISTS, "数据不存在")
        return ok(data = listOf(pointReply(point, share)))
    }

    private fun savePoint(req: Request, type: String): Map<String, Any?> {
        val user = auth(req)
        val bo = asMap(json(req.field("data"))["boData"])
        val id = str(bo["id"]).ifEmpty { throw Fail(FAILURE, "缺少数据") }
        val existing = store.points[id]
        val point: Point
        val adding = str(bo["__status"]) == "add"
        if (adding) {
            if (existing != null) {
                if (existing.owner != user.id) throw Fail(FAILURE, "数据已存在")
                return reply(DATA_EXISTS, "数据已存在", data = listOf(existing.toMap()))
            }
            point = Point(type, linkedMapOf("id" to id, "crUID" to user.id, "crUN" to user.name,
                "crDate" to str(bo["crDate"]).ifEmpty { Dates.now() }))
            store.points[id] = point
        } else {
            point = existing ?: throw Fail(DATA_NOT_EXISTS, "数据不存在")
            if (point.owner != user.id) throw Fail(FAILURE, "无权限修改该数据")
        }
        for ((k, v) in bo) if (k !in POINT_CONTROL) point.fields[k] = v
        point.fields["type"] = type
        val lon = str(point.fields["longitude"]).toDoubleOrNull()
        val lat = str(point.fields["latitude"]).toDoubleOrNull()
        if (lon != null && lat != null) {
            val place = Geo.place(lon, lat)
            for (k in listOf("province", "city", "county", "detailAddr")) point.fields[k] = place[k]
        }
        for (f in (bo["files"] as? List<*>) ?: emptyList<Any?>()) saveImage(point, asMap(f), req)
        if (!adding) {
            for (s in store.shares.values.filter { it.kind == POINT && it.targetID == id && it.isLive() }) {
                val to = store.users[s.toUID] ?: continue
                later { notices.notify(to.mobilePhone, "sharePointChanged", "分享已更新", "${user.name}更新了${str(point.fields["name"])}") }
            }
        }
        return ok("保存成功", data = listOf(point.toMap()))
    }

    /** One entry of a save's "files": delete, update its fields, or add it with the part named by its fileName. */
    private fun saveImage(point: Point, f: Map<String, Any?>, req: Request) {
        val id = str(f["id"]).ifEmpty { newId() }
        val existing = point.files.firstOrNull { it["id"] == id }
        if (str(f["__status"]) == "delete") {
            if (existing != null) {
                point.files.remove(existing)
                store.images.remove("${existing["storeGroup"]}/${existing["storeAddr"]}")
            }
            return
        }
        val fileName = str(f["fileName"])
        val part = if (fileName.isEmpty()) null
            else req.parts.firstOrNull { it.filename != null && it.name == fileName && it.bytes.isNotEmpty() }
        val image = existing ?: (if (part == null) return else linkedMapOf<String, Any?>("id" to id))
        for ((k, v) in f) if (k !in IMAGE_CONTROL) image[k] = v
        if (part != null) {
            existing?.let { store.images.remove("${it["storeGroup"]}/${it["storeAddr"]}") }
            val ext = part.filename!!.substringAfterLast('.', "").let { if (it.isEmpty()) ".jpg" else ".$it" }
            val addr = newId().replace("-", "") + ext
            store.images["$IMAGE_GROUP/$addr"] = part.bytes
            image["storeGroup"] = IMAGE_GROUP
            image["storeAddr"] = addr
            image["thumb"] = THUMB
        }
        image["mid"] = point.id
        val lon = str(image["longitude"]).toDoubleOrNull()
        val lat = str(image["latitude"]).toDoubleOrNull()
        val place = if (lon != null && lat != null) Geo.place(lon, lat) else point.fields
        for (k in listOf("province", "city", "county", "detailAddr")) image[k] = place[k]
        if (existing == null) point.files.add(image)
    }

    private fun deletePoint(req: Request): Map<String, Any?> {
        val user = auth(req)
        val id = str(args(req)["id"])
        val point = store.points[id] ?: throw Fail(DATA_NOT_EXISTS, "数据不存在")
        if (point.owner != user.id) throw Fail(FAILURE, "无权限删除该数据")
        store.points.remove(id)
        point.files.forEach { store.images.remove("${it["storeGroup"]}/${it["storeAddr"]}") }
        for (s in store.shares.values.filter { it.kind == POINT && it.targetID == id }) {
            store.shares.remove(s.id)
            val to = store.users[s.toUID] ?: continue
            later { notices.notify(to.mobilePhone, "sharePointChanged", "分享已删除", "${user.name}删除了${str(point.fields["name"])}") }
        }
        return ok("删除成功")
    }

    /** pageList: {"act":"pageList","page":{...},"boData":{"order":"crDate desc","condition":[{"key","val"}]}}. */
    private fun pointPage(req: Request, type: String): Map<String, Any?> {
        val user = auth(req)
        val data = json(req.field("data"))
        val bo = asMap(data["boData"])
        var owner = user.id
        val conditions = mutableListOf<Pair<String, String>>()
        for (c in (bo["condition"] as? List<*>) ?: emptyList<Any?>()) {
            val key = str(asMap(c)["key"])
            var value = str(asMap(c)["val"])
            if (key == "pointID") {
                // The records of a fishing point shared to the user are its owner's.
                visiblePoint(user, value)?.let { (p, _) -> value = p.id; owner = p.owner }
            }
            conditions.add(key to value)
        }
        val order = str(bo["order"]).ifEmpty { "crDate desc" }.split(' ').filter { it.isNotEmpty() }
        val field = order.first()
        val list = store.points.values
            .filter { p -> p.type == type && p.owner == owner && conditions.all { (k, v) -> str(p.fields[k]) == v } }
            .sortedBy { str(it.fields[field]) }
            .let { if (order.getOrNull(1).equals("asc", ignoreCase = true)) it else it.reversed() }
        val (rows, page) = paged(list, (data["page"] as? Map<*, *>)?.let { asMap(it) })
        return ok(data = rows.map { it.toMap() }, page = page)
    }

    /** The user's points of this type nearest first: [{id, name, distance, crDate}]. */
    private fun pointsNear(req: Request, type: String): Map<String, Any?> {
        val user = auth(req)
        val (lon, lat) = coordinates(req)
        val near = store.points.values
            .filter { it.type == type && it.owner == user.id }
            .mapNotNull { p ->
                val pLon = str(p.fields["longitude"]).toDoubleOrNull() ?: return@mapNotNull null
                val pLat = str(p.fields["latitude"]).toDoubleOrNull() ?: return@mapNotNull null
                p to distance(lon, lat, pLon, pLat)
            }
            .sortedBy { it.second }
            .map { (p, d) ->
                linkedMapOf<String, Any?>(
                    "id" to p.id, "name" to str(p.fields["name"]),
                    "distance" to if (d < 1000) "${d.toInt()}米" else String.format(Locale.ROOT, "%.2f公里", d / 1000),
                    "crDate" to str(p.fields["crDate"])
                )
            }
        return ok(data = near)
    }

    /** The user's points of the three kinds, and the points shared to them (id = share id, "share" set). */
    private fun myPoints(req: Request): Map<String, Any?> {
        val user = auth(req)
        val list = mutableListOf<Any?>()
        store.points.values.filter { it.owner == user.id }.forEach { list.add(mapEntry(it)) }
        for (s in store.shares.values.filter { it.kind == POINT && it.toUID == user.id && it.isLive() }) {
            val point = store.points[s.targetID] ?: continue
            val entry = mapEntry(point)
            entry["id"] = s.id
            entry["share"] = s.id
            list.add(entry)
        }
        return ok(data = list)
    }

    private fun myDataCount(req: Request): Map<String, Any?> {
        val user = auth(req)
        val mine = store.points.values.filter { it.owner == user.id }
        val sent = store.shares.values.filter { it.fromUID == user.id }
        val counts = linkedMapOf<String, Any?>(
            "fishPoint" to mine.count { it.type == "fishingPoint" }.toString(),
            "fishPointInfo" to mine.count { it.type == "fishingPointInfo" }.toString(),
            "mapMarkerPointInfo" to mine.count { it.type == "mapMarker" }.toString(),
            "pointShareLog" to sent.count { it.kind == POINT }.toString(),
            "recodeTrackList" to store.tracks.values.count { it.owner == user.id }.toString(),
            "recodeTrackShare" to sent.count { it.kind == RECODE_TRACK }.toString()
        )
        return ok(data = listOf(counts))
    }

    // ---------------------------------------------------------------- shares

    /** The receiver of a share form (field mobilePhone). */
    private fun receiver(req: Request, user: User): User {
        val phone = phoneOf(req.field("mobilePhone"))
        if (phone.isEmpty()) throw Fail(FAILURE, "请输入对方的手机号码")
        val to = store.userByPhone(phone) ?: throw Fail(FAILURE, "手机号 $phone 未注册")
        if (to.id == user.id) throw Fail(FAILURE, "不能分享给自己")
        return to
    }

    private fun endDate(req: Request): String? {
        val text = req.field("endDate")
        if (text.isNullOrBlank()) return null
        val date = Dates.parse(text) ?: throw Fail(FAILURE, "截止日期格式错误")
        return Dates.format(date)
    }

    /** Replaces an earlier share of the same thing to the same user, or makes a new one. */
    private fun putShare(user: User, to: User, kind: String, key: String, targetID: String, fields: Map<String, Any?>): Share {
        val old = store.shares.values.firstOrNull { it.kind == kind && it.fromUID == user.id && it.toUID == to.id && it.fields[key] == targetID }
        val share = Share(linkedMapOf("id" to (old?.id ?: newId()), key to targetID))
        share.fields.putAll(fields)
        share.fields.putAll(linkedMapOf(
            "isRead" to "0", "crDate" to Dates.now(), "crUID" to user.id, "crUN" to user.name,
            "toUID" to to.id, "toUN" to to.name, "toMobilePhone" to to.mobilePhone, "shareType" to kind
        ))
        store.shares[share.id] = share
        return share
    }

    /** Fields type "point", shareMap [{type, pointID, name}], mobilePhone, rmk, endDate ("yyyy-MM-dd HH:mm:ss", none = no end). */
    private fun sharePoints(req: Request): Map<String, Any?> {
        val user = auth(req)
        val to = receiver(req, user)
        val end = endDate(req)
        val items = jsonList(req.field("shareMap")).map { asMap(it) }
        if (items.isEmpty()) throw Fail(FAILURE, "没有要分享的内容")
        val points = items.map { item ->
            val point = store.points[str(item["pointID"])]?.takeIf { it.owner == user.id }
                ?: throw Fail(FAILURE, "只能分享自己已上传的数据")
            point to str(item["name"]).ifEmpty { str(point.fields["name"]) }
        }
        val shares = points.map { (point, name) ->
            putShare(user, to, POINT, "pointID", point.id, linkedMapOf(
                "pointName" to name, "type" to point.type, "rmk" to (req.field("rmk") ?: ""), "endDate" to end
            ))
        }
        val names = points.joinToString("、") { it.second }
        later { notices.notify(to.mobilePhone, "reloadPointShare", "收到新的分享", "${user.name}向您分享了$names") }
        return ok("分享成功", data = shares.map { LinkedHashMap(it.fields) })
    }

    /** Fields type "recodeTrack", id, shareMap [{recodeTrackID}], mobilePhone, rmk, endDate (none = 30 days). */
    private fun shareTracks(req: Request): Map<String, Any?> {
        val user = auth(req)
        val to = receiver(req, user)
        val end = endDate(req) ?: Dates.daysFromNow(TRACK_SHARE_DAYS)
        val ids = jsonList(req.field("shareMap")).map { str(asMap(it)["recodeTrackID"]) }.filter { it.isNotEmpty() }
            .ifEmpty { listOfNotNull(req.field("id")?.takeIf { it.isNotEmpty() }) }
        if (ids.isEmpty()) throw Fail(FAILURE, "没有要分享的轨迹")
        val tracks = ids.map { id ->
            store.tracks[id]?.takeIf { it.owner == user.id } ?: throw Fail(FAILURE, "轨迹不存在，请先上传")
        }
        val shares = tracks.map { t ->
            putShare(user, to, RECODE_TRACK, "recodeTrackID", t.id, linkedMapOf(
                "recodeTrackName" to str(t.fields["name"]), "rmk" to (req.field("rmk") ?: ""), "endDate" to end,
                "latitude" to t.fields["latitude"], "longitude" to t.fields["longitude"]
            ))
        }
        val names = tracks.joinToString("、") { str(it.fields["name"]) }
        later { notices.notify(to.mobilePhone, "reloadRecodeTrackShare", "收到新的轨迹分享", "${user.name}向您分享了轨迹$names") }
        return ok("分享成功", data = shares.map { LinkedHashMap(it.fields) })
    }

    private fun unreadCount(req: Request): Map<String, Any?> {
        val user = auth(req)
        return ok(store.shares.values.count { it.toUID == user.id && it.isUnread() && it.isLive() }.toString())
    }

    /** Shares to the user, newest first, each with its shareType. */
    private fun sharesToMe(req: Request): Map<String, Any?> {
        val user = auth(req)
        val list = store.shares.values.filter { it.toUID == user.id }
            .sortedByDescending { str(it.fields["crDate"]) }
            .map { LinkedHashMap(it.fields) }
        return ok(data = list)
    }

    private fun setRead(req: Request, kind: String): Map<String, Any?> {
        val user = auth(req)
        val share = store.shares[req.field("id") ?: ""]?.takeIf { it.kind == kind && it.toUID == user.id }
            ?: throw Fail(DATA_NOT_EXISTS, "分享不存在")
        share.fields["isRead"] = "1"
        return ok()
    }

    /** The receiver removes a point shared to them (field id: the share id, or the point id). */
    private fun deleteShareToMe(req: Request): Map<String, Any?> {
        val user = auth(req)
        val id = req.field("id") ?: ""
        val share = store.shares[id]?.takeIf { it.kind == POINT && it.toUID == user.id }
            ?: store.shares.values.firstOrNull { it.kind == POINT && it.toUID == user.id && it.targetID == id }
            ?: throw Fail(DATA_NOT_EXISTS, "分享不存在")
        store.shares.remove(share.id)
        return ok("删除成功")
    }

    /** The sender's shares, newest first; field page = JSON of the app's Page. */
    private fun shareLog(req: Request, kind: String): Map<String, Any?> {
        val user = auth(req)
        val list = store.shares.values.filter { it.kind == kind && it.fromUID == user.id }
            .sortedByDescending { str(it.fields["crDate"]) }
        val (rows, page) = paged(list, json(req.field("page")))
        return ok(data = rows.map { LinkedHashMap(it.fields) }, page = page)
    }

    /** The sender withdraws shares: data = [{"id": ...}]. */
    private fun deleteShareLog(req: Request, kind: String): Map<String, Any?> {
        val user = auth(req)
        val ids = jsonList(req.field("data")).map { str(asMap(it)["id"]) }
        val shares = ids.mapNotNull { store.shares[it] }.filter { it.kind == kind && it.fromUID == user.id }
        if (shares.isEmpty()) throw Fail(DATA_NOT_EXISTS, "分享不存在")
        for (s in shares) {
            store.shares.remove(s.id)
            val to = store.users[s.toUID] ?: continue
            val type = if (kind == POINT) "sharePointChanged" else "reloadRecodeTrackShare"
            later { notices.notify(to.mobilePhone, type, "分享已取消", "${user.name}取消了一项分享") }
        }
        return ok("删除成功")
    }

    /** Live track shares to the user, each with the shared track's points in recodeTracks. */
    private fun sharedTracks(req: Request): Map<String, Any?> {
        val user = auth(req)
        val list = store.shares.values.filter { it.kind == RECODE_TRACK && it.toUID == user.id && it.isLive() }
            .mapNotNull { s ->
                val track = store.tracks[s.targetID] ?: return@mapNotNull null
                LinkedHashMap(s.fields).also { it["recodeTracks"] = track.points }
            }
        return ok(data = list)
    }

    // ---------------------------------------------------------------- tracks

    /** Multipart "file" = JSON [RecodeTrack], "data" = {"data":"<JSON RecodeTrackList>"}. */
    private fun uploadTrack(req: Request): Map<String, Any?> {
        val user = auth(req)
        val file = req.part("file") ?: throw Fail(FAILURE, "缺少轨迹文件")
        val points = jsonList(file.text)
        val inner = json(req.field("data"))["data"]
        val fields = LinkedHashMap(if (inner is String) json(inner) else asMap(inner))
        val id = str(fields["id"]).ifEmpty { throw Fail(FAILURE, "缺少轨迹id") }
        store.tracks[id]?.let { existing ->
            if (existing.owner != user.id) throw Fail(FAILURE, "轨迹已存在")
            return reply(DATA_EXISTS, "轨迹已存在", data = listOf(existing.toMap(false)))
        }
        fields.remove("recodeTracks")
        fields["crUID"] = user.id
        fields["crUN"] = user.name
        if (str(fields["crDate"]).isEmpty()) fields["crDate"] = Dates.now()
        fields["updateState"] = "1"
        val track = Track(fields, points)
        store.tracks[id] = track
        return ok("上传成功", data = listOf(track.toMap(false)))
    }

    private fun trackIds(req: Request): Map<String, Any?> {
        val user = auth(req)
        return ok(data = store.tracks.values.filter { it.owner == user.id }
            .map { linkedMapOf("id" to it.id, "name" to str(it.fields["name"])) })
    }

    /** Field data = track ids joined by ",". */
    private fun trackList(req: Request): Map<String, Any?> {
        val user = auth(req)
        val ids = (req.field("data") ?: "").split(',').map { it.trim() }
        return ok(data = ids.mapNotNull { store.tracks[it] }.filter { it.owner == user.id }.map { it.toMap(true) })
    }

    private fun deleteTrack(req: Request): Map<String, Any?> {
        val user = auth(req)
        val id = req.field("id") ?: ""
        val track = store.tracks[id]?.takeIf { it.owner == user.id } ?: throw Fail(DATA_NOT_EXISTS, "轨迹不存在")
        store.tracks.remove(track.id)
        for (s in store.shares.values.filter { it.kind == RECODE_TRACK && it.targetID == id }) {
            store.shares.remove(s.id)
            val to = store.users[s.toUID] ?: continue
            later { notices.notify(to.mobilePhone, "reloadRecodeTrackShare", "分享已删除", "${user.name}删除了轨迹${str(track.fields["name"])}") }
        }
        return ok("删除成功")
    }

    // ---------------------------------------------------------------- bytes: images, head images, tiles

    /** /img/{storeGroup}/{storeAddr}; the thumbnail name (thumb before the extension) serves the same bytes. */
    private fun image(exchange: HttpExchange, key: String) {
        val bytes = synchronized(store) {
            store.images[key] ?: store.images[key.replace("$THUMB.", ".").removeSuffix(THUMB)]
        }
        if (bytes == null) send(exchange, 404, "text/plain", "not found".toByteArray(UTF_8))
        else send(exchange, 200, imageType(key), bytes)
    }

    private fun headImage(exchange: HttpExchange, userId: String) {
        val bytes = synchronized(store) { store.users[userId]?.head }
        if (bytes == null) send(exchange, 404, "text/plain", "not found".toByteArray(UTF_8))
        else send(exchange, 200, "image/jpeg", bytes)
    }

    /** .../gMap?col=&row=&level=&type=... */
    private fun tile(exchange: HttpExchange) {
        val q = Requests.parseUrlEncoded(exchange.requestURI.rawQuery ?: "")
        val col = q["col"]?.toIntOrNull()
        val row = q["row"]?.toIntOrNull()
        val level = q["level"]?.toIntOrNull()
        if (col == null || row == null || level == null) {
            send(exchange, 404, "text/plain", "not found".toByteArray(UTF_8))
            return
        }
        val type = exchange.requestURI.rawPath + (q["type"] ?: "") + (q["type1"] ?: "")
        send(exchange, 200, "image/png", Tiles.png(col, row, level, type))
    }

    private fun imageType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
