/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core): creates configurations
 * that each play one role.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ConfigurationContainer

@CompileStatic
class ConfigurationTools {

    ConfigurationTools(ConfigurationContainer configurations) {
        this.configurations = configurations
    }

    /** Creates a configuration to declare dependencies on, and a resolvable one that extends it.
     * Neither can be consumed by other projects.
     */
    void createLocalRoleFocusedConfiguration(String declarable, String resolvable) {
        final Configuration declared = configurations.create(declarable) { Configuration it ->
            it.canBeConsumed = false
            it.canBeResolved = false
        }
        configurations.create(resolvable) { Configuration it ->
            it.canBeConsumed = false
            it.canBeResolved = true
            it.extendsFrom(declared)
        }
    }

    private final ConfigurationContainer configurations
}
