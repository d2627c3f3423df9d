package tv.lorvizo.screens.ui

/** Steps of the watching-together sheet. */
internal enum class TogetherStep { Shared, Pick, Pin }
