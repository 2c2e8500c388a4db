/*
 * Stand-in for the servers the app talks to, which these machines cannot reach: one small HTTPS
 * server on 127.0.0.1:443 (hosts mapped in stubs/server/hosts, certificate made by make-cert.sh
 * at build start and trusted through the JVM's trust store). By the Host header it answers as
 *  - updates.example: /carbonoffice/latest.json and the APK it names (updates/ of the data dir);
 *  - velora.example and support.example: POST /soporte/api/tickets (kept in tickets/);
 *  - support.example: the sample quota, computed from what samples/ holds, and sample uploads;
 *  - raw.githubusercontent.com: the font files the packs ask for (fonts/), copies of fonts that
 *    Debian installed on this machine under the asked names.
 * Everything it serves or keeps is a file of its data directory, so a test can change it.
 */
package top.drarivan.carbonoffice.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object CarbonServers {
    /** A release newer than the app's 1.0.0 (1). */
    const val RELEASE_CODE = 2
    const val RELEASE_NAME = "1.1.0"

    /** Room the sample store gives, across all samples. */
    var sampleLimitBytes: Long = 1L shl 30
    lateinit var dataDir: File
        private set
    private var server: HttpsServer? = null

    /** Font packs' file names and the Debian fonts served under them. */
    private val FONT_SOURCES = mapOf(
        "Carlito-Regular.ttf" to "crosextra/Carlito-Regular.ttf",
        "Carlito-Bold.ttf" to "crosextra/Carlito-Bold.ttf",
        "Carlito-Italic.ttf" to "crosextra/Carlito-Italic.ttf",
        "Carlito-BoldItalic.ttf" to "crosextra/Carlito-BoldItalic.ttf",
        "Caladea-Regular.ttf" to "crosextra/Caladea-Regular.ttf",
        "Caladea-Bold.ttf" to "crosextra/Caladea-Bold.ttf",
        "Caladea-Italic.ttf" to "crosextra/Caladea-Italic.ttf",
        "Caladea-BoldItalic.ttf" to "crosextra/Caladea-BoldItalic.ttf",
        "Arimo[wght].ttf" to "croscore/Arimo-Regular.ttf",
        "Tinos-Regular.ttf" to "croscore/Tinos-Regular.ttf",
        "Tinos-Bold.ttf" to "croscore/Tinos-Bold.ttf",
        "Cousine-Regular.ttf" to "croscore/Cousine-Regular.ttf",
        "Gelasio[wght].ttf" to "dejavu/DejaVuSerif.ttf",
        "NotoSansMath-Regular.ttf" to "dejavu/DejaVuMathTeXGyre.ttf",
        "NotoSansSymbols2-Regular.ttf" to "dejavu/DejaVuSans.ttf",
    )

    val isRunning: Boolean get() = server != null

    /**
     * Serves from [data] (made ready: release, fonts) on 127.0.0.1:443; [releaseApk] is the APK
     * published as the new release when updates/ holds none yet.
     */
    fun start(data: File, releaseApk: File): CarbonServers {
        dataDir = data
        prepare(releaseApk)
        if (server == null) {
            val tls = File(System.getProperty("carbon.buildDir") ?: "target", "server-tls/server.p12")
            val password = "carbonoffice".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { tls.inputStream().use { load(it, password) } }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
            val context = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
            server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(context)
                executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "server-stand-in").apply { isDaemon = true } }
                createContext("/") { exchange -> exchange.use { route(it) } }
                start()
            }
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun prepare(releaseApk: File) {
        val updates = File(dataDir, "updates").apply { mkdirs() }
        val latest = File(updates, "latest.json")
        if (!latest.exists() && releaseApk.isFile) {
            val apk = releaseApk.copyTo(File(updates, "carbonoffice.apk"), overwrite = true)
            latest.writeText(
                JSONObject()
                    .put("versionCode", RELEASE_CODE)
                    .put("versionName", RELEASE_NAME)
                    .put("sizeBytes", apk.length())
                    .put("sha256", sha256(apk.readBytes()))
                    .put("apkUrl", "https://updates.example/carbonoffice/carbonoffice.apk")
                    .put("changelog", "Mejoras de estabilidad y rendimiento.")
                    .toString(),
            )
        }
        val fonts = File(dataDir, "fonts").apply { mkdirs() }
        for ((name, source) in FONT_SOURCES) {
            val copy = File(fonts, name)
            val machineFont = File("/usr/share/fonts/truetype", source)
            if (!copy.exists() && machineFont.isFile) machineFont.copyTo(copy)
        }
        File(dataDir, "tickets").mkdirs()
        File(dataDir, "samples").mkdirs()
    }

    private fun route(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        when {
            host == "updates.example" && method == "GET" && path.startsWith("/carbonoffice/") ->
                sendFile(exchange, File(dataDir, "updates/" + path.removePrefix("/carbonoffice/")))
            (host == "velora.example" || host == "support.example") && method == "POST" && path == "/soporte/api/tickets" ->
                postTicket(exchange)
            host == "support.example" && method == "GET" && path == "/soporte/api/carbonoffice/sample-quota" ->
                sendJson(exchange, 200, quota())
            host == "support.example" && method == "POST" && path == "/soporte/api/carbonoffice/bug-sample" ->
                postSample(exchange)
            host == "raw.githubusercontent.com" && method == "GET" && path.startsWith("/google/fonts/main/") ->
                sendFile(exchange, File(dataDir, "fonts/" + URLDecoder.decode(path.substringAfterLast('/'), "UTF-8")))
            else -> sendJson(exchange, 404, JSONObject().put("message", "No encontrado"))
        }
    }

    private fun sendFile(exchange: HttpExchange, file: File) {
        if (!file.isFile || file.name.isEmpty()) {
            sendJson(exchange, 404, JSONObject().put("message", "No encontrado"))
            return
        }
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun sendJson(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** A ticket needs a title and a body; it is kept as sent and answered with its public id. */
    private fun postTicket(exchange: HttpExchange) {
        val ticket = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
        if (ticket == null || ticket.optString("title").isBlank() || ticket.optString("body").isBlank()) {
            sendJson(exchange, 400, JSONObject().put("message", "Faltan el título o la descripción"))
            return
        }
        val tickets = File(dataDir, "tickets")
        val id = synchronized(this) {
            val next = "VT-%05d".format((tickets.list()?.size ?: 0) + 1)
            File(tickets, "$next.json").writeText(ticket.put("public_id", next).toString())
            next
        }
        sendJson(exchange, 201, JSONObject().put("public_id", id))
    }

    private fun usedBytes(): Long =
        File(dataDir, "samples").listFiles { f -> f.name.endsWith(".bin") }?.sumOf { it.length() } ?: 0L

    private fun quota(): JSONObject {
        val used = usedBytes()
        val available = (sampleLimitBytes - used).coerceAtLeast(0L)
        return JSONObject()
            .put("ok", true)
            .put("limit_bytes", sampleLimitBytes)
            .put("used_bytes", used)
            .put("available_bytes", available)
            .put("max_file_bytes", 25L * 1024L * 1024L)
            .put("file_count", File(dataDir, "samples").list { _, n -> n.endsWith(".bin") }?.size ?: 0)
            .put("accepting_uploads", available > 0L)
    }

    /** Keeps a sample whose bytes match its declared SHA-256, while the store has room for it. */
    private fun postSample(exchange: HttpExchange) {
        val bytes = exchange.requestBody.readBytes()
        val declared = exchange.requestHeaders.getFirst("X-Sample-Sha256").orEmpty()
        if (bytes.isEmpty() || declared != sha256(bytes)) {
            sendJson(exchange, 400, JSONObject().put("ok", false).put("message", "La muestra no coincide con su SHA-256"))
            return
        }
        synchronized(this) {
            if (usedBytes() + bytes.size > sampleLimitBytes) {
                sendJson(exchange, 507, JSONObject().put("ok", false).put("code", "STORAGE_FULL"))
                return
            }
            val samples = File(dataDir, "samples")
            val id = declared.take(16)
            File(samples, "$id.bin").writeBytes(bytes)
            val meta = JSONObject()
            for (header in listOf("X-Sample-Ext", "X-Sample-Format", "X-Ticket-Id", "X-App-Version", "X-Sample-Note")) {
                meta.put(header, exchange.requestHeaders.getFirst(header).orEmpty())
            }
            File(samples, "$id.json").writeText(meta.toString())
            sendJson(exchange, 201, JSONObject().put("ok", true).put("sample_id", id))
        }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
