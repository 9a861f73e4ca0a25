/*
 * Fragment with an advanced trail search form: keyword and autocompleting location fields, a
 * length range slider, and chip groups for sort, type, activity and surface. The current choices
 * live in fragment fields, which the chip listeners keep up to date. On a search, from the
 * keyboard's search action or the apply menu item, buildFilterMap turns those fields and the text
 * fields into request parameters. performSearch then adds location-specific keys, runs
 * ClientFactory.search.trailSearch and hands non-empty results to the host through
 * AdvancedSearchFragmentListener. The host must implement that interface, and the clear menu item
 * is shown only while isEmptySearch reports a non-default form.
 */
package org.caltevik.traillink.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.Locale
import me.gujun.android.span.span
import me.gujun.android.span.style
import org.caltevik.traillink.R
import org.caltevik.traillink.adapter.PlacesAutoCompleteAdapter
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.base.TrailLinkFragment
import org.caltevik.traillink.extensions.getColorX
import org.caltevik.traillink.extensions.setupClearButtonWithAction
import org.caltevik.traillink.extensions.styleChipView
import org.caltevik.traillink.helpers.SearchHelper
import org.caltevik.traillink.model.enumeration.LocationError
import org.caltevik.traillink.model.location.TrailLinkLocationManager
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.utility.resource.ResourceUtility
import org.caltevik.traillink.view.seekBar.RangeSeekBar
import org.caltevik.traillink.view.textView.DelayAutoCompleteTextView

class AdvancedSearchFragment : TrailLinkFragment() {

    /**
     * Built in initialize. While it is still null, the two slider checks in isEmptySearch compare
     * null with an Int, so the search never counts as empty.
     */
    private var rangeSeekBar: RangeSeekBar<Int>? = null
    /**
     * Updated by the slider's change listener and written back into the slider in initialize.
     * buildFilterMap and isEmptySearch read the slider itself, not these fields.
     */
    var rangeMin = RANGE_MIN
    var rangeMax = RANGE_MAX

    /**
     * Every SearchSortType value, in declaration order; each value's index becomes its chip id in
     * refreshOptionLists.
     */
    var sortOptions: Array<SearchSortType> = SearchSortType.values()
    /**
     * Name is the default: clearSearch restores it and isEmptySearch treats it as unchanged.
     */
    var selectedSortOption: SearchSortType = SearchSortType.Name

    /**
     * A list holding only "Any" means no filter for that category. The chip listeners remove "Any"
     * once a specific option is picked, and the list can end up empty when the last specific
     * option is unchecked.
     */
    var selectedActivities: ArrayList<String> = arrayListOf("Any")
    /**
     * The chip labels come from these lists, and each chip's id is its index in its list.
     */
    var activityOptions: ArrayList<String> = SearchHelper.getActivities()

    var selectedTypes: ArrayList<String> = arrayListOf("Any")
    var typeOptions: ArrayList<String> = SearchHelper.getTypes()

    var selectedSurfaces: ArrayList<String> = arrayListOf("Any")
    var surfaceOptions: ArrayList<String> = SearchHelper.getSurfaces()

    /**
     * Set in onAttach and cleared in onDetach; every call uses ?. so results that arrive after
     * detach are dropped.
     */
    private var listener: AdvancedSearchFragmentListener? = null

    /**
     * One guard shared by the type, activity and surface listeners, so that isChecked changes made
     * in code do not re-run the selection logic.
     */
    private var isTogglingSelection = false

    /**
     * Implemented by the host Activity. searchFragmentDidSearch is called only with a non-empty
     * trail list, and its query is null for a nearby search.
     */
    interface AdvancedSearchFragmentListener {
        fun searchFragmentDidClear()
        fun searchFragmentDidSearch(type: TrailsNearMeFragment.SearchType, sort: SearchSortType, trails: List<Trail>, query: String?)
    }

    /**
     * Null until onCreateOptionsMenu runs, so toggleClearButton does nothing before then.
     */
    private var clearButton: MenuItem? = null

