/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core): file helpers for a
 * project. Paths are resolved as Project.file resolves them (relative to the project directory),
 * and copying goes through Gradle's own file system operations. Only the project's services are
 * kept, not the project itself.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileTree
import org.gradle.api.file.CopySpec
import org.gradle.api.file.Directory
import org.gradle.api.file.FileSystemOperations as GradleFileSystemOperations
import org.gradle.api.file.ProjectLayout
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.WorkResult

@CompileStatic
class FileSystemOperations {

    FileSystemOperations(Project project) {
        this.layout = project.layout
        this.objects = project.objects
        this.fs = ((ProjectInternal) project).services.get(GradleFileSystemOperations)
    }

    /** The location of the given relative path below the build directory.
     */
    Provider<File> buildDirDescendant(String path) {
        layout.buildDirectory.map { Directory it -> new File(it.asFile, path) }
    }

    /** Replaces every character other than letters, digits, dot, underscore and hyphen by an underscore.
     */
    String toSafeFileName(String name) {
        name.replaceAll(/[^\p{Alnum}._-]/, '_')
    }

    /** Sets the property to the file that the value resolves to; a provider value stays lazy.
     */
    void updateFileProperty(Property<File> property, Object value) {
        if (value instanceof Provider) {
            property.set(((Provider) value).map { file(it) })
        } else {
            property.set(file(value))
        }
    }

    CopySpec copySpec(Action<? super CopySpec> action) {
        fs.copySpec(action)
    }

    WorkResult copy(Action<? super CopySpec> action) {
        fs.copy(action)
    }

    /** A file tree rooted at the directory the value resolves to.
     */
    ConfigurableFileTree fileTree(Object dir) {
        objects.fileTree().from(dir)
    }

    Properties loadPropertiesFromResource(String path, ClassLoader loader) {
        final InputStream strm = loader.getResourceAsStream(path)
        if (strm == null) {
            throw new FileNotFoundException("Resource ${path} not found")
        }
        final Properties props = new Properties()
        strm.withCloseable { props.load(strm) }
        props
    }

    private File file(Object value) {
        layout.files(value).singleFile
    }

    private final ProjectLayout layout
    private final ObjectFactory objects
    private final GradleFileSystemOperations fs
}
