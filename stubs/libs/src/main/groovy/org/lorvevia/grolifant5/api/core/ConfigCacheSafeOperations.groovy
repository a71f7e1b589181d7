/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core): the bundle of helper
 * tools a plugin, extension or task may keep and use at any time. It keeps no Project, only the
 * tools built from the project's services, so holders stay configuration-cache safe.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Project

@CompileStatic
class ConfigCacheSafeOperations {

    /** Operations for the given project.
     */
    static ConfigCacheSafeOperations from(Project project) {
        new ConfigCacheSafeOperations(project)
    }

    protected ConfigCacheSafeOperations(Project project) {
        this.providerTools = new ProviderTools(project.providers, project.objects)
        this.projectTools = new ProjectTools(project)
        this.stringTools = new StringTools(project.providers)
        this.fsOperations = new FileSystemOperations(project)
    }

    ProviderTools providerTools() {
        this.providerTools
    }

    ProviderTools getProviderTools() {
        this.providerTools
    }

    ProjectTools projectTools() {
        this.projectTools
    }

    ProjectTools getProjectTools() {
        this.projectTools
    }

    StringTools stringTools() {
        this.stringTools
    }

    StringTools getStringTools() {
        this.stringTools
    }

    FileSystemOperations fsOperations() {
        this.fsOperations
    }

    FileSystemOperations getFsOperations() {
        this.fsOperations
    }

    private final ProviderTools providerTools
    private final ProjectTools projectTools
    private final StringTools stringTools
    private final FileSystemOperations fsOperations
}
