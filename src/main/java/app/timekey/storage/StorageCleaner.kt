/*
 * Declares one suspending call that clears a key by id.
 */
package app.timekey.storage

interface StorageCleaner {
    suspend fun clearKey(keyId: String)
}
