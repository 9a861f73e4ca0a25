package org.caltevik.traillink.realm

import android.content.Context
import io.realm.Realm
import io.realm.RealmConfiguration

object DatabaseManager {

    private const val REALM_NAME = "traillink.realm"
    private const val SCHEMA_VERSION = 1L

    /**
     * Sets up Realm and its default configuration; stored data is dropped when the schema
     * changes, as everything in it is fetched again from the server.
     */
    fun initRealm(context: Context) {
        Realm.init(context)
        val config = RealmConfiguration.Builder()
            .name(REALM_NAME)
            .schemaVersion(SCHEMA_VERSION)
            .deleteRealmIfMigrationNeeded()
            .build()
        Realm.setDefaultConfiguration(config)
    }
}
