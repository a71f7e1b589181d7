/*
 * Registers documentation sources with the single Sync task that CorePlugin names
 * API_DOCS_PREPARE_TASK. Each public entry point builds a DefaultDocumentationEntity, runs the
 * caller's action on it straight away, and then uses whenNamed to configure that Sync task once it
 * is available. The shared configureDocumentationSyncTask does three things: it copies the sources
 * into the entity's relativePath, adds a task dependency when a producing task is given, and
 * appends a doLast action. That action writes a nav.properties file for the entry, so navigation
 * metadata exists only after the Sync task has run.
 */
package org.lorvevia.ysf.projects.core.internal.documentation

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.CopySpec
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Sync
import org.gradle.api.tasks.TaskProvider
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations
import org.lorvevia.ysf.projects.core.documentation.DocumentationEntity
import org.lorvevia.ysf.projects.core.documentation.DocumentationType
import org.lorvevia.ysf.projects.core.plugins.CorePlugin

/** Util methods for adding documentation providers
 *
 */
@Slf4j
@CompileStatic
class InternalDocumentsUtils {

    /** Where documentation navigation metadata will reside in the navigation archive.
     */
    public final static String API_DOCS_NAVIGATION_METADATA_SUBDIR = 'navs'

    /**
     * Keys of the nav.properties file; anything reading that file relies on these exact strings.
     */
    private final static String P_TITLE = 'title'
    private final static String P_TYPE = 'type'
    private final static String P_SUBPATH = 'subpath'
    private final static String P_ENTRYPOINT = 'entrypoint'
    private final static String P_SECTION = 'section'

    /** Adds a task which produces documentation as a documentation provider.
     *
     * Although any task can be provided, the type of task that are expected to be added are
     * {@link org.gradle.api.tasks.Sync},
     * {@link org.gradle.api.tasks.bundling.AbstractArchiveTask},
     * {@link org.gradle.jvm.tasks.Jar} or something similar.
     *
     * @param project Project to attach this to
     * @param task Task that produces the documentation preferably as an archive.
     * @param type Type of documentation
     * @param docsMetadata Additional documentation metadata.
     */
    static void addTaskAsDocumentProvider(
            Project project,
            TaskProvider<?> task,
            DocumentationType type,
            Action<DocumentationEntity> docsMetadata
    ) {
        final projectOperations = ConfigurationPhaseOperations.from(project)
        // The caller's action runs here, before the Sync task is configured, so any values it sets
        // are already present when the copy destination and navigation path are read.
        final metadata = new DefaultDocumentationEntity(project, task, type)
        docsMetadata.execute(metadata)
        log.debug("Adding task '${task.name}' as documentation provider: type=${type}, metadata=${metadata}")

        // The task provider is passed as both the copy source and the dependency, so Gradle copies
        // that task's outputs and orders it before the Sync.
        projectOperations.taskTools().whenNamed(
                CorePlugin.API_DOCS_PREPARE_TASK,
                Sync,
                { Sync sync ->
                    configureDocumentationSyncTask(sync, task, task, type, metadata)
                }
        )
    }

    /** Adds a provider of a file that will be treated as documentation.
     *
     * @param project Project to attach this to
     * @param documents A file provider.
     * @param task Optional task that generates the file provider. Can be {@code null}.
     * @param type Type of documentation
     * @param docsMetadata Additional documentation metadata.
     */
    static void addTaskAsDocumentProvider(
            Project project,
            Provider<File> documents,
            TaskProvider<?> task,
            DocumentationType type,
            Action<DocumentationEntity> docsMetadata
    ) {
        final projectOperations = ConfigurationPhaseOperations.from(project)
        // Without a task, the entity is named after the documents file.
        final metadata = new DefaultDocumentationEntity(project, task?.name ?: documents.get().name, type)
        docsMetadata.execute(metadata)
        // The task is optional in this overload, hence the null-safe access.
        log.debug("Adding task '${task?.name}' as documentation provider: type=${type}, metadata=${metadata}")

        // Here the documents provider supplies the files, while the task, if not null, only adds
        // an ordering dependency.
        projectOperations.taskTools().whenNamed(
                CorePlugin.API_DOCS_PREPARE_TASK,
                Sync,
                { Sync sync ->
                    configureDocumentationSyncTask(sync, documents, task, type, metadata)
                }
        )
    }

