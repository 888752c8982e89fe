/*
 * Writes each value with Java serialization to its own file under filesDir/transactions, named
 * group.key; ("Push3", "Token") lives in transactions/Push3.Token.
 */
package com.norvario.core.coordinators

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Keeps Serializable values by group and key in the app's files, across restarts of the app. */
class TransactionCoordinator(context: Context) {
    private val dir = File(context.filesDir, "transactions")

    private fun file(group: String, key: String) = File(dir, "$group.$key")

    /** Stores the value; null clears the entry. */
    fun cache(group: String, key: String, value: Any?) {
        val file = file(group, key)
        // Deleting the file makes later loads return null, just as for a key that was never
        // cached.
        if (value == null) {
            file.delete()
            return
        }
        // The folder is made on the first write. Each write replaces the file, and a value that is
        // not Serializable makes writeObject throw.
        dir.mkdirs()
        ObjectOutputStream(file.outputStream()).use { it.writeObject(value) }
    }

    fun load(group: String, key: String): Any? {
        val file = file(group, key)
        return if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() } else null
    }
}
