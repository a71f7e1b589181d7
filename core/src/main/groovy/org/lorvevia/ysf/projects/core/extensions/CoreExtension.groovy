/*
 * Holds project-wide settings for a Gradle build as lazy providers: snapshot status derived from
 * the project version, a year range from inception to the current year, a license name, and
 * maintainer and contributor lists read from a YAML file. It also acts as a registry: static
 * helpers create other extensions on this extension's own extension container and look them up
 * there. Version lookups go through Gradle's version catalogs extension. Settable values are
 * Gradle properties seeded in the constructor from resolved project properties, so setters replace
 * those seeds before the values are read.
 */
package org.lorvevia.ysf.projects.core.extensions

import groovy.transform.CompileStatic
import groovy.yaml.YamlSlurper
import java.time.LocalDate
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.VersionCatalogsExtension
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.ysf.projects.core.Person
import org.lorvevia.ysf.projects.core.errors.NoVersionInCatalog

/** Core extension for YSF projects.
 *
 */
@CompileStatic
class CoreExtension {

    public static final String NAME = 'ysfProject'
    /**
     * Resolved against the root project directory, not the current project, so every subproject
     * reads the same file.
     */
    public static final String SUBPATH_DEVELOPERS = 'gradle/developers.yml'
    public static final String DEFAULT_LICENSE_TYPE = 'Apache 2.0'
    /**
     * True for any subproject and for a root project that has subprojects; a standalone root build
     * with no subprojects gives false.
     */
    final boolean multiProject

    /** Whether this is the root project
     *
     */
    final boolean rootProject

    private final Project project
    private final ConfigCacheSafeOperations ccso
    /**
     * Holds a convention rather than a value, so setSnapshotCheckProvider overrides the
     * version-based check, while an unset property still falls back to it.
     */
    private final Property<Boolean> snapshotProvider
    private final Property<String> inceptionYear
    private final Property<String> currentYear
    private final Provider<String> yearRange
    private final Property<String> licenseType
    private final Provider<List<Person>> contributors
    private final Provider<List<Person>> maintainers

    CoreExtension(Project project) {
        this.ccso = ConfigCacheSafeOperations.from(project)
        this.project = project
        // Example: version 1.4.0-snapshot upper-cases to 1.4.0-SNAPSHOT and yields true; Locale.US
        // keeps the upper-casing independent of the default locale.
        this.snapshotProvider = project.objects.property(Boolean).convention(
            this.ccso.projectTools.versionProvider.map { String it -> it.toUpperCase(Locale.US).endsWith('-SNAPSHOT') }
        )
        this.multiProject = project != project.rootProject || !project.subprojects.empty
        this.rootProject = project == project.rootProject

        this.inceptionYear = project.objects.property(String)

        // There is no fallback here, so if projectStartYear does not resolve and no setter is
        // called, both the inception year and the year range derived from it have no value.
        this.inceptionYear.set(this.ccso.providerTools.resolveProperty('projectStartYear'))
        this.currentYear = project.objects.property(String)
        // Captured once when the extension is created, not each time it is read.
        this.currentYear.set(LocalDate.now().year.toString())
        // Zip yields a value only when both years are present. Example: 2020 and 2024 give 2020 -
        // 2024, while 2024 and 2024 collapse to just 2024.
        this.yearRange = this.inceptionYear.zip(this.currentYear) { String start, String end -> start == end ? start : "${start} - ${end}".toString() }

        this.licenseType = project.objects.property(String)
        // The projectLicenseType property wins when it resolves; otherwise DEFAULT_LICENSE_TYPE is
        // used.
        this.licenseType.set(this.ccso.providerTools.resolveProperty('projectLicenseType', DEFAULT_LICENSE_TYPE))

        // Wrapped in project providers so the YAML file is read only when a list is queried, not
        // while the extension is being constructed.
        this.maintainers = project.provider { parseDevelopers('maintainers') }
        this.contributors = project.provider { parseDevelopers('contributors') }
    }

    /** Find the {@code CoreExtension} for a specific project
     *
     * @param project Project to search from
     * @return Found extension.
     */
    static CoreExtension findExtension(Project project) {
        // Gradle's getByType throws if no CoreExtension is registered on this very project,
        // because it looks only at this project's container, not at parent projects.
        project.extensions.getByType(CoreExtension)
    }

    /** Find an extension or a core extension
     *
     * All YSF extensions are added as extensions to the CoreExtension. This allows the CoreExtension to take on the role
     * of a registry for name YSF extensions.
     *
     * @param project Project to start searching from
     * @param aClass Type of class to find.
     * @return Found extension.
     */
    static <T> T findCoreExtension(final Project project, Class<T> aClass) {
        ((ExtensionAware) findExtension(project)).extensions.getByType(aClass)
    }

    /** Add a new core extension
     *
     * @param name Name of the extension
     * @param aClass Extension type
     * @param project Project to add extension to
     * @param params Parameters to construct new extension
     * @return Created extension
     * @throw IllegalArgumentException if name is already in use
     */
    static <T> T addCoreExtension(String name, Class<T> aClass, final Project project, Object... params) {
        ((ExtensionAware) findExtension(project)).extensions.create(name, aClass, params)
    }

