package app.mutation

object ExecutionStates {
    /** The state pinned to [language] and [region]; fails when the environment's app lacks that language. */
    fun resolve(env: RunEnvironment?, language: String?, region: String?): Result<ExecutionState> = runCatching {
        if (language != null && env != null && env.languages.isNotEmpty()) {
            require(language in env.languages) { "$language isn't one of the app's languages ${env.languages}" }
        }
        ExecutionState(listOfNotNull(language?.let { "language" to it }, region?.let { "region" to it }).toMap())
    }

    /** The state of a scope, pinned to the environment's `deviceLanguage` when it has one. */
    fun create(environment: RunEnvironment, scopeKey: String?, scopeName: String?): Result<ExecutionState> =
        resolve(environment, environment.values["deviceLanguage"], null).map { state ->
            ExecutionState(state.values + listOfNotNull(scopeKey?.let { "scope" to it }, scopeName?.let { "scopeName" to it }))
        }
}
