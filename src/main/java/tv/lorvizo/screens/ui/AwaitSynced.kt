/*
 * Suspends until the synced job finishes, whether it completes or is cancelled.
 */
package tv.lorvizo.screens.ui

import kotlinx.coroutines.Job

private suspend fun awaitSynced(synced: Job) = synced.join()
