package app.mutation

import ge.devtool.app.model.DevicePlatform

/** One lane of live run state: a unit run, a step of a run, or a note lane. [log] holds its lines joined by '\n'. */
data class LaneState(
    val id: String = "",
    override val status: LaneStatus = LaneStatus.PENDING,
    override val log: String = "",
    val message: String = "",
    val tag: String = "",
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val runOptionsIndex: Int = 0,
    val runId: String? = null,
    val iosUdid: String? = null,
    val deviceType: DevicePlatform? = null,
    val logPath: String? = null,
    val pid: Long? = null,
    val exitCode: Int? = null,
) : TranslationEntry
