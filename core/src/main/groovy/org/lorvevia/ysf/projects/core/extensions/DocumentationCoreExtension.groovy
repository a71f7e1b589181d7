/*
 * Provides the `docs` project extension, which build scripts use to register tasks, task outputs
 * or files already on disk as documentation, handing each registration to InternalDocumentsUtils.
 * The constructor stores the project, a configuration-cache-friendly operations handle and a
 * provider for the API docs preparation Sync task. On the root of a multi-project build it also
 * builds a view of the resolved incoming API documentation configuration that keeps only
 * documentation-category artifacts. projectsWithDocuments adds project dependencies that feed that
 * incoming configuration. incomingDocumentCopySpec then merges the incoming files with the locally
 * prepared API docs into a single copy spec, leaving out navigation metadata.
 */
package org.lorvevia.ysf.projects.core.extensions

import groovy.transform.CompileStatic
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.attributes.Category
import org.gradle.api.file.CopySpec
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.specs.Spec
import org.gradle.api.tasks.Sync
import org.gradle.api.tasks.TaskProvider
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.ysf.projects.core.documentation.DocumentationEntity
import org.lorvevia.ysf.projects.core.documentation.DocumentationType
import org.lorvevia.ysf.projects.core.internal.documentation.InternalDocumentsUtils
import org.lorvevia.ysf.projects.core.plugins.CorePlugin

/**
 * Provides documentation operations
 *
 */
@CompileStatic
class DocumentationCoreExtension {

    public static final String NAME = 'docs'
    public static final String API_DOCS_NAVIGATION_METADATA_SUBDIR = 'navs'
    private final Project project
    private final ConfigCacheSafeOperations ccso
    /**
     * Set only by the constructor on the root of a multi-project build and null everywhere else;
     * the two methods below treat null as "this project cannot aggregate other projects'
     * documents".
     */
    private FileCollection incomingDocuments
    private final TaskProvider<Sync> apiDocsPrepTask

    /**
     * Ant-style pattern matching everything below the `navs` directory, so copied documentation
     * never includes the navigation metadata.
     */
    private final static String EXCLUDE_METADATA_NAV = "${API_DOCS_NAVIGATION_METADATA_SUBDIR}/**"

    DocumentationCoreExtension(Project project) {
        final ysfProject = CoreExtension.findExtension(project)
        this.project = project
        this.ccso = ConfigCacheSafeOperations.from(project)

        // Only the root of a multi-project build aggregates documents from other projects, so only
        // there is the incoming view created.
        if (ysfProject.multiProject && ysfProject.rootProject) {
            final aggregate = project.configurations.getByName(CorePlugin.INCOMING_API_DOCUMENTATION_RESOLVED)
            // The attribute filter selects artifacts whose Category is documentation; `files`
            // yields a lazy collection that is resolved only when the copy actually runs.
            incomingDocuments = aggregate.incoming.artifactView { av ->
                av.attributes { attrs ->
                    attrs.attribute(Category.CATEGORY_ATTRIBUTE, project.objects.named(Category, Category.DOCUMENTATION))
                }
            }.files
        }

        // `named` fails if the task is not registered yet, so the plugin must register the
        // preparation task before this extension is created.
        apiDocsPrepTask = project.tasks.named(CorePlugin.API_DOCS_PREPARE_TASK, Sync)
    }

    /** Take an existing task and add it to the documentation tasks
     *
     * @param task Provider to the task
     * @param type Documentation type
     */
    void documents(TaskProvider<?> task, DocumentationType type) {
        // Delegates with an empty action, so no extra metadata is set on the entity.
        this.documents(task, type) { }
    }

    /** Take an existing task and add it to the documentation tasks
     *
     * @param task Provider to the task
     * @param type Documentation type
     * @param docsMetadata Initialise additional metadata
     */
    void documents(TaskProvider<?> task, DocumentationType type, Action<DocumentationEntity> docsMetadata) {
        InternalDocumentsUtils.addTaskAsDocumentProvider(this.project, task, type, docsMetadata)
    }

    /** Registers the output of a task as documentation
     *
     * @param docs Path to documentation.
     * @param builtBy The task that builds these documentation
     * @param type Documentation type
     * @param docsMetadata Initialise additional metadata
     */
    void documents(Provider<File> docs, TaskProvider<?> builtBy, DocumentationType type, Action<DocumentationEntity> docsMetadata) {
        InternalDocumentsUtils.addTaskAsDocumentProvider(this.project, docs,builtBy, type, docsMetadata)
    }

