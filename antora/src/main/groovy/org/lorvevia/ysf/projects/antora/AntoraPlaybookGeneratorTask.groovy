/*
 * Gradle task that writes an Antora playbook YAML file into an output directory, then places the
 * supporting files next to it. Settings are kept in lazy Gradle properties, filled through setters
 * that accept loosely typed values. The playbook path, the supplemental UI directory and the
 * version list are derived providers, so they are only resolved when read at execution time. The
 * action runs three steps in order: generatePlaybook, then copySupplementalUiFiles, then
 * copyScriptExtensions. The playbook can name two content sources: a local source directory, and
 * tagged versions from a remote project.
 */
package org.lorvevia.ysf.projects.antora

import groovy.transform.CompileDynamic
import groovy.transform.CompileStatic
import groovy.yaml.YamlBuilder
import org.gradle.api.file.CopySpec
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.lorvevia.grolifant5.api.core.runnable.GrolifantDefaultTask
import org.lorvevia.ysf.projects.antora.internal.AntoraUtils
import org.lorvevia.ysf.projects.core.internal.documentation.ProjectUtils

import java.util.function.BiFunction
import java.util.function.Predicate

/** Generates Antora playbook
 *
 */
@SuppressWarnings('MethodCount')
@CompileStatic
class AntoraPlaybookGeneratorTask extends GrolifantDefaultTask {

    private final Property<URI> uiBundleArchive = project.objects.property(URI)
    private final Property<String> title = project.objects.property(String)
    private final Property<String> siteUrl = project.objects.property(String)
    private final Property<File> outputDirectory = project.objects.property(File)
    private final Property<File> antoraSourceDir = project.objects.property(File)
    private final Property<File> antoraScriptExtensionsDir = project.objects.property(File)
    private final Property<URI> gitlabProjectUri = project.objects.property(URI)
    private final Property<String> gitlabDefaultBranch = project.objects.property(String)
    private final Provider<String> projectVersion = projectTools.versionProvider
    private final Property<String> startPageCoordinate = project.objects.property(String)
    private final Property<File> displayedVersions = project.objects.property(File)
    /**
     * Empty while no displayed-versions file is set, which also drops the remote source from the
     * playbook. The current version is compared without its snapshot suffix, so 1.2.0-SNAPSHOT is
     * matched as 1.2.0. That version is filtered out only when a local source directory is
     * present; otherwise the filter passes every entry.
     */
    private final Provider<List<String>> includedVersions = displayedVersions.<List<String>> map({ File versions ->
        String currentVersion = projectVersion.get().replaceFirst(~'-SNAPSHOT$', '')
        // With a local source directory the current version is not taken from a tag
        AntoraUtils.readDisplayedVersions(
            versions,
            (antoraSourceDir.present ? { String it -> it != currentVersion } : { String it -> true }) as Predicate<String>
        )
    })
    /**
     * Fixed file name under the output directory; it has no value until the output directory is
     * set.
     */
    private final Provider<File> playbook = outputDirectory.<File> map({ File it -> new File(it, 'antora-playbook.yml') })
    private final ListProperty<String> antoraExt = project.objects.listProperty(String)
    private final Provider<File> supplementalUiDir = outputDirectory.<File> map({ File it ->
        new File(it, AntoraPlugin.SUBPATH_SUPPLEMENTAL_UI_FILES)
    })
    /**
     * Read once when the task is created from a bundled catalog resource, one relative resource
     * path per line. These paths decide which resources copySupplementalUiFiles copies.
     */
    private final List<String> supplementalUiList = ProjectUtils.loadTextFromResource(
        "${ProjectUtils.RESOURCES_PREFIX}/${AntoraPlugin.SUBPATH_SUPPLEMENTAL_UI_FILES}/catalog.list"
    )
        .readLines().asImmutable()

    @SuppressWarnings('UnnecessaryObjectReferences')
    AntoraPlaybookGeneratorTask() {
        // Lunr is always a default extension; values added later through addAntoraExtensions are
        // appended after it.
        antoraExt.addAll([
            '@antora/lunr-extension'
        ])

        // Makes the catalog contents a task input, so a changed catalog makes the task out of
        // date.
        inputs.property('supplementalUiList', supplementalUiList)
    }

    /** Location of UI bundle archive.
     *
     * @return A provider.
     */
    @Input
    Provider<URI> getUiBundleArchive() {
        this.uiBundleArchive
    }

