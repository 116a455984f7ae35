/*
 * Separates capture, analysis and report saving from AccessibilityRunHook so each step can be
 * swapped out. Default forwards each call to AccessibilityScanner or AccessibilityReportStore and
 * picks the capture call by device platform.
 */
package app.mutation

import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.scan.AccessibilityReportStore
import ge.devtool.app.a11y.scan.AccessibilityScanner
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

interface ScanBackend {
    suspend fun scanDevice(device: ConnectedDevice, onLog: (String) -> Unit): UiHierarchy?
    suspend fun scanHierarchy(hierarchy: UiHierarchy, onLog: (String) -> Unit): AccessibilityScanResult
    /**
     * Not a suspend function; AccessibilityRunHook calls it inside a launched coroutine.
     */
    fun saveReport(runId: String, stepName: String, label: String, result: AccessibilityScanResult)

    object Default : ScanBackend {
        // The when has no else branch, so any new DevicePlatform value needs a branch here before
        // this compiles. Only the device serial is passed on.
        override suspend fun scanDevice(device: ConnectedDevice, onLog: (String) -> Unit) = when (device.platform) {
            DevicePlatform.ANDROID -> AccessibilityScanner.scanAndroid(device.serial, onLog)
            DevicePlatform.IOS -> AccessibilityScanner.scanIos(device.serial, onLog)
        }

        override suspend fun scanHierarchy(hierarchy: UiHierarchy, onLog: (String) -> Unit) =
            AccessibilityScanner.scanHierarchy(hierarchy, onLog)

        override fun saveReport(runId: String, stepName: String, label: String, result: AccessibilityScanResult) =
            AccessibilityReportStore.save(runId, stepName, label, result)
    }
}
