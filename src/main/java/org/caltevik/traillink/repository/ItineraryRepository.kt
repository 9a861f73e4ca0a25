package org.caltevik.traillink.repository

class ItineraryRepository
