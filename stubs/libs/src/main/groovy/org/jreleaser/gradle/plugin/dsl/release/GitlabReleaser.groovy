/*
 * Stand-in for the JReleaser Gradle plugin's GitLab releaser DSL: the common releaser settings
 * plus the GitLab project identifier.
 */
package org.jreleaser.gradle.plugin.dsl.release

import groovy.transform.CompileStatic
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

@CompileStatic
class GitlabReleaser extends BaseReleaser {
    final Property<String> projectIdentifier

    GitlabReleaser(ObjectFactory objects) {
        super(objects)
        this.projectIdentifier = objects.property(String)
    }
}