    /** Set the location of the UI bundle archive.
     *
     * @param src Anything that {@link org.lorvevia.grolifant.api.core.StringTools#stringize} accepts
     */
    void setUiBundleArchive(Object src) {
        // The value is converted to a URI when set; the playbook later writes it back out as a
        // string.
        this.uiBundleArchive.set(stringTools.provideUri(src))
    }

    /** Location of gitlab project.
     *
     * @return A provider.
     */
    @Input
    Provider<URI> getGitlabProjectUri() {
        this.gitlabProjectUri
    }

    /** Set the location of the gitlab project.
     *
     * @param src Anything that {@link org.lorvevia.grolifant.api.core.StringTools#stringize} accepts
     */
    void setGitlabProjectUri(Object src) {
        this.gitlabProjectUri.set(stringTools.provideUri(src))
    }

    /** Default branch of gitlab project
     *
     * @return A provider.
     */
    @Input
    Provider<String> getGitlabDefaultBranch() {
        this.gitlabDefaultBranch
    }

    /** Set the default branch of gitlab project.
     *
     * @param src Anything that {@link org.lorvevia.grolifant.api.core.StringTools#stringize} accepts
     */
    void setGitlabDefaultBranch(Object src) {
        this.gitlabDefaultBranch.set(stringTools.provideString(src))
    }

    /** The site title.
     *
     * @return A provider.
     */
    @Input
    Provider<String> getTitle() {
        this.title
    }

    /** Additional extensions to use by Antora.
     *
     * @return A provider to a list of extensions.
     */
    @Input
    Provider<List<String>> getAntoraExtensions() {
        this.antoraExt
    }

    /** Add an Antora extension
     *
     * @param exts One of more Antora extensions.
     */
    void addAntoraExtensions(String... exts) {
        this.antoraExt.addAll(exts)
    }

    /** Add an Antora extension
     *
     * @param exts A provider to a list of strings
     */
    void addAntoraExtensions(Provider<List<String>> exts) {
        this.antoraExt.addAll(exts)
    }

    /** Sets the site title
     *
     * @param src  Anything that {@link org.lorvevia.grolifant.api.core.StringTools# stringize} accepts
     */
    void setTitle(Object src) {
        // Like the other string setters, this stores the value lazily through updateStringProperty
        // instead of calling set directly.
        stringTools.updateStringProperty(title, src)
    }

    /** The site URL.
     *
     * @return A provider of the URL
     */
    @Input
    @Optional
    Provider<String> getSiteUrl() {
        this.siteUrl
    }

    /** Sets the site URL
     *
     * @param src  Anything that {@link org.lorvevia.grolifant.api.core.StringTools# stringize} accepts
     */
    void setSiteUrl(Object src) {
        stringTools.updateStringProperty(siteUrl, src)
    }

    /** Output directory where generate files and assets should be stored.
     *
     * @return A provider.
     */
    @Internal
    Provider<File> getOutputDirectory() {
        // Marked internal, so the directory is not tracked as a declared output for up-to-date
        // checks.
        this.outputDirectory
    }

    /** Set location of output directory.
     *
     * @param src Anything convertible to a file.
     */
    void setOutputDirectory(Object src) {
        // The value is resolved as a file property; the playbook, the supplemental UI directory
        // and the script extensions all end up under this directory.
        fsOperations.updateFileProperty(outputDirectory, src)
    }

    /** Directory holding the source for Antora generation.
     *
     * @return A provider
     */
    @Internal
    Provider<File> getAntoraSourceDir() {
        // Also internal, but its presence changes both the playbook sources and the version filter
        // above.
        this.antoraSourceDir
    }

    /** Set the Antora generation source directory.
     *
     * @param src Anything convertible to a file.
     */
    void setAntoraSourceDir(Object src) {
        fsOperations.updateFileProperty(antoraSourceDir, src)
    }

    /** Directory holding the Antora script extensions.
     *
     * @param src Anything convertible to a file.
     */
    void setAntoraScriptExtensionsDir(Object src) {
        fsOperations.updateFileProperty(antoraScriptExtensionsDir, src)
    }

    /** List of versions that should be included in the documentation.
     *
     * @return A provider of a list of versions.
     */
    @Input
    @Optional
    Provider<List<String>> getIncludedVersions() {
        this.includedVersions
    }

    /** Returns the page coordinate to be used for the start page of the documentation.
     *
     * @return Coordinate.
     */
    @Input
    Provider<String> getStartPageCoordinate() {
        this.startPageCoordinate
    }

