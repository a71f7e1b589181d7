/*
 * Base plugin for Gradle plugin projects. It applies the JVM conventions and Gradle's plugin
 * development plugin, below Gradle 8.14 the compatibility plugin that puts the extra
 * 'compatibility' property in place, and then creates the gradleProject extension.
 */
package org.lorvevia.ysf.projects.gradlebase

import groovy.transform.CompileStatic
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.plugin.compatibility.CompatibilityPlugin
import org.lorvevia.grolifant5.api.core.LegacyLevel
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import org.lorvevia.ysf.projects.core.plugins.JvmCorePlugin

@CompileStatic
class BasePublishPlugin implements Plugin<Project> {

    /** Gradle property holding the minimum Gradle version the plugins support. */
    public static final String MIN_GRADLE_PROPERTY = 'minGradleVersion'

    @Override
    void apply(Project project) {
        project.pluginManager.tap {
            apply(JvmCorePlugin)
            apply('java-gradle-plugin')
            if (LegacyLevel.PRE_8_14) {
                apply(CompatibilityPlugin)
            }
        }
        CoreExtension.addCoreExtension(GradleProjectExtension.NAME, GradleProjectExtension, project, project)
    }
}
