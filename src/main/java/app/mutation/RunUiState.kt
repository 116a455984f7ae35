package app.mutation

/** The request of a strength check as the user sees it before it runs. */
data class RunUiState(
    val title: String,
    val subtitle: String,
    val count: Int,
    val settings: RunSettings,
    val busy: Boolean,
    val isScenario: Boolean = false,
    val autoStart: Boolean = false,
    val steps: List<StepItem> = emptyList(),
    val blocked: Boolean = false,
    val error: String? = null,
    val isChain: Boolean = false,
)
