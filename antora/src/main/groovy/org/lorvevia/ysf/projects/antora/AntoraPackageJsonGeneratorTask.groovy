/*
 * Writes a package.json into the Antora npm home directory that lists the Antora CLI and site
 * generator, the Lunr extension, Asciidoctor tabs and Asciidoctor Kroki as dev dependencies. Each
 * package version comes from a string property set through a setter that accepts any object the
 * string tools can convert, while the package's own version follows the project version. Because
 * the versions and the project version are task inputs and the file is the task output, Gradle can
 * skip the task when neither the versions nor the written file have changed.
 */
package org.lorvevia.ysf.projects.antora

import groovy.json.JsonOutput

import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.lorvevia.gradle.nodejs.PackageJson
import org.lorvevia.grolifant5.api.core.runnable.GrolifantDefaultTask

class AntoraPackageJsonGeneratorTask extends GrolifantDefaultTask {

    AntoraPackageJsonGeneratorTask() {
        AntoraNpmExtension npm = project.extensions.getByType(AntoraNpmExtension)
        this.krokiVersion = project.objects.property(String)
        this.antoraVersion = project.objects.property(String)
        this.lunrVersion = project.objects.property(String)
        this.tabsVersion = project.objects.property(String)
        this.projectVersion = this.projectTools().versionProvider
        inputs.property('projectVersion', this.projectVersion)

        // The file location follows the npm home directory lazily, so a later change to that
        // extension's home is picked up when the task runs.
        this.packageJsonFileProvider = npm.homeDirectoryProvider.map { it ->
            new File(it,PackageJson.PACKAGE_JSON)
        }
    }

    @OutputFile
    Provider<File> getPackageJsonFile() {
        this.packageJsonFileProvider
    }

    @Input
    Provider<String> getKrokiVersion() {
        this.krokiVersion
    }

    void setKrokiVersion(Object src) {
        this.stringTools().updateStringProperty(this.krokiVersion,src)
    }

    @Input
    Provider<String> getLunrVersion() {
        this.lunrVersion
    }

    void setLunrVersion(Object src) {
        this.stringTools().updateStringProperty(this.lunrVersion,src)
    }

    @Input
    Provider<String> getAntoraVersion() {
        this.antoraVersion
    }

    void setAntoraVersion(Object src) {
        this.stringTools().updateStringProperty(this.antoraVersion,src)
    }

    @Input
    Provider<String> getTabsVersion() {
        this.tabsVersion
    }

    void setTabsVersion(Object src) {
        this.stringTools().updateStringProperty(this.tabsVersion,src)
    }

    @TaskAction
    void exec() {
        this.generatePackageJson()
    }

    private void generatePackageJson() {
        // Every version property must have a value when the action runs, since get() throws on an
        // unset one; the single Antora version pins both the CLI and the site generator.
        this.packageJsonFileProvider.get().text = JsonOutput.toJson(
            name : 'antora-local-build',
            version : this.projectVersion.get(),
            license : 'ISC',
            devDependencies : [
                '@antora/cli' : this.antoraVersion.get(),
                '@antora/site-generator': this.antoraVersion.get(),
                "@antora/lunr-extension": this.lunrVersion.get(),
                "@asciidoctor/tabs": this.tabsVersion.get(),
                "asciidoctor-kroki": this.krokiVersion.get()
            ]
        )
    }

    private final Provider<File> packageJsonFileProvider
    private final Property<String> krokiVersion
    private final Property<String> lunrVersion
    private final Property<String> antoraVersion
    private final Property<String> tabsVersion
    private final Provider<String> projectVersion
}
