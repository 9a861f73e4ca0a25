/*
 * Holds one shared instance of each network client. Each instance is created on first access
 * through a Kotlin lazy delegate and reused after that.
 */
package org.caltevik.traillink.network.factory

import org.caltevik.traillink.network.clients.AttractionClient
import org.caltevik.traillink.network.clients.ImageClient
import org.caltevik.traillink.network.clients.ItineraryClient
import org.caltevik.traillink.network.clients.MobileClient
import org.caltevik.traillink.network.clients.ReceiptsClient
import org.caltevik.traillink.network.clients.ReviewClient
import org.caltevik.traillink.network.clients.SearchClient
import org.caltevik.traillink.network.clients.TrailClient
import org.caltevik.traillink.network.clients.TrailLineClient
import org.caltevik.traillink.network.clients.UserClient
import org.caltevik.traillink.network.clients.WaypointClient

/*
Factory providing lazily created network clients
 */
object ClientFactory {

    /**
     * The default lazy mode is synchronized, so concurrent first reads from several threads still
     * produce a single client. A client that is never read is never constructed.
     */
    val attraction: AttractionClient by lazy { AttractionClient() }
    val image: ImageClient by lazy { ImageClient() }
    val mobile: MobileClient by lazy { MobileClient() }
    val itinerary: ItineraryClient by lazy { ItineraryClient() }
    val receipt: ReceiptsClient by lazy { ReceiptsClient() }
    val review: ReviewClient by lazy { ReviewClient() }
    val search: SearchClient by lazy { SearchClient() }
    val trail: TrailClient by lazy { TrailClient() }
    val trailLine: TrailLineClient by lazy { TrailLineClient() }
    val user: UserClient by lazy { UserClient() }
    /**
     * Each property is independent, so reading waypoint creates none of the other ten clients.
     */
    val waypoint: WaypointClient by lazy { WaypointClient() }
}
