package org.caltevik.traillink.helpers

/**
 * The choices of the search screen's chip groups, each led by "Any", and the query values built
 * from them.
 */
object SearchHelper {

    private const val KIND_TYPE = 1
    private const val KIND_ACTIVITY = 2

    fun getActivities(): ArrayList<String> {
        return arrayListOf("Any", "Walking", "Bike", "Mountain Biking", "Inline Skating", "Fishing",
            "Horseback Riding", "Cross Country Skiing", "Wheelchair Accessible")
    }

    fun getTypes(): ArrayList<String> {
        return arrayListOf("Any", "Rail-Trail", "Rail-with-Trail", "Canal", "Greenway")
    }

    fun getSurfaces(): ArrayList<String> {
        return arrayListOf("Any", "Asphalt", "Concrete", "Crushed Stone", "Gravel", "Dirt", "Grass",
            "Boardwalk")
    }

    /**
     * The chosen options of one group (kind 1 type, 2 activity, 3 surface) as a comma-separated
     * list, e.g. "Walking,Bike". "Any" and values that are not options of that group are left
     * out, so ["Any"] gives "" and the caller adds no filter.
     */
    fun buildApiQueryString(selection: List<String>, kind: Int): String {
        val options = when (kind) {
            KIND_TYPE -> getTypes()
            KIND_ACTIVITY -> getActivities()
            else -> getSurfaces()
        }
        return selection.filter { it != "Any" && options.contains(it) }.joinToString(",")
    }
}
