package app.lib.common.data.block

import app.animation.callbacks.readLittleInteger

/**
 * The little-endian int at offset; 0 if fewer than 4 bytes remain.
 */
fun readIntLE(bytes: ByteArray, offset: Int): Int = bytes.readLittleInteger(offset)
