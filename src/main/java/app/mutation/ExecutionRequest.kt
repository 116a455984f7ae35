package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/** One execution of a scenario: its steps, their resolved [requests], and the device and app it runs on. */
data class ExecutionRequest(
    val scenario: RequestContext,
    val steps: List<ChainStep>,
    val requests: List<ChainStep>,
    val platform: DevicePlatform,
    val device: ConnectedDevice?,
    val packageName: String,
    val flags: MutationOptions.Flags,
    val attempt: Int,
    val runRequest: RunRequestFactory,
    val watchers: ResolvedWatchers?,
    val detached: Boolean,
)
