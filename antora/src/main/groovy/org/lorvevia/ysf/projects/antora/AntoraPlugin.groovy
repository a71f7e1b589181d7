/*
 * Sets up the Antora documentation pipeline on the root project and fails on any other project. It
 * registers a nav-entry generator whose output files are either appended to the ROOT `nav.adoc`
 * during preprocessing or copied in as separate nav files, depending on Gradle properties. The
 * preprocessed output is then committed into a local Git repository. It also adds release-version
 * validation to `check`, and local playbook and build tasks. The git-publish `main` publication
 * pushes the preprocessed sources to a versioned branch; the push task checks GitLab settings
 * first and tags the branch afterwards.
 */
package org.lorvevia.ysf.projects.antora

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.CopySpec
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Sync
import org.gradle.api.tasks.TaskProvider
import org.gradle.language.base.plugins.LifecycleBasePlugin
import org.lorvevia.gradle.git.publish.GitPublishExtension
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations
import org.lorvevia.grolifant5.api.core.TaskTools
import org.lorvevia.ysf.projects.antora.internal.AntoraUtils
import org.lorvevia.ysf.projects.antora.internal.DisplayVersions
import org.lorvevia.ysf.projects.antora.internal.NpmHome
import org.lorvevia.ysf.projects.antora.internal.SiteUrl
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import org.lorvevia.ysf.projects.core.extensions.DocumentationCoreExtension
import org.lorvevia.ysf.projects.core.internal.documentation.ProjectUtils
import org.lorvevia.ysf.projects.core.plugins.CorePlugin

import org.apache.tools.ant.filters.ConcatFilter
import org.eclipse.jgit.api.Git

/**
 * Antora plugin for the root project. It applies {@link AntoraBasePlugin} and takes care of the nitty-gritty of
 * Antora. Should you wish to customise how Antora operates, then {@link AntoraBasePlugin} is the correct
 * starting point.
 * <p>
 * Adds tasks that generate additional navigation entries, preprocess the Antora sources, validate the
 * documentation version, build snapshot documentation locally and publish the Antora sources to a versioned
 * Git branch.
 * </p>
 */
@CompileStatic
@Slf4j
class AntoraPlugin implements Plugin<Project> {
    /**
     * Prefixed to the project version to form the tag set after the push, e.g. version `1.2.0`
     * gives `antora_1.2.0`.
     */
    public static final String ANTORA_CONTENT_TAG_PREFIX = 'antora_'

    /**
     * Branch that the `main` git-publish publication pushes the preprocessed Antora sources to.
     */
    public static final String VERSIONED_PAGES_BRANCH = 'antora-versioned-content'
    public static final String PUBLISH_TO_GIT_MAIN_SOURCESET = 'main'

    /**
     * Resolved with `project.file`, so it is relative to the root project directory.
     */
    public static final String SUBPATH_DISPLAY_VERSIONS = "${AntoraBasePlugin.ROOT_SUBPATH}/display-versions.txt"
    public static final String SUBPATH_LEGACY_VERSIONS = "${AntoraBasePlugin.ROOT_SUBPATH}/legacy-versions.txt"
    public static final String SUBPATH_ANTORA_NAV_ENTRIES = 'docs/antora/nav-entries'
    public static final String SUBPATH_SUPPLEMENTAL_UI_FILES = 'supplemental-ui'
    /**
     * Looked up by name in several methods, so `registerNavEntryGeneratorTask` must run before any
     * of them.
     */
    public static final String NAV_ENTRIES_TASK = 'antoraGenerateNavEntries'
    public static final String VALIDATE_VERSIONS_TASK = 'validateDocVersions'
    public static final String PROJECT_ARTIFACT_MODULE = 'project-artifacts'
    /**
     * File names produced by the nav generator; the preprocessor include patterns and the extra
     * nav paths handed to the YAML updater must agree with them.
     */
    public static final String ARTIFACT_ENTRIES = 'artifact-nav-entries.adoc'
    public static final String LEGACY_DOCS_ENTRIES = 'legacy-nav.adoc'

