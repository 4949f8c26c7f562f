// Stand-in for the app's REST backend (SalesRouteApi under BuildConfig.BASE_URL) and for
// Cloudinary's unsigned upload API (CloudinaryApi under BuildConfig.CLOUDINARY_BASE_URL), for tests
// and for running the app without either. One JDK HTTP server on 127.0.0.1 serves both; every reply
// is computed from what it holds in memory, loaded fresh from the seed (stubs/seed.json) on start().
package stubs.backend

import com.example.onetappos.BuildConfig
import com.example.onetappos.data.model.ErrorResponseDto
import com.example.onetappos.data.model.UserDto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import java.io.File
import java.net.*
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
internal const val DONE = "{}"
private const val JSON = "application/json; charset=utf-8"

class HttpFail(val status: Int, override val message: String) : RuntimeException(message)
internal fun fail(status: Int, message: String): Nothing = throw HttpFail(status, message)

internal inline fun <reified T> out(value: T): String = json.encodeToString(value)

class Upload(val contentType: String, val bytes: ByteArray, val originalName: String, val preset: String)
private class Reply(val status: Int, val bytes: ByteArray, val type: String = JSON)

object BackendStandIn {
    private val apiPath = URI(BuildConfig.BASE_URL).path.trimEnd('/') + "/"
    private val cloudPath = URI(BuildConfig.CLOUDINARY_BASE_URL).path.trimEnd('/') + "/"
    val port: Int = URI(BuildConfig.BASE_URL).port.takeIf { it > 0 } ?: 80
    private var server: HttpServer? = null
    private val lock = Any()

    private val logLines = CopyOnWriteArrayList<String>()
    /** Everything the stand-in "sent": recovery codes, withdrawal OTPs, staff passwords. */
    val log: List<String> get() = logLines

    private val orgMap = LinkedHashMap<String, Org>()
    /** The stored state of each organization, by id. */
    val orgs: Map<String, OrgView> get() = orgMap
    /** The seed's (first) organization. */
    val org: OrgView get() = orgMap.values.first()
    internal val allOrgs: Collection<Org> get() = orgMap.values

    private val uploadMap = LinkedHashMap<String, Upload>()
    /** Files uploaded through the Cloudinary stand-in, by stored name. */
    val uploads: Map<String, Upload> get() = uploadMap

    internal val tokens = HashMap<String, String>()        // access token -> user id
    internal val resetCodes = HashMap<String, String>()    // e-mail -> recovery code
    internal val resetTokens = HashMap<String, String>()   // e-mail -> passwordUpdateToken

    /** Stops a running server, reloads the seed and serves on the BASE_URL port. */
    @Synchronized
    fun start() {
        stop()
        registerRoutes()
        logLines.clear(); tokens.clear(); resetCodes.clear(); resetTokens.clear(); uploadMap.clear(); orgMap.clear()
        loadSeed(readSeed()).forEach { orgMap[it.id] = it }
        var tries = 0
        var s: HttpServer? = null
        while (s == null) s = try {
            HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        } catch (e: BindException) {
            if (++tries == 50) throw e
            Thread.sleep(100); null // the port may still be held by the previous run
        }
        s.createContext("/") { serve(it) }
        server = s.also { it.start() }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Runs the stand-in on its own until the process is ended. */
    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Backend stand-in on http://127.0.0.1:$port$apiPath (Cloudinary at http://127.0.0.1:$port$cloudPath); Ctrl+C stops it")
        Thread.currentThread().join()
    }

    internal fun send(line: String) {
        logLines += line
        println("[stand-in] $line")
    }

    internal fun targetIp(): String = System.getProperty("standin.targetIp", "127.0.0.1")

    /** The "standin.seed" file, else stubs/seed.json under the working directory (the project's). */
    private fun readSeed(): String = File(System.getProperty("standin.seed", "stubs/seed.json")).readText()

