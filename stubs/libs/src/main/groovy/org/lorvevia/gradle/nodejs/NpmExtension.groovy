/*
 * Stand-in for the Node.js Gradle library (org.lorvevia.gradle.nodejs): the npm settings of a
 * project or a task: the home directory, where package.json and node_modules live, and the npm
 * executable, which is the npm beside the node of the Node.js extension named by
 * getNodeJsExtensionName(). On a task, an unset home directory falls back to that of the project
 * extension of the given name.
 */
package org.lorvevia.gradle.nodejs

import groovy.transform.CompileStatic
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations

@CompileStatic
abstract class NpmExtension {

    NpmExtension(Project project) {
        this.ccso = ConfigCacheSafeOperations.from(project)
        this.extensions = project.extensions
        this.homeDirectory = project.objects.property(File)
    }

    NpmExtension(Task task, String name) {
        this(task.project)
        this.homeDirectory.convention(((NpmExtension) task.project.extensions.getByName(name)).homeDirectoryProvider)
    }

    /** Sets the home directory; anything that resolves to a file, also lazily through a provider.
     */
    void setHomeDirectory(Object dir) {
        ccso.fsOperations().updateFileProperty(this.homeDirectory, dir)
    }

    Provider<File> getHomeDirectoryProvider() {
        this.homeDirectory
    }

    /** The npm executable in the directory of the node executable.
     */
    Provider<File> getExecutableProvider() {
        ((BaseNodeJSExtension) extensions.getByName(nodeJsExtensionName)).executable.map { File node ->
            new File(node.parentFile, 'npm')
        }
    }

    /** Name of the Node.js extension this npm goes with.
     */
    abstract protected String getNodeJsExtensionName()

    private final ConfigCacheSafeOperations ccso
    private final ExtensionContainer extensions
    private final Property<File> homeDirectory
}