    /**
     * Build task for snapshot documentation; it is attached to the publish-docs lifecycle.
     */
    public static final String BUILD_TASK_NAME_LOCAL = 'antoraBuildLocalDocs'

    /** Combine all navigation entries (Antora, artifacts, legacy) into one file.
     *
     * Value is Gradle property {@code org.lorvevia.ysf.projects.antora.combine-navs}.
     * Default: {@code true}.
     * Optional.
     */
    public static final String COMBINE_ALL_NAVS = 'org.lorvevia.ysf.projects.antora.combine-navs'

    /** Includes the project artifact navigation entries.
     *
     * When {@link #COMBINE_ALL_NAVS} is enabled, the generated project artifact entries are appended to the
     * main {@code nav.adoc}. Otherwise they are placed in {@code project-artifacts/nav.adoc}.
     * Setting this to {@code false} leaves the project artifact entries out.
     *
     * Value is Gradle property {@code org.lorvevia.ysf.projects.antora.include-artifact-navs}.
     * Default: {@code true}.
     * Optional.
     */
    public static final String INCLUDE_ARTIFACT_NAVS = 'org.lorvevia.ysf.projects.antora.include-artifact-navs'

    /**
     * Output folders and work folder under the build directory, kept apart so local snapshot
     * builds and published builds do not overwrite each other.
     */
    public static final String SUBPATH_ANTORA_BUILD_PUBLISH = 'docs/final-docs'
    public static final String SUBPATH_ANTORA_BUILD_LOCAL = 'docs/snapshot-docs'
    public static final String SUBPATH_ANTORA_WORKDIR_PUBLISH = 'docs/antora/playbook/publish'

    /**
     * Name of the push task created by the git-publish plugin; it is only referred to by name
     * here.
     */
    private final static String GIT_PUSH = 'gitPublishPush'
    private final static String THIS_FOLDER = '.'
    /**
     * Lines starting with a dot, which are AsciiDoc block titles, get blank lines inserted in
     * front of them when navs are combined.
     */
    private final static String DOT_SECTION = '.'

    @Override
    void apply(final Project project) {
        // Only the root project is accepted; any subproject gets a `GradleException`.
        if (project == project.rootProject) {
            project.pluginManager.tap {
                apply(AntoraBasePlugin)
            }

            // Looked up after the base plugin is applied, because that plugin is what provides
            // this extension.
            final AntoraExtension antora = CoreExtension.findCoreExtension(project, AntoraExtension)
            final Properties versions = ProjectUtils.loadPropertiesFromResource("${ProjectUtils.RESOURCES_PREFIX}/antora-versions.properties")

            // Must come first: `updatePreProcessorTask` resolves this task with `tasks.named`,
            // which fails if the task is not registered yet.
            registerNavEntryGeneratorTask(project)
            updatePreProcessorTask(project, antora)
            registerVersionValidatorTask(project)
            configureForPublishingToGitlabPages(project, versions)
            configureForPublishingAntoraSourcesOfThisVersion(project, versions)
            // Publication contents are configured before the push task is ordered and extended
            // with GitLab tagging.
            createGitPublishAntoraSourceTargets(project)
            configureGitPublishAntoraSourceTasks(project)
        } else {
            throw new GradleException('Antora plugins can only be applied to the root project.')
        }
    }

