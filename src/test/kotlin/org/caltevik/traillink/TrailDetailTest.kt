package org.caltevik.traillink

import io.realm.Realm
import org.caltevik.traillink.activity.TrailDetailActivity
import org.caltevik.traillink.realm.Trail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class TrailDetailTest {
    @Before
    fun setUp() = TestSupport.pointAppAtServer()

    @Test
    fun explore() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(TrailDetailActivity::class.java, TrailDetailActivity.newInstance(app, 101)).setup().get()
        TestSupport.settle(4000)
        println("Texts: " + TestSupport.shownTexts(activity.window.decorView).joinToString(" | "))
        val t = Realm.getDefaultInstance().where(Trail::class.java).equalTo("id", 101L).findFirst()
        println("itinerary " + t?.itinerary + " nearby " + t?.nearbyTrails?.size + " reviews " + t?.trailReviews?.size)
    }
}
