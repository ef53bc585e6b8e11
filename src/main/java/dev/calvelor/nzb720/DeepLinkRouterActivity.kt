/*
 * Turns an incoming link into an explicit launch of MainActivity. DeepLinkParser reads the
 * intent's data string, and a recognised route is copied into extras, either the item fields or
 * the search query, together with a flag that asks for an unlock. The router finishes itself
 * whether or not a route was found.
 */
package dev.calvelor.nzb720

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class DeepLinkRouterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val route = DeepLinkParser.parse(intent?.dataString)
        // A missing or unparsable link starts nothing, and the activity still finishes below.
        if (route != null) {
            // CLEAR_TOP together with SINGLE_TOP hands the intent to a MainActivity already at the
            // top of the task instead of stacking a new one.
            val mainIntent =
                Intent(this, MainActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    )
                    .putExtra(EXTRA_REQUIRES_UNLOCK, true)
            when (route) {
                is DeepLinkRoute.Item ->
                    mainIntent
                        .putExtra(EXTRA_SERVICE, route.service)
                        .putExtra(EXTRA_KIND, route.kind)
                        .putExtra(EXTRA_LOCAL_SERVICE_ID, route.localServiceId)
                        .putExtra(EXTRA_REMOTE_ID, route.remoteId)
                is DeepLinkRoute.Search ->
                    mainIntent.putExtra(EXTRA_SEARCH_QUERY, route.query)
            }
            startActivity(mainIntent)
        }
        finish()
    }

    companion object {
        const val EXTRA_REQUIRES_UNLOCK = "dev.calvelor.nzb720.extra.REQUIRES_UNLOCK"
        const val EXTRA_SERVICE = "dev.calvelor.nzb720.extra.SERVICE"
        const val EXTRA_KIND = "dev.calvelor.nzb720.extra.KIND"
        const val EXTRA_LOCAL_SERVICE_ID = "dev.calvelor.nzb720.extra.LOCAL_SERVICE_ID"
        const val EXTRA_REMOTE_ID = "dev.calvelor.nzb720.extra.REMOTE_ID"
        const val EXTRA_SEARCH_QUERY = "dev.calvelor.nzb720.extra.SEARCH_QUERY"
    }
}
