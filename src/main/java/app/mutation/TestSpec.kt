package app.mutation

import ge.devtool.app.model.DevicePlatform

/** One parallel test run through the test-runner program. */
data class TestSpec(
    val name: String,
    val testFiles: List<String>,
    val platform: DevicePlatform,
    val label: String? = null,
    val shards: Int = 1,
    val physical: Boolean = false,
    val tags: List<String> = emptyList(),
    val rerun: Boolean = false,
    val retries: Int = 0,
    val shuffle: Boolean = false,
    val suite: String? = null,
)
