/*
 * The two device platforms; DeviceTool.path takes one to pick its tool.
 */
package ge.devtool.app.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DevicePlatform {
    ANDROID,
    IOS;

    private static final EnumEntries<DevicePlatform> entries = EnumEntriesKt.enumEntries(values());
}
