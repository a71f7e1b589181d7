/*
 * Sets up a Gradle project with lifecycle tasks, license header checks, API documentation
 * plumbing, a GitLab extension and, on the root project only, JReleaser. apply first creates the
 * CoreExtension, whose rootProject and multiProject flags decide which branch each helper takes.
 * The order of the helper calls matters: addDocumentationSupport adds the AsciidocSourceExtension
 * on the root, and addGitlabSupport then looks it up. API docs flow from each subproject's
 * apiDocsPrepare Sync task, through a consumable documentation-category configuration, towards the
 * root project's incoming configurations.
 */
package org.lorvevia.ysf.projects.core.plugins

import nl.javadude.gradle.plugins.license.LicenseExtension

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.attributes.Category
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.Sync
import org.gradle.api.tasks.TaskProvider
import org.gradle.language.base.plugins.LifecycleBasePlugin
import org.jreleaser.gradle.plugin.JReleaserPlugin
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations
import org.lorvevia.grolifant5.api.core.FileSystemOperations
import org.lorvevia.grolifant5.api.core.plugins.GrolifantServicePlugin
import org.lorvevia.ysf.projects.core.extensions.AsciidocSourceExtension
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import org.lorvevia.ysf.projects.core.extensions.DocumentationCoreExtension
import org.lorvevia.ysf.projects.core.extensions.GitlabCoreExtension
import org.lorvevia.ysf.projects.core.extensions.ProjectDetailsExtension
import org.lorvevia.ysf.projects.core.internal.jreleaser.JReleaserUtils

/** Adds core features that is appropriate for most projects.
 */
class CorePlugin implements Plugin<Project> {

    /**
     * Name of the consumable configuration through which a subproject of a multi-project build
     * publishes its prepared API docs.
     */
    public static final String API_DOCS_CONFIGURATION = 'apiDocs'
    /**
     * Configuration names created as a pair on the root of a multi-project build by
     * createLocalRoleFocusedConfiguration.
     */
    public static final String INCOMING_API_DOCUMENTATION = '$$apiDocsIncoming$$'
    public static final String INCOMING_API_DOCUMENTATION_RESOLVED = '$$apiDocsResolved$$'
    public static final String API_DOCS_PREPARE_TASK = 'apiDocsPrepare'
    public static final String ASSEMBLE_DOCS_LIFECYCLE_TASK = 'assembleDocumentation'
    public static final String PUBLISH_DOCS_LIFECYCLE_TASK = 'publishDocumentation'
    public static final String PUBLISH_BINARY_LIFECYCLE_TASK = 'pushArtifacts'
    public static final String DOCUMENTATION_TASK_GROUP = 'documentation'
    public static final String PUBLISH_TASK_GROUP = 'Publishing'
    /**
     * Relative to the build directory; every variant of the apiDocsPrepare task syncs into this
     * folder.
     */
    public static final String PREPROCESSED_DOCS_SUBDIR = 'docs/api-docs-preprocessed'
    public static final String PREPROCESSED_SOURCES_SUBDIR = 'docs/sources-preprocessed'

    @Override
    void apply(Project project) {
        // Disables the JReleaser banner
        System.setProperty("org.jreleaser.banner", "1")
        // The license plugin must be applied here, because configureLicensePlugin later fetches
        // its extension with getByType, which throws if the extension is absent.
        project.pluginManager.tap {
            apply LifecycleBasePlugin
            apply GrolifantServicePlugin
            apply 'com.github.hierynomus.license'
            apply 'org.lorvevia.lifecycles'
        }
        // Created before any helper runs, since every helper reads the rootProject and
        // multiProject flags from this extension.
        final CoreExtension ysfProject = project.extensions.create(CoreExtension.NAME, CoreExtension, project)

        if (ysfProject.rootProject) {
            CoreExtension.addCoreExtension(
                ProjectDetailsExtension.NAME,
                ProjectDetailsExtension,
                project,
                project
            )
        }

        // Documentation support must run before addGitlabSupport, which expects the
        // AsciidocSourceExtension on the root project.
        addLifeCycleTasks(project)
        addDocumentationSupport(project)
        addGitlabSupport(project, ysfProject)
        configureLicensePlugin(project, ysfProject)
        addJReleaserIfRoot(project)
    }

    private void addDocumentationSupport(Project project) {
        CoreExtension ysfProject = CoreExtension.findExtension(project)

        // Exactly one of these three calls registers apiDocsPrepare: multi-project root,
        // multi-project subproject, or single project. This avoids registering a duplicate task
        // name.
        registerIncomingApiDocsConfigurationsForRootProject(project, ysfProject)
        addDocumentationSupportForSubprojectIfMultiProject(project, ysfProject)
        registerTasksWhenSingleProject(project, ysfProject)
        CoreExtension.addCoreExtension DocumentationCoreExtension.NAME, DocumentationCoreExtension, project
        if (ysfProject.rootProject) {
            CoreExtension.addCoreExtension AsciidocSourceExtension.NAME, AsciidocSourceExtension, project,project
        }
    }

    private void registerTasksWhenSingleProject(Project project, CoreExtension ysfProject) {
        if (!ysfProject.multiProject) {
            // Resolved eagerly, outside the lazy task configuration closure, so the closure
            // captures only this operations object.
            final FileSystemOperations operations = ConfigCacheSafeOperations.from(project).fsOperations()
            project.tasks.register(
                API_DOCS_PREPARE_TASK,
                Sync
            ) {
                it.description = 'Prepares API documents for consumption by Antora or Asciidoctor task  '
                it.group = DOCUMENTATION_TASK_GROUP
                // A Sync task also removes files in this directory that it did not copy on the
                // current run.
                it.into(
                    operations.buildDirDescendant(PREPROCESSED_DOCS_SUBDIR)
                )
            }
        }
    }

