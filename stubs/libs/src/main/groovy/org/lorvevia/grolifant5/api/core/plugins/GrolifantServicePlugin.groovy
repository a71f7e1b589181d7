/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core.plugins): the plugin that
 * plugins apply before they use the library. The library's operations here are made directly from
 * the project's own services, so there is nothing for it to set up.
 */
package org.lorvevia.grolifant5.api.core.plugins

import groovy.transform.CompileStatic
import org.gradle.api.Plugin
import org.gradle.api.Project

@CompileStatic
class GrolifantServicePlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
    }
}
