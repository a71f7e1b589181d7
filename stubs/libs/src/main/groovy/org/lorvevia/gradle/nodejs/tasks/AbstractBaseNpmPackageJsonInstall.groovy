/*
 * Stand-in for the Node.js Gradle library (org.lorvevia.gradle.nodejs.tasks): a task that installs
 * the packages of a package.json with the npm package installer its subclass provides.
 */
package org.lorvevia.gradle.nodejs.tasks

import groovy.transform.CompileStatic
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.lorvevia.gradle.nodejs.BaseNodeJSExtension
import org.lorvevia.gradle.nodejs.NpmExtension
import org.lorvevia.gradle.nodejs.utils.npm.NpmPackageInstaller

@CompileStatic
abstract class AbstractBaseNpmPackageJsonInstall<N extends BaseNodeJSExtension, E extends NpmExtension>
    extends DefaultTask {

    @InputFile
    Provider<File> getPackageJsonFileProvider() {
        npmPackageInstaller.packageJsonFile
    }

    @TaskAction
    void exec() {
        npmPackageInstaller.install()
    }

    @Internal
    abstract protected NpmPackageInstaller getNpmPackageInstaller()

    @Internal
    abstract protected E getNpmExtension()

    @Internal
    abstract protected N getNodeExtension()
}
