/*
 * Stand-in for the JReleaser Gradle plugin's extension: holds the project metadata, the
 * announcers and the releasers.
 */
package org.jreleaser.gradle.plugin

import groovy.transform.CompileStatic
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.jreleaser.gradle.plugin.dsl.announce.Announce
import org.jreleaser.gradle.plugin.dsl.project.Project
import org.jreleaser.gradle.plugin.dsl.release.Release

@CompileStatic
class JReleaserExtension {
    final Project project
    final Announce announce
    final Release release

    JReleaserExtension(ObjectFactory objects) {
        this.project = new Project(objects)
        this.announce = new Announce(objects)
        this.release = new Release(objects)
    }

    void project(Action<? super Project> action) {
        action.execute(project)
    }
}
