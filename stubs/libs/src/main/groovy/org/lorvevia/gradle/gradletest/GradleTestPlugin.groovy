/*
 * Stand-in for the gradletest Gradle plugin (id org.lorvevia.gradletest): creates the
 * GradleTestSetExtension with its 'main' test set and the 'gradleTest' source set. It only holds
 * the test sets; running tests under other Gradle distributions is not part of the stand-in.
 */
package org.lorvevia.gradle.gradletest

import groovy.transform.CompileStatic
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.tasks.SourceSetContainer

@CompileStatic
class GradleTestPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.pluginManager.apply(JavaBasePlugin)
        project.extensions.create('gradleTestSets', GradleTestSetExtension, project)
        project.extensions.getByType(SourceSetContainer).create('gradleTest')
    }
}
