/*
 * Runs TautulliAdapter against a local HTTP server that imitates Tautulli's API, with the adapter
 * built the way the registry builds one. The service and endpoint are saved to the database, the
 * API key is put in the keystore-backed vault, and an HTTP transport sends that key as a query
 * parameter read from the vault. The server records each request's path and decoded query, and
 * answers a matching key with the canned data for the cmd parameter, otherwise HTTP 400 with an
 * error envelope. The tests check the command sequence and paging of a probe plus a full refresh,
 * how sessions, stats and history map into upserts and timeline events, and that a wrong key is
 * reported as an authentication failure.
 */
package dev.calvelor.nzb720.service.media

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import dev.calvelor.nzb720.core.model.AuthenticationKind
import dev.calvelor.nzb720.core.model.EndpointHost
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointProfile
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.EndpointScheme
import dev.calvelor.nzb720.core.model.EndpointSecurityPolicy
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.HostId
import dev.calvelor.nzb720.core.model.HostProfile
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.ServiceAccount
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.network.EndpointAddressParser
import dev.calvelor.nzb720.core.network.EndpointAuthentication
import dev.calvelor.nzb720.core.network.HttpClientFactory
import dev.calvelor.nzb720.core.network.VaultSecretReference
import dev.calvelor.nzb720.core.security.AndroidKeystoreAesGcm
import dev.calvelor.nzb720.core.security.Nzb720KeystoreVaultFactory
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import dev.calvelor.nzb720.core.storage.Nzb720Database
import dev.calvelor.nzb720.core.storage.SqliteServiceAccountStore
import dev.calvelor.nzb720.core.storage.SqliteVaultRecordStore
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TautulliAdapterTest {
    private val serviceId = ServiceId("tautulli-1")
    private val endpointId = EndpointId("tautulli-1-primary")
    /**
     * The handler runs on the server's threads while the test reads the list, so additions are
     * synchronized.
     */
    private val requests = Collections.synchronizedList(mutableListOf<Pair<String, Map<String, String>>>())
    /**
     * Port 0 lets the system pick a free port, which the endpoint and binding then read from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun start() {
        SoftwareAndroidKeyStore.install()
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            requests += exchange.requestURI.path to query
            // Tautulli answers a wrong key with HTTP 400 and an error envelope.
            val (status, data) = if (query["apikey"] != API_KEY) 400 to null else 200 to ANSWERS[query["cmd"]]
            // The answer is always wrapped as Tautulli wraps it, with data falling back to an
            // empty object on error.
            val body = """{"response":{"result":"${if (data == null) "error" else "success"}","message":null,"data":${data ?: "{}"}}}"""
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /** Built as ServiceRegistry builds it: the key lives in the app's vault, and the transport reads it from there. */
    private fun adapter(storedKey: String): TautulliAdapter = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        val database = Nzb720Database(context)
        // The service and its endpoint are stored first, as the app does, since vault records belong to them.
        val host = HostProfile(HostId("host-1"), "Media server", "local-first-remote-fallback")
        // The endpoint is plain HTTP with cleartext opted in, matching the binding built below for
        // the same loopback address.
        SqliteServiceAccountStore(database, AndroidKeystoreAesGcm("nzb720.local-data.v1", false)).save(
            host,
            EndpointProfile(
                endpointId, host.id, EndpointRole.PRIMARY, EndpointScheme.HTTP, EndpointHost("127.0.0.1"), server.address.port,
                security = EndpointSecurityPolicy(cleartextOptedIn = true),
            ),
            ServiceAccount(serviceId, host.id, ServiceKind.TAUTULLI, "Tautulli", AuthenticationKind.API_KEY),
        )
        val vault = Nzb720KeystoreVaultFactory.create(SqliteVaultRecordStore(database))
        val binding = EndpointAddressParser.parseBinding(
            serviceId, endpointId, "http://127.0.0.1:${server.address.port}", cleartextOptIn = true,
        )
        // put returns the key id, which the transport keeps instead of the key itself.
        val keyId = vault.put(
            VaultBinding(serviceId, endpointId, SecretPurpose.API_KEY), storedKey.toByteArray(), VaultAccess.OPERATIONAL_SERVICE,
        )
        // ApiKeyQuery sends the secret as a query parameter, which the server sees as apikey.
        val transport = HttpClientFactory().create(
            EndpointAuthentication.ApiKeyQuery(VaultSecretReference(keyId, SecretPurpose.API_KEY)),
            VaultAccess.OPERATIONAL_SERVICE,
            vault,
        )
        TautulliAdapter(serviceId, binding, transport)
    }

    private fun context() = RequestContext(serviceId, endpointId, null, Instant.now())

    @Test
    fun probeAndRefreshSendTheKeyFromTheVaultAndReadTheAnswers() = runBlocking {
        val adapter = adapter(API_KEY)
        // Probing makes two calls, so the version must come from get_tautulli_info's
        // tautulli_version and not from the server identity's version.
        val probe = adapter.probe(context()) as ProbeResult.Compatible
        assertEquals("v2.14.2", probe.version)
        assertTrue(probe.capabilities.all { it.available })

        val batch = adapter.refresh(SyncScope.Full, null)
        // Every call uses the same path and the same key from the vault; the commands tell the
        // calls apart.
        assertEquals(listOf("/api/v2"), requests.map { it.first }.distinct())
        assertEquals(listOf(API_KEY), requests.map { it.second["apikey"] }.distinct())
        // The probe's two calls come first, then the refresh's activity, history and home stats
        // calls, in this order.
        assertEquals(
            listOf("get_server_identity", "get_tautulli_info", "get_activity", "get_history", "get_home_stats"),
            requests.map { it.second["cmd"] },
        )
        // The fourth request, get_history, asks for the first page of 50 rows.
        assertEquals("0" to "50", requests[3].second.let { it["start"] to it["length"] })

        assertEquals(2, batch.upserts.size)
        // One upsert is the single active session and the other the single home stats block.
        val (session, stat) = batch.upserts
        assertEquals(ItemKind.MOVIE, session.ref.kind)
        assertEquals(RemoteId("4321"), session.ref.remoteId)
        // The movie's parent and grandparent keys are empty strings, which are read as no parent.
        assertEquals(null, session.parentId)
        assertEquals("playing", session.coarseState)
        assertEquals(EntityValue.Text("alice"), session.payload["user"])
        // The session's sort time is its started value in epoch seconds.
        assertEquals(Instant.ofEpochSecond(1700000000), session.sortTime)
        // A stat's remote id is its stat_id prefixed with "stat:", so it cannot clash with a
        // rating key.
        assertEquals(RemoteId("stat:top_movies"), stat.ref.remoteId)
        // rowCount is the number of rows in the stat block, here two.
        assertEquals(EntityValue.Number(2.0), stat.payload["rowCount"])

        val event = batch.timelineEvents.single()
        // The history row's row_id, 1124, becomes the event id, and its parent_rating_key 544
        // becomes the item's parent.
        assertEquals("1124", event.remoteEventId)
        assertEquals(ItemKind.EPISODE, event.item.kind)
        assertEquals(RemoteId("544"), event.item.parentId)
        // The event time is the row's date, 1462687607, not its started value.
        assertEquals(Instant.ofEpochSecond(1462687607), event.eventAt)
        assertEquals("Played The Red Woman", event.summary)
        // One page of one row out of one: nothing left to page.
        assertEquals(null, batch.nextCursor)
    }

    @Test
    fun aWrongKeyIsReportedAsRejectedCredentials() = runBlocking {
        // The 400 with an error envelope comes back as Unreachable, carrying the status code and
        // an authentication failure kind.
        val probe = adapter("not-the-key").probe(context()) as ProbeResult.Unreachable
        assertEquals(FailureKind.AUTHENTICATION, probe.failure.kind)
        assertEquals(400, probe.failure.statusCode)
        // Only one request is made, so the probe stops at its first rejected call, and the key
        // sent is the one stored in the vault.
        assertEquals("not-the-key", requests.single().second["apikey"])
    }

    private companion object {
        const val API_KEY = "0ff6bc3aa061d749543795ecafbbb3c3"

        // Tautulli's answers, trimmed to the fields the adapter reads and their neighbours; a movie's
        // parent and grandparent keys come as empty strings.
        val ANSWERS = mapOf(
            "get_server_identity" to """{"machine_identifier":"ds48g4r354a8v9byrrtr697g3g79w","version":"1.40.2.8395","pms_uuid":"9b4c2d1e"}""",
            "get_tautulli_info" to """{"tautulli_install_type":"docker","tautulli_version":"v2.14.2","tautulli_branch":"master"}""",
            "get_activity" to """{"stream_count":"1","sessions":[{"session_key":"12","session_id":"y7k2mq","rating_key":"4321",""" +
                """"parent_rating_key":"","grandparent_rating_key":"","media_type":"movie","title":"The Matrix","parent_title":"",""" +
                """"grandparent_title":"","friendly_name":"alice","user":"alice","state":"playing","progress_percent":"42","started":1700000000}]}""",
            "get_history" to """{"draw":1,"recordsTotal":1,"recordsFiltered":1,"total_duration":"4 mins","filter_duration":"4 mins",""" +
                """"data":[{"reference_id":1123,"row_id":1124,"id":1124,"date":1462687607,"started":1462688107,"stopped":1462688370,""" +
                """"duration":263,"friendly_name":"Mother of Dragons","user":"DrogonMommy","media_type":"episode","rating_key":4348,""" +
                """"parent_rating_key":544,"grandparent_rating_key":351,"title":"The Red Woman","parent_title":"Season 6",""" +
                """"grandparent_title":"Game of Thrones","percent_complete":84,"watched_status":0}]}""",
            "get_home_stats" to """[{"stat_id":"top_movies","stat_type":"total_plays","stat_title":"Most Watched Movies",""" +
                """"rows":[{"title":"The Matrix","total_plays":3},{"title":"Heat","total_plays":2}]}]""",
        )
    }
}
