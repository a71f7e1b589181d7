/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core): flags telling whether
 * the running Gradle is older than a given release (release candidates count as the release).
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.util.GradleVersion

@CompileStatic
class LegacyLevel {
    public static final boolean PRE_8_3 = olderThan('8.3')
    public static final boolean PRE_8_14 = olderThan('8.14')

    private static boolean olderThan(String version) {
        GradleVersion.current().baseVersion < GradleVersion.version(version)
    }
}
