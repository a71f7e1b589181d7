/*
 * Stand-in for the plugin-compatibility Gradle plugin used below Gradle 8.14: puts a
 * CompatibilityProjectExtension into the project's extra property 'compatibility'.
 */
package org.gradle.plugin.compatibility

import groovy.transform.CompileStatic
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.plugin.compatibility.internal.groovy.CompatibilityProjectExtension

@CompileStatic
class CompatibilityPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.extraProperties.set('compatibility', new CompatibilityProjectExtension(project.objects))
    }
}
