/*
 * Stand-in for the Node.js Gradle library (org.lorvevia.gradle.nodejs): the Node.js executable
 * settings of a project or a task. No Node.js distribution can be downloaded here, so the
 * executable is always the node found on the system PATH; asking for a version gives that node
 * too. On a task, an unset executable falls back to that of the project extension of the given
 * name.
 */
package org.lorvevia.gradle.nodejs

import groovy.transform.CompileStatic
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations

import java.util.concurrent.Callable

@CompileStatic
class BaseNodeJSExtension<T> {

    BaseNodeJSExtension(Project project) {
        this.ccso = ConfigCacheSafeOperations.from(project)
        this.nodeExecutable = project.objects.property(File)
    }

    BaseNodeJSExtension(Task task, String name) {
        this(task.project)
        this.nodeExecutable.convention(((BaseNodeJSExtension) task.project.extensions.getByName(name)).executable)
    }

    /** Uses the node found on the system PATH.
     */
    T useSystemPath() {
        this.nodeExecutable.set(ccso.providerTools().provider({ findNodeOnPath() } as Callable<File>))
        (T) this
    }

    /** Asks for a Node.js version; as none can be downloaded here, the node on the PATH is used.
     */
    T executableByVersion(Object version) {
        useSystemPath()
    }

    Provider<File> getExecutable() {
        this.nodeExecutable
    }

    ConfigCacheSafeOperations getConfigCacheSafeOperations() {
        this.ccso
    }

    private static File findNodeOnPath() {
        final File node = System.getenv('PATH').split(File.pathSeparator).collect { new File(it, 'node') }
            .find { File f -> f.file && f.canExecute() }
        if (node == null) {
            throw new GradleException('No node executable found on the system PATH')
        }
        node
    }

    private final ConfigCacheSafeOperations ccso
    private final Property<File> nodeExecutable
}
