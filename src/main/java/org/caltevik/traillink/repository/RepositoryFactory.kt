package org.caltevik.traillink.repository

/*
Factory providing lazily created repositories
 */
object RepositoryFactory {
    val user: UserRepository by lazy { UserRepository() }
    val trail: TrailRepository by lazy { TrailRepository() }
    val itinerary: ItineraryRepository by lazy { ItineraryRepository() }
    val review: ReviewRepository by lazy { ReviewRepository() }
    val trailImage: TrailImageRepository by lazy { TrailImageRepository() }
}
