/*
 * Maps server image DTOs onto Realm TrailImage rows and builds image URLs from a name slug, an
 * image id and a size token. The list map feeds each DTO to the single map, which reuses the row
 * with that primary key or creates it. Both map overloads need an open write transaction. Every
 * URL builder returns its string through RequestServiceFactory.hostedUrl.
 */
package org.caltevik.traillink.realm

import android.text.TextUtils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.caltevik.traillink.model.dto.TrailImageDto
import org.caltevik.traillink.network.factory.RequestServiceFactory
import java.util.Locale

open class TrailImage : RealmObject() {

    @PrimaryKey
    var id: Long = 0 // The id of the image itself.
    var trailId: Long? = null
    var trail: Trail? = null
    var userId: Long? = null
    var username: String? = null
    var caption: String? = null
    var title: String? = null

    companion object {

        const val ITINERARY_IMAGE_SIZE_SMALL = "150"
        const val ITINERARY_IMAGE_SIZE_MEDIUM = "trlc"
        const val ITINERARY_IMAGE_SIZE_LARGE = "trlc"
        const val IMAGE_SIZE_SMALL = "150"
        const val IMAGE_SIZE_SMALL_NEUE = "320"
        const val IMAGE_SIZE_MEDIUM = "640"
        const val IMAGE_SIZE_LARGE = "lg"

        @JvmStatic fun urlForImage(name: String?, imageId: Long, imageSize: String?): String {

            var sanitisedString = ""
            try {
                // If the replace throws, sanitisedString stays empty and the slug segment of the
                // URL is empty.
                sanitisedString = (name ?: "").replace("(?i)[^\\w- ()]".toRegex(), "")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Example: name "Blue Ridge Trail", imageId 42 and imageSize "640" give the slug
            // "blue-ridge-trail" and the URL ".../photos/blue-ridge-trail_42_640.jpg".
            sanitisedString = sanitisedString.replace(" ", "-").lowercase(Locale.getDefault())

            return RequestServiceFactory.hostedUrl(String.format("%s://%s/photos/%s_%s_%s.jpg", "https", "www.photos-host.example", sanitisedString, imageId.toString(), imageSize))
        }

        @JvmStatic fun urlForUserImage(imageId: Long, imageSize: String): String {
            // No slug here: imageId 7 with size "150" formats to
            // "...imagehandler.ashx?id=7&t=150".
            return RequestServiceFactory.hostedUrl(String.format("%s?id=%d&t=%s", "https://www.photos-host.example/imagehandler.ashx", imageId, imageSize))
        }

        @JvmStatic fun urlForItineraryImage(detailUrl: String?, imageId: Long, imageSize: String?): String {
            // TextUtils.isEmpty is true for both null and "", so either gives an empty slug; the
            // elvis only satisfies Kotlin's nullable type.
            val name = if (TextUtils.isEmpty(detailUrl)) "" else detailUrl ?: ""

            // Remove anything that isn't a word character, a -, a space or a parenthesis.
            var sanitisedString = ""
            try {
                sanitisedString = name.replace("(?i)[^\\w- ()]".toRegex(), "")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            sanitisedString = sanitisedString.replace(" ", "-").lowercase(Locale.getDefault())

            return RequestServiceFactory.hostedUrl(String.format("%s://%s/photos/%s_%s_%s.jpg", "https", "cdn.photos-host.example", sanitisedString, imageId.toString(), imageSize))
        }

        fun map(realm: Realm, responses: List<TrailImageDto>) : RealmList<TrailImage> {
            val trailImages = RealmList<TrailImage>()
            responses.forEach { r->
                trailImages.add(map(realm, r))
            }
            return trailImages
        }

        fun map(realm: Realm, trailImageDto: TrailImageDto) : TrailImage {
            val id = trailImageDto.imageId
            // Upsert by primary key: an existing row is updated in place, otherwise createObject
            // inserts one keyed by id, so mapping the same imageId twice yields one row.
            var trailImage = realm.where(TrailImage::class.java).equalTo("id", id).findFirst()
            if (trailImage == null) {
                trailImage = realm.createObject(TrailImage::class.java, id)
            }
            trailImage.caption = trailImageDto.caption
            trailImage.title = trailImageDto.title
            trailImage.username = trailImageDto.displayName
            val trailId = trailImageDto.trailId
            // A null trailId leaves any existing trail link as it was. A trailId with no matching
            // Trail sets the link to null, because findFirst returns null. The trailId and userId
            // fields are not written here.
            if (trailId != null) {
                trailImage.trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
            }
            return trailImage
        }
    }

}
