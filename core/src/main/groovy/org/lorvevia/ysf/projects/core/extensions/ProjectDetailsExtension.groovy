/*
 * Holds descriptive project details for a Gradle build: a description, a list of tags and a
 * release announcement template. The template's default is computed lazily from the tags, so tags
 * added after construction still show up in it. Tags accumulate through the tags method, and
 * setting the template replaces that tag-based default.
 */
package org.lorvevia.ysf.projects.core.extensions

import groovy.transform.CompileStatic
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.StringTools

/** Details about the project.
 *
 */
@CompileStatic
class ProjectDetailsExtension {

    static final String NAME = 'overview'

    private final StringTools stringTools
    private final Property<String> description
    private final ListProperty<String> tags
    private final Property<String> announceTemplate

    ProjectDetailsExtension(final Project project) {
        stringTools = ConfigCacheSafeOperations.from(project).stringTools()

        description = project.objects.property(String)
        // Tags start as an empty list so the template default always has a value to map over.
        this.tags = project.objects.listProperty(String).convention([])
        // For tags 'groovy' and 'gradle' the default ends with a blank line and '#groovy #gradle'.
        // With no tags nothing is appended. Double-brace placeholders are left as literal text
        // here.
        this.announceTemplate = project.objects.property(String).convention(
                this.tags.map { msgTags ->
                    String tagList = msgTags.collect { "#${it}" }.join(StringTools.SPACE)
                    '\uD83D\uDE80 ' +
                            '{{projectDescription}} {{projectVersion}} has been released!\n\n' +
                            'Documentation: {{projectLinkDocumentation}}\n\n' +
                            'Release notes: {{releaseNotesUrl}}' +
                            (tagList.empty ? StringTools.EMPTY : "\n\n${tagList}")
                }
        )
    }

    Provider<List<String>> getTags() {
        this.tags
    }

    Provider<String> getReleaseAnnouncementTemplate() {
        this.announceTemplate
    }

    /**
     * Takes an untyped value and hands it to the string tools to update the property, which
     * overrides the tag-derived convention.
     */
    void setReleaseAnnouncementTemplate(final def value) {
        this.stringTools.updateStringProperty(this.announceTemplate, value)
    }

    /**
     * Each call appends to the existing tags, and duplicates are kept.
     */
    void tags(String... tag) {
        this.tags.addAll(tag)
    }
}