    companion object {
        const val FRAGMENT_TAG = "AdvancedSearchFragment"

        /**
         * The slider spans 0 to 25; a maximum left at 25 is sent as 999 in the length filter.
         */
        private const val RANGE_MIN = 0
        private const val RANGE_MAX = 25

        fun newInstance(): AdvancedSearchFragment {
            return AdvancedSearchFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Starts hidden. The override below forwards the hint to setMenuVisibility, so the search
        // menu items appear only after the host marks this fragment visible.
        userVisibleHint = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The menu's visibility follows the user-visible hint in both directions.
        setMenuVisibility(isVisibleToUser)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_advanced_search, container, false)

        // Logged each time the view is inflated, not once per fragment instance.
        TrailLinkApplication.tracker.trackViewNamed(getString(R.string.nav_drawer_title_search))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both steps call requireView, so they must run here and not in onCreateView, where the
        // view is not yet attached to the fragment.
        initialize()
        refreshOptionLists()
    }

    override fun onResume() {
        super.onResume()
        // Text restored by the system may differ from the defaults, so the clear item is
        // re-checked each time the fragment resumes.
        toggleClearButton()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast if the host Activity does not implement the callback interface.
        listener = if (context is AdvancedSearchFragmentListener) {
            context
        } else {
            throw RuntimeException("$context must implement AdvancedSearchFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun initialize() {
        // The slider is created in code rather than in the layout and added to its container.
        rangeSeekBar = RangeSeekBar(RANGE_MIN, RANGE_MAX, activity)
        rangeSeekBar?.let {
            requireView().findViewById<RelativeLayout>(R.id.fragment_advanced_search_seek_bar_container).addView(it)
        }
        // The listener only mirrors the chosen values into rangeMin and rangeMax; it does not
        // update the clear button.
        rangeSeekBar?.setOnRangeSeekBarChangeListener { _, minValue, maxValue ->
            rangeMin = minValue
            rangeMax = maxValue
        }
        rangeSeekBar?.setNormalizedMinValue(rangeMin.toDouble())
        rangeSeekBar?.setNormalizedMaxValue(rangeMax.toDouble())

        // Setup keyword
        val keywordEditText = requireView().findViewById<AppCompatEditText>(R.id.fragment_advanced_search_keyword_edit_text)
        // Both text fields share one watcher, which re-checks the clear item on each edit, and one
        // editor action listener, which searches on the keyboard's search action.
        keywordEditText.addTextChangedListener(textWatcher)
        keywordEditText.setOnEditorActionListener(editorActionListener)
        keywordEditText.setupClearButtonWithAction()

        // Setup location
        val locationEditText = requireView().findViewById<DelayAutoCompleteTextView>(R.id.fragment_advanced_search_location_edit_text)
        locationEditText.addTextChangedListener(textWatcher)
        // Autocomplete suggestions start after two typed characters.
        locationEditText.threshold = 2
        locationEditText.setOnEditorActionListener(editorActionListener)
        locationEditText.setupClearButtonWithAction()

        // Current location button
        val currentLocationButton = requireView().findViewById<AppCompatImageButton>(R.id.fragment_advanced_search_location_button)
        currentLocationButton.setOnClickListener {
            onCurrentLocationButtonClick()
        }

        val locationHeaderText = requireView().findViewById<AppCompatTextView>(R.id.fragment_advanced_search_location_header)
        // Builds the header spans: the label keeps the header's own color, typeface and size, and
        // the suffix is lighter and 4sp smaller. For example, a 42px header with 4sp converting to
        // 10px gives a 32px suffix.
        val largeSpan = style {
            textColor = locationHeaderText.currentTextColor
            typeface = locationHeaderText.typeface
            textSize = locationHeaderText.textSize.toInt()
        }
        val smallSpan = style {
            textColor = getColorX(R.color.TextLight)
            typeface = locationHeaderText.typeface
            textSize = locationHeaderText.textSize.toInt() - ResourceUtility.spToPixels(4F).toInt()
        }
        val locationText = span {
            span("Location", style = largeSpan)
            span(" (City, State or Zip)", style = smallSpan)
        }
        locationHeaderText.text = locationText

        val lengthText = span {
            span("Length", style = largeSpan)
            span(" (miles)", style = smallSpan)
        }
        requireView().findViewById<AppCompatTextView>(R.id.fragment_advanced_search_length_text_view).text = lengthText

        // Setup autocomplete
        val autocompleteAdapter = PlacesAutoCompleteAdapter(TrailLinkApplication.appContext, R.layout.autocomplete_list_item)
        // The adapter uses the application context rather than the Activity's.
        locationEditText.setAdapter(autocompleteAdapter)
        // Picking a suggestion fills the field, so the clear item is re-checked and the keyboard
        // is hidden.
        locationEditText.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ ->
            toggleClearButton()
            hideKeyboard()
        }
    }

    /**
     * Rebuilds all four chip groups from the option lists and the current selection fields. It
     * runs on view creation and again from clearSearch after the selections are reset.
     */
    private fun refreshOptionLists() {
        // refresh sorts
        val sortChipGroup = requireView().findViewById<ChipGroup>(R.id.fragment_advanced_search_sort_chip_group)
        // The group listener is detached before the chips are rebuilt, so the isChecked setup
        // below cannot overwrite selectedSortOption.
        sortChipGroup.setOnCheckedChangeListener(null)
        sortChipGroup.removeAllViews()

        sortOptions.forEachIndexed { index, type ->
            val chip = layoutInflater.inflate(R.layout.view_chip, sortChipGroup, false) as Chip
            chip.styleChipView()
            chip.text = type.nameForType()
            // Ids run from 0 upward, so they never equal View.NO_ID (-1). The same ids repeat in
            // other groups, but each listener searches only its own group's children.
            chip.id = index
            chip.isChecked = selectedSortOption == type
            sortChipGroup.addView(chip)
        }

        // Maps a checked chip's label back to a sort type through typeForTitle, so nameForType and
        // typeForTitle must round-trip. If more than one chip is checked, the last one in child
        // order wins.
        sortChipGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId != View.NO_ID) {
                for (i in 0 until sortChipGroup.childCount) {
                    val childView = sortChipGroup.getChildAt(i)
                    if (childView is Chip) {
                        val text = childView.text.toString()
                        if (childView.isChecked) {
                            selectedSortOption = SearchSortType.typeForTitle(text)
                        }
                    }
                }

                toggleClearButton()
            }
        }