    /** Adds a task that validates if the current version is present in the display versions file.
     *
     * <p> Only effective if the project is not a snapshot.
     */
    private void registerVersionValidatorTask(final Project project) {
        // Only used for the snapshot check inside `onlyIf`.
        final CoreExtension core = CoreExtension.findExtension(project)
        final File displayVersions = project.file(SUBPATH_DISPLAY_VERSIONS)
        // Captured as a provider rather than through the project, so the task action does not
        // reach back into the project at execution time.
        final Provider<String> versionProvider = ConfigCacheSafeOperations.from(project).projectTools().versionProvider
        project.tasks.register(VALIDATE_VERSIONS_TASK) { t ->
            t.tap {
                group = CorePlugin.DOCUMENTATION_TASK_GROUP
                description = 'Validates if current version is listed in display-versions.txt (not SNAPSHOTS)'
                // Snapshot builds skip validation entirely, so a snapshot version never has to
                // appear in the file.
                onlyIf('Not a snapshot') { !core.snapshot().get() }
                doLast {
                    final String ver = versionProvider.get()
                    // Returns only entries equal to the current version. An empty list is false in
                    // Groovy, so version `2.1.0` against a file listing only `2.0.0` fails the
                    // task.
                    final List foundVersion = AntoraUtils.readDisplayedVersions(
                        displayVersions
                    ) { it == ver }
                    if (!foundVersion) {
                        throw new GradleException(
                            "Current version ${ver} is not listed. Please correct ${displayVersions} before installing."
                        )
                    }
                }
            }
        }

        // Hooks validation into `check`, so a release build fails there if the display-versions
        // file was not updated.
        project.tasks.named(LifecycleBasePlugin.CHECK_TASK_NAME) {
            it.dependsOn(VALIDATE_VERSIONS_TASK)
        }
    }

    /** Updates the existing pre-processor task.
     *
     *
     * <p> The task in itself does not do much. It copies the raw sources into an intermediate output directory.
     * It makes sure that certain supplemental content is included and performs some other simple filtering
     * duties.
     *
     * @param project Cannot be {@code null}
     * @param antora Antora extension. Cannot be {@code null}
     */
    private void updatePreProcessorTask(final Project project, final AntoraExtension antora) {
        final ConfigurationPhaseOperations po = ConfigurationPhaseOperations.from(project)
        // Absent property means true; otherwise Groovy `toBoolean` applies, so for example `false`
        // or `no` disable combining.
        final Provider<Boolean> combineNavs = po.providerTools().
            gradleProperty(COMBINE_ALL_NAVS).map { it.toBoolean() }.orElse(true)
        // A true value, the default, includes the artifact entries.
        final Provider<Boolean> includeArtifactNavs = po.providerTools().
            gradleProperty(INCLUDE_ARTIFACT_NAVS).map { it.toBoolean() }.orElse(true)

        // Directory that the `doLast` action turns into a Git repository after the sync.
        final Provider<File> dest = po.fsOperations().buildDirDescendant(
            AntoraBasePlugin.SUBPATH_ANTORA_PREPROCESSED
        )
        final DocumentationCoreExtension docs = CoreExtension.findCoreExtension(
            project, DocumentationCoreExtension
        )
        final TaskProvider<NavEntryFileGenerator> navGenerator = project.tasks.
            named(NAV_ENTRIES_TASK, NavEntryFileGenerator)

        // `flatMap` over the task provider keeps the producing task attached to each file
        // provider.
        final Provider<File> appendManualEntriesFrom = navGenerator.flatMap { it.entriesFile }
        final Provider<File> appendArtifactEntriesFrom = navGenerator.flatMap { it.projectArtifactsEntriesFile }
        final Provider<File> appendLegacyEntriesFrom = navGenerator.flatMap { it.legacyDocumentationEntriesFile }

        // Evaluated lazily and passed to the documentation extension as the target folder for
        // incoming documents.
        final Provider<String> projectArtifactsFolder = project.provider { ->
            "modules/${PROJECT_ARTIFACT_MODULE}".toString()
        }

        project.tasks.named(AntoraBasePlugin.PREPROCESSOR_TASK, Sync) { t ->
            t.tap {
                from(antora.sourceDirectory) { CopySpec cs ->
                    cs.include 'modules/**'
                    // Lets the extension add its own filtering to the module sources before the
                    // nav-specific filters below.
                    antora.antoraSourceFilter.addFilter(cs)

                    // Only the ROOT module navigation is rewritten; other `nav.adoc` files are
                    // copied unchanged.
                    cs.filesMatching('modules/ROOT/nav.adoc') { fcd ->
                        fcd.filter(ConcatFilter, append: appendManualEntriesFrom.get())
                        // When combining, artifact and legacy entries are concatenated after the
                        // manual entries, in that order.
                        if (combineNavs.get()) {
                            if (includeArtifactNavs.get()) {
                                fcd.filter(ConcatFilter, append: appendArtifactEntriesFrom.get())
                            }
                            if (antora.preserveLegacyDocumentation.get()) {
                                fcd.filter(ConcatFilter, append: appendLegacyEntriesFrom.get())
                            }
                            // Runs after the concatenations, so it also sees appended lines. For
                            // example `.Artifacts` becomes two newlines followed by `.Artifacts`,
                            // so each block title starts after blank lines.
                            fcd.filter { String line -> line.startsWith(DOT_SECTION) ? "\n\n${line}" : line }
                        }
                        // Returning null drops the line, so every line starting with `//`,
                        // including ones from appended files, is removed from the final nav.
                        fcd.filter { String line -> line.startsWith('//') ? null : line }
                    }
                }

                // Without combining, the generated files are shipped as separate nav files,
                // matching the paths added to `antora.yml` by the nav generator wiring.
                if (!combineNavs.get()) {
                    if (includeArtifactNavs.get()) {
                        // Taking the task as a source copies from its outputs; the artifact file
                        // becomes `modules/project-artifacts/nav.adoc`.
                        from(navGenerator) { CopySpec cs ->
                            cs.include "**/${ARTIFACT_ENTRIES}"
                            cs.into "modules/${PROJECT_ARTIFACT_MODULE}"
                            cs.rename { 'nav.adoc' }
                        }
                    }

                    // Lands at `modules/ROOT/legacy-nav.adoc`, the path listed for the YAML
                    // updater when legacy documentation is preserved.
                    from(navGenerator) { CopySpec cs ->
                        cs.include "**/${LEGACY_DOCS_ENTRIES}"
                        cs.into "modules/ROOT"
                    }
                }

                with docs.incomingDocumentCopySpec(projectArtifactsFolder)

                dependsOn NAV_ENTRIES_TASK
                doLast { // Turn the preprocessed output into a committed Git working directory
                    // Runs after the sync has finished writing, so the repository holds the full
                    // preprocessed tree.
                    final Git git = Git.init().setBare(false).setDirectory(dest.get()).call()
                    try {
                        // The pattern `.` stages every file under the directory.
                        git.add().addFilepattern(THIS_FOLDER).call()
                        // `setAll(true)` also picks up modified and deleted tracked files. The
                        // commit message is the plugin class name, so it is the same on every
                        // build.
                        git.commit().setMessage(AntoraPlugin.name).setAll(true)
                            .setCommitter('Gradle', 'test@builder.example').call()
                    } finally {
                        // Closed in `finally`, so repository resources are released even if
                        // staging or committing throws.
                        git.close()
                    }
                }
            }
        }
    }

