/*
 * Stand-in for the asciidoctor editorconfig Gradle plugin's task: writes .asciidoctorconfig in
 * the project directory, one ':name: value' line for each attribute. The attributes given
 * directly come first; the additional providers are read in order and override earlier names.
 * Provider values are resolved when the task runs.
 */
package org.asciidoctor.gradle.editorconfig

import groovy.transform.CompileStatic
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

@CompileStatic
class AsciidoctorEditorConfigGenerator extends DefaultTask {
    private final Map<String, Object> attributes = [:]
    private final List<Provider<Map<String, ?>>> additionalAttributeProviders = []
    private final File configFile = project.file('.asciidoctorconfig')

    void attributes(Map<String, ?> attrs) {
        attributes.putAll(attrs)
    }

    @Internal
    List<Provider<Map<String, ?>>> getAdditionalAttributeProviders() {
        additionalAttributeProviders
    }

    @TaskAction
    void generate() {
        final Map<String, Object> all = new LinkedHashMap<String, Object>(attributes)
        additionalAttributeProviders.each { all.putAll(it.get()) }
        configFile.text = all.collect { name, value ->
            ":${name}: ${value instanceof Provider ? ((Provider) value).get() : value}\n"
        }.join('')
    }
}