    private fun serve(ex: HttpExchange) {
        val r = try {
            synchronized(lock) { dispatch(ex) } // not the object's monitor: stop() holds that while the server drains
        } catch (f: HttpFail) {
            error(f.status, f.message)
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, "The stand-in failed: $e")
        }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.status, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        if (r.bytes.isNotEmpty()) ex.responseBody.use { it.write(r.bytes) }
        ex.close()
    }

    private fun error(status: Int, message: String): Reply {
        val reason = mapOf(400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found", 409 to "Conflict")
        return Reply(status, out(ErrorResponseDto(status, message, reason[status] ?: "Internal Server Error")).toByteArray())
    }

    private fun segments(rawPath: String) =
        rawPath.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }

    private fun dispatch(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val body = ex.requestBody.readBytes()
        if (path.startsWith(cloudPath)) return cloudinary(ex, segments(path.removePrefix(cloudPath)), body)
        if (!path.startsWith(apiPath)) fail(404, "Cannot ${ex.requestMethod} $path")
        val parts = segments(path.removePrefix(apiPath))
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
        }
        val route = routes.firstOrNull { r ->
            r.method == ex.requestMethod && r.parts.size == parts.size &&
                r.parts.indices.all { r.parts[it] == "{}" || r.parts[it] == parts[it] }
        } ?: fail(404, "Cannot ${ex.requestMethod} $path")
        val call = Call(route.parts.indices.filter { route.parts[it] == "{}" }.map { parts[it] }, query, body.decodeToString())
        if (!route.open) authenticate(call, ex.requestHeaders.getFirst("Authorization"))
        return Reply(200, route.handler(call).toByteArray())
    }

    private fun authenticate(call: Call, header: String?) {
        val token = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: fail(401, "Sign in first: the request carries no bearer token")
        val userId = tokens[token] ?: fail(401, "The session has expired or is unknown; sign in again")
        for (o in orgMap.values) o.users.find { it.id == userId }?.let { call.org = o; call.user = it; return }
        fail(401, "This account no longer exists")
    }

    // Cloudinary: POST <cloud name>/image|video/upload (multipart "file" + "upload_preset"), GET files/<name>.
    private fun cloudinary(ex: HttpExchange, parts: List<String>, body: ByteArray): Reply = try {
        when {
            ex.requestMethod == "GET" && parts.size == 2 && parts[0] == "files" ->
                uploadMap[parts[1]]?.let { Reply(200, it.bytes, it.contentType) } ?: fail(404, "Resource not found - ${parts[1]}")
            ex.requestMethod == "POST" && parts.size == 3 && parts[1] in setOf("image", "video") && parts[2] == "upload" -> {
                if (parts[0] != BuildConfig.CLOUDINARY_CLOUD_NAME) fail(401, "Invalid cloud_name ${parts[0]}")
                upload(parts[1], ex.requestHeaders.getFirst("Content-Type"), body)
            }
            else -> fail(404, "Resource not found")
        }
    } catch (f: HttpFail) {
        Reply(f.status, buildJsonObject { putJsonObject("error") { put("message", f.message) } }.toString().toByteArray())
    }

    private fun upload(resource: String, contentType: String?, body: ByteArray): Reply {
        val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "Expected a multipart/form-data body")
        var file: Pair<String, ByteArray>? = null
        var fileName = ""
        var preset: String? = null
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val bytes = part.body.readByteArray()
                when (Regex("""[; ]name="([^"]*)"""").find(disposition)?.groupValues?.get(1)) {
                    "file" -> {
                        fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
                        file = (part.headers["Content-Type"] ?: "application/octet-stream") to bytes
                    }
                    "upload_preset" -> preset = bytes.decodeToString()
                }
            }
        }
        val (type, bytes) = file ?: fail(400, "Missing required parameter - file")
        // Only a non-blank value is required here, so an unknown preset is accepted and its
        // settings are never applied. Cloudinary refuses an unsigned upload whose preset it does
        // not have.
        if (preset.isNullOrBlank()) fail(400, "Upload preset must be specified when using unsigned upload")
        val kind = type.substringBefore('/')
        // The file is judged only by the part's declared Content-Type, and a type that is neither
        // image nor video passes. Cloudinary inspects the bytes themselves and refuses a file it
        // cannot read as the requested resource type.
        if (kind in setOf("image", "video") && kind != resource) fail(400, "Invalid $resource file: got $type")
        // The stored name keeps the file's extension and is also returned as public_id.
        // Cloudinary's public_id for an image or video carries no extension, because it reports
        // the format separately.
        val name = UUID.randomUUID().toString().take(12) + fileName.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        val served = if ('*' in type) URLConnection.guessContentTypeFromName(fileName) ?: type else type
        uploadMap[name] = Upload(served, bytes, fileName, preset!!)
        // Only four fields come back, where Cloudinary's reply also carries the format, pixel
        // size, version and more. secure_url here is plain http on this local server rather than
        // an https delivery address.
        return Reply(200, buildJsonObject {
            put("secure_url", "http://127.0.0.1:$port${cloudPath}files/$name")
            put("public_id", name)
            put("resource_type", resource)
            put("bytes", bytes.size)
        }.toString().toByteArray())
    }
}

internal class Route(val method: String, val parts: List<String>, val handler: Call.() -> String) {
    val open = parts[0] == "users" && parts.getOrNull(1) == "auth" || parts[0] == "shops" && parts.getOrNull(1) == "public"
}

/** One API request: path parameters [p] in order, the query, the raw body and the signed-in user. */
internal class Call(val p: List<String>, val query: Map<String, String>, val raw: String) {
    lateinit var org: Org
    lateinit var user: UserDto

    inline fun <reified T> body(): T = try {
        json.decodeFromString<T>(raw)
    } catch (e: IllegalArgumentException) {
        fail(400, "Invalid request body: " + e.message?.lineSequence()?.firstOrNull())
    }

    fun <T> lim(list: List<T>) = list.take(query["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: list.size)

    /** The organization named in a path or query must be the signed-in user's own. */
    fun own(organizationId: String?) {
        if (organizationId.isNullOrBlank()) fail(400, "organizationId is required")
        if (organizationId != org.id) fail(403, "Organization $organizationId is not yours")
    }
}