    /**
     * Create a task that will create navigation entries based on artifacts that will be published.
     *
     * <p> Also configures the existing {@link AntoraYmlUpdaterTask} with the additional navigation entries.
     */
    private void registerNavEntryGeneratorTask(final Project project) {
        final ConfigurationPhaseOperations po = ConfigurationPhaseOperations.from(project)
        // Receives the manual entries that are always appended to the ROOT nav.
        final Provider<File> entriesLocation = po.fsOperations().buildDirDescendant(
            "${SUBPATH_ANTORA_NAV_ENTRIES}/append-to-nav.adoc"
        )
        final AntoraExtension antora = CoreExtension.findCoreExtension(project, AntoraExtension)
        // Read the same way as in the preprocessor, so both places reach the same combine and
        // artifact-nav decisions.
        final Provider<Boolean> combineNavs = po.providerTools().
            gradleProperty(COMBINE_ALL_NAVS).map { it.toBoolean() }.orElse(true)
        final Provider<Boolean> includeArtifactNavs = po.providerTools().
            gradleProperty(INCLUDE_ARTIFACT_NAVS).map { it.toBoolean() }.orElse(true)

        final Provider<File> projectEntriesLocation = po.fsOperations().buildDirDescendant(
            "${SUBPATH_ANTORA_NAV_ENTRIES}/${ARTIFACT_ENTRIES}"
        )
        final Provider<File> legacyDocumentationLocation = po.fsOperations().buildDirDescendant(
            "${SUBPATH_ANTORA_NAV_ENTRIES}/${LEGACY_DOCS_ENTRIES}"
        )

        final TaskProvider<NavEntryFileGenerator> task = project.tasks.register(NAV_ENTRIES_TASK, NavEntryFileGenerator) { t ->
            t.tap {
                group = CorePlugin.DOCUMENTATION_TASK_GROUP
                description = 'Generate additional nav.adoc entries'
                entriesFile = entriesLocation
                projectArtifactsEntriesFile = projectEntriesLocation
                preservedLegacyVersions = antora.preservedLegacyVersions
                legacyDocumentationEntriesFile = legacyDocumentationLocation
                // Runs after the API docs preparation task.
                dependsOn CorePlugin.API_DOCS_PREPARE_TASK
            }
        }
        AntoraUtils.addTaskToAssembleDocsLifecycle(project, NAV_ENTRIES_TASK)

        // Builds the extra nav files that `antora.yml` must list. With combining off, nav property
        // files present, artifact navs included and legacy preserved, the result is
        // `modules/project-artifacts/nav.adoc` and `modules/ROOT/legacy-nav.adoc`; with combining
        // on, the list is empty because everything is already in the ROOT nav.
        final Provider<List<String>> navEntries = task.zip(combineNavs) { self, combine ->
            final ArrayList<String> results = []

            if (!self.navPropertyFiles.isEmpty() && !combine && includeArtifactNavs.get()) {
                results.add "modules/${PROJECT_ARTIFACT_MODULE}/nav.adoc".toString()
            }

            if (antora.preserveLegacyDocumentation.get() && !combine) {
                results.add "modules/ROOT/${LEGACY_DOCS_ENTRIES}".toString()
            }

            (List) results
        }

        // Passed as a provider, so the list is only computed when the updater task reads it.
        project.tasks.named(AntoraBasePlugin.NAV_UPDATER_TASK, AntoraYmlUpdaterTask) { t ->
            t.additionalNavEntries = navEntries
        }
    }

