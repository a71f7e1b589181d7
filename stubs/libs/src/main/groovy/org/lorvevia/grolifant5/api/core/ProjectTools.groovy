/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core): the project's version
 * and group as providers that read the project only when they are queried.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Project
import org.gradle.api.provider.Provider

@CompileStatic
class ProjectTools {

    ProjectTools(Project project) {
        this.versionProvider = project.provider { -> project.version.toString() }
        this.groupProvider = project.provider { -> project.group.toString() }
    }

    final Provider<String> versionProvider
    final Provider<String> groupProvider
}
