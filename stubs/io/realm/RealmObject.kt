// Working replacement for io.realm: Realm's native library and bytecode enhancer run only on
// Android devices (device-only), so this in-memory store stands in for it on a JVM host.
package io.realm

/**
 * Base of every stored class. Its fields (and those of the classes between it and the stored
 * class) are what the store reads, compares, copies and rolls back.
 */
abstract class RealmObject
