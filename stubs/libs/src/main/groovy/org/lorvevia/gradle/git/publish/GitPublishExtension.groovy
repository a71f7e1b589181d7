/*
 * Stand-in for the git-publish library (org.lorvevia.gradle.git.publish): the gitPublish
 * extension, holding the container of publications.
 */
package org.lorvevia.gradle.git.publish

import groovy.transform.CompileStatic
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project

@CompileStatic
class GitPublishExtension {

    final NamedDomainObjectContainer<GitPublication> publications

    GitPublishExtension(Project project) {
        publications = project.objects.domainObjectContainer(GitPublication) { String name ->
            new GitPublication(name, project)
        }
    }
}
