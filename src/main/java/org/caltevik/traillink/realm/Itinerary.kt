/*
 * Saves itinerary responses from the network into Realm as Itinerary records, each paired with a
 * Trail record that has the same id, and returns the trails. The map methods reuse an existing row
 * for that id or create one, link the itinerary and trail both ways, and then copy DTO fields
 * across. Creating and changing managed Realm objects like this needs the caller to hold an open
 * write transaction on the given realm. The list response fills the summary and trail fields, and
 * the detail response fills the HTML body and image fields.
 */
package org.caltevik.traillink.realm

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.caltevik.traillink.model.dto.ItineraryDetailDto
import org.caltevik.traillink.model.dto.ItineraryDto
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.utility.string.StringHelper

/**
 * Realm record of an itinerary; its id always equals the id of the Trail it is linked to, because
 * both map paths use one key for both rows.
 */
open class Itinerary : RealmObject() {
    @PrimaryKey var id: Long = 0
    /**
     * Holds the raw HTML from the detail response, while contentShort holds plain text derived
     * from it or from the list description.
     */
    var content: String = ""
    var trail: Trail? = null
    var trailId: Long? = null
    var contentShort: String? = null
    var bannerImageId: String? = null
    var bannerImageCaption: String? = null
    var bodyImageOneId: String? = null
    var bodyImageOneCaption: String? = null
    var bodyImageTwoId: String? = null
    var bodyImageTwoCaption: String? = null

    fun displayContent(): String {
        return if (content.isEmpty()) "" else content
    }

    companion object {
        /**
         * Maps each DTO in response order into a Trail. With sort true, the list is reordered by
         * title ignoring case, so "bike path" comes before "Canal Way". Empty input returns an
         * empty list.
         */
        fun map(realm: Realm, responses: List<ItineraryDto>, sort: Boolean): RealmList<Trail> {
            val trails = RealmList<Trail>()
            for (response in responses) {
                trails.add(map(realm, response))
            }

            if (sort) {
                sortItineraries(trails)
            }

            return trails
        }

        private fun sortItineraries(itineraryTrails: MutableList<Trail>) {
            // Titles that differ only in case compare as equal, so their relative order is left to
            // the sort.
            itineraryTrails.sortWith(java.util.Comparator { a, b ->
                a.title.compareTo(b.title, ignoreCase = true)
            })
        }


        /**
         * Finds or creates both the Itinerary and the Trail under the DTO's apiId, then marks and
         * links them. The Trail returned is the managed Realm object.
         */
        fun map(realm: Realm, entity: ItineraryDto): Trail {
            val itinerary = realm.where(Itinerary::class.java)
                    .equalTo("id", entity.apiId)
                    .findFirst() ?: realm.createObject(Itinerary::class.java, entity.apiId)

            val trail = realm.where(Trail::class.java)
                    .equalTo("id", entity.apiId)
                    .findFirst() ?: realm.createObject(Trail::class.java, entity.apiId)

            trail.hasItinerary = true

            // A trail with no image id yet starts a separate trail request on this realm. Results
            // and errors both go to empty handlers, so this method returns without waiting for it.
            if (trail.imageId == null) {
                ClientFactory.trail
                        .trailWithId(realm, trail.id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({},{})
            }

            // Linking happens before filling, because fillTrailItineraryFromDto writes trail
            // fields through itinerary.trail.
            trail.itinerary = itinerary
            itinerary.trail = trail

            fillTrailItineraryFromDto(itinerary, entity)
            return trail
        }

        private fun fillTrailItineraryFromDto(itinerary: Itinerary, entity: ItineraryDto) {
            // The description is stripped of HTML and newlines, and the result is then passed
            // through stringWithoutHtml again.
            itinerary.contentShort = StringHelper.stringWithoutHtmlAndNewline(entity.description)
            itinerary.contentShort = StringHelper.stringWithoutHtml(itinerary.contentShort)

            // contentShort is written before this check, so an itinerary without a trail still
            // keeps its summary.
            if(itinerary.trail == null) {
                return
            }

            // Each trail field is overwritten only when the DTO has a value, so absent fields keep
            // earlier data. isTopTrail is the one field copied every time.
            if (entity.activities != null) { itinerary.trail?.uses = entity.activities }
            if (entity.acctStatus != null) { itinerary.trail?.trailStatus = entity.acctStatus }
            if (entity.counties != null) { itinerary.trail?.counties = entity.counties }
            if (entity.length != null) { itinerary.trail?.lengthInMiles = entity.length ?: 0.0 }
            if (entity.ratingAverage != null) { itinerary.trail?.ratingAverage = entity.ratingAverage }
            if (entity.states != null) { itinerary.trail?.states = Trail.cleanseStates(entity.states ?: "") }
            if (entity.reviewCount != null) { itinerary.trail?.reviewCount = entity.reviewCount ?: 0 }
            itinerary.trail?.isTopTrail = entity.isTopTrail
            if (entity.surfaces != null) { itinerary.trail?.surfaces = entity.surfaces }
            if (entity.trailName != null) { itinerary.trail?.title = StringHelper.stringWithoutHtmlAndNewline(entity.trailName) ?: "" }
            if(entity.detailurl != null) { itinerary.trail?.detailUrl = entity.detailurl }
            // A thumbnail value that doesn't parse as a whole number, such as "abc", is stored as
            // 0.
            if(entity.imagethumb != null) { itinerary.trail?.imageId = entity.imagethumb?.toLongOrNull() ?: 0L }
        }

        /**
         * Works like map but is keyed by the caller's trailId instead of an id from the DTO, and
         * starts no image request.
         */
        fun mapItineraryDetail(realm: Realm, trailId: Long, entity: ItineraryDetailDto): Trail {
            val itinerary = realm.where(Itinerary::class.java) .equalTo("id", trailId)
                    .findFirst() ?: realm.createObject(Itinerary::class.java, trailId)

            val trail = realm.where(Trail::class.java)
                    .equalTo("id", trailId)
                    .findFirst() ?: realm.createObject(Trail::class.java, trailId)

            trail.hasItinerary = true
            trail.itinerary = itinerary
            itinerary.trail = trail

            fillTrailItineraryDetailFromDto(itinerary, entity)
            return trail
        }

        /**
         * Only non-null DTO values replace stored fields, so a response without a banner keeps the
         * banner saved earlier.
         */
        private fun fillTrailItineraryDetailFromDto(itinerary: Itinerary, entity: ItineraryDetailDto) {
            entity.bannerImgCaption?.let { itinerary.bannerImageCaption = it }
            entity.bannerImgId?.let { itinerary.bannerImageId = it }

            entity.bodyImgCaption?.let { itinerary.bodyImageOneCaption = it }
            entity.bodyImgId?.let { itinerary.bodyImageOneId = it }

            entity.bodyImg2Caption?.let { itinerary.bodyImageTwoCaption = it }
            entity.bodyImg2Id?.let { itinerary.bodyImageTwoId = it }

            entity.contentHtml?.let {
                itinerary.content = it

                itinerary.contentShort = StringHelper.stringWithoutHtmlAndNewline(it)
                itinerary.contentShort?.let {
                    // Caps the summary at 100 characters: 250 characters of plain text become the
                    // first 100, while 60 stay as they are.
                    if(it.length >= 100) {
                        itinerary.contentShort = it.substring(0, 100)
                    }
                }
            }
        }
    }
}
