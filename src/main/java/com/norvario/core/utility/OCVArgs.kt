/*
 * Builds the named arguments that a screen is created with, from either SerialPair or
 * android.util.Pair values. Both constructors collect the pairs into one HashMap.
 */
package com.norvario.core.utility

import android.util.Pair
import java.io.Serializable

/** A Serializable pair, for building OCVArgs. */
class SerialPair<A, B>(val first: A, val second: B) : Serializable

/** The named arguments that a screen is created with. */
class OCVArgs private constructor(private val values: HashMap<String, Serializable?>) : Serializable {
    /**
     * The cast throws ClassCastException when a value is not Serializable. With duplicate keys,
     * associateTo keeps the last pair.
     */
    constructor(vararg pairs: SerialPair<String, *>) : this(pairs.associateTo(HashMap()) { it.first to it.second as Serializable? })
    constructor(vararg pairs: Pair<String, Serializable>) : this(pairs.associateTo(HashMap()) { it.first to it.second })

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    fun get(key: String): Serializable? = values[key]
}
