package app.mutation

/** Creates the runners a suite resolves with. */
interface BindingFactory {
    fun createRunner(request: RequestContext, steps: List<ChainStep>): StepRunner

    fun createRunnerFor(spec: StepSpec): StepRunner

    companion object {
        /** The binding to no device: steps resolve as they stand. */
        fun default(): BindingFactory = object : BindingFactory {
            private val runner = object : StepRunner {
                override fun executeAll(steps: List<ChainStep>) = steps

                override fun executeSelected(steps: List<ChainStep>, selected: List<ChainStep>) = selected
            }

            override fun createRunner(request: RequestContext, steps: List<ChainStep>): StepRunner = runner

            override fun createRunnerFor(spec: StepSpec): StepRunner = runner
        }
    }
}