    /** Configures the project for publishing versioned documentation to Gitlab pages, using the
     * {@link DisplayVersions#INCLUDE} strategy.
     *
     * @param project Project to configure. Cannot be {@code null}.
     * @param versions Default versions to be used. Cannot be {@code null}.
    */
    private void configureForPublishingToGitlabPages(final Project project, final Properties versions) {
        // Uses the same shared helper and display-version strategy as the other Antora plugins.
        AntoraUtils.configureForPublishingToGitlabPages(project, versions, DisplayVersions.INCLUDE)
    }

    /**Configure project for publishing snapshot documentation locally.
     *
     * @param project Project to configure.
     */
    private void configureForPublishingAntoraSourcesOfThisVersion(final Project project, final Properties versions) {
        // The playbook points at local file URLs and writes the site into the snapshot output
        // folder.
        AntoraUtils.addPlaybookGeneratorTask(
            project,
            versions,
            AntoraBasePlugin.PLAYBOOK_TASK_NAME_LOCAL,
            'Generates Antora playbook for local execution',
            DisplayVersions.INCLUDE,
            SiteUrl.LOCAL_FILE_URL,
            AntoraBasePlugin.SUBPATH_ANTORA_WORKDIR_LOCAL,
            SUBPATH_ANTORA_BUILD_LOCAL
        )

        // The build task consumes the playbook from the task named above and writes into the same
        // snapshot folder.
        AntoraUtils.addDocBuildTask(
            project,
            AntoraBasePlugin.PLAYBOOK_TASK_NAME_LOCAL,
            BUILD_TASK_NAME_LOCAL,
            NpmHome.OVERRIDE_NPM_HOME,
            'Build snapshot Antora documentation',
            SUBPATH_ANTORA_BUILD_LOCAL
        )

        AntoraUtils.addTaskToPublishDocsLifecycle(project, BUILD_TASK_NAME_LOCAL)
        // Only playbook generation joins the assemble lifecycle; the actual build joins the
        // publish lifecycle above.
        AntoraUtils.addTaskToAssembleDocsLifecycle(project, AntoraBasePlugin.PLAYBOOK_TASK_NAME_LOCAL)
    }

