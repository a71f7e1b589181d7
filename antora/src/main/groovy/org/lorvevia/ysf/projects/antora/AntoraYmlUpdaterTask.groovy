/*
 * Gradle task that reads an existing antora.yml, merges extra nav entries and Asciidoc attributes
 * into it, and writes the result to a file under the build directory. The setters only store
 * providers in private properties; nothing is read until exec runs at execution time. exec parses
 * the input YAML into nested maps and lists, changes them in place, and then serialises the whole
 * structure back to YAML in the output file.
 */
package org.lorvevia.ysf.projects.antora

import groovy.transform.CompileStatic
import groovy.yaml.YamlBuilder
import groovy.yaml.YamlSlurper
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.lorvevia.grolifant5.api.core.runnable.GrolifantDefaultTask

/**
 * Copies an existing {@code antora.yml} to {@code buildDir} while adding new properties.
 */
@CompileStatic
class AntoraYmlUpdaterTask extends GrolifantDefaultTask {

    /**
     * Sets additional nav entries that should be added to an existing {@code antora.yml}.
     *
     * @param navs Provider to a list of nav entries.
     */
    void setAdditionalNavEntries(final Provider<List<String>> navs) {
        this.navs.set(navs)
    }

    /**
     * Additional nav entries
     */
    @Input
    Provider<List<String>> getAdditionalNavEntries() {
        this.navs
    }

    /**
     * Set asciidoc attributes for {@code antora.yml}
     *
     * @param attrs Provider to map of attributes
     */
    void setAsciidocAttributes(final Provider<Map<String, String>> attrs) {
        this.attrs.set(attrs)
    }

    /**
     * Asciidoc attributes for {@code antora.yml}
     *
     * @return Provider to Map of attributes.
     */
    @Input
    Provider<Map<String, String>> getAsciidocAttributes() {
        this.attrs
    }

    /**
     * The source {@code antora.yml} that needs to be updated.
     *
     * @param file Anything that can be resolved to a file.
     */
    void setInputAntoraYml(final Object file) {
        fsOperations().updateFileProperty(this.inputFile, file)
    }

    /**
     * The source {@code antora.yml} that needs to be updated.
     *
     * @return provider to file.
     */
    @InputFile
    Provider<File> getInputAntoraYml() {
        this.inputFile
    }

    /**
     * The output {@code antora.yml} that has been updated.
     * <p>
     * Default is {@code antora/templates/antora.yml} below the plugin's root subpath in the build directory.
     */
    @OutputFile
    Provider<File> getOutputAntoraYml() {
        this.outputFile
    }

    /** Execute the task
     *
     */
    @TaskAction
    void exec() {
        // The input's top level must be a YAML mapping, because the parsed document is cast to a
        // Map.
        final template = (Map<String, Object>) new YamlSlurper().parse(getInputAntoraYml().get())
        // This is null when the template has no nav key, which is why the two branches below
        // differ.
        List<String> navs = template['nav'] as List<String>
        if (additionalNavEntries.present) {
            if (navs == null) {
                template.putAll(nav: additionalNavEntries.get())
            } else {
                // New entries are appended after the template's own entries, and duplicates are
                // kept.
                navs.addAll(additionalNavEntries.get())
            }
        }

        // The check is on the backing property, the same one returned by getAsciidocAttributes.
        if (this.attrs.present) {
            Map<String, Object> asciidoc = template['asciidoc'] as Map<String, Object>
            if (asciidoc != null) {
                Map<String, String> attributes = asciidoc['attributes'] as Map<String, String>
                if (attributes != null) {
                    // Added keys override any same-named keys in the template: existing {a: 1}
                    // plus added {a: 2, b: 3} gives {a: 2, b: 3}.
                    attributes.putAll(asciidocAttributes.get())
                } else {
                    asciidoc.putAll(attributes: asciidocAttributes.get())
                }
            } else {
                // With no asciidoc section at all, one is created holding only the attributes map.
                template.putAll(asciidoc: [attributes: asciidocAttributes.get()])
            }
        }

        final builder = new YamlBuilder()
        builder(template)
        // Any existing output file is fully overwritten.
        getOutputAntoraYml().get().text = builder.toString()
    }

    /**
     * Groovy runs the field initialisers below before this constructor body, so outputFile already
     * exists when the default path is set.
     */
    AntoraYmlUpdaterTask() {
        fsOperations().updateFileProperty(
            outputFile,
            fsOperations().buildDirDescendant("${AntoraBasePlugin.ROOT_SUBPATH}/antora/templates/antora.yml")
        )
    }

    private final Property<File> inputFile = project.objects.property(File)
    private final Property<File> outputFile = project.objects.property(File)

    private final ListProperty<String> navs = project.objects.listProperty(String)
    private final MapProperty<String,String> attrs = project.objects.mapProperty(String,String)
}
