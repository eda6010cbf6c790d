/*
 * Holds a session's feature bits, a mutable counter and an auth status, and supports and isSet
 * read the BitSet, so bits never set read false.
 */
package app.scan.timeout

import java.util.BitSet

open class Session(
    @JvmField val features:FeatureFlags,
    var count:Int=0,
    var state:AuthStatus=AuthStatus.UNKNOWN,
) {
    enum class AuthStatus{ UNKNOWN, UNIDENTIFIED, EMPTY, ACCEPTED, GRANTED, DENIED}
    class FeatureFlags{
        val bits
                = BitSet(
        )
        public fun isSet(i:Int):Boolean{
            return bits[i]
        }

        fun supports(i:Int):Boolean = isSet(i)
    }
}
