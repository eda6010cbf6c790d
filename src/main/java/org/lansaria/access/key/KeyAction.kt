package org.lansaria.access.key

/**
 * What a key allows right now: USE it, nothing (outside its validity), or warn that the phone's
 * clock is behind the server's.
 */
enum class KeyAction {
    USE,
    NO_ACTION,
    SHOW_PHONE_TIME_INVALID
}
