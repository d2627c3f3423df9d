// Starts every stand-in in stubs/ at once, on 127.0.0.1: the playlist provider, the account
// service (with family help, sports feeds and movie data) and the subtitles service. Not the
// program's code. `Stubs [provider port] [account port] [subtitles port] [account folder]`.
package tv.lorvizo.stubs

import java.io.File

fun main(args: Array<String>) {
    val port = { i: Int, default: Int -> args.getOrNull(i)?.toIntOrNull() ?: default }
    val provider = ProviderStub(port(0, 8470))
    val account = AccountStub(port(1, 8790), File(args.getOrNull(3) ?: "target/account-stand-in"))
    val subtitles = SubtitlesStub(port = port(2, 8490))
    println("provider stand-in at ${provider.base}: M3U ${provider.base}/playlist.m3u")
    println("account stand-in at ${account.base} (approve screens at ${account.base}/pair)")
    println("subtitles stand-in at ${subtitles.base}")
    Thread.currentThread().join()
}
