package org.caltevik.traillink.repository

/*
Factory providing lazily created repositories
 */
object RepositoryFactory {
    val user: UserRepository by lazy { UserRepository() }
}
