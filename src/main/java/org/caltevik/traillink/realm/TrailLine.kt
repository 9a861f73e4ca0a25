/*
 * Converts trail line DTOs into new Realm TrailLine rows, one per DTO in list order, within the
 * caller's write transaction.
 */
package org.caltevik.traillink.realm

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import org.caltevik.traillink.model.dto.TrailLineDto

open class TrailLine : RealmObject() {

    var trailId: Long = 0
    var latitude: Float = 0.toFloat()
    var longitude: Float = 0.toFloat()
    var lineNumber: Int = 0

    companion object {

        fun map(realm: Realm, responses: List<TrailLineDto>) : RealmList<TrailLine> {
            val trailLines = RealmList<TrailLine>()
            responses.forEach { r->
                trailLines.add(map(realm, r))
            }
            return trailLines
        }

        fun map(realm: Realm, response: TrailLineDto) : TrailLine {
            // With no primary key, every call inserts a fresh row, so remapping the same DTOs
            // duplicates points; trailId is left at 0.
            val trailLine = realm.createObject(TrailLine::class.java)
            trailLine.latitude = response.latitude
            trailLine.longitude = response.longitude
            trailLine.lineNumber = response.lineNum
            return trailLine
        }
    }

}
