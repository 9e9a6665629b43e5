/*
 * Stand-in for the maker's contract error: an exception that carries a readable message.
 */
package io.ralraro.core.pattern

class ContractException(val errorMessage: String) : Exception(errorMessage)
