/*
 * Writes up to three AsciiDoc navigation fragments for an Antora site. The constructor wires the
 * output file properties, the legacy version list and a collection of navigation `.properties`
 * files; the setters resolve output locations through `fsOperations()`. `exec` always writes the
 * entries file from the `navEntries` map. It writes the project-artifacts file, empty unless
 * navigation property files are found, grouping their references by section. It writes the legacy
 * file, empty unless preserved versions are configured.
 */
package org.lorvevia.ysf.projects.antora

import groovy.transform.CompileStatic
import groovy.transform.PackageScope
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.file.FileTree
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.Sync
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.util.PatternFilterable
import org.lorvevia.grolifant5.api.core.runnable.GrolifantDefaultTask
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import org.lorvevia.ysf.projects.core.extensions.DocumentationCoreExtension
import org.lorvevia.ysf.projects.core.plugins.CorePlugin

/** Generates nav entry additions into a nav file
 */
@CompileStatic
@SuppressWarnings('UnnecessaryGetter')
class NavEntryFileGenerator extends GrolifantDefaultTask {

    private final Provider<Map<String, Map<String, String>>> navEntries
    private final FileCollection projectArtifactsNavProperties

    NavEntryFileGenerator() {
        group = CorePlugin.DOCUMENTATION_TASK_GROUP
        description = 'Generate additional entries for nav.adoc'
        // Registered as the 'entries' input property at the end of the constructor, so changes to
        // the map make the task out of date.
        navEntries = project.provider({ -> [:]})
        // Evaluated when the task is created, so the core extension and the API docs prepare task
        // must already be registered on the project.
        projectArtifactsNavProperties = createIncomingApiDocProperties(project)
        entriesFile = project.objects.property(File)
        projectArtifactsEntriesFile = project.objects.property(File)
        legacyDocumentationEntriesFile = project.objects.property(File)
        preservedLegacyVersions = project.objects.listProperty(String)
        // Starts as a present empty list, which `exec` treats as "write an empty legacy file".
        preservedLegacyVersions.set([])
        inputs.property('entries', navEntries)
    }

    /**
     * Declared as task inputs, so adding, removing or editing any navigation property file reruns
     * the task.
     */
    @InputFiles
    FileCollection getNavPropertyFiles() {
        this.projectArtifactsNavProperties
    }

    /** Location to generated nav entry additions.
     *
     * @return Provider to a file location
     */
    @OutputFile
    Provider<File> getEntriesFile() {
        this.entriesFile
    }

    private final Property<File> entriesFile

    /** Location to generated multi-project nav entry additions.
     *
     * @return Provider to a file location
     */
    @OutputFile
    Provider<File> getProjectArtifactsEntriesFile() {
        this.projectArtifactsEntriesFile
    }

    private final Property<File> projectArtifactsEntriesFile

    @OutputFile
    Provider<File> getLegacyDocumentationEntriesFile() {
        this.legacyDocumentationEntriesFile
    }

    private final Property<File> legacyDocumentationEntriesFile

    /** Sets the location of the produced file.
     *
     * Uses {@link GrolifantDefaultTask#fsOperations} {@code .updateFileProperty} under the hood.
     *
     * @param location Any object that can be resolved by {@code updateFileProperty}.
     */
    void setEntriesFile(Object location) {
        fsOperations().updateFileProperty(this.entriesFile, location)
    }

    /** Sets the location of the produced file.
     *
     * Uses {@link GrolifantDefaultTask#fsOperations} {@code .updateFileProperty} under the hood.
     *
     * @param location Any object that can be resolved by {@code updateFileProperty}.
     */
    void setProjectArtifactsEntriesFile(Object location) {
        fsOperations().updateFileProperty(this.projectArtifactsEntriesFile, location)
    }

    /** Sets the location of the produced file.
     *
     * Uses {@link GrolifantDefaultTask#fsOperations} {@code .updateFileProperty} under the hood.
     *
     * @param location Any object that can be resolved by {@code updateFileProperty}.
     */
    void setLegacyDocumentationEntriesFile(Object location) {
        fsOperations().updateFileProperty(this.legacyDocumentationEntriesFile, location)
    }

    /** The list of legacy versions whose documentation locations should be added to the nav files.
     *
     * Defaults to an empty list.
     * Will not be included if value is an empty list.
     *
     * @return Provider to a list.
     */
    @Input
    Provider<List<String>> getPreservedLegacyVersions() {
        this.preservedLegacyVersions
    }

    void setPreservedLegacyVersions(Provider<List<String>> versionProvider) {
        this.preservedLegacyVersions.set(versionProvider)
    }

    private final ListProperty<String> preservedLegacyVersions

