package org.caltevik.traillink.viewmodel

import org.caltevik.traillink.realm.Trail

/**
 * A map marker's tag for a trail the user has not unlocked, told apart from a plain Trail tag.
 */
class UpsellTrail(val trail: Trail)