        // Type
        val typeChipGroup = requireView().findViewById<ChipGroup>(R.id.fragment_advanced_search_type_chip_group)
        typeChipGroup.removeAllViews()
        typeChipGroup.setOnCheckedChangeListener(null)

        typeOptions.forEachIndexed { index, type ->
            val chip = layoutInflater.inflate(R.layout.view_chip, typeChipGroup, false) as Chip
            chip.styleChipView()
            chip.text = type
            chip.id = index
            chip.isChecked = selectedTypes.contains(type)
            // Each chip gets its own listener, not the group's, because several types can be
            // selected at once.
            chip.setOnCheckedChangeListener { chipView, isChecked ->
                if (isTogglingSelection) return@setOnCheckedChangeListener

                // Tapping "Any" resets the list to just "Any" and re-checks only the "Any" chip.
                // This holds even when the tap unchecked it, so "Any" cannot be turned off by
                // tapping it.
                if (type == "Any") {
                    selectedTypes.clear()
                    selectedTypes.add(type)
                    isTogglingSelection = true
                    for (i in 0 until typeChipGroup.childCount) {
                        val childView = typeChipGroup.getChildAt(i)
                        if (childView is Chip) {
                            val value = childView.text
                            childView.isChecked = (value == "Any")
                        }
                    }
                    isTogglingSelection = false
                } else {
                    // Membership is toggled from the list, not from isChecked. For example, [Any]
                    // plus a tap on option A gives [Any, A], then [A] once "Any" is dropped;
                    // tapping A again leaves an empty list.
                    val anyRemoved = selectedTypes.remove(type)

                    if (!anyRemoved) {
                        selectedTypes.add(type)
                    }

                    val anyIndex = selectedTypes.indexOf("Any")
                    if (anyIndex != -1) {
                        selectedTypes.removeAt(anyIndex)
                    }

                    // The "Any" chip is unchecked under the guard so that its own listener does
                    // not reset the list.
                    isTogglingSelection = true
                    for (i in 0 until typeChipGroup.childCount) {
                        val childView = typeChipGroup.getChildAt(i)
                        if (childView is Chip) {
                            if (childView.text == "Any") {
                                childView.isChecked = false
                            }
                        }
                    }
                    isTogglingSelection = false
                }

                toggleClearButton()
            }
            typeChipGroup.addView(chip)
        }

