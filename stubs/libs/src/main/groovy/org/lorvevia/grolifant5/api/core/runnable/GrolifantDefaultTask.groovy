/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core.runnable): a DefaultTask
 * base that gives its subclasses the library's file, project and string tools. The tools are made
 * when the task is created and hold no Project, so the task stays configuration-cache safe.
 */
package org.lorvevia.grolifant5.api.core.runnable

import groovy.transform.CompileStatic
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.FileSystemOperations
import org.lorvevia.grolifant5.api.core.ProjectTools
import org.lorvevia.grolifant5.api.core.StringTools

@CompileStatic
class GrolifantDefaultTask extends DefaultTask {

    FileSystemOperations fsOperations() {
        ccso.fsOperations()
    }

    @Internal
    FileSystemOperations getFsOperations() {
        ccso.fsOperations()
    }

    ProjectTools projectTools() {
        ccso.projectTools()
    }

    @Internal
    ProjectTools getProjectTools() {
        ccso.projectTools()
    }

    StringTools stringTools() {
        ccso.stringTools()
    }

    @Internal
    StringTools getStringTools() {
        ccso.stringTools()
    }

    private final ConfigCacheSafeOperations ccso = ConfigCacheSafeOperations.from(project)
}