    /** Sets the page coordinate to be used for the start page of the documentation.
     *
     * @param v Anything that {@link org.lorvevia.grolifant.api.core.StringTools#stringize} accepts.
     */
    void setStartPageCoordinate(Object v) {
        stringTools.updateStringProperty(startPageCoordinate, v)
    }

    /** Specifies a file that has all the displayed versions for Antora site,
     * if different from tags that will be fetched.
     *
     * @param location Anything convertible to a file.
     */
    void setDisplayedVersionsFile(Object location) {
        fsOperations.updateFileProperty(displayedVersions, location)
    }

    @TaskAction
    void exec() {
        // The playbook is written first; the two copy steps then fill the same output directory it
        // lives in.
        generatePlaybook()
        copySupplementalUiFiles()
        copyScriptExtensions()
    }

    @SuppressWarnings(['AbcMetric'])
    private void generatePlaybook() {
        // Title and start page are required, since get() fails on an unset property. The url key
        // is added only when a site URL is configured.
        Map site = [title: title.get(), start_page: startPageCoordinate.get()] +
            (siteUrl.isPresent() ? [url: siteUrl.get()] : Collections.EMPTY_MAP)

        // Local source: Antora reads the HEAD commit of the directory's repository instead of its
        // working tree. When no directory is set, it becomes an empty map.
        Provider localSource = antoraSourceDir.<LinkedHashMap<String, Object>> map({ File it ->
            [url: it.absolutePath, branches: 'HEAD', worktrees: false]
        }).orElse([:])

        // Remote source: with branches set to ~, Antora reads only the listed tags. Each tag is
        // the content tag prefix followed by the version. The project URI and default branch are
        // read only when included versions exist. Antora fills in {web_url} and {path} for the
        // edit links.
        Provider remoteSource = includedVersions.<LinkedHashMap<String, Object>> map({ List<String> vers ->
            [
                url     : gitlabProjectUri.get().toString(),
                branches: '~',
                tags    : vers.collect { "${AntoraPlugin.ANTORA_CONTENT_TAG_PREFIX}${it}" },
                edit_url: "{web_url}/-/edit/${gitlabDefaultBranch.get()}/{path}"
            ]
        }).orElse([:])

        // Empty source maps are dropped
        Provider sources = localSource.zip(remoteSource, { def local, def remote -> [remote, local].findAll { it } } as BiFunction)

        // The sources list holds the remote source before the local one, and empty maps are
        // removed. Both providers fall back to an empty map, so the zip always has a value. The
        // supplemental_files path is relative to the playbook and matches supplementalUiDir.
        playbook.get().text = makeYaml(
            site: site,
            content: [
                sources: sources.get()
            ],
            ui: [
                bundle            : [
                    url     : uiBundleArchive.get().toString(),
                    snapshot: true
                ],
                supplemental_files: "./${AntoraPlugin.SUBPATH_SUPPLEMENTAL_UI_FILES}"
            ],
            antora: [
                extensions: antoraExt.get()
            ],
            asciidoc: [
                extensions: [
                    'asciidoctor-kroki',
                    '@asciidoctor/tabs'
                ],
                attributes: [
                    'kroki-fetch-diagram': true
                ]
            ]
        )
    }

    @SuppressWarnings('UnnecessaryObjectReferences')
    @CompileDynamic
    private String makeYaml(Map<String, ?> data) {
        // Dynamic compilation is needed because the builder is called with the map as if it were a
        // method, turning nested maps and lists into YAML.
        def yaml = new YamlBuilder()
        yaml data
        yaml.toString()
    }

    private void copySupplementalUiFiles() {
        // Parent directories are created for each entry because catalog paths may include
        // subdirectories. Each file is copied from the same resource prefix used to read the
        // catalog.
        File destDir = supplementalUiDir.get()
        this.supplementalUiList.each { file ->
            File target = new File(destDir, file)
            target.parentFile.mkdirs()
            ProjectUtils.copyResourceToFile(
                "${ProjectUtils.RESOURCES_PREFIX}/${AntoraPlugin.SUBPATH_SUPPLEMENTAL_UI_FILES}/${file}", target
            )
        }
    }

    private void copyScriptExtensions() {
        // Puts the contents of the script extensions directory at the root of the output
        // directory, next to the playbook.
        fsOperations.copy { CopySpec cs ->
            cs.into(outputDirectory)
            cs.from(this.antoraScriptExtensionsDir)
        }
    }
}
