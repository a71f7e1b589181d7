/*
 * Wires Antora documentation into a Gradle build by registering playbook-generator and site-build
 * tasks, hooking them into the assemble-docs and publish-docs lifecycle tasks, and setting up a
 * git-publish publication that pushes the built site to the GitLab Pages branch. Task settings are
 * mostly providers taken from the core GitLab and Antora extensions, so they resolve lazily. Tasks
 * find each other by name: the build task takes its working directory from a named playbook
 * generator, and the publication copies from the named publish build task.
 * configureForPublishingToGitlabPages registers these in that order. readDisplayedVersions is a
 * standalone helper that parses a versions file.
 */
package org.lorvevia.ysf.projects.antora.internal

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j
import java.util.function.Predicate
import org.gradle.api.Project
import org.gradle.api.file.CopySpec
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Sync
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.util.PatternFilterable
import org.gradle.api.tasks.util.PatternSet
import org.lorvevia.gradle.git.publish.GitPublication
import org.lorvevia.gradle.git.publish.GitPublishExtension
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations
import org.lorvevia.grolifant5.api.core.ProjectTools
import org.lorvevia.ysf.projects.antora.AntoraBasePlugin
import org.lorvevia.ysf.projects.antora.AntoraBuildSiteTask
import org.lorvevia.ysf.projects.antora.AntoraExtension
import org.lorvevia.ysf.projects.antora.AntoraPlaybookGeneratorTask
import org.lorvevia.ysf.projects.antora.AntoraPlugin
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import org.lorvevia.ysf.projects.core.extensions.GitlabCoreExtension
import org.lorvevia.ysf.projects.core.plugins.CorePlugin

@CompileStatic
@Slf4j
class AntoraUtils {

    /**
     * Directory on the pages branch into which the built site and the redirects output are copied.
     */
    public static final String GITLAB_PUBLIC = 'public'

    /** Reads displayed-versions from file.
     *
     * Empty lines and lines starting with {@code //} or {@code #} are filtered out.
     *
     * @param displayedVersions File containing displayed versions
     * @param filter Filter to apply to each line that is neither empty nor a comment
     * @return List of displayed versions.
     */
    static List<String> readDisplayedVersions(
        File displayedVersions,
        Predicate<String> filter
    ) {
        // A line is kept only if it is non-blank, does not start with a comment marker, and passes
        // the filter. The marker check uses the untrimmed line, so an indented "# x" still reaches
        // the filter. Example: lines "1.0", "  ", "# old", "2.0" with a filter that accepts
        // everything give ["1.0", "2.0"]. The filter is not called for skipped lines.
        displayedVersions.readLines()
            .findAll { line ->
                if (!(line.startsWith('//') || line.startsWith('#') || line.trim().isEmpty())) {
                    filter.test(line)
                } else {
                    false
                }
            }
    }

    /**
     * Applies the settings shared by every playbook generator: the documentation group, the UI
     * bundle location, the title, the repository URI, the start page and the script extensions.
     * Both the GitLab and Antora extensions must already exist on the project.
     */
    static void configureCommonPlaybook(final AntoraPlaybookGeneratorTask task, final Properties versions) {
        final GitlabCoreExtension gitlab = CoreExtension.findCoreExtension(
            task.project,
            GitlabCoreExtension
        )
        final AntoraExtension antora = CoreExtension.findCoreExtension(
            task.project,
            AntoraExtension
        )

        task.group = CorePlugin.DOCUMENTATION_TASK_GROUP

        // The 'ui-bundle' entry of versions is interpolated into the job parameter; a missing
        // entry interpolates as "null".
        task.uiBundleArchive = "https://gitlab.com/antora/antora-ui-default/-/jobs/artifacts/HEAD/raw/build/ui-bundle.zip?job=${versions['ui-bundle']}"
        task.title = antora.title
        // ".git" is appended to the GitLab URI, e.g. a project URI ending in "/docs" becomes
        // ".../docs.git".
        task.gitlabProjectUri = gitlab.gitlabUri.map {
            "${it}.git".toURI()
        }
        // Version 1.2, component "guide" and start document "index.adoc" give
        // "1.2@guide:ROOT:index.adoc". The start document is read with get() only when the zipped
        // provider is resolved.
        task.startPageCoordinate = ConfigCacheSafeOperations.from(task.project).projectTools().versionProvider
            .zip(antora.componentName) { ver, comp ->
                "${ver}@${comp}:ROOT:${antora.rootStartDocument.get()}".toString()
            }

        // Each script name is made relative, e.g. "foo.js" becomes "./foo.js", matching the
        // scripts directory under the source directory set next.
        task.addAntoraExtensions(antora.scriptExtensions.map { scripts ->
            scripts.collect { "./${it}".toString() }
        })
        task.antoraScriptExtensionsDir = antora.sourceDirectory.map { new File(it, 'scripts') }
    }

