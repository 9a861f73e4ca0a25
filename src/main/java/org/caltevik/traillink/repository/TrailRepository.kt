package org.caltevik.traillink.repository

class TrailRepository
