// Working replacement for io.realm: Realm's native library and bytecode enhancer run only on
// Android devices (device-only), so this in-memory store stands in for it on a JVM host.
package io.realm.annotations

/**
 * Marks the field copyToRealmOrUpdate upserts by and createObject(clazz, primaryKey) fills.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