    /**
     * named() configures the lifecycle task lazily but fails if that task has not been registered.
     */
    static void addTaskToPublishDocsLifecycle(final Project project, final String taskName) {
        project.tasks.named(CorePlugin.PUBLISH_DOCS_LIFECYCLE_TASK) {
            it.dependsOn taskName
        }
    }

    static void addTaskToAssembleDocsLifecycle(final Project project, final String taskName) {
        project.tasks.named(CorePlugin.ASSEMBLE_DOCS_LIFECYCLE_TASK) {
            it.dependsOn taskName
        }
    }

    /**
     * Registers a generator that writes into outputSubDir under the build directory after the
     * preprocessor runs. INCLUDE for versions reads the displayed-versions file from the root
     * project directory. INCLUDE for the site URL uses the GitLab docs root; otherwise the URL is
     * the local build output path and the preprocessed sources become the Antora source.
     */
    static TaskProvider<AntoraPlaybookGeneratorTask> addPlaybookGeneratorTask(
        final Project project,
        final Properties versions,
        final String taskName,
        final String taskDescription,
        final DisplayVersions withVersions,
        final SiteUrl withSiteUrl,
        final String outputSubDir,
        final String buildDocsOutputSubDir = null
    ) {
        final ConfigurationPhaseOperations operations = ConfigurationPhaseOperations.from(project)
        final GitlabCoreExtension gitlab = CoreExtension.findCoreExtension(
            project,
            GitlabCoreExtension
        )

        final Provider<File> preprocessed = project.tasks.named(
            AntoraBasePlugin.PREPROCESSOR_TASK,
            Sync
        ).map {
            it.destinationDir
        }

        // Built only when buildDocsOutputSubDir is non-empty. Otherwise it stays null, so a
        // non-INCLUDE site URL without a subdirectory sets siteUrl to null.
        final Provider<String> localSiteUrl = buildDocsOutputSubDir ? operations.fsOperations()
            .buildDirDescendant(buildDocsOutputSubDir)
            .map {
                it.absolutePath
            } : null

        final TaskProvider<AntoraPlaybookGeneratorTask> generator = project.tasks.register(
            taskName,
            AntoraPlaybookGeneratorTask
        ) { t ->
            AntoraUtils.configureCommonPlaybook(t, versions)

            t.tap {
                description = taskDescription
                outputDirectory = operations.fsOperations().buildDirDescendant(outputSubDir)
                gitlabDefaultBranch = gitlab.gitlabDefaultBranch

                dependsOn AntoraBasePlugin.PREPROCESSOR_TASK

                if (withVersions == DisplayVersions.INCLUDE) {
                    displayedVersionsFile = new File(project.rootDir, AntoraPlugin.SUBPATH_DISPLAY_VERSIONS)
                }

                if (withSiteUrl == SiteUrl.INCLUDE) {
                    siteUrl = gitlab.docsRootUri
                } else {
                    siteUrl = localSiteUrl
                    antoraSourceDir = preprocessed
                }
            }
        }

        // Adds the test playbook task name to the assemble-docs lifecycle, whatever taskName was
        // registered.
        addTaskToAssembleDocsLifecycle(project, AntoraBasePlugin.PLAYBOOK_TASK_NAME_TEST)

        generator
    }

