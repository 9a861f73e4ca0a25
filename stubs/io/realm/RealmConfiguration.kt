// Working replacement for io.realm: Realm's native library and bytecode enhancer run only on
// Android devices (device-only), so this in-memory store stands in for it on a JVM host.
package io.realm

import java.io.File

/**
 * Names the store a Realm opens. Every Realm opened on a configuration with the same path (the
 * name inside the files directory of the context given to Realm.init) shares one store.
 */
class RealmConfiguration private constructor(
        val realmFileName: String,
        val realmDirectory: File,
        val schemaVersion: Long,
        val shouldDeleteRealmIfMigrationNeeded: Boolean) {

    val path: String get() = File(realmDirectory, realmFileName).absolutePath

    class Builder {
        private val directory: File = Realm.applicationContext?.filesDir
                ?: throw IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration")
        private var fileName = Realm.DEFAULT_REALM_NAME
        private var schemaVersion = 0L
        private var deleteRealmIfMigrationNeeded = false

        fun name(filename: String): Builder {
            fileName = filename
            return this
        }

        fun schemaVersion(schemaVersion: Long): Builder {
            this.schemaVersion = schemaVersion
            return this
        }

        /**
         * The classes stored here are the ones compiled in, so a store never holds an older
         * schema and no migration is ever needed; the setting is kept on the configuration.
         */
        fun deleteRealmIfMigrationNeeded(): Builder {
            deleteRealmIfMigrationNeeded = true
            return this
        }

        fun build(): RealmConfiguration =
                RealmConfiguration(fileName, directory, schemaVersion, deleteRealmIfMigrationNeeded)
    }
}
