package org.caltevik.traillink.repository

import io.realm.Realm
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.utility.TrailLinkPreferences

class UserRepository {

    /**
     * The stored user whose id the preferences hold, or null when nobody is signed in.
     */
    fun currentUser(realm: Realm): User? {
        return realm.where(User::class.java)
            .equalTo("id", TrailLinkPreferences.getCurrentUserApiId())
            .findFirst()
    }

    /**
     * Forgets the signed-in user; its stored row stays.
     */
    fun logOut() {
        TrailLinkPreferences.setCurrentUserApiId(0)
    }
}
