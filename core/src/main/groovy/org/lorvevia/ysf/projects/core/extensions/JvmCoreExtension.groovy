/*
 * A Gradle project extension that gathers JVM build settings and applies them to the Java plugin
 * and the groovydoc task. It keeps an artifact description, sets the toolchain language level,
 * holds the Java packages to link externally in docs, and adds links to docs of other subprojects.
 * It can also drop internal packages from groovydoc. Its state lives in Gradle properties made in
 * the constructor. Groovydoc changes are wired through whenNamed hooks, and the internal-package
 * exclusion is wired only after the project is evaluated.
 */
package org.lorvevia.ysf.projects.core.extensions

import groovy.transform.CompileStatic
import org.gradle.api.Project
import org.gradle.api.plugins.GroovyPlugin
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.javadoc.Groovydoc
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations

import java.util.function.BiFunction

/**
 * Various pre-packola JVM related operations and overriding of default behaviours.
 */
@CompileStatic
class JvmCoreExtension {

    public static final String NAME = 'jvm'

    private final JavaPluginExtension java
    private final ConfigurationPhaseOperations cpo
    private final Property<String> description
    private final ListProperty<String> javaPackages
    private final Property<Boolean> includeInternalPackages

    /** Provides an artifact description to be applied to artifacts that would be published
     * to Internet facing artifact repositories. It can also be applied to binary distributions
     * too.
     *
     * @param text Anything that can be resolved via {@link org.gradle.api.Project#provider} or a {@link Provider}.
     */
    void setArtifactDescription(def text) {
        // Goes through the string tools so that a Provider or other lazily resolvable value can
        // feed the property, not only a fixed string.
        cpo.stringTools().updateStringProperty(this.@description,text)
    }

    /** Returns a provider to the artifact description
     *
     * @return Provider to the artifact description.
     */
    Provider<String> getArtifactDescription() {
        // The property itself is returned viewed as a Provider, so a later setArtifactDescription
        // call shows up in what callers read.
        this.@description
    }

    /**  Set the minimum Java language level supported. Syntactic sugar for Gradle toolchains
     *
     * @param ver Java level
     */
    void javaLanguageVersion(final int ver) {
        // Sets the toolchain's language version, so a later call overrides an earlier one; for
        // example 11 becomes JavaLanguageVersion.of(11).
        this.@java.toolchain {
            it.languageVersion.set(JavaLanguageVersion.of(ver))
        }
    }

    /**  Set the minimum Java language level supported. Syntactic sugar for Gradle toolchains
     *
     * @param ver Java level
     */
    void javaLanguageVersion(final String ver) {
        // The text is parsed by JavaLanguageVersion.of, so '17' works like the int form, while a
        // non-numeric string fails here.
        this.@java.toolchain {
            it.languageVersion.set(JavaLanguageVersion.of(ver))
        }
    }

    /** Returns a Provider of a list of all Java packages for which generated Groovydocs
     * link to external documentation for Java classes.
     *
     * @return A provider to a list of all Java packages that should be linked externally when generating Groovydocs.
     */
    Provider<List<String>> getJavaPackagesInDocs() {
        this.@javaPackages
    }

    /** Provides a list of additional Java packages for which generated Groovydocs
     * link to external documentation for Java classes.
     *
     * @param packages Java packages to expose to automatic linking. By default
     *   {@code java.lang, java.io, java.net} are exposed from the outset.
     */
    void exposeJavaPackagesInDocs(String... packages) {
        // Appends to the three defaults set in the constructor; duplicate names are not filtered
        // out.
        this.@javaPackages.addAll(packages)
    }

    /** Provides a documentation url for a specific subproject for another project which has documentation published
     * using the same high level mechanism as this project. This assumes that the other project's documentation is
     * available via a base URL defined at {@link GitlabCoreExtension#DOCS_FALLBACK_PROPERTY}.
     *
     * Ideally the other project should also be defined as a dependency so that is can also be built if necessary.
     *
     * @param pkgName Java package name to link to
     * @param projectName Name of subproject that is exposing that package
     */
    void exposeSubprojectInDocs(String pkgName, String projectName) {
        exposeSubprojectsInDocs([(pkgName): projectName])
    }

    /** Provides a documentation url for a number of subprojects for another project which has documentation published
     * using the same high level mechanism as this project. This assumes that the other project's documentation is
     * available via a base URL defined at {@link GitlabCoreExtension#DOCS_FALLBACK_PROPERTY}.
     *
     * Ideally the other project should also be defined as a dependency so that is can also be built if necessary.
     *
     * @param packages A map indicating {@code <package name>: <subproject name>} relations.
     */
    void exposeSubprojectsInDocs(Map<String,String> packages) {
        // Worked example: if the fallback property is unset and the version is 1.2, this yields
        // "<default url>/1.2/project-artifacts/_attachments/-". The subproject name is then
        // appended with no slash, giving for example ".../_attachments/-core/groovydoc".
        Provider<String> provider = cpo.providerTools()
            .resolveProperty(GitlabCoreExtension.DOCS_FALLBACK_PROPERTY)
            .orElse(GitlabCoreExtension.DOCS_DEFAULT_URL)
            .zip(
                cpo.projectTools().versionProvider,
                { base, ver -> "${base}/${ver}/project-artifacts/_attachments/-" } as BiFunction
            )

        // provider.get() runs inside the task action, so the property and the version are read
        // when groovydoc is configured, not when this method is called. Each map entry adds one
        // link for its package.
        cpo.taskTools().whenNamed( GroovyPlugin.GROOVYDOC_TASK_NAME, Groovydoc ) { groovydoc ->
            packages.each {
                groovydoc.link("${provider.get()}${it.value}/groovydoc", ((String)it.key))
            }
        }

    }

    /** Include experimental packages in the documentation. An experimental package is identified by having an {{internal}}
     * token in the package name.
     *
     * @param flag Set {@code true} to include internal packages
     *
     */
    void includeInternalPackages(final boolean flag) {
        // The flag is read only in the afterEvaluate hook, so it must be set while the build
        // script is being evaluated.
        includeInternalPackages.set(flag)
    }

    JvmCoreExtension(Project project) {
        this.@java = project.extensions.getByType(JavaPluginExtension)
        this.@cpo = ConfigurationPhaseOperations.from(project)
        this.@description = project.objects.property(String)
        // Copies the project description as it is now, so later changes to project.description are
        // not tracked here.
        this.@description.set(project.description)

        this.@javaPackages = project.objects.listProperty(String)
        this.@javaPackages.set([
            'java.lang',
            'java.io',
            'java.net'
        ])

        // The convention is false, so internal packages are left out of groovydoc unless this is
        // turned on.
        this.@includeInternalPackages = project.objects.property(Boolean).convention(false)

        // Deferred until after evaluation so the check sees whatever includeInternalPackages the
        // build script chose.
        project.afterEvaluate {
            cpo.taskTools().whenNamed( GroovyPlugin.GROOVYDOC_TASK_NAME, Groovydoc) {
                if(!includeInternalPackages.get()) {
                    // Drops any source whose path has an internal directory at any depth.
                    it.exclude '**/internal/**'
                }
            }
        }
    }
}
