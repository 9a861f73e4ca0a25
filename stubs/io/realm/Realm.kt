// Working replacement for io.realm: Realm's native library and bytecode enhancer run only on
// Android devices (device-only), so this in-memory store stands in for it on a JVM host.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.util.IdentityHashMap

/**
 * One handle on the in-memory store of its configuration. Objects handed out are the stored
 * instances themselves, so fields set on them inside a transaction stay set, as with Realm's
 * managed objects. A cancelled transaction puts every stored object's fields, every stored list's
 * contents and the set of stored objects back as they were at beginTransaction.
 */
class Realm private constructor(val configuration: RealmConfiguration) : Closeable {

    private val store: Store = synchronized(stores) {
        stores.getOrPut(configuration.path) { Store() }
    }

    var isClosed = false
        private set

    val isInTransaction: Boolean
        get() = !isClosed && store.writer === this

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(clazz) { store.objectsOf(clazz) }
    }

    /**
     * As with Realm's write lock, a writer on another thread is waited for; a second transaction
     * on this thread throws.
     */
    fun beginTransaction() {
        checkOpen()
        synchronized(store) {
            check(store.writerThread !== Thread.currentThread()) { "The Realm is already in a write transaction in ${configuration.path}" }
            while (store.writer != null) (store as Object).wait()
            store.snapshot = Snapshot(store)
            store.writer = this
            store.writerThread = Thread.currentThread()
        }
    }

    fun commitTransaction() {
        checkOpen()
        check(isInTransaction) { "Can't commit a non-existing write transaction" }
        endTransaction()
    }

    fun cancelTransaction() {
        checkOpen()
        check(isInTransaction) { "Can't cancel a non-existing write transaction" }
        store.snapshot?.restore(store)
        endTransaction()
    }

    private fun endTransaction() = synchronized(store) {
        store.snapshot = null
        store.writer = null
        store.writerThread = null
        (store as Object).notifyAll()
    }

    fun <E : RealmObject> createObject(clazz: Class<E>): E {
        checkWritable()
        val obj = clazz.getDeclaredConstructor().newInstance()
        store.add(obj)
        return obj
    }

    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        checkWritable()
        val key = primaryKeyField(clazz)
                ?: throw IllegalStateException("${clazz.simpleName} does not have a primary key field")
        require(store.find(clazz, key, primaryKeyValue) == null) {
            "Primary key value already exists: $primaryKeyValue ."
        }
        val obj = clazz.getDeclaredConstructor().newInstance()
        key.set(obj, primaryKeyValue)
        store.add(obj)
        return obj
    }

    /**
     * Stores obj, or copies its fields onto the stored object with the same primary key, and
     * returns the stored object. Linked objects and list elements are stored the same way, and
     * the stored object's links point at their stored counterparts.
     */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E {
        checkWritable()
        requireNotNull(primaryKeyField(obj.javaClass)) {
            "A RealmObject with no @PrimaryKey cannot be updated: ${obj.javaClass}"
        }
        return upsert(obj, IdentityHashMap())
    }

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> {
        checkWritable()
        val done = IdentityHashMap<RealmObject, RealmObject>()
        return objects.map { obj ->
            requireNotNull(primaryKeyField(obj.javaClass)) {
                "A RealmObject with no @PrimaryKey cannot be updated: ${obj.javaClass}"
            }
            upsert(obj, done)
        }
    }

    /**
     * Closing with a write transaction still open discards its changes, as Realm does.
     */
    override fun close() {
        if (isClosed) return
        if (isInTransaction) {
            cancelTransaction()
        }
        isClosed = true
    }

    @Suppress("UNCHECKED_CAST")
    private fun <E : RealmObject> upsert(obj: E, done: IdentityHashMap<RealmObject, RealmObject>): E {
        done[obj]?.let { return it as E }
        val key = primaryKeyField(obj.javaClass)
        val stored: E = when {
            store.contains(obj) -> obj
            key != null -> (store.find(obj.javaClass, key, key.get(obj)) as E?) ?: obj.also { store.add(it) }
            else -> obj.also { store.add(it) }
        }
        done[obj] = stored
        for (field in RealmQuery.persistedFields(obj.javaClass)) {
            val value = field.get(obj)
            field.set(stored, when (value) {
                is RealmObject -> upsert(value, done)
                is RealmList<*> -> {
                    val resolved = value.map { if (it is RealmObject) upsert(it, done) else it }
                    val target = (field.get(stored) as RealmList<Any?>?) ?: RealmList()
                    target.clear()
                    target.addAll(resolved)
                    target
                }
                else -> value
            })
        }
        return stored
    }

    private fun checkOpen() {
        check(!isClosed) { "This Realm instance has already been closed, making it unusable." }
    }

    private fun checkWritable() {
        checkOpen()
        check(isInTransaction) {
            "Cannot modify managed objects outside of a write transaction."
        }
    }

    /** The stored objects of one configuration, by class in the order they were stored. */
    internal class Store {
        val objects = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
        val managed: MutableSet<RealmObject> = java.util.Collections.newSetFromMap(IdentityHashMap())
        var writer: Realm? = null
        var writerThread: Thread? = null
        var snapshot: Snapshot? = null

        fun objectsOf(clazz: Class<*>): List<RealmObject> = objects[clazz] ?: emptyList()

        fun contains(obj: RealmObject) = managed.contains(obj)

        fun add(obj: RealmObject) {
            objects.getOrPut(obj.javaClass) { ArrayList() }.add(obj)
            managed.add(obj)
        }

        fun find(clazz: Class<*>, field: Field, value: Any?): RealmObject? =
                objectsOf(clazz).firstOrNull { RealmQuery.matches(field.get(it), value) }
    }

    /**
     * The store as it was at beginTransaction: which objects were stored, each one's field values
     * and each stored list's contents (compared and restored by identity).
     */
    internal class Snapshot(store: Store) {
        private class ListContents(val list: RealmList<Any?>, val contents: List<Any?>)

        private val objects: Map<Class<*>, List<RealmObject>> = store.objects.mapValues { it.value.toList() }
        private val values = IdentityHashMap<RealmObject, List<Any?>>()

        init {
            for (obj in store.managed) {
                values[obj] = RealmQuery.persistedFields(obj.javaClass).map { field ->
                    @Suppress("UNCHECKED_CAST")
                    when (val value = field.get(obj)) {
                        is RealmList<*> -> ListContents(value as RealmList<Any?>, value.toList())
                        else -> value
                    }
                }
            }
        }

        fun restore(store: Store) {
            store.objects.clear()
            store.managed.clear()
            for ((clazz, list) in objects) {
                store.objects[clazz] = ArrayList(list)
                store.managed.addAll(list)
            }
            for ((obj, saved) in values) {
                RealmQuery.persistedFields(obj.javaClass).forEachIndexed { index, field ->
                    when (val value = saved[index]) {
                        is ListContents -> {
                            value.list.clear()
                            value.list.addAll(value.contents)
                            field.set(obj, value.list)
                        }
                        else -> field.set(obj, value)
                    }
                }
            }
        }
    }

    companion object {
        internal const val DEFAULT_REALM_NAME = "default.realm"

        private val stores = HashMap<String, Store>()

        internal var applicationContext: Context? = null
            private set

        private var defaultConfiguration: RealmConfiguration? = null

        /**
         * Stores live under the context's files directory, like Realm's files, and the default
         * configuration is "default.realm" in it until setDefaultConfiguration replaces it.
         */
        @JvmStatic
        fun init(context: Context) {
            applicationContext = context.applicationContext ?: context
            defaultConfiguration = RealmConfiguration.Builder().build()
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            val configuration = defaultConfiguration
                    ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method.")
            return Realm(configuration)
        }

        /** As Realm requires, deleting takes a write transaction on this thread. */
        internal fun deleteFromWritingStore(objects: List<RealmObject>) {
            val store = synchronized(stores) { stores.values.firstOrNull { it.writerThread === Thread.currentThread() } }
                    ?: throw IllegalStateException("Cannot modify managed objects outside of a write transaction.")
            for (obj in objects) {
                store.objects[obj.javaClass]?.removeIf { it === obj }
                store.managed.remove(obj)
            }
        }

        private fun primaryKeyField(clazz: Class<*>): Field? =
                RealmQuery.persistedFields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    }
}