        // Activity
        val activityChipGroup = requireView().findViewById<ChipGroup>(R.id.fragment_advanced_search_activity_chip_group)
        activityChipGroup.setOnCheckedChangeListener(null)
        activityChipGroup.removeAllViews()

        activityOptions.forEachIndexed { index, activity ->
            val chip = layoutInflater.inflate(R.layout.view_chip, activityChipGroup, false) as Chip
            chip.styleChipView()
            chip.text = activity
            chip.id = index
            chip.isChecked = selectedActivities.contains(activity)
            // Follows the same "Any" and toggle rules as the type chips, applied to
            // selectedActivities.
            chip.setOnCheckedChangeListener { chipView, isChecked ->
                if (isTogglingSelection) return@setOnCheckedChangeListener

                if (activity == "Any") {
                    selectedActivities.clear()
                    selectedActivities.add(activity)
                    isTogglingSelection = true
                    for (i in 0 until activityChipGroup.childCount) {
                        val childView = activityChipGroup.getChildAt(i)
                        if (childView is Chip) {
                            val value = childView.text
                            childView.isChecked = (value == "Any")
                        }
                    }
                    isTogglingSelection = false
                } else {
                    val anyRemoved = selectedActivities.remove(activity)

                    if (!anyRemoved) {
                        selectedActivities.add(activity)
                    }

                    val anyIndex = selectedActivities.indexOf("Any")
                    if (anyIndex != -1) {
                        selectedActivities.removeAt(anyIndex)
                    }

                    isTogglingSelection = true
                    for (i in 0 until activityChipGroup.childCount) {
                        val childView = activityChipGroup.getChildAt(i)
                        if (childView is Chip) {
                            if (childView.text == "Any") {
                                childView.isChecked = false
                            }
                        }
                    }
                    isTogglingSelection = false
                }

                toggleClearButton()
            }
            activityChipGroup.addView(chip)
        }

        // Surface
        val surfaceChipGroup = requireView().findViewById<ChipGroup>(R.id.fragment_advanced_search_surface_chip_group)
        surfaceChipGroup.setOnCheckedChangeListener(null)
        surfaceChipGroup.removeAllViews()

