/*
 * Stand-in for the Node.js Gradle library (org.lorvevia.gradle.nodejs.utils.npm): runs
 * `npm install [extra packages]` in the directory of a package.json, logging npm's output, and
 * fails on a non-zero exit value.
 */
package org.lorvevia.gradle.nodejs.utils.npm

import groovy.transform.CompileStatic
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger
import org.gradle.api.provider.Provider

@CompileStatic
class NpmPackageInstaller {

    NpmPackageInstaller(
        Logger logger,
        Provider<File> npm,
        Provider<File> node,
        Provider<File> packageJson,
        Provider<List> extraPackages
    ) {
        this.logger = logger
        this.npm = npm
        this.node = node
        this.packageJson = packageJson
        this.extraPackages = extraPackages
    }

    Provider<File> getPackageJsonFile() {
        this.packageJson
    }

    void install() {
        final File dir = packageJson.get().parentFile
        final List<String> cmd = [npm.get().absolutePath, 'install'] + extraPackages.get()*.toString()
        final ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        pb.environment().put('PATH', node.get().parent + File.pathSeparator + System.getenv('PATH'))
        final Process process = pb.start()
        process.inputStream.eachLine { String line -> logger.lifecycle(line) }
        if (process.waitFor() != 0) {
            throw new GradleException("npm install failed in ${dir} with exit value ${process.exitValue()}")
        }
    }

    private final Logger logger
    private final Provider<File> npm
    private final Provider<File> node
    private final Provider<File> packageJson
    private final Provider<List> extraPackages
}
