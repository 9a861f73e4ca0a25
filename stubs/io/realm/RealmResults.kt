// Working replacement for io.realm: Realm's native library and bytecode enhancer run only on
// Android devices (device-only), so this in-memory store stands in for it on a JVM host.
package io.realm

/**
 * The objects a query matched when findAll ran, in the order they were stored. The elements are
 * the stored objects themselves.
 */
class RealmResults<E> internal constructor(private val items: List<E>) : AbstractList<E>() {
    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]
}
