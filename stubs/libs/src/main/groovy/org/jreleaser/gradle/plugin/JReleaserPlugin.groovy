/*
 * Stand-in for the JReleaser Gradle plugin (org.jreleaser:jreleaser-gradle-plugin): creates the
 * 'jreleaser' extension, which only holds the release and announcement settings. Releasing and
 * announcing talk to outside services and are not part of the stand-in.
 */
package org.jreleaser.gradle.plugin

import groovy.transform.CompileStatic
import org.gradle.api.Plugin
import org.gradle.api.Project

@CompileStatic
class JReleaserPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create('jreleaser', JReleaserExtension, project.objects)
    }
}
