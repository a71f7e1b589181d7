/*
 * Installs the npm packages declared in the package.json inside the Antora npm home directory,
 * driven by the Antora Node.js and npm extensions. The constructor builds an executor and a
 * package installer from those extensions, passing the package.json location, an empty
 * extra-package list and a false flag, and supplies an empty environment. A custom up-to-date
 * check compares each declared dependency version with the version recorded in node_modules, so
 * the install is considered current only when every package is present at exactly that version, or
 * when there is no package.json at all.
 */
package org.lorvevia.ysf.projects.antora

import groovy.json.JsonSlurper

import org.gradle.api.provider.Provider
import org.lorvevia.gradle.nodejs.PackageJson
import org.lorvevia.gradle.nodejs.tasks.AbstractBaseNpmPackageJsonInstall
import org.lorvevia.gradle.nodejs.utils.npm.NpmExecutor
import org.lorvevia.gradle.nodejs.utils.npm.NpmPackageInstaller

class AntoraNpmPackageInstall extends AbstractBaseNpmPackageJsonInstall<AntoraNodeExtension,AntoraNpmExtension> {

    AntoraNpmPackageInstall() {
        // Both Antora extensions must already be registered on the project before this task is
        // created, otherwise getByType throws.
        AntoraNpmExtension npm = project.extensions.getByType(AntoraNpmExtension)
        this.npmExecutor = new NpmExecutor(this,project.extensions.getByType(AntoraNodeExtension),npm)
        // Gradle treats the outputs as stale if any upToDateWhen predicate returns false, so this
        // check can force a rerun.
        outputs.upToDateWhen { this.upToDate() }
        this.npmHome = npm.homeDirectoryProvider
        this.envProvider = project.provider({ Collections.emptyMap() } )
        this.npmPackageInstaller = npmExecutor.createNpmPackageInstaller(
            this.npmHome.map { it -> new File(it, PackageJson.PACKAGE_JSON) },
            project.provider { [] },
            project.provider { false}
        )
    }

    /** Provides the NPM home directory.
     *
     * @return Provider for the home directory. Can be a root that contains  {@code package.json} or anywhere
     * else depending on how the task is configured.
     */
    Provider<File> getHomeDirProvider() {
        this.npmHome
    }

    /** Provides a map of environment variables that should be used when executing node and NPM commands.
     *
     * @return Provider to map of environment variables.
     */
    Provider<Map<String,String>> getEnvironment() {
        this.envProvider
    }

    @Override
    protected NpmPackageInstaller getNpmPackageInstaller() {
        this.npmPackageInstaller
    }

    @Override
    protected AntoraNpmExtension getNpmExtension() {
        project.extensions.getByType(AntoraNpmExtension)
    }

    @Override
    protected AntoraNodeExtension getNodeExtension() {
        project.extensions.getByType(AntoraNodeExtension)
    }

    protected NpmExecutor getNpmExecutor() {
        this.npmExecutor
    }

    private boolean upToDate() {
        File pkgJson = packageJsonFileProvider.get()

        if(pkgJson.exists()) {
            File nodeModules = new File(pkgJson.parentFile,'node_modules')
            JsonSlurper slurper = new JsonSlurper()

            if(nodeModules.exists()) {
                def pkg = slurper.parse(pkgJson)
                LinkedHashMap deps = [:]
                // Both sections merge into one map: a name in both keeps the devDependencies
                // version, and a missing section contributes nothing.
                deps.putAll( ( pkg['dependencies'] as Map ) ?: [:])
                deps.putAll( ( pkg['devDependencies'] as Map ) ?: [:] )
                deps.every { dep, ver ->
                    File lookFor = new File(nodeModules,"${dep}/package.json")
                    String currentVer = null

                    if(lookFor.exists()) {
                        currentVer = slurper.parse(lookFor)['version']?.toString()
                    }

                    // Exact string comparison: a range such as ^3.1.0 never equals an installed
                    // 3.1.4, so any ranged dependency reports out of date.
                    currentVer == ver
                }
            } else {
                false
            }
        } else {
            true
        }
    }

    private final Provider<Map<String,String>> envProvider
    private final Provider<File> npmHome
    private final NpmExecutor npmExecutor
    private final NpmPackageInstaller npmPackageInstaller
}
