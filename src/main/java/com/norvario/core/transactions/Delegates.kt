/*
 * Callback interfaces used to hand results back across asynchronous work. They come in four forms:
 * a plain action, a value or an error, a value or nothing, and a back press passed on to screens.
 */
package com.norvario.core.transactions

/** An action to run later, such as after a parse or a login. */
fun interface Delegate {
    fun execute()
}

/** Receives the result of a request, or its error. */
interface ReturnDelegate<T> {
    fun receive(value: T)
    fun error(error: String)
}

/** Receives a value, or is told that there is none. */
interface ValueDelegate<T> {
    /**
     * ValueDelegate has two overloads, so implementers handle both the with-value and the no-value
     * case.
     */
    fun execute(value: T)
    fun execute()
}

/** Lifecycle events that the activity passes on to screens that asked for them. */
fun interface ExtraLifecycleDelegate {
    fun onBackPressed()
}
