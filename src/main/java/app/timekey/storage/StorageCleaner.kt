package app.timekey.storage

interface StorageCleaner {
    suspend fun clearTimeKey(keyId: String)
}
