package app.brivevan.production

/**
 * A 200 body that IdentityContract cannot decode or whose values break the contract.
 */
class IdentityContractException : Exception("La respuesta del servicio de identidad no es válida")
