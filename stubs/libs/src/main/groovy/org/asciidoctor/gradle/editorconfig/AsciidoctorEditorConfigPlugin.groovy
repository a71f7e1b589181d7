/*
 * Stand-in for the asciidoctor editorconfig Gradle plugin (org.asciidoctor.gradle.editorconfig):
 * registers the asciidoctorEditorConfig task.
 */
package org.asciidoctor.gradle.editorconfig

import groovy.transform.CompileStatic
import org.gradle.api.Plugin
import org.gradle.api.Project

@CompileStatic
class AsciidoctorEditorConfigPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.tasks.register('asciidoctorEditorConfig', AsciidoctorEditorConfigGenerator) {
            it.description = 'Writes .asciidoctorconfig with the project\'s Asciidoctor attributes'
        }
    }
}