    /** Registers the output of a task as documentation
     *
     * @param docs Path to documentation.
     * @param builtBy Name of the task that builds these documentation
     * @param type Documentation type
     * @param docsMetadata Initialise additional metadata
     */
    void documents(Provider<File> docs, String builtBy, DocumentationType type, Action<DocumentationEntity> docsMetadata) {
        // Looks up the task by name in this project only and fails if no such task exists.
        final taskProvider = this.project.tasks.named(builtBy)
        this.documents(docs, taskProvider, type, docsMetadata)
    }

    /** Take an existing named task and add it to the documentation tasks.
     *
     * The added task must be in the same project as this extension.
     *
     * @param taskName Name of existing task.
     * @param type Documentation type
     */
    void documents(String taskName, DocumentationType type) {
        // Same as the task-provider overload: an empty action means no extra metadata.
        this.documents(taskName,type) { }
    }

    /** Take an existing named task and add it to the documentation tasks.
     *
     * The added task must be in the same project as this extension.
     *
     * @param taskName Name of existing task.
     * @param type Documentation type
     * @param docsMetadata Initialise additional metadata
     */
    void documents(String taskName, DocumentationType type, Action<DocumentationEntity> docsMetadata) {
        this.documents(this.project.tasks.named(taskName), type, docsMetadata)
    }

    /** Adds documentation that already exist on the filesystem
     *
     * @param documents Documentation files.
     * @param type Documentation type
     * @param alias An alias for these documents when added to the documentation sources set
     * @param docsMetadata Initialise additional metadata
     */
    void documents(Provider<File> documents, DocumentationType type, String alias, Action<DocumentationEntity> docsMetadata) {
        InternalDocumentsUtils.addStaticFilesAsDocumentProvider(project, documents, alias, type, docsMetadata)
    }

    /** Pick every project (under root) that has some kind of document
     *
     * @param filter Filter that should tell whether a project from a given project path should be included.
     */
    void projectsWithDocuments(Spec<String> filter) {
        // Outside the root of a multi-project build there is no incoming view to feed, so the call
        // fails fast instead of adding dependencies that nothing would consume.
        if(this.incomingDocuments == null) {
            throw new GradleException('Can only add incoming document artifact to the root project')
        }

        // `allprojects` includes the root itself, whose path is ':', and that path is dropped so
        // the root never depends on itself. For example, with ':', ':a' and ':b' and a filter
        // accepting ':b', only ':b' is added.
        addIncomingDocumentArtifacts(
            this.project.allprojects*.path.findAll { it != ':' && filter.isSatisfiedBy(it) }
        )
    }

    /**
     * Creates a {@link CopySpec} that contains documentation from all projects and that may have been added to
     * incoming configurations.
     *
     * @param dest Destination directory
     * @return Configured copy spec.
     */
    CopySpec incomingDocumentCopySpec(Provider<String> dest) {
        // Base spec copying the output of the preparation task without its `navs` metadata, so it
        // is reused by both branches below.
        final apiDocsCopySpec = this.ccso.fsOperations().copySpec { CopySpec cs ->
            cs.from(apiDocsPrepTask) { CopySpec cs1 ->
                cs1.exclude EXCLUDE_METADATA_NAV
            }
        }

        // The if/else is the method's last expression, so the spec it builds is returned. On the
        // root of a multi-project build the spec holds the incoming files plus the local docs;
        // elsewhere it holds only the local docs. Both go into `dest`.
        if (this.incomingDocuments != null) {
            this.ccso.fsOperations().copySpec { CopySpec cs ->
                cs.from(this.incomingDocuments) { CopySpec cs1 ->
                    cs1.exclude EXCLUDE_METADATA_NAV
                }
                cs.with apiDocsCopySpec
                cs.into dest
            }
        } else {
            this.ccso.fsOperations().copySpec { CopySpec cs ->
                cs.with apiDocsCopySpec
                cs.into dest
            }
        }
    }

    /**
     * Each path becomes a project dependency on that project's API docs configuration, added to
     * the incoming API documentation configuration; calling this with an empty collection adds
     * nothing.
     */
    private void addIncomingDocumentArtifacts(Collection<String> projectPaths) {
        final DependencyHandler dependencies = project.dependencies
        projectPaths.each { projectPath ->
            dependencies.add(
                CorePlugin.INCOMING_API_DOCUMENTATION,
                dependencies.project(
                    path: projectPath,
                    configuration: CorePlugin.API_DOCS_CONFIGURATION
                )
            )
        }
    }
}
