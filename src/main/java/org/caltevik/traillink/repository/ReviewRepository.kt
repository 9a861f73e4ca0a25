package org.caltevik.traillink.repository

class ReviewRepository
