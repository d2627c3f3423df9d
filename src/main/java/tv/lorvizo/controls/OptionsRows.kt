package tv.lorvizo.controls

/** Which rows the player's options menu offers, from what plays and what it has. */
object OptionsRows {
    enum class Playing { Live, BehindLive, Episode, Film }

    enum class Id {
        StartOver, BackToLive, PreviousProgramme, NextProgramme, NextEpisode, Audio, Subtitles,
        Picture, Quality, SleepTimer, AddToFavourites, RemoveFromFavourites, AddToMyList,
        RemoveFromMyList, GoToChannel, AddScreen, StreamDetails, SendFeedback, FullScreen,
        KeepOnTop, PictureInPicture,
    }

    /** The tools under the subtitle tracks. */
    enum class SubtitleTool { FindOnline, Timing }

    /**
     * What the menu is about: what plays; whether the programme on air can be replayed
     * ([caughtUp]); whether there is a programme before ([guide]) and after ([upNext]); whether an
     * episode is queued ([playable]); how many copies of the channel there are ([alts]); whether the
     * channel is a favourite ([open]) and the title on My List ([myVideo]); how many audio ([vod])
     * and subtitle ([subtitle]) tracks the stream has; whether subtitles can be found online
     * ([leading]); and whether a remote or keyboard drives the screen rather than touch ([remote]).
     */
    data class Facts(
        val playing: Playing,
        val caughtUp: Boolean,
        val guide: Boolean,
        val upNext: Boolean,
        val playable: Boolean,
        val alts: Int,
        val open: Boolean,
        val myVideo: Boolean,
        val vod: Int,
        val subtitle: Int,
        val leading: Boolean,
        val remote: Boolean,
    )

    /** A row; one that isn't [actionable] shows dimmed and says why when chosen. */
    data class Row(val id: Id, val actionable: Boolean = true)

    data class View(val rows: List<Row>, val initialFocus: Id?, val subtitleTools: List<SubtitleTool>)

    fun of(facts: Facts): View {
        val channel = facts.playing == Playing.Live || facts.playing == Playing.BehindLive
        val title = facts.playing == Playing.Episode || facts.playing == Playing.Film
        val rows = buildList {
            if (channel && facts.caughtUp) add(Row(Id.StartOver))
            if (facts.playing == Playing.BehindLive) add(Row(Id.BackToLive))
            if (channel && facts.guide) add(Row(Id.PreviousProgramme))
            if (channel && facts.upNext) add(Row(Id.NextProgramme))
            if (facts.playing == Playing.Episode && facts.playable) add(Row(Id.NextEpisode))
            add(Row(Id.Audio, facts.vod > 1))
            add(Row(Id.Subtitles, facts.subtitle > 0 || facts.leading))
            add(Row(Id.Picture))
            if (channel && facts.alts > 0) add(Row(Id.Quality, facts.alts > 1))
            add(Row(Id.SleepTimer))
            if (channel) add(Row(if (facts.open) Id.RemoveFromFavourites else Id.AddToFavourites))
            if (title) add(Row(if (facts.myVideo) Id.RemoveFromMyList else Id.AddToMyList))
            // Typing a number needs keys.
            if (channel && facts.remote) add(Row(Id.GoToChannel))
            if (facts.playing == Playing.Live) add(Row(Id.AddScreen))
            add(Row(Id.StreamDetails))
            add(Row(Id.SendFeedback))
            // The window rows belong to a desktop, not to a touch screen.
            if (facts.remote) {
                add(Row(Id.FullScreen))
                add(Row(Id.KeepOnTop))
                add(Row(Id.PictureInPicture))
            }
        }
        val ids = rows.map { it.id }
        // Focus starts on what the viewer most likely came for.
        val initial = listOf(Id.NextEpisode, Id.BackToLive).firstOrNull { it in ids } ?: ids.firstOrNull()
        val tools = buildList {
            if (facts.leading) add(SubtitleTool.FindOnline)
            if (facts.subtitle > 0) add(SubtitleTool.Timing)
        }
        return View(rows, initial, tools)
    }
}
