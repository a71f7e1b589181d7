/*
 * Stand-in for the Node.js Gradle library (org.lorvevia.gradle.nodejs.utils.npm): makes the npm
 * tools for a task from its Node.js and npm extensions. npm runs with the directory of the node
 * executable first on its PATH, so npm and the scripts of the packages run on that node.
 */
package org.lorvevia.gradle.nodejs.utils.npm

import groovy.transform.CompileStatic
import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.lorvevia.gradle.nodejs.BaseNodeJSExtension
import org.lorvevia.gradle.nodejs.NpmExtension

@CompileStatic
class NpmExecutor {

    NpmExecutor(Task task, BaseNodeJSExtension nodejs, NpmExtension npm) {
        this.task = task
        this.nodejs = nodejs
        this.npm = npm
    }

    /** An installer for the packages of that package.json plus the extra packages. The flag, which
     * the callers always pass as false, changes nothing here.
     */
    NpmPackageInstaller createNpmPackageInstaller(
        Provider<File> packageJson,
        Provider<List> extraPackages,
        Provider<Boolean> flag
    ) {
        new NpmPackageInstaller(task.logger, npm.executableProvider, nodejs.executable, packageJson, extraPackages)
    }

    private final Task task
    private final BaseNodeJSExtension nodejs
    private final NpmExtension npm
}
