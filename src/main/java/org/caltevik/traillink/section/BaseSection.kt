package org.caltevik.traillink.section

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

/**
 * The base of every section in the app. TrailLinkSectionedAdapter calls setupSection as the
 * section is added, so each section sets its state and header there before it is first counted.
 */
abstract class BaseSection(sectionParameters: SectionParameters) : Section(sectionParameters) {

    abstract fun setupSection()
}