    /**
     * Registers a site build task that runs in the generator's output directory. The generator is
     * looked up by name, so it must be registered first. Logs go to a JSON file named after the
     * playbook task, e.g. "antoraPlaybook" gives "antoraPlaybook.log.json" under the Antora logs
     * subpath.
     */
    static TaskProvider<AntoraBuildSiteTask> addDocBuildTask(
        final Project project,
        final String playbookTaskName,
        final String buildTaskName,
        final NpmHome overrideNpmHome,
        final String taskDescription,
        final String outputSubpath
    ) {
        final ConfigurationPhaseOperations operations = ConfigurationPhaseOperations.from(project)
        final AntoraExtension antora = CoreExtension.findCoreExtension(
            project,
            AntoraExtension
        )
        final TaskProvider<AntoraPlaybookGeneratorTask> generator = project.tasks.named(
            playbookTaskName,
            AntoraPlaybookGeneratorTask
        )
        final Provider<File> sendLogsTo = operations.fsOperations().buildDirDescendant(
            "${AntoraBasePlugin.SUBPATH_ANTORA_LOGS}/${playbookTaskName}.log.json"
        )
        // flatMap keeps the generator's output directory lazy and tied to that task's property.
        final Provider<File> workingDir = generator.flatMap {
            it.outputDirectory
        }

        project.tasks.register(buildTaskName, AntoraBuildSiteTask) { t ->
            t.tap {
                group = CorePlugin.DOCUMENTATION_TASK_GROUP
                description = taskDescription
                outputDir = operations.fsOperations().buildDirDescendant(outputSubpath)
                logFile = sendLogsTo
                ignoreWarnings = antora.ignoreWarnings
                antoraWorkingDir = workingDir
                // Besides the generator, the build needs the installed tooling and the
                // preprocessed sources.
                dependsOn playbookTaskName, AntoraBasePlugin.INSTALL_TASK, AntoraBasePlugin.PREPROCESSOR_TASK
            }
        }
    }

    /**
     * Copy spec holding the root project's CI file and ignore file. The push places them at the
     * top of the pages branch, beside the public directory.
     */
    static CopySpec getIncludeFilesForGitlabPush(final Project project) {
        final ConfigCacheSafeOperations po = ConfigCacheSafeOperations.from(project)

        po.fsOperations().copySpec { CopySpec cs ->
            cs.from(project.rootDir) { CopySpec cs2 ->
                cs2.include '.gitlab-ci.yml'
                cs2.include '.gitignore'
            }
        }
    }

    /**
     * The generator is registered before the build task because the build looks it up by name, and
     * the build task before the publication for the same reason. When both builds are scheduled,
     * the publish build runs after the local one.
     */
    static void configureForPublishingToGitlabPages(
        final Project project,
        final Properties versions,
        final DisplayVersions useDisplayVersion
    ) {
        addPlaybookGeneratorTask(
            project,
            versions,
            AntoraBasePlugin.PLAYBOOK_TASK_NAME_PUBLISH,
            'Generated Antora playbook for publishing',
            useDisplayVersion,
            SiteUrl.INCLUDE,
            AntoraPlugin.SUBPATH_ANTORA_WORKDIR_PUBLISH
        )
        addDocBuildTask(
            project,
            AntoraBasePlugin.PLAYBOOK_TASK_NAME_PUBLISH,
            AntoraBasePlugin.BUILD_TASK_NAME_PUBLISH,
            NpmHome.DO_NOT_UPDATE_NPM_HOME,
            'Build final Antora documentation',
            AntoraPlugin.SUBPATH_ANTORA_BUILD_PUBLISH
        ).configure { t -> t.mustRunAfter(AntoraPlugin.BUILD_TASK_NAME_LOCAL) }
        addTaskToPublishDocsLifecycle(project, AntoraBasePlugin.BUILD_TASK_NAME_PUBLISH)
        addTaskToAssembleDocsLifecycle(project, AntoraBasePlugin.PLAYBOOK_TASK_NAME_PUBLISH)

        createGitPublishPagesTargets(project)
    }