    /** Adds a provider of static files that will be copied out to a documentation directory.
     *
     * @param project Project to attach this to
     * @param documents A file provider.
     * @param alias Alias to use in place of a task name.
     * @param type Type of documentation
     * @param docsMetadata Additional documentation metadata.
     */
    static void addStaticFilesAsDocumentProvider(
            Project project,
            Provider<File> documents,
            String alias,
            DocumentationType type,
            Action<DocumentationEntity> docsMetadata
    ) {
        final projectOperations = ConfigurationPhaseOperations.from(project)
        // No task exists for static files, so the entity is keyed by the alias instead.
        final metadata = new DefaultDocumentationEntity(project, alias, type)
        docsMetadata.execute(metadata)
        log.debug("Adding static files to documentation provider: alias=${alias}, type=${type}, metadata=${metadata}")

        // A null task means no dependency is added and the provider alone supplies the content.
        projectOperations.taskTools().whenNamed(
                CorePlugin.API_DOCS_PREPARE_TASK,
                Sync,
                { Sync sync ->
                    configureDocumentationSyncTask(sync, documents, null, type, metadata)
                }
        )
    }

    private static void writeNavigationProperties(
            File outputNav,
            DocumentationType type,
            DefaultDocumentationEntity metadata,
            boolean addSectionIfAvailable) {
        // Title, type and subpath are always written; entrypoint and section are added only when
        // Groovy truth holds, so null or empty values leave the key out.
        def props = new Properties()
        props[P_TITLE] = metadata.title
        props[P_TYPE] = type.antoraLinkType
        props[P_SUBPATH] = metadata.privatePath
        if (metadata.entryPoint) {
            props[P_ENTRYPOINT] = metadata.entryPoint
        }
        if (addSectionIfAvailable && metadata.section) {
            props[P_SECTION] = metadata.section
        }

        log.debug("Writing navigation properties to ${outputNav}: ${props}")

        // The navigation subdirectory may not exist inside the Sync destination yet, and
        // withWriter cannot create parent directories.
        outputNav.parentFile.mkdirs()
        outputNav.withWriter {
            // The entry's navigation path becomes the header comment of the file, and
            // Properties.store adds a timestamp comment after it.
            props.store(it, metadata.navsEntryRelativePath)
        }
    }

    private static void configureDocumentationSyncTask(
            Sync sync,
            Object dependents,
            TaskProvider<?> task,
            DocumentationType type,
            DefaultDocumentationEntity metadata
    ) {

        // Static-file providers pass null, so only task-backed sources get a dependency.
        if (task != null) {
            log.debug("Task '${sync.name}' depends on '${task.name}' for documentation sources")
            sync.dependsOn task
        }
        // Every registered provider adds its own from spec to this one shared Sync task, each
        // placed under its entity's relativePath.
        sync.from(dependents) { CopySpec cs ->
            cs.into(metadata.relativePath)
        }
        log.debug("Configuring task `${sync.name}' to write to ${metadata.navsEntryRelativePath}/nav.properties")
        // Writing in doLast runs after Sync has removed files that the copy did not produce, so
        // this run does not wipe the new file.
        sync.doLast {
            // For example, a navsEntryRelativePath of navs/groovydoc gives
            // <destinationDir>/navs/groovydoc/nav.properties, with the section included when it is
            // set.
            writeNavigationProperties(
                    new File(sync.destinationDir, "${metadata.navsEntryRelativePath}/nav.properties"),
                    type,
                    metadata,
                    true
            )
        }
        // Each registered provider appends one doLast action, so this count grows by one per
        // provider.
        log.debug("Task '${sync.name}' now has ${sync.actions.size()} actions")
    }
}
