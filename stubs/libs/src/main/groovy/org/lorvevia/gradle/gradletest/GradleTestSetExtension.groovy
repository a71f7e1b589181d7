/*
 * Stand-in for the gradletest library's extension: a container of GradleTestSet objects, created
 * holding the 'main' test set.
 */
package org.lorvevia.gradle.gradletest

import groovy.transform.CompileStatic
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project

@CompileStatic
class GradleTestSetExtension {
    final NamedDomainObjectContainer<GradleTestSet> testSets

    GradleTestSetExtension(Project project) {
        this.testSets = project.objects.domainObjectContainer(GradleTestSet) { String name -> new GradleTestSet(name) }
        this.testSets.create('main')
    }
}
