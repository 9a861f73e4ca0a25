package org.caltevik.traillink.repository

class TrailImageRepository
