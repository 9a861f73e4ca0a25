package org.caltevik.traillink.model.enumeration

/**
 * The transition TrailLinkBaseActivity plays when it starts or leaves a screen. None keeps the
 * system's default animation.
 */
enum class Direction {
    UpDown,
    LeftRight,
    Alpha,
    None
}
