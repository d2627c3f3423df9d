package tv.lorvizo.account

/** How many of the account's playlists may be on at once. */
object PlaylistRoom {
    /** Plus has room for every playlist; without it one playlist is on. */
    fun room(me: Me): Int = if (me.plus) Int.MAX_VALUE else 1

    /** The playlists on: the first [tier] of the account's [order]. */
    fun active(order: List<String>, tier: Int): Collection<String> = order.take(tier.coerceAtLeast(0)).toSet()
}

/**
 * How many profiles an account may have, and which of them must be kids profiles: without Plus an
 * account has [FREE] profiles of which one is grown-up, with Plus [PLUS] of any kind. Signed out
 * (no [Me]) nothing is limited.
 */
object ProfileRoom {
    const val FREE = 3
    const val PLUS = 6

    fun full(me: Me?, profiles: List<Profile>): Boolean = me != null && profiles.size >= limit(me)

    fun fullNote(me: Me?): String =
        if (me?.plus == true) "An account has room for $PLUS profiles. Delete one to make room."
        else "Without Plus an account has room for $FREE profiles; Plus has room for $PLUS."

    /** A new profile has to be a kids one: without Plus, once the account has its grown-up. */
    fun newIsKids(me: Me?, profiles: List<Profile>): Boolean =
        me != null && !me.plus && profiles.any { !it.kids }

    /** Turning Kids off for [p] would make a second grown-up profile without Plus. */
    fun kidsOffRefused(me: Me?, profiles: List<Profile>, p: Profile): Boolean =
        p.kids && me != null && !me.plus && profiles.any { !it.kids && it.id != p.id }

    fun kidsOffNote(p: Profile): String =
        "${p.name} stays a kids profile: a second grown-up profile comes with Plus."

    private fun limit(me: Me): Int = if (me.plus) PLUS else FREE
}
