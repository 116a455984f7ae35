package app.mutation

/** An entry of a project's ignore list: what to ignore ([target]) and where ([scope]). */
data class IgnoreRef(val scope: String, val target: String)
