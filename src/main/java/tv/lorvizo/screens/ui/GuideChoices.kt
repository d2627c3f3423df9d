package tv.lorvizo.screens.ui

import tv.lorvizo.source.GuideListing
import tv.lorvizo.source.GuidePick
import tv.lorvizo.source.GuideReport

/**
 * A guide report with its listing options, the current pick and any problem
 * message.
 */
data class GuideChoices(
    val report: GuideReport?,
    val options: List<GuideListing>,
    val pick: GuidePick?,
    val problem: String?,
)
