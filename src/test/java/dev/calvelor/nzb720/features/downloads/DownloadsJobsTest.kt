package dev.calvelor.nzb720.features.downloads

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.DesignTestTags
import dev.calvelor.nzb720.service.download.UTorrentAdapter
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 27-29 (JOBS.md) from MainActivity's deck through the ACTIVITY tab to the clients' own state. */
@RunWith(RobolectricTestRunner::class)
class DownloadsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() = SoftwareAndroidKeyStore.install()

    private fun until(check: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); check() }

    private fun shown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /** Whether [tag] is shown and enabled: a running action disables the others. */
    private fun enabled(tag: String) = compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    private fun click(tag: String, inList: Boolean = true) {
        until { enabled(tag) }
        compose.onNodeWithTag(tag).apply { if (inList) performScrollTo() }.performClick()
    }

    /** Scrolls the list to the row of [remoteId] once a refresh has brought it. */
    private fun showEntry(remoteId: String) = until {
        runCatching { compose.onNodeWithTag("download-activity").performScrollToKey(remoteId) }.isSuccess && shown("activity-entry-$remoteId")
    }

    /**
     * Scrolls to the selected client's status and waits until it is online with no action or refresh running. Each
     * action ends with a refresh of the client, and while its probe runs the actions stay shown but the client is
     * "still connecting" and refuses them; the start's own probe, if it comes later, finds that one fresh.
     */
    private fun settle() = until {
        runCatching { compose.onNodeWithTag("download-activity").performScrollToKey("status") }.isSuccess &&
            compose.onAllNodes(hasText("Online", substring = true)).fetchSemanticsNodes().isNotEmpty() &&
            !shown("route-refresh-progress") && enabled("activity-client-action-ADD_URL")
    }

    /** Opens the ACTIVITY tab on [client] and [lane], refreshed from its server. */
    private fun openActivity(client: ServiceKind, lane: DownloadLane) {
        click("deck-nav-activity", inList = false)
        until { shown("download-activity") }
        compose.onNodeWithTag("download-activity").performScrollToIndex(0)
        click("activity-client-${client.name.lowercase()}")
        click("activity-lane-${lane.name.lowercase()}")
        click("route-refresh", inList = false)
        settle()
    }

    @Test
    fun eachClientShowsItsQueueAndHistory() {
        val torrent = Transmission.add("queue-${UUID.randomUUID()}")
        LoopbackServers.save(app, ServiceKind.TRANSMISSION)
        LoopbackServers.save(app, ServiceKind.SABNZBD)
        compose.launchDeck(app).use {
            openActivity(ServiceKind.TRANSMISSION, DownloadLane.QUEUE)
            showEntry(torrent)
            // SABnzbd's stand-in keeps a failed job in its history.
            openActivity(ServiceKind.SABNZBD, DownloadLane.HISTORY)
            showEntry("SABnzbd_nzo_h3")
        }
    }

    @Test
    fun actionsReachTheClientAndDestructiveOnesAskFirst() {
        val torrent = Transmission.add("actions-${UUID.randomUUID()}")
        val rtorrent = RTorrent.add("actions-${UUID.randomUUID()}")
        val deluge = Deluge.add("actions-${UUID.randomUUID()}")
        val category = "category-${UUID.randomUUID()}"
        LoopbackServers.save(app, ServiceKind.TRANSMISSION)
        LoopbackServers.save(app, ServiceKind.RTORRENT)
        LoopbackServers.save(app, ServiceKind.DELUGE)
        compose.launchDeck(app).use {
            openActivity(ServiceKind.TRANSMISSION, DownloadLane.QUEUE)
            showEntry(torrent)
            click("activity-entry-$torrent")
            click("activity-action-PAUSE")
            until { Transmission.status(torrent) == 0 }
            settle()
            click("activity-undo", inList = false)
            until { Transmission.status(torrent) != 0 }
            settle()
            showEntry(torrent)
            click("activity-action-DELETE")
            until { shown(DesignTestTags.DIALOG_CONFIRM) }
            assertNotNull(Transmission.status(torrent))
            click(DesignTestTags.DIALOG_CONFIRM, inList = false)
            until { Transmission.status(torrent) == null }

            // rTorrent takes a category and a priority, and Deluge a forced recheck and reannounce, each in its daemon's own terms.
            openActivity(ServiceKind.RTORRENT, DownloadLane.QUEUE)
            showEntry(rtorrent)
            click("activity-entry-$rtorrent")
            for ((operation, value, read) in listOf(Triple("SET_CATEGORY", category, "d.custom1"), Triple("SET_PRIORITY", "3", "d.priority"))) {
                click("activity-action-$operation")
                compose.onNodeWithTag("activity-input").performTextInput(value)
                click(DesignTestTags.DIALOG_CONFIRM, inList = false)
                until { Regex(">$value<").containsMatchIn(RTorrent.call(read, "<string>$rtorrent</string>")) }
                settle()
                showEntry(rtorrent)
            }
            // A speed limit is given in bytes per second, as the daemon takes it (in whole KiB).
            settle()
            click("activity-client-action-SET_SPEED_LIMITS")
            compose.onNodeWithTag("activity-input").performTextInput("download: 5120")
            click(DesignTestTags.DIALOG_CONFIRM, inList = false)
            until { ">5120<" in RTorrent.call("throttle.global_down.max_rate", "<string/>") }
            settle()
            // A pause's undo is not offered once another client is shown.
            showEntry(rtorrent)
            if (!shown("activity-action-PAUSE")) click("activity-entry-$rtorrent")
            click("activity-action-PAUSE")
            settle()
            until { shown("activity-undo") }
            openActivity(ServiceKind.DELUGE, DownloadLane.QUEUE)
            assertFalse(shown("activity-undo"))
            for (operation in listOf("RECHECK", "REANNOUNCE")) {
                // A recheck's refresh may drop the row's selection; it is selected again.
                showEntry(deluge)
                if (!shown("activity-action-$operation")) click("activity-entry-$deluge")
                click("activity-action-$operation")
                settle()
                assertTrue(compose.onAllNodes(hasText("Deluge rejected the RPC command")).fetchSemanticsNodes().isEmpty())
            }
        }
    }

    @Test
    fun aRefusedActionsMessageStaysOnScreenAfterItsRefresh() {
        LoopbackServers.save(app, ServiceKind.QBITTORRENT)
        LoopbackServers.save(app, ServiceKind.SABNZBD)
        compose.launchDeck(app).use {
            openActivity(ServiceKind.QBITTORRENT, DownloadLane.QUEUE)
            click("activity-client-action-ADD_URL")
            compose.onNodeWithTag("activity-input").performTextInput("ftp://127.0.0.1/refused.torrent")
            click(DesignTestTags.DIALOG_CONFIRM, inList = false)
            // The adapter refuses the scheme; its message stays once the refresh after the action has ended.
            settle()
            until { compose.onAllNodes(hasText("That action is not supported by this downloader")).fetchSemanticsNodes().isNotEmpty() }
            // SABnzbd refuses a named move, and keeps the job where it was.
            openActivity(ServiceKind.SABNZBD, DownloadLane.QUEUE)
            showEntry("SABnzbd_nzo_2")
            click("activity-entry-SABnzbd_nzo_2")
            click("activity-action-MOVE")
            compose.onNodeWithTag("activity-input").performTextInput("top")
            click(DesignTestTags.DIALOG_CONFIRM, inList = false)
            settle()
            until { compose.onAllNodes(hasText("SABnzbd rejected the requested action")).fetchSemanticsNodes().isNotEmpty() }
            showEntry("SABnzbd_nzo_2")
            // A category change is SABnzbd's own mode, and reaches the job.
            if (!shown("activity-action-SET_CATEGORY")) click("activity-entry-SABnzbd_nzo_2")
            click("activity-action-SET_CATEGORY")
            compose.onNodeWithTag("activity-input").performTextInput("music")
            click(DesignTestTags.DIALOG_CONFIRM, inList = false)
            until { sabnzbdCategory("SABnzbd_nzo_2") == "music" }
        }
    }

    /** µTorrent takes a torrent's priority on its files, and fetches its WebUI token again once the cached one is refused. */
    @Test
    fun uTorrentTakesAPriorityOnItsFilesAndReplacesARefusedToken() {
        val torrent = UTorrent.add("priority-${UUID.randomUUID()}")
        val service = LoopbackServers.save(app, ServiceKind.UTORRENT)
        compose.launchDeck(app).use {
            openActivity(ServiceKind.UTORRENT, DownloadLane.QUEUE)
            showEntry(torrent)
            click("activity-entry-$torrent")
            click("activity-action-SET_PRIORITY")
            compose.onNodeWithTag("activity-input").performTextInput("3")
            click(DesignTestTags.DIALOG_CONFIRM, inList = false)
            until { UTorrent.priority(torrent) == 3 }
            settle()
            // A restarted client no longer knows the cached token: the refresh that meets the refusal drops it.
            val adapter = app.bootstrapGraph.appGraph.registry.adapter(service.serviceId)
            UTorrentAdapter::class.java.getDeclaredField("token").apply { isAccessible = true }.set(adapter, "restarted")
            click("route-refresh", inList = false)
            until { compose.onAllNodes(hasText("HTTP 400", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            click("route-refresh", inList = false)
            settle()
        }
    }

    /** Adds by magnet on qBittorrent and moves it to the top of its queue, and by a picked file on NZBGet. */
    @Test
    fun addsByMagnetAndByPickedFileButNotAnEmptyUrl() {
        val hash = UUID.randomUUID().toString().replace("-", "").padEnd(40, '0')
        val nzbName = "picked-${UUID.randomUUID()}"
        val nzb = File(app.cacheDir, "$nzbName.nzb").apply {
            writeText("""<?xml version="1.0"?><nzb><file subject="&quot;$nzbName.rar&quot; yEnc (1/1)"><segments><segment bytes="1024" number="1">a@b</segment></segments></file></nzb>""")
        }
        LoopbackServers.save(app, ServiceKind.QBITTORRENT)
        LoopbackServers.save(app, ServiceKind.NZBGET, server = "NZBGET24")
        compose.launchDeck(app).use { scenario ->
            openActivity(ServiceKind.QBITTORRENT, DownloadLane.QUEUE)
            click("activity-client-action-ADD_URL")
            click(DesignTestTags.DIALOG_CONFIRM, inList = false)
            until { compose.onAllNodes(hasText("Add URL or magnet needs a value.")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("activity-input").performTextInput("magnet:?xt=urn:btih:$hash&dn=magnet")
            click(DesignTestTags.DIALOG_CONFIRM, inList = false)
            until { hash in Qbittorrent.queue().drop(1) }
            settle()
            showEntry(hash)
            click("activity-entry-$hash")
            click("activity-action-MOVE")
            compose.onNodeWithTag("activity-input").performTextInput("top")
            click(DesignTestTags.DIALOG_CONFIRM, inList = false)
            until { Qbittorrent.queue().first() == hash }

            openActivity(ServiceKind.NZBGET, DownloadLane.QUEUE)
            click("activity-client-action-ADD_FILE")
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(nzb)))
            }
            until { Nzbget24.queued(nzbName) }
        }
    }

    /** The category of SABnzbd's queued job [nzo]. */
    private fun sabnzbdCategory(nzo: String): String? {
        val api = "${LoopbackServers.env.getValue("NZB720_SABNZBD_URL")}/api?mode=queue&output=json&apikey=${LoopbackServers.env.getValue("NZB720_SABNZBD_API_KEY")}"
        val slots = JSONObject(URI(api).toURL().readText()).getJSONObject("queue").getJSONArray("slots")
        return (0 until slots.length()).map(slots::getJSONObject).firstOrNull { it.getString("nzo_id") == nzo }?.getString("cat")
    }

    /** µTorrent's Classic WebUI stand-in, with a token of its own, for the tests' own torrents. */
    private object UTorrent {
        private val gui = LoopbackServers.env.getValue("NZB720_UTORRENT_URL") + "/gui/"
        private val auth = "Basic " + Base64.getEncoder().encodeToString(
            "${LoopbackServers.env.getValue("NZB720_UTORRENT_USERNAME")}:${LoopbackServers.env.getValue("NZB720_UTORRENT_PASSWORD")}".toByteArray(),
        )
        private val token by lazy { Regex("id='token'[^>]*>([^<]+)<").find(get("token.html"))!!.groupValues[1] }

        private fun get(path: String): String {
            val connection = URI(gui + path).toURL().openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", auth)
            return connection.inputStream.use { String(it.readBytes()) }
        }

        /** Adds a magnet named [name]; gives the hash that the stand-in gives it. */
        fun add(name: String): String {
            get("?token=$token&action=add-url&s=magnet%3A%3Fdn%3D$name")
            return MessageDigest.getInstance("SHA-1").digest(name.toByteArray()).joinToString("") { "%02X".format(it) }
        }

        /** The priority of the only file of the torrent [hash]. */
        fun priority(hash: String): Int =
            JSONObject(get("?token=$token&action=getfiles&hash=$hash")).getJSONArray("files").getJSONArray(1).getJSONArray(0).getInt(3)
    }

    /** The NZBGet 24 stand-in's JSON-RPC. */
    private object Nzbget24 {
        private val url = URI(LoopbackServers.env.getValue("NZB720_NZBGET24_URL") + "/jsonrpc").toURL()
        private val auth = "Basic " + Base64.getEncoder().encodeToString(
            "${LoopbackServers.env.getValue("NZB720_NZBGET24_USERNAME")}:${LoopbackServers.env.getValue("NZB720_NZBGET24_PASSWORD")}".toByteArray(),
        )

        /** Whether listgroups names a queued job [name]. */
        fun queued(name: String): Boolean {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", auth)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write("""{"method":"listgroups","params":[],"id":1}""".toByteArray()) }
            val groups = JSONObject(connection.inputStream.use { String(it.readBytes()) }).getJSONArray("result")
            return (0 until groups.length()).any { groups.getJSONObject(it).getString("NZBName") == name }
        }
    }

    /** qbittorrent-nox's Web API, logged in once, for the queue order of its torrents. */
    private object Qbittorrent {
        private val api = LoopbackServers.env.getValue("NZB720_QBITTORRENT_URL") + "/api/v2"
        private val cookie by lazy {
            val connection = URI("$api/auth/login").toURL().openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use {
                it.write("username=${LoopbackServers.env.getValue("NZB720_QBITTORRENT_USERNAME")}&password=${LoopbackServers.env.getValue("NZB720_QBITTORRENT_PASSWORD")}".toByteArray())
            }
            connection.getHeaderField("Set-Cookie").substringBefore(';')
        }

        /** The hashes of the queued torrents, first in the queue first. */
        fun queue(): List<String> {
            val connection = URI("$api/torrents/info?sort=priority").toURL().openConnection()
            connection.setRequestProperty("Cookie", cookie)
            val torrents = JSONArray(connection.getInputStream().use { String(it.readBytes()) })
            return (0 until torrents.length()).map(torrents::getJSONObject).filter { it.getInt("priority") > 0 }.map { it.getString("hash") }
        }
    }

    /** rTorrent's XML-RPC behind nginx's Basic auth, for the tests' own torrents. */
    private object RTorrent {
        private val url = URI(LoopbackServers.env.getValue("NZB720_RTORRENT_URL") + "/RPC2").toURL()
        private val auth = "Basic " + Base64.getEncoder().encodeToString(
            "${LoopbackServers.env.getValue("NZB720_RTORRENT_USERNAME")}:${LoopbackServers.env.getValue("NZB720_RTORRENT_PASSWORD")}".toByteArray(),
        )

        /** Calls [method] with [values], each an XML-RPC value's body; gives the response. */
        fun call(method: String, vararg values: String): String {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", auth)
            connection.setRequestProperty("Content-Type", "text/xml")
            val params = values.joinToString("") { "<param><value>$it</value></param>" }
            connection.outputStream.use { it.write("<?xml version=\"1.0\"?><methodCall><methodName>$method</methodName><params>$params</params></methodCall>".toByteArray()) }
            return connection.inputStream.use { String(it.readBytes()) }
        }

        /** Adds and starts a one-file torrent named [name]; gives its info hash as rTorrent writes it. */
        fun add(name: String): String {
            val (file, hash) = torrent(name)
            call("load.raw_start", "<string/>", "<base64>${Base64.getEncoder().encodeToString(file)}</base64>")
            return hash.uppercase()
        }
    }

    /** deluge-web's JSON-RPC, logged in once, for the tests' own torrents. */
    private object Deluge {
        private val url = URI(LoopbackServers.env.getValue("NZB720_DELUGE_URL") + "/json").toURL()
        private var cookie = ""

        fun rpc(method: String, params: String): JSONObject {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cookie", cookie)
            connection.outputStream.use { it.write("""{"method":"$method","params":$params,"id":1}""".toByteArray()) }
            connection.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
            return JSONObject(connection.inputStream.use { String(it.readBytes()) })
        }

        /** Adds a one-file torrent named [name]; gives its id. */
        fun add(name: String): String {
            rpc("auth.login", JSONArray(listOf(LoopbackServers.env.getValue("NZB720_DELUGE_PASSWORD"))).toString())
            val file = Base64.getEncoder().encodeToString(torrent(name).first)
            return rpc("core.add_torrent_file", """["$name.torrent","$file",{}]""").getString("result")
        }
    }

    /** transmission-daemon's RPC, with its session-id handshake, for the tests' own torrents. */
    private object Transmission {
        private val url = URI(LoopbackServers.env.getValue("NZB720_TRANSMISSION_URL") + "/transmission/rpc").toURL()
        private val auth = "Basic " + Base64.getEncoder().encodeToString(
            "${LoopbackServers.env.getValue("NZB720_TRANSMISSION_USERNAME")}:${LoopbackServers.env.getValue("NZB720_TRANSMISSION_PASSWORD")}".toByteArray(),
        )
        private var session = ""

        fun rpc(body: String): String {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", auth)
            connection.setRequestProperty("X-Transmission-Session-Id", session)
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode == 409) {
                session = connection.getHeaderField("X-Transmission-Session-Id")
                return rpc(body)
            }
            return connection.inputStream.use { String(it.readBytes()) }
        }

        /** Adds a one-file torrent named [name] and returns its info hash. */
        fun add(name: String): String {
            val (file, hash) = torrent(name)
            rpc("""{"method":"torrent-add","arguments":{"metainfo":"${Base64.getEncoder().encodeToString(file)}"}}""")
            return hash
        }

        /** The status code of the torrent [hash] (0 is stopped). */
        fun status(hash: String): Int? =
            Regex(""""status":(\d+)""").find(rpc("""{"method":"torrent-get","arguments":{"ids":["$hash"],"fields":["status"]}}"""))
                ?.groupValues?.get(1)?.toInt()
    }

    companion object {
        /** A bencoded one-file torrent named [name], and its info hash in hex. */
        fun torrent(name: String): Pair<ByteArray, String> {
            val info = ByteArrayOutputStream().apply {
                write("d6:lengthi16384e4:name${name.length}:${name}12:piece lengthi16384e6:pieces20:".toByteArray())
                write(ByteArray(20))
                write("e".toByteArray())
            }.toByteArray()
            val announce = "http://127.0.0.1:1/announce"
            val file = ByteArrayOutputStream().apply {
                write("d8:announce${announce.length}:${announce}4:info".toByteArray())
                write(info)
                write("e".toByteArray())
            }.toByteArray()
            val hash = MessageDigest.getInstance("SHA-1").digest(info).joinToString("") { "%02x".format(it) }
            return file to hash
        }
    }
}
