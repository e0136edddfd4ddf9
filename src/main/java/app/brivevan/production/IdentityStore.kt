/*
 * Reads and writes the serialized identity record as plain text.
 */
package app.brivevan.production

interface IdentityStore {
    @Throws(IdentityStorageException::class)
    fun read(): String?
    fun write(value: String)
}
