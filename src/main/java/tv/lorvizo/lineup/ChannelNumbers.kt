package tv.lorvizo.lineup

/**
 * Numbers for a playlist that brings none: the main national channels of the viewer's country on
 * the numbers its televisions use, every other channel counted on from 1 in group order.
 */
object ChannelNumbers {
    data class Input(val id: String, val name: String, val group: String)

    /** Per country, the names (alternatives split by '|') on 1, 2, 3, … */
    private val NATIONAL = mapOf(
        "GB" to listOf("bbc one|bbc 1", "bbc two|bbc 2", "itv|itv1", "channel 4", "channel 5"),
        "FR" to listOf("tf1", "france 2", "france 3", "canal+", "france 5", "m6", "arte"),
        "DE" to listOf("das erste", "zdf"),
        "IT" to listOf("rai 1", "rai 2", "rai 3", "rete 4", "canale 5", "italia 1", "la7"),
        "ES" to listOf("la 1", "la 2", "antena 3", "cuatro", "telecinco", "la sexta"),
    )

    /** Channel id to number; groups follow [groupTitles], channels keep their order within one. */
    fun assign(inputs: List<Input>, groupTitles: List<String>, localeCountry: String?): Map<String, Int> {
        val groupAt = groupTitles.withIndex().associate { (i, t) -> t to i }
        val ordered = inputs.withIndex()
            .sortedWith(compareBy({ groupAt[it.value.group] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
        val national = NATIONAL[localeCountry?.uppercase()].orEmpty()
        val out = LinkedHashMap<String, Int>()
        for ((i, name) in national.withIndex()) {
            ordered.firstOrNull { it.id !in out && Copies.Name.of(it.name).base in name.split('|') }?.let { out[it.id] = i + 1 }
        }
        val taken = out.values.toHashSet()
        var next = 1
        for (c in ordered) {
            if (c.id in out) continue
            while (next in taken) next++
            out[c.id] = next++
        }
        return out
    }
}
