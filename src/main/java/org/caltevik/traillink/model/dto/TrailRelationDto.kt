package org.caltevik.traillink.model.dto

import java.util.Date

/**
 * Body of a trail relation POST: relation is one of the Trail.RELATION_* codes.
 */
class TrailRelationDto(var trailId: Long, var date: Date, var relation: String)
