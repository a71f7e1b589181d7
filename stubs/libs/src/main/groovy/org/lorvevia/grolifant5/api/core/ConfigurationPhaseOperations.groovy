/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core): the operations that are
 * only used while a project is being configured. Besides the configuration-cache safe tools it
 * reaches the project's tasks and configurations, and offers shortcuts for the project version and
 * for resolving a property.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Project
import org.gradle.api.provider.Provider

@CompileStatic
class ConfigurationPhaseOperations extends ConfigCacheSafeOperations {

    /** Operations for the given project.
     */
    static ConfigurationPhaseOperations from(Project project) {
        new ConfigurationPhaseOperations(project)
    }

    protected ConfigurationPhaseOperations(Project project) {
        super(project)
        this.taskTools = new TaskTools(project.tasks)
        this.configurationTools = new ConfigurationTools(project.configurations)
    }

    TaskTools taskTools() {
        this.taskTools
    }

    ConfigurationTools configurationTools() {
        this.configurationTools
    }

    /** The project version, read when queried.
     */
    Provider<String> getVersionProvider() {
        projectTools.versionProvider
    }

    /** See {@link ProviderTools#resolveProperty(String, String)}.
     */
    Provider<String> resolveProperty(String name, String defaultValue) {
        providerTools.resolveProperty(name, defaultValue)
    }

    private final TaskTools taskTools
    private final ConfigurationTools configurationTools
}
