/*
 * Declares one suspending refresh call taking an active flag.
 */
package app.timekey.refresh

interface Refresher {
    suspend fun refresh(active: Boolean)
}
