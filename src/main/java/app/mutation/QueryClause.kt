/*
 * Pairs one query field with the value given for it.
 */
package app.mutation

data class QueryClause(val field: QueryField, val value: String)