    /**Creates an appropriate {@code gitPublish} target for generated Antora sources.
     *
     * @param project Project to configure.
     */
    private void createGitPublishAntoraSourceTargets(final Project project) {
        // `getByType` throws if the git-publish extension is not registered.
        final GitPublishExtension gitPublish = project.extensions.getByType(GitPublishExtension)
        final ConfigurationPhaseOperations operations = ConfigurationPhaseOperations.from(project)

        // Using the Sync task as a source publishes its output and makes the push depend on
        // preprocessing.
        final TaskProvider<Sync> antoraContentSource = project.tasks.named(AntoraBasePlugin.PREPROCESSOR_TASK, Sync)
        final CopySpec includeSomeProjectFiles = AntoraUtils.getIncludeFilesForGitlabPush(project)

        // `getByName` throws if no `main` publication exists.
        gitPublish.publications.getByName(PUBLISH_TO_GIT_MAIN_SOURCESET).tap {
            branch = VERSIONED_PAGES_BRANCH
            // For version `1.2.0` the message is `Add documentation for v1.2.0`.
            commitMessage = operations.versionProvider.map { "Add documentation for v${it}".toString() }
            contents { CopySpec cs ->
                cs.from antoraContentSource
                cs.with includeSomeProjectFiles
            }
        }
    }

    /** Orders the publishing tasks after the git push and tags the versioned branch on Gitlab after the push.
     *
     * @param project Project to configure.
     */
    private void configureGitPublishAntoraSourceTasks(final Project project) {
        final ConfigurationPhaseOperations cpo = ConfigurationPhaseOperations.from(project)
        final TaskTools taskTools = cpo.taskTools()
        // For version `1.2.0` the tag is `antora_1.2.0`.
        final Provider<String> tag = cpo.projectTools().versionProvider.map { "${ANTORA_CONTENT_TAG_PREFIX}${it}".toString() }

        // `mustRunAfter` only orders these tasks after the push when both are scheduled; it does
        // not make them run the push.
        taskTools.whenNamed("gitPublish${AntoraBasePlugin.PUBLISH_TO_PAGES_SOURCESET.capitalize()}ResetAndSync") {
            it.mustRunAfter GIT_PUSH
        }
        taskTools.whenNamed(AntoraBasePlugin.BUILD_TASK_NAME_PUBLISH) {
            it.mustRunAfter GIT_PUSH
        }

        // The extension is created on the push task itself, so the GitLab project identifier and
        // token are configured there.
        project.tasks.named(GIT_PUSH) { Task t ->
            GitlabTagExtension gitlab = t.extensions.create(GitlabTagExtension.NAME, GitlabTagExtension, project)

            // Checked in `doFirst`, so a missing identifier or token fails before anything is
            // pushed.
            t.doFirst {
                if (!gitlab.projectIdentifier.getOrNull()) {
                    throw new GradleException("Cannot push to ${VERSIONED_PAGES_BRANCH} because Gitlab project identifier is missing")
                }
                if (!gitlab.gitlabToken.getOrNull()) {
                    throw new GradleException("Cannot push to ${VERSIONED_PAGES_BRANCH} because Gitlab auth token is missing")
                }
            }

            t.doLast {
                // Tagging happens only after a successful push, and the version is resolved at
                // execution time.
                gitlab.tag(VERSIONED_PAGES_BRANCH, tag.get(), true)
            }
        }
        // Puts the push, and with it the tagging, into the publish-docs lifecycle.
        AntoraUtils.addTaskToPublishDocsLifecycle(project, GIT_PUSH)
    }
}