        surfaceOptions.forEachIndexed { index, activity ->
            val chip = layoutInflater.inflate(R.layout.view_chip, surfaceChipGroup, false) as Chip
            chip.styleChipView()
            chip.text = activity
            chip.id = index
            chip.isChecked = selectedSurfaces.contains(activity)
            // Follows the same rules for surfaces; the loop variable is named activity but holds a
            // surface option.
            chip.setOnCheckedChangeListener { chipView, isChecked ->
                if (isTogglingSelection) return@setOnCheckedChangeListener

                if (activity == "Any") {
                    selectedSurfaces.clear()
                    selectedSurfaces.add(activity)
                    isTogglingSelection = true
                    for (i in 0 until surfaceChipGroup.childCount) {
                        val childView = surfaceChipGroup.getChildAt(i)
                        if (childView is Chip) {
                            val value = childView.text
                            childView.isChecked = (value == "Any")
                        }
                    }
                    isTogglingSelection = false
                } else {
                    val anyRemoved = selectedSurfaces.remove(activity)

                    if (!anyRemoved) {
                        selectedSurfaces.add(activity)
                    }

                    val anyIndex = selectedSurfaces.indexOf("Any")
                    if (anyIndex != -1) {
                        selectedSurfaces.removeAt(anyIndex)
                    }

                    isTogglingSelection = true
                    for (i in 0 until surfaceChipGroup.childCount) {
                        val childView = surfaceChipGroup.getChildAt(i)
                        if (childView is Chip) {
                            if (childView.text == "Any") {
                                childView.isChecked = false
                            }
                        }
                    }
                    isTogglingSelection = false
                }

                toggleClearButton()
            }
            surfaceChipGroup.addView(chip)
        }
    }

    /**
     * Insertion order is kept: location keys first, then keyword, length, activities, cat and the
     * surfaces key.
     */
    private fun buildFilterMap(): LinkedHashMap<String, String> {
        val filterMap = LinkedHashMap<String, String>()

        val locationEditText = requireView().findViewById<DelayAutoCompleteTextView>(R.id.fragment_advanced_search_location_edit_text)
        if (!locationEditText.text.isNullOrEmpty()) {
            val text = locationEditText.text.toString()
            // This exact text is written by onCurrentLocationButtonClick. With no stored location,
            // no location keys are added.
            if (text == "Current Location") {
                TrailLinkLocationManager.lastLocation?.let {
                    filterMap["lat"] = it.latitude.toString()
                    filterMap["lon"] = it.longitude.toString()
                }
            } else {
                // The input is split on commas, and the branch depends on how many parts result;
                // split always returns at least one element.
                val parts = text.split(",")
                if (parts.isNotEmpty()) {
                    if (parts.size >= 3) {
                        // With three or more parts, only the first two are read. "Austin, TX
                        // 78701, USA" gives city Austin, state TX and zip 78701, while "Austin,
                        // TX, USA" gives city Austin and state TX.
                        val regionParts = parts[1].trim().split(" ")

                        if (regionParts.size > 1) {
                            filterMap["city"] = parts[0].trim()
                            filterMap["state"] = regionParts[0].trim()
                            filterMap["zip"] = regionParts[1].trim()
                        } else {
                            filterMap["city"] = parts[0].trim()
                            filterMap["state"] = parts[1].trim()
                        }
                    } else if (parts.size == 2) {
                        val first = parts[0].trim()
                        val second = parts[1].trim()

                        // With two parts ending in "USA" (any case), the first part is looked up
                        // in Trail.stateAbbrevList: a hit sends the mapped value as state, and a
                        // miss sends it as a city. Any other pair, such as "Austin, TX", becomes
                        // city and state.
                        if (second.toUpperCase(Locale.getDefault()) == "USA") {
                            val state = Trail.stateAbbrevList[first]
                            if (state != null) {
                                filterMap["state"] = state
                            } else {
                                filterMap["city"] = first
                            }
                        } else {
                            filterMap["city"] = first
                            filterMap["state"] = second
                        }
                    } else if (parts.size == 1) {
                        val searchString = parts[0].trim()
                        // With one part, the text is looked up uppercased in stateList and
                        // unchanged in stateAbbrevList. If either matches, the text as typed is
                        // sent as state; otherwise it is sent as a city.
                        when {
                            Trail.stateList[searchString.toUpperCase(Locale.getDefault())] != null -> filterMap["state"] = searchString
                            Trail.stateAbbrevList[searchString] != null -> filterMap["state"] = searchString
                            else -> filterMap["city"] = searchString
                        }
                    }
                }
            }
        }

        // The keyword key comes from a string resource; performSearch also writes a literal
        // "keyword" key when a location is given.
        val keywordEditText = requireView().findViewById<AppCompatEditText>(R.id.fragment_advanced_search_keyword_edit_text)
        if (!keywordEditText.text.isNullOrEmpty()) {
            val key = getString(R.string.keyword)
            val value = keywordEditText.text.toString()
            filterMap[key] = value
        }

        rangeSeekBar?.let {
            val minInt = it.selectedMinValue
            val maxInt = it.selectedMaxValue

            // Length is sent only when the slider has moved off its defaults. For example, 5 to 25
            // sends "5|999" and 0 to 10 sends "0|10".
            if (minInt != RANGE_MIN || maxInt != RANGE_MAX) {
                val valueString = "${it.selectedMinValue}|${if (maxInt != RANGE_MAX) it.selectedMaxValue else 999}"
                filterMap["length"] = valueString
            }
        }
        // Activity
        val activityList = SearchHelper.buildApiQueryString(selectedActivities, 2)
        // An empty string from buildApiQueryString leaves that category out of the request; each
        // category passes its own numeric code.
        if (!TextUtils.isEmpty(activityList)) {
            filterMap["activities"] = activityList
        }
        // Type
        val typeList = SearchHelper.buildApiQueryString(selectedTypes, 1)
        if (!TextUtils.isEmpty(typeList)) {
            filterMap["cat"] = typeList
        }
        // Surface
        val surfaceList = SearchHelper.buildApiQueryString(selectedSurfaces, 3)
        if (!TextUtils.isEmpty(surfaceList)) {
            filterMap[getString(R.string.surfaces)] = surfaceList
        }

        return filterMap
    }

    private fun clearSearch() {
        // The host is told first, and the form is then brought back to the exact state that
        // isEmptySearch treats as empty.
        listener?.searchFragmentDidClear()

        selectedSortOption = SearchSortType.Name

        selectedActivities.clear()
        selectedActivities.add("Any")

        selectedTypes.clear()
        selectedTypes.add("Any")

        selectedSurfaces.clear()
        selectedSurfaces.add("Any")

        // Rebuilds the chips after the lists are reset, so that only the "Any" chips show as
        // checked.
        refreshOptionLists()

        // The same bounds that isEmptySearch compares against.
        rangeSeekBar?.setNormalizedMinValue(RANGE_MIN.toDouble())
        rangeSeekBar?.setNormalizedMaxValue(RANGE_MAX.toDouble())

        requireView().findViewById<AppCompatEditText>(R.id.fragment_advanced_search_keyword_edit_text).setText("")
        // Each setText fires the text watcher, so the clear item is toggled mid-reset; the last
        // call below reflects the settled state.
        requireView().findViewById<DelayAutoCompleteTextView>(R.id.fragment_advanced_search_location_edit_text).setText("")

        // Clears the collected search subscriptions and hides the keyboard.
        resetSearch()

        toggleClearButton()
    }

    private fun isEmptySearch(): Boolean {
        // An empty selection list, or an unset slider, makes this false.
        val isSelectionEmpty =
            selectedSortOption == SearchSortType.Name &&
            selectedActivities.size == 1 && selectedActivities.contains("Any") &&
            selectedTypes.size == 1 && selectedTypes.contains("Any") &&
            selectedSurfaces.size == 1 && selectedSurfaces.contains("Any") &&
            rangeSeekBar?.selectedMinValue == RANGE_MIN &&
            rangeSeekBar?.selectedMaxValue == RANGE_MAX
        // A null Editable counts as not empty because of the == true comparison.
        val isSearchTextEmpty =
            requireView().findViewById<AppCompatEditText>(R.id.fragment_advanced_search_keyword_edit_text).text?.isEmpty() == true &&
            requireView().findViewById<DelayAutoCompleteTextView>(R.id.fragment_advanced_search_location_edit_text).text?.isEmpty() == true

        return isSelectionEmpty && isSearchTextEmpty
    }

    private fun resetSearch() {
        observers.clear()
        hideKeyboard()
    }

    private fun toggleClearButton() {
        // Shown only while the form differs from its defaults.
        clearButton?.isVisible = !isEmptySearch()
    }

    private fun performSearch() {
        hideKeyboard()

        // The filter map is built before branching, so both location paths and the keyword-only
        // path start from the same parameters.
        val filterMap = buildFilterMap()
        val sortType = selectedSortOption
        val locationEditText = requireView().findViewById<DelayAutoCompleteTextView>(R.id.fragment_advanced_search_location_edit_text)
        val keywordEditText = requireView().findViewById<AppCompatEditText>(R.id.fragment_advanced_search_keyword_edit_text)

        val location = locationEditText.text
        // The path is chosen by the location text: a typed place, the literal "Current Location",
        // or no location at all.
        if (!location.isNullOrEmpty()) {

            // Keyword
            val keyword = keywordEditText.text?.toString() ?: ""
            // A blank keyword is passed to the host as null.
            val keywordQuery: String? = if (keyword.isEmpty()) null else keyword
            if (keyword.isNotEmpty()) {
                filterMap["keyword"] = keyword
            }

            // Location Specified
            if (location.toString() != "Current Location") {
                // Region
                filterMap["distance"] = "50"

                // D.C. Filter
                if (filterMap.containsKey("city") && filterMap["city"] == "DC") {
                    // A parsed city of exactly "DC" is sent as "Washington"; the distance key is
                    // fixed at "50" on both location paths.
                    filterMap["city"] = "Washington"
                }

                // Search
                val searchObservable = ClientFactory.search
                    .trailSearch(realm, filterMap, sortType)
                // Progress shows on subscribe and is dismissed on success or error. An empty
                // result only shows a toast and never reaches the host.
                observers.add(searchObservable
                    .doOnSubscribe {
                        showProgress("Searching", "Please wait...")
                    }
                    .doOnTerminate {
                        dismissProgress()
                    }
                    .subscribe({ trails ->
                        if (trails.isEmpty()) {
                            showToast("No trails found!")
                        } else {
                            listener?.searchFragmentDidSearch(TrailsNearMeFragment.SearchType.KeywordSearch, sortType, trails.toMutableList(), keywordQuery)
                        }
                    }, {
                        showToast("Error finding trails", Toast.LENGTH_SHORT)
                    })
                )
            } else {
                // Current Location Searched
                TrailLinkLocationManager.lastLocation?.let {
                    // Overwrites lat and lon from the latest fix, as buildFilterMap already did.
                    // No keyword is added on this path, and the host receives NearbySearch with a
                    // null query.
                    filterMap["lat"] = it.latitude.toString()
                    filterMap["lon"] = it.longitude.toString()
                }

                // Region
                filterMap["distance"] = "50"

                // Search
                val searchObservable = ClientFactory.search
                    .trailSearch(realm, filterMap, sortType)
                observers.add(searchObservable
                    .doOnSubscribe {
                        showProgress("Searching", "Please wait...")
                    }
                    .doOnTerminate {
                        dismissProgress()
                    }
                    .subscribe({ trails ->
                        if (trails.isEmpty()) {
                            showToast("No trails found!")
                        } else {
                            listener?.searchFragmentDidSearch(TrailsNearMeFragment.SearchType.NearbySearch, sortType, trails.toMutableList(), null)
                        }
                    }, {
                        showToast("Error finding trails", Toast.LENGTH_SHORT)
                    })
                )
            }
        } else {
            val keyword = keywordEditText.text?.toString() ?: ""
            // Without a location, a keyword is required; otherwise a toast is shown and no request
            // is made.
            if (!keyword.isEmpty()) {
                filterMap["keyword"] = keyword

                val searchObservable = ClientFactory.search
                    .trailSearch(realm, filterMap, sortType)
                observers.add(searchObservable
                    .doOnSubscribe { showProgress("Searching", "Please wait...") }
                    .doOnTerminate { dismissProgress() }
                    .subscribe({ trails ->
                        if (trails.isEmpty()) {
                            showToast("No trails found!")
                        } else {
                            listener?.searchFragmentDidSearch(TrailsNearMeFragment.SearchType.KeywordSearch, sortType, trails.toMutableList(), keyword)
                        }
                    }, {
                        showToast("Error finding trails", Toast.LENGTH_SHORT)
                    })
                )
            } else {
                showToast("Invalid location or query", Toast.LENGTH_SHORT)
            }
        }
    }

    private fun buildOptionText(optionsList: LinkedHashMap<String, Boolean>): String {
        // Returns "Any" when the map is empty, all true or all false. Otherwise it joins the true
        // keys, so {A: true, B: false, C: true} gives "A, C".
        var optionText = "Any"

        if (optionsList.values.contains(true) && optionsList.values.contains(false)) {
            // Create string from true values
            var tempResults = ""
            optionsList.forEach { (key, value) ->
                if (value) {
                    tempResults += "$key, "
                }
            }

            // Drop the trailing separator
            if (tempResults.isNotEmpty()) {
                // Strips the final ", " from the joined keys.
                optionText = tempResults.substring(0, tempResults.length - 2)
            }
        }

        return optionText
    }

    private fun onCurrentLocationButtonClick() {
        val currentLocationButton = requireView().findViewById<AppCompatImageButton>(R.id.fragment_advanced_search_location_button)
        // The button is swapped for a spinner until a fix or an error arrives; each outcome below
        // restores both views.
        currentLocationButton.visibility = View.INVISIBLE
        val progressBar = requireView().findViewById<ProgressBar>(R.id.fragment_advanced_search_progress_bar)
        progressBar.visibility = View.VISIBLE

        // On success, each emitted location is stored in TrailLinkLocationManager and the field
        // shows "Current Location", the text that buildFilterMap and performSearch look for.
        requestLocationPermissions { success, error ->
            if (success) {
                locationUpdatesObservable?.subscribe({ location ->
                    TrailLinkLocationManager.lastLocation = location
                    requireView().findViewById<DelayAutoCompleteTextView>(R.id.fragment_advanced_search_location_edit_text).setText("Current Location")
                    requireView().findViewById<AppCompatImageButton>(R.id.fragment_advanced_search_location_button).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.fragment_advanced_search_progress_bar).visibility = View.INVISIBLE
                },{ error ->
                    showToast("Unable to find current location", Toast.LENGTH_LONG)
                    requireView().findViewById<AppCompatImageButton>(R.id.fragment_advanced_search_location_button).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.fragment_advanced_search_progress_bar).visibility = View.INVISIBLE
                })?.let { observer -> locationObservers.add(observer) }
            } else {
                // A permission failure with no error object falls back to the Unknown message.
                val errorMessage = error?.displayError() ?: LocationError.Unknown.displayError()
                showToast(errorMessage)
                requireView().findViewById<AppCompatImageButton>(R.id.fragment_advanced_search_location_button).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.fragment_advanced_search_progress_bar).visibility = View.INVISIBLE
            }
        }
    }

// region --| Observers
    private val editorActionListener = TextView.OnEditorActionListener { textView, actionId, keyEvent ->
        toggleClearButton()
        // Consumes only the search action, which starts a search; other actions return false so
        // the field's default handling still runs.
        return@OnEditorActionListener when (actionId) {
            EditorInfo.IME_ACTION_SEARCH -> {
                performSearch()
                true
            }
            else -> false
        }
    }

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Only the on-change callback is used, to re-check the clear item on every edit.
            toggleClearButton()
        }
    }
// endregion

// region --| Menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search, menu)
        // The clear item is stored here so toggleClearButton can reach it, then set to match the
        // current form.
        clearButton = menu.findItem(R.id.menu_search_clear_button)
        toggleClearButton()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Apply runs performSearch and clear runs clearSearch; other items go to the superclass.
        when (item.itemId) {
            R.id.menu_search_apply_button -> {
                performSearch()
                return true
            }
            R.id.menu_search_clear_button -> {
                clearSearch()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
// endregion
}
