package org.caltevik.traillink.realm

import io.reactivex.exceptions.Exceptions
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.caltevik.traillink.repository.RepositoryFactory
import java.io.File

open class TrailTile : RealmObject() {

    @PrimaryKey
    var id: Long = 0
    var tileUrl: String = ""
    var tileSize: Long = 0
    var trailId: Long = 0

    companion object {

        /**
         * Runs as one transaction. Any failure cancels it and rethrows through
         * Exceptions.propagate, but files already deleted from disk stay deleted.
         */
        fun deleteTilesForTrail(realm: Realm, trail: Trail) {
            try {

                // Opens its own transaction, so the caller must not already be in one.
                realm.beginTransaction()

                // Delete all of the files on disk first.
                if (!trail.trailTiles.isEmpty()) {
                    trail.trailTiles.forEach { trailTile->
                        val tilePath = trailTile.tileUrl
                        // tileUrl holds a local file path here, not a remote address.
                        val fTile = File(tilePath)
                        if (fTile.exists()) {
                            fTile.delete()
                        }
                    }
                }

                // Now delete the TrailTile objects in realm, which also empties the list.
                trail.trailTiles.deleteAllFromRealm()

                // Remove the trail from downloadedTrails if we have a record of it.
                val user = RepositoryFactory.user.currentUser(realm)
                // Only touches downloadedTrails when a user is signed in and the trail is recorded
                // there.
                if (user != null && user.isTrailDownloaded(trail.id)) {
                    user.downloadedTrails.remove(trail)
                }

                realm.commitTransaction()

            } catch (t: Throwable) {
                realm.cancelTransaction()
                throw Exceptions.propagate(t)
            }
        }

    }

}
