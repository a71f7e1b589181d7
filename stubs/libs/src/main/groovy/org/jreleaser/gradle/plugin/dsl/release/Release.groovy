/*
 * Stand-in for the JReleaser Gradle plugin's release DSL: holds the GitLab releaser.
 */
package org.jreleaser.gradle.plugin.dsl.release

import groovy.transform.CompileStatic
import org.gradle.api.model.ObjectFactory

@CompileStatic
class Release {
    final GitlabReleaser gitlab

    Release(ObjectFactory objects) {
        this.gitlab = new GitlabReleaser(objects)
    }
}
