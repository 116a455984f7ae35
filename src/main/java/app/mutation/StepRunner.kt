package app.mutation

/** Executes the resolution of a suite's steps. */
interface StepRunner {
    fun executeAll(steps: List<ChainStep>): List<ChainStep>

    fun executeSelected(steps: List<ChainStep>, selected: List<ChainStep>): List<ChainStep>
}
