/*
 * Stand-in for the lifecycles Gradle plugin (id org.lorvevia.lifecycles): registers the
 * documentation lifecycle tasks assembleDocumentation and publishDocumentation. They have no
 * actions; other plugins hook their tasks onto them as dependencies.
 */
package org.lorvevia.lifecycles

import groovy.transform.CompileStatic
import org.gradle.api.Plugin
import org.gradle.api.Project

@CompileStatic
class LifecyclesPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.tasks.register('assembleDocumentation') {
            it.group = 'documentation'
            it.description = 'Lifecycle task for assembling documentation'
        }
        project.tasks.register('publishDocumentation') {
            it.group = 'documentation'
            it.description = 'Lifecycle task for publishing documentation'
        }
    }
}