    /**
     * The publication commits the built site under public on the GitLab Pages branch, adds the
     * root project files, and preserves public/_redirects plus each legacy version folder listed
     * in the Antora extension.
     */
    static void createGitPublishPagesTargets(final Project project) {
        final AntoraExtension antora = CoreExtension.findCoreExtension(
            project,
            AntoraExtension
        )
        final GitPublishExtension gitPublish = project.extensions.getByType(GitPublishExtension)
        final ConfigurationPhaseOperations po = ConfigurationPhaseOperations.from(project)
        final ProjectTools tools = po.projectTools()
        final TaskProvider<AntoraBuildSiteTask> website = project.tasks.named(
            AntoraBasePlugin.BUILD_TASK_NAME_PUBLISH,
            AntoraBuildSiteTask
        )
        final CopySpec includeSomeProjectFiles = getIncludeFilesForGitlabPush(project)
        // Each preserved legacy version becomes an include pattern under public, e.g. versions
        // ["1.0", "2.0"] give "public/1.0" and "public/2.0". These paths are kept when the branch
        // contents are replaced.
        final Provider<PatternFilterable> legacyPatterns = antora.preservedLegacyVersions.map { vers ->
            final pats = vers.collect { ver ->
                final GString path = "public/${ver}"
                log.debug("${AntoraBasePlugin.PUBLISH_TO_PAGES_SOURCESET}: Preserving path: ${path}")
                path
            }
            (PatternFilterable) new PatternSet().tap {
                include(pats)
            }
        }

        final pagesPublication = gitPublish.publications.register(AntoraBasePlugin.PUBLISH_TO_PAGES_SOURCESET) { GitPublication pages ->
            pages.tap {
                branch = GitlabCoreExtension.GITLAB_PAGES
                // The commit message follows the project version, e.g. version 3.1 gives "Final
                // documentation for v3.1".
                commitMessage = tools.versionProvider.map { "Final documentation for v${it}".toString() }
                contents { CopySpec cs ->
                    cs.from(website) { CopySpec cs1 ->
                        cs1.exclude '.git/**'
                        cs1.into(GITLAB_PUBLIC)
                    }

                    cs.with includeSomeProjectFiles
                }
                preserve {
                    include 'public/_redirects'
                }
                preserve(legacyPatterns)
            }
        }

        // whenNamed applies this once the redirects task exists, adding its outputs under public
        // as well.
        po.taskTools().whenNamed(AntoraBasePlugin.REDIRECTS_TASK) { t ->
            pagesPublication.configure { gp ->
                gp.contents { CopySpec cs ->
                    cs.from(t) { CopySpec cs1 ->
                        cs1.into(GITLAB_PUBLIC)
                    }
                }
            }
        }

        // The reset-and-sync task name is built from the capitalised publication name. Depending
        // on the redirects task makes its output exist before the branch contents are synced.
        po.taskTools().whenNamed(
            "gitPublish${AntoraBasePlugin.PUBLISH_TO_PAGES_SOURCESET.capitalize()}ResetAndSync"
        ) {
            it.dependsOn AntoraBasePlugin.REDIRECTS_TASK
        }

        // Adds the pages push task to the publish-docs lifecycle.
        addTaskToPublishDocsLifecycle(project, AntoraBasePlugin.GIT_PUSH_PAGES)
    }
}
