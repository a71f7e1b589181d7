/*
 * Describes one piece of generated documentation in a Gradle project, named after its building
 * task or after an alias. Title, entry point and section are held as lazy providers or properties,
 * so callers may set them late and they resolve only when read. Output locations are built from
 * the type's Antora type or a navigation subdirectory, plus the project path and name made safe
 * for use as file names.
 */
package org.lorvevia.ysf.projects.core.internal.documentation

import groovy.transform.CompileStatic
import groovy.transform.ToString
import java.util.concurrent.Callable
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.ysf.projects.core.documentation.DocumentationEntity
import org.lorvevia.ysf.projects.core.documentation.DocumentationType

@CompileStatic
@ToString(includeNames = true, includeFields = true, includes = 'name,projectPath')
class DefaultDocumentationEntity implements DocumentationEntity {

    final DocumentationType type
    private final String name
    private final ConfigCacheSafeOperations ccso
    private final String projectPath
    /**
     * Not final: either setTitleProvider overload replaces the default title, which is the
     * capitalised entity name.
     */
    private Provider<String> titleProvider
    private final Property<String> entrypoint
    private final Property<String> section

    /**
     * Documentation entity that takes the name of the task as the basis for all names.
     *
     * @param project Owning project
     * @param task Task that will build the documentation
     * @param type Documentation entity type
     */
    DefaultDocumentationEntity(Project project, TaskProvider<?> task, DocumentationType type) {
        this.ccso = ConfigCacheSafeOperations.from(project)
        this.projectPath = project.path
        this.name = task.name
        this.type = type
        // Default title is derived lazily; for example, task 'javadoc' gives 'Javadoc'.
        this.titleProvider = project.provider { -> task.name.capitalize() }
        this.entrypoint = project.objects.property(String)
        this.section = project.objects.property(String)

        // HTML API docs default to starting at index.html until setEntryPoint overrides it; other
        // types leave the entry point unset, so getEntryPoint returns null.
        if (type == DocumentationType.BUILT_API_DOCS_HTML) {
            this.entrypoint.set('index.html')
        }
    }

    /**
     * Documentation entity that takes a different name from the task that builds it.
     *
     * @param project Owning project
     * @param alias Name of the documentation entity.
     * @param type Documentation entity type
     */
    DefaultDocumentationEntity(Project project, String alias, DocumentationType type) {
        this.ccso = ConfigCacheSafeOperations.from(project)
        this.projectPath = project.path
        this.name = alias
        this.type = type
        this.titleProvider = project.provider { -> alias.capitalize() }
        this.entrypoint = project.objects.property(String)
        this.section = project.objects.property(String)

        if (type == DocumentationType.BUILT_API_DOCS_HTML) {
            this.entrypoint.set('index.html')
        }
    }

    @Override
    void setEntryPoint(String ep) {
        this.entrypoint.set(ep)
    }

    @Override
    void setEntryPoint(Provider<String> ep) {
        this.entrypoint.set(ep)
    }

    @Override
    void setSection(String section) {
        this.section.set(section)
    }


    @Override
    void setTitleProvider(Callable<String> title) {
        // Wraps the callable with the stored operations, so no Project reference is needed after
        // construction.
        this.titleProvider = ccso.providerTools().provider(title)
    }

    @Override
    void setTitleProvider(Provider<String> title) {
        this.titleProvider = title
    }

    String getTitle() {
        // The provider is resolved at this point, and get throws if it has no value.
        this.titleProvider.get()
    }

    String getEntryPoint() {
        this.entrypoint.orNull
    }

    String getRelativePath() {
        "${type.antoraType}/${getPrivatePath()}"
    }

    String getSection() {
        this.section.orNull
    }

    /**
     * Example: project path ':sub:lib' and name 'javadoc' give '-sub-lib/javadoc', before any
     * further change made by toSafeFileName.
     */
    String getPrivatePath() {
        "${makeSafe(this.projectPath)}/${makeSafe(this.name)}"
    }

    String getNavsEntryRelativePath() {
        "${InternalDocumentsUtils.API_DOCS_NAVIGATION_METADATA_SUBDIR}/${getPrivatePath()}"
    }

    private String makeSafe(String subpath) {
        // Colons, the Gradle path separator, are replaced before the safe-name conversion runs.
        ccso.fsOperations().toSafeFileName(
            subpath.replaceAll('[:]', '-')
        )
    }
}
