package org.caltevik.traillink.helpers

/**
 * What the Facebook login asks for. The e-mail is what the login and register screens need from
 * the Graph "me" request.
 */
object FacebookHelper {

    fun getReadPermissions(): List<String> {
        return listOf("public_profile", "email")
    }

    /**
     * The Graph request's "fields" value.
     */
    fun getFieldPermissions(): String {
        return listOf("id", "first_name", "last_name", "email").joinToString(",")
    }
}
