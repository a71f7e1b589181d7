/*
 * Stand-in for the Node.js Gradle library (org.lorvevia.gradle.nodejs.plugins): the base plugin.
 * It adds nothing to the project, since the users of this library create their own Node.js and
 * npm extensions and tasks.
 */
package org.lorvevia.gradle.nodejs.plugins

import groovy.transform.CompileStatic
import org.gradle.api.Plugin
import org.gradle.api.Project

@CompileStatic
class NodeJSBasePlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
    }
}
