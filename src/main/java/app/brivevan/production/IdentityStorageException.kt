/*
 * Error type used for failures to protect the locally stored access.
 */
package app.brivevan.production

class IdentityStorageException : Exception("No se pudo proteger el acceso local")