    /** Use this provider to decide whether snapshots are allowed.
     *
     * The default value provided is a case insensitive comparison with {@code -SNAPSHOT} on the
     * value of the project version and {@code true} will be returned if a snapshot.
     *
     * @return Provider that will decide whether a project is a snapshot or not.
     */
    Provider<Boolean> snapshot() {
        this.snapshotProvider
    }

    /** Change the way that decisions are made on whether the project is a snapshot or not.
     *
     * @param check Provider that needs to be resolved for snapshot status.
     */
    void setSnapshotCheckProvider(Provider<Boolean> check) {
        // Replaces the version-based convention; the given provider is evaluated lazily when
        // snapshot() is queried.
        this.snapshotProvider.set(check)
    }

    /** Returns the a version string represented by {@code versionRef}
     *
     * @param versionRef Version reference. Must match {@code [-_.a-zA-Z0-9]+$}
     * @return Version string
     * @throw {@link NoVersionInCatalog} if no match was found
     */
    String versionOf(final String versionRef) {
        // Looks the reference up in the catalog named libs.
        this.versionOf('libs',versionRef)
    }

    /** Returns the a version string represented by {@code versionRef}
     *
     * @param catalog Name of catalog
     * @param versionRef Version reference. Must match {@code [-_.a-zA-Z0-9]+$}
     * @return Version string
     * @throw {@link NoVersionInCatalog} if no match was found
     */
    String versionOf(final String catalog, final String versionRef) {
        try {
            // Any failure along this chain ends in the catch below: a missing catalogs extension,
            // an unknown catalog name, or an absent version that makes get() fail.
            project.extensions.getByType(VersionCatalogsExtension).named(catalog).findVersion(versionRef).get().toString()
        } catch (Exception e) {
            // The original exception is kept as the cause, so the specific reason stays visible.
            throw new NoVersionInCatalog("Cannot find ${versionRef} in catalog ${catalog}", e)
        }
    }

    /** The first year of the project's inception
     *
     */
    Provider<String> getProjectInceptionYear() {
        this.inceptionYear
    }

    /** Set the first year of the project's inception
     *
     */
    void setProjectInceptionYear(Object year) {
        // Routed through stringTools so non-string objects can be assigned; the year range follows
        // because it is derived from this property.
        this.ccso.stringTools.updateStringProperty(this.inceptionYear, year)
    }

    /** The current year for the project
     *
     */
    Provider<String> getProjectCurrentYear() {
        this.currentYear
    }

    /** Set the current year for the project
     *
     */
    void setProjectCurrentYear(Object year) {
        // Overrides the year captured at construction; the year range changes with it.
        this.ccso.stringTools.updateStringProperty(this.currentYear, year)
    }

    /** Returns a year range suitable for providing some text like {@code " 1980 - 2024 "}.
     *
     * @return Provider representing the range.
     */
    Provider<String> getProjectYearRange() {
        this.yearRange
    }

    /** Returns the license type being use for the project.
     *
     * @return Name of license.
     */
    Provider<String> getLicenseType() {
        this.licenseType
    }

    /** Change the license type.
     *
     * @param type License type.
     */
    void setLicenseType(Object type) {
        this.ccso.stringTools.updateStringProperty(this.licenseType,type)
    }

    /** Returns a list of maintainers.
     *
     * <p>
     *     Maintainers are parsed from the {@code gradle/developers.yml} file from the root project.
     *     Project-specific maintainers are not supported.
     *
     * <p>
     *     Maintainers is represented by the {@code maintainers:} key in the {@code gradle/developers.yml} file.
     *
     * @return List of maintainers. Can be empty
     */
    Provider<List<Person>> getMaintainers() {
        this.maintainers
    }

    /** Returns a list of contributors.
     *
     * <p>
     *     Contributors are parsed from the {@code gradle/developers.yml} file from the root project.
     *     Project-specific contributors are not supported.
     *
     * <p>
     *     Contributors is represented by the {@code contributors:} key in the {@code gradle/developers.yml} file,
     *
     * @return List of contributors. Can be empty
     */
    Provider<List<Person>> getContributors() {
        this.contributors
    }

    /**
     * Reads the named top-level section of the developers YAML file. An absent, null or empty
     * section gives an empty list by Groovy truth. Each entry is treated as a map whose gitlab key
     * becomes the person id, and an entry without a non-empty name stops the build with a
     * GradleException.
     */
    @SuppressWarnings('UnnecessaryCast')
    private List<Person> parseDevelopers(final String section) {
        // The root of the YAML document has to be a map, or this cast fails.
        Map rawData = (Map) new YamlSlurper().parse(new File(this.project.rootDir, SUBPATH_DEVELOPERS))
        if (rawData[section]) {
            return (List<Person>) ((List) rawData[section]).collect {
                Map<String, String> data = it as Map<String, String>
                String name = data['name']
                if (!name) {
                    throw new GradleException("Missing a 'name' field in the '${section}' section of ${SUBPATH_DEVELOPERS}")
                }
                new Person(
                    name: name,
                    id: data['gitlab'],
                    email: data['email']
                )
            }
        }
        []
    }
}
