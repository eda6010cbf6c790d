package org.lansaria.access.key

import app.timing.ValidityState
import java.util.Date

/**
 * A key the time-key server issues for the period from dateFrom to dateTill. serverTime is the
 * server's clock when the key was received; a phone clock behind it cannot be trusted.
 */
class TimeKey(
    override val id: String,
    internal override val mobileId: String,
    val dateFrom: Date,
    val dateTill: Date,
    val serverTime: Long,
    override var name: String = DEFAULT_KEY_NAME,
    override var color: Int = -1,
    override var isDefault: Boolean = false,
) : Key() {
    override val defaultKeyName: String
        get() = DEFAULT_KEY_NAME

    internal override val accessPointType: Int
        get() = 0

    /**
     * The name goes last, so a '|' inside it survives the split in fromStorage.
     */
    internal override fun formSaveValue(): String {
        return "$mobileId|$color|$isDefault|${dateFrom.time}|${dateTill.time}|$serverTime|$name"
    }

    internal override fun isKeyPrefix(prefix: String): Boolean {
        return prefix == DEFAULT_PREFIX
    }

    override fun validate(): KeyAction {
        return when (validityState(System.currentTimeMillis())) {
            ValidityState.VALID -> KeyAction.USE
            ValidityState.PHONE_TIME_INVALID -> KeyAction.SHOW_PHONE_TIME_INVALID
            else -> KeyAction.NO_ACTION
        }
    }

    fun validityState(now: Long): ValidityState {
        return when {
            now < serverTime -> ValidityState.PHONE_TIME_INVALID
            now < dateFrom.time -> ValidityState.NOT_STARTED
            now > dateTill.time -> ValidityState.EXPIRED
            else -> ValidityState.VALID
        }
    }

    companion object {
        /**
         * Stored ids are this prefix followed by the server's id of the key.
         */
        const val STORAGE_ID_PREFIX = "time_"
        const val DEFAULT_KEY_NAME = "Time"

        private const val DEFAULT_PREFIX = "T"

        fun isStorageTimeKeyId(id: String): Boolean {
            return id.startsWith(STORAGE_ID_PREFIX)
        }

        /**
         * Missing fields read as -1, false, 0 or an empty name.
         */
        fun fromStorage(id: String, value: String): TimeKey {
            val parts = value.split('|', limit = 7)

            return TimeKey(
                id,
                parts[0],
                Date(parts.getOrNull(3)?.toLongOrNull() ?: 0L),
                Date(parts.getOrNull(4)?.toLongOrNull() ?: 0L),
                parts.getOrNull(5)?.toLongOrNull() ?: 0L,
                parts.getOrNull(6) ?: "",
                parts.getOrNull(1)?.toIntOrNull() ?: -1,
                parts.getOrNull(2)?.toBoolean() ?: false
            )
        }
    }
}