    private void registerIncomingApiDocsConfigurationsForRootProject(Project project, CoreExtension ysfProject) {
        if (ysfProject.multiProject && ysfProject.rootProject) {
            final ConfigurationPhaseOperations cpo = ConfigurationPhaseOperations.from(project)
            final FileSystemOperations operations = cpo.fsOperations()

            // Creates the incoming and resolved configuration pair under the names given by the
            // two constants.
            cpo.configurationTools()
                .createLocalRoleFocusedConfiguration(
                    INCOMING_API_DOCUMENTATION,
                    INCOMING_API_DOCUMENTATION_RESOLVED
                )
            project.tasks.register(
                API_DOCS_PREPARE_TASK,
                Sync
            ) {
                it.description = 'Prepares root level API documents for consumption by Antora or Asciidoctor task'
                it.group = DOCUMENTATION_TASK_GROUP
                it.into(
                    operations.buildDirDescendant(PREPROCESSED_DOCS_SUBDIR)
                )
            }
        }
    }

    private void addDocumentationSupportForSubprojectIfMultiProject(Project project, CoreExtension ysfProject) {
        if (ysfProject.multiProject && !ysfProject.rootProject) {
            final ConfigurationPhaseOperations cpo = ConfigurationPhaseOperations.from(project)
            final FileSystemOperations operations = cpo.fsOperations()

            // The provider is kept so that it can be registered as the artifact of the apiDocs
            // configuration below.
            TaskProvider apiDocsPrepare = project.tasks.register(
                API_DOCS_PREPARE_TASK,
                Sync
            ) {
                it.description = 'Prepares API documents for consumption by root level Antora or Asciidoctor tasks'
                it.group = DOCUMENTATION_TASK_GROUP
                it.into(
                    operations.buildDirDescendant(PREPROCESSED_DOCS_SUBDIR)
                )
            }
            // Only consumable, and tagged with the DOCUMENTATION category, so that consumers which
            // ask for documentation variants select it.
            project.configurations.create(API_DOCS_CONFIGURATION) {
                it.canBeResolved = false
                it.canBeConsumed = true
                it.attributes { attrs ->
                    attrs.attribute(
                        Category.CATEGORY_ATTRIBUTE,
                        project.objects.named(
                            Category,
                            Category.DOCUMENTATION
                        )
                    )
                }
            }
            // Passing the task provider makes the Sync destination the artifact, and consumers
            // that resolve it build apiDocsPrepare first.
            project.artifacts.add(API_DOCS_CONFIGURATION, apiDocsPrepare)
        }
    }

    private void configureLicensePlugin(Project project, CoreExtension ysfProject) {
        LicenseExtension extension = project.extensions.getByType(LicenseExtension)
        extension.tap {
            // Every project reads the header from the root project's gradle/license/HEADER, so all
            // projects share one template.
            header = project.rootProject.file('gradle/license/HEADER')
            // With strict checking and no ignored failures, any file whose header does not match
            // fails the build.
            strictCheck = true
            ignoreFailures = false
            excludes([
                '**/*.adoc',
                '**/*.properties',
                '**/*.tar*',
                '**/*.zip*',
                '**/*.tbz',
                '**/*.tgz',
                '**/*.json',
                '**/*.dsl.groovySpec.groovy'
            ])
        }

        // The year range is read after evaluation so a build script can still change
        // projectYearRange. It is then exposed as the extra property year on the license
        // extension.
        project.afterEvaluate {
            ((ExtensionAware) extension).extensions.extraProperties.set('year', ysfProject.projectYearRange.get())
        }
    }

    private void addGitlabSupport(Project project, CoreExtension ysfProject) {
        // Added on every project. The root-only branch below also passes its issue URL to
        // Asciidoc.
        GitlabCoreExtension gitlab = CoreExtension.addCoreExtension(
            GitlabCoreExtension.NAME,
            GitlabCoreExtension,
            project
        )

        if (ysfProject.rootProject) {
            // Only the root has this extension, because addDocumentationSupport adds it there
            // before apply calls this method.
            AsciidocSourceExtension asciidoc = CoreExtension.findCoreExtension(project, AsciidocSourceExtension)
            asciidoc.attributes(
                issue: gitlab.issueUrl
            )
        }
    }

    /** Add top-level lifecycle tasks for binary and documentation assembly
     */
    private void addLifeCycleTasks(Project project) {

        // Has no actions; other tasks are expected to hook onto it as dependencies.
        project.tasks.register(
            PUBLISH_BINARY_LIFECYCLE_TASK
        ) {
            it.group = PUBLISH_TASK_GROUP
            it.description = 'Lifecycle task for publishing binary artifacts'
        }

        // whenNamed applies the dependency whether the build task exists now or appears later. The
        // dependency is by name, so a task named assembleDocumentation must exist when the task
        // graph is built.
        ConfigurationPhaseOperations.from(project).taskTools().whenNamed(LifecycleBasePlugin.BUILD_TASK_NAME) {
            it.dependsOn(ASSEMBLE_DOCS_LIFECYCLE_TASK)
        }

    }

    private void addJReleaserIfRoot(Project project) {
        final CoreExtension ysfProject = CoreExtension.findExtension(project)

        if (ysfProject.rootProject) {
            // JReleaser is applied only on the root project, and JReleaserUtils configures it only
            // after the plugin is in place.
            project.pluginManager.apply(JReleaserPlugin)
            JReleaserUtils.configure(project)
        }
    }

}