    /** Generates the nav entry files.
     */
    @SuppressWarnings('AssignCollectionToVariable')
    @TaskAction
    void exec() {
        // Writes the file even when the map is empty, starting with a blank line. A non-empty
        // section key becomes a ".Section" title line, followed by that section's entries sorted
        // by title as "* ref[title]". For example, entries [B:'x', A:'y'] produce "* y[A]" and
        // then "* x[B]".
        this.entriesFile.get().withWriter { w ->
            w.println('')
            navEntries.get().each { section, entries ->
                if (section) {
                    w.println(".${section}")
                }
                entries.keySet().toSorted().each { title ->
                    w.println("* ${entries[title]}[${title}]")
                }
            }
        }

        // Include additional nav parts from incoming API documentation artifacts
        TreeMap<String, TreeMap<String, String>> entries = new TreeMap<String, TreeMap<String, String>>()
        Set<File> incoming = projectArtifactsNavProperties.files
        // With no incoming property files, the project-artifacts file is left empty.
        if (!incoming.isEmpty()) {
            incoming.each { File propFile ->
                Properties p = new Properties()
                propFile.withReader { p.load(it) }

                // The Elvis operator also replaces an empty section value with the default API
                // docs section.
                String section = p['section']?.toString() ?: AntoraExtension.API_DOCS_SECTION
                if (!entries.containsKey(section)) {
                    entries[section] = new TreeMap<String, String>()
                }
                // An unrecognised 'type' value makes `navEntry` throw, which fails the task after
                // the first file is already written.
                entries[section][p['title'].toString()] = navEntry(p['type'].toString(), p['subpath'].toString(),
                                                                   p['entrypoint']?.toString())
            }
            this.projectArtifactsEntriesFile.get().withWriter { w ->
                entries.each { section, list ->
                    w.println(".${section}")
                    list.each { title, ref ->
                        w.println("* ${ref}[${title}]")
                    }
                    // A blank line after each section keeps consecutive section blocks apart in
                    // the generated nav.
                    w.println('')
                }
            }
        } else {
            this.projectArtifactsEntriesFile.get().text = ''
        }
        // Include all preserved legacy versions
        List legacy = this.preservedLegacyVersions.getOrElse([])
        // `getOrElse` guards against an unset property; an empty list leaves the legacy file empty.
        if (!legacy.isEmpty()) {
            this.legacyDocumentationEntriesFile.get().withWriter { w ->
                w.println(".${AntoraExtension.LEGACY_DOCS_SECTION}")
                // Each version becomes a top-level bullet with three nested links under its own
                // site path. For version '1.2', the first nested line is "**
                // link:{site-url}/1.2/docs/product-documentation.html[Product documentation]".
                legacy.each { value ->
                    w.println("* ${value}")
                    w.println("** link:{site-url}/${value}/docs/product-documentation.html[Product documentation]")
                    w.println("** link:{site-url}/${value}/api/index.html[API documentation]")
                    w.println("** link:{site-url}/${value}/docs/changelog.html[Changelog]")
                }
            }
        } else {
            this.legacyDocumentationEntriesFile.get().text = ''
        }
    }

    @PackageScope
    final String navEntry(final String type, final String subpath, final String entrypoint) {
        switch (type) {
            case 'link':
                return "xref:${AntoraPlugin.PROJECT_ARTIFACT_MODULE}:attachment\$${subpath}/${entrypoint?entrypoint:''}"
            case 'xref':
                return "xref:${AntoraPlugin.PROJECT_ARTIFACT_MODULE}:${subpath}/${entrypoint}"
            default:
                throw new GradleException("'${type}' is not a valid reference for Antora")
        }
    }

    /**
     * Uses the destination directory of the API docs prepare Sync task, mapped lazily from the
     * task provider, and keeps only `.properties` files beneath a navigation metadata
     * subdirectory. In multi-project builds, the resolved incoming API documentation configuration
     * is added to that tree, and the same pattern is applied to the combined collection.
     */
    private FileCollection createIncomingApiDocProperties(Project project) {
        final CoreExtension ysfProject = CoreExtension.findExtension(project)
        final FileTree fc = fsOperations()
            .fileTree(
                project.tasks
                    .named(CorePlugin.API_DOCS_PREPARE_TASK,Sync)
                    .map { it.destinationDir }
        )
        .matching { PatternFilterable p ->
            p.include("**/${DocumentationCoreExtension.API_DOCS_NAVIGATION_METADATA_SUBDIR}/**/*.properties")
        }

        (ysfProject.multiProject ? fc + (
            project.configurations.getByName(CorePlugin.INCOMING_API_DOCUMENTATION_RESOLVED).asFileTree
        ).matching { PatternFilterable p ->
            p.include("**/${DocumentationCoreExtension.API_DOCS_NAVIGATION_METADATA_SUBDIR}/**/*.properties")
        } : fc)
    }
}
