// Working replacement for io.realm: Realm's native library and bytecode enhancer run only on
// Android devices (device-only), so this in-memory store stands in for it on a JVM host.
package io.realm

/**
 * A to-many link. copyToRealmOrUpdate stores its elements along with their owner, and a
 * cancelled transaction restores its contents.
 */
class RealmList<E> : ArrayList<E>() {
    /**
     * Deletes the elements from the store this thread is writing to, and so from this list; true
     * when there were any.
     */
    fun deleteAllFromRealm(): Boolean {
        Realm.deleteFromWritingStore(filterIsInstance<RealmObject>())
        val hadElements = isNotEmpty()
        clear()
        return hadElements
    }
}
