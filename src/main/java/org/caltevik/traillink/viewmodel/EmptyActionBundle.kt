package org.caltevik.traillink.viewmodel

/**
 * What an empty-results row shows, e.g. the text that was searched for.
 */
class EmptyActionBundle(val text: String?)
