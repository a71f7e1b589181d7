/*
 * Wires Antora documentation support into a Gradle root project by applying the helper plugins,
 * creating the Antora, Node.js and NPM extensions, and registering the tasks that prepare sources,
 * generate playbooks, install NPM packages, build a test site and add redirects. The apply method
 * runs private setup methods in a fixed order, and later steps look up extensions and tasks
 * created by earlier ones. Asciidoc attributes flow through lazy providers into the antora.yml
 * token filter, the nav updater task and the editor-config generator. Playbook generator tasks get
 * node_modules and package.json symlinked in from a shared NPM home under the build directory just
 * before they run.
 */
package org.lorvevia.ysf.projects.antora

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j
import java.nio.file.Files
import java.nio.file.Path
import org.asciidoctor.gradle.editorconfig.AsciidoctorEditorConfigGenerator
import org.asciidoctor.gradle.editorconfig.AsciidoctorEditorConfigPlugin
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.CopySpec
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Sync
import org.lorvevia.gradle.git.publish.GitPublication
import org.lorvevia.gradle.git.publish.GitPublishExtension
import org.lorvevia.gradle.git.publish.GitPublishPlugin
import org.lorvevia.gradle.nodejs.plugins.NodeJSBasePlugin
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations
import org.lorvevia.grolifant5.api.core.FileSystemOperations
import org.lorvevia.grolifant5.api.core.plugins.GrolifantServicePlugin
import org.lorvevia.ysf.projects.antora.internal.AntoraUtils
import org.lorvevia.ysf.projects.antora.internal.DisplayVersions
import org.lorvevia.ysf.projects.antora.internal.NpmHome
import org.lorvevia.ysf.projects.antora.internal.SiteUrl
import org.lorvevia.ysf.projects.core.extensions.AsciidocSourceExtension
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import org.lorvevia.ysf.projects.core.extensions.GitlabCoreExtension
import org.lorvevia.ysf.projects.core.internal.documentation.ProjectUtils
import org.lorvevia.ysf.projects.core.plugins.CorePlugin

/**
 *  Support for creating Antora-guided documentation projects.
 */
@Slf4j
@CompileStatic
class AntoraBasePlugin implements Plugin<Project> {
    /**
     * Name of  task that will copy documentation sources to the Antora source tree and perform any pre-processing
     * functions on it.
     */
    public static final String PREPROCESSOR_TASK = 'antoraProcessSources'

    /**
     * Name of task that will be used for creating a playbooks. Usually for local development.
     */
    public static final String PLAYBOOK_TASK_NAME_LOCAL = 'generateLocalPlaybook'

    /**
     * Name of task that will be used for creating a playbooks. Usually for local development, but referencing
     * the current version in relative isolation from all other pages.
     */
    public static final String PLAYBOOK_TASK_NAME_TEST = 'generateTestPlaybook'

    /**
     * Name of task that will be used for creating the final playbook. Usually for uploading to remote servers.
     */
    public static final String PLAYBOOK_TASK_NAME_PUBLISH = 'generateFinalPlaybook'

    /**
     * Name of task that will generate a local documentation website whilst in development.
     */
    public static final String BUILD_TASK_NAME_TEST = 'antoraTestLocalDocs'

    /**
     * Name of task that will generate a documentation website. Usually intended for publication.
     */
    public static final String BUILD_TASK_NAME_PUBLISH = 'antoraBuildFinalDocs'

    /**
     * Name of task that will install the necessary Antora packages.
     */
    public static final String INSTALL_TASK = 'antoraPackageInstall'

    /**
     * Task that will generate {@code package.json} for Antora
     */
    public static final String PACKAGE_JSON_TASK = 'generateAntoraPackageJson'

    /**
     * Task that updates Antora's {@code antora.yml} with nav entries.
     */
    public static final String NAV_UPDATER_TASK = 'antoraAddNavEntriesToTemplate'

    /**
     * Name of task that adds GitLab redirects.
     */
    public static final String REDIRECTS_TASK = 'createRedirects'

    /**
     * Name of the source set used for publishing to GitLab pages.
     *
     */
    public static final String PUBLISH_TO_PAGES_SOURCESET = 'gitlabPages'

    /**
     * Name of {@link GitPublishTask} used for pushing to GitLab pages.
     */
    public static final String GIT_PUSH_PAGES = "gitPublish${PUBLISH_TO_PAGES_SOURCESET.capitalize()}Push"

    /**
     * Project property that can be defined for defining key for pushing to Pages.
     */
    public static final String PUBLISH_TO_PAGES_KEY_PROPERTY = 'ysf.pages.publish.key'

    /**
     * The relative project path under which all documentation-related files will reside.
     */
    public static final String ROOT_SUBPATH = 'docs'

    /**
     * The directory where Antora log files will be written to.
     */
    public static final String SUBPATH_ANTORA_LOGS = "${ROOT_SUBPATH}/antora/logs"

    /**
     * The directory where redirect files will be written to.
     */
    public static final String SUBPATH_ANTORA_REDIRECTS = "${ROOT_SUBPATH}/antora/redirects"

    /**
     * The relative project path where {@link #PREPROCESSOR_TASK} will copy search and replace sources.
     */
    public static final String SUBPATH_ANTORA_PREPROCESSED = "${ROOT_SUBPATH}/antora/pre-processed"

    /**
     * The relative project path where the local Antora playbook resides.
     */
    public static final String SUBPATH_ANTORA_WORKDIR_LOCAL = "${ROOT_SUBPATH}/antora/playbook/local"

    /**
     * The relative project path where the test Antora playbook resides.
     */
    public static final String SUBPATH_ANTORA_WORKDIR_TEST = "${ROOT_SUBPATH}/antora/playbook/test"

    /**
     * The relative project path where the test documentation is built.
     */
    public static final String SUBPATH_ANTORA_BUILD_TEST = "${ROOT_SUBPATH}/test-docs"

    /**
     * Location of generated {@code package.json} as well as NPM installation of packages.
     */
    private static final String SUBPATH_NODE_MODULES_BUILD = "${ROOT_SUBPATH}/antora/playbook/packages"

    /**
     * Default name of the source Antora YAML file.
     */
    public static final String ANTORA_YML = 'antora.yml'

    /**
     * Joins the rendered YAML attribute lines into the single ATTRIBUTES token value.
     */
    private static final String NEWLINE = '\n'
    /**
     * Directory and file names resolved both under the NPM home and under each playbook output
     * directory, so the symlink source and target share a name.
     */
    private static final String NODE_MODULES = 'node_modules'
    private static final String PACKAGE_JSON = 'package.json'

    /**
     * Applies the plugin to a project.
     *
     * @param project Project this is applied to.
     */
    @Override
    void apply(Project project) {
        // Refuses subprojects, because the fixed docs paths and task names are set up once per
        // build on the root project.
        if (project != project.rootProject) {
            throw new GradleException('Antora plugins can only be applied to the root project.')
        }

        // These plugins must be applied before the setup methods run, because those methods look
        // up the GitPublish extension, the core extensions and the asciidoctorEditorConfig task.
        project.pluginManager.tap {
            apply(GrolifantServicePlugin)
            apply(GitPublishPlugin)
            apply(AsciidoctorEditorConfigPlugin)
            apply(NodeJSBasePlugin)
            apply(CorePlugin)
        }
        // The Antora extension is created before any setup method, since attribute linking and the
        // nav and pre-processor tasks read its filter and source directory.
        final AntoraExtension antora = CoreExtension.addCoreExtension(AntoraExtension.NAME, AntoraExtension, project, project)
        // Supplies the Node.js and NPM package versions used by the Node.js extension,
        // package.json generation and the test playbook.
        final Properties versions = ProjectUtils.loadPropertiesFromResource(
            "${ProjectUtils.RESOURCES_PREFIX}/antora-versions.properties"
        )

        // Order matters: the nav updater must be registered before the pre-processor looks it up
        // by name. The NPM extension must exist before registerPackageInstall fetches it by type.
        this.linkAntoraAttributes(project, antora)
        this.createNodeJsExtension(project, versions)
        this.registerNavUpdaterTask(project, antora)
        this.registerPreProcessorTask(project, antora)
        this.configureAsciidoctorEditorConfig(project)
        this.configureForTestingThisVersion(project, versions)
        this.registerPackageInstall(project, versions)
        this.configureGitPublishBasics(project)
        this.registerRedirects(project)
    }

    /**
     * Registers the redirect generator in the documentation group; its inputs and outputs come
     * from the task type itself.
     */
    private void registerRedirects(Project project) {
        project.tasks.register(REDIRECTS_TASK, GenerateAutoRedirects) {
            it.group = CorePlugin.DOCUMENTATION_TASK_GROUP
            it.description = 'Adds Gitlab redirects'
        }
    }

    /**
     * Feeds Asciidoc attributes into the antora.yml copy filter as one lazily computed ATTRIBUTES
     * token.
     */
    private void linkAntoraAttributes(Project project, AntoraExtension antora) {
        final ConfigurationPhaseOperations po = ConfigurationPhaseOperations.from(project)
        final AsciidocSourceExtension asciidoc = CoreExtension.findCoreExtension(project, AsciidocSourceExtension)

        // Renders each non-null attribute as an indented YAML entry for the ATTRIBUTES token.
        final Provider<Map<String, String>> attributesProvider = asciidoc.attributesProvider.map { attrs ->
            final results = [] as List<String>
            // Each attribute is stringized; entries whose value comes back null are logged and
            // skipped rather than written as empty YAML values.
            attrs.each { k, v ->
                final value = po.stringTools().stringizeOrNull(v)
                if (value != null) {
                    // Four-space indented quoted entry, e.g. key revnumber with value 1.2 becomes
                    // `    revnumber: "1.2"`.
                    results.add("    ${k}: \"${value}\"".toString())
                } else {
                    log.info("Dropping asciidoc attribute '${k}' because value is null".toString())
                }
            }
            // With no surviving attributes the token is replaced by an empty string rather than
            // left unexpanded.
            [ATTRIBUTES: results.join(NEWLINE)] as Map<String, String>
        }

        // Registers the provider itself, so the map is computed only when the filter is applied
        // during copying.
        antora.antoraYmlFilter.tokens(
            (Provider<Map<String, Object>>) attributesProvider
        )
    }

    /**
     * Creates the Antora-specific Node.js and NPM extensions and points the NPM home at a fixed
     * directory under the build directory.
     */
    private void createNodeJsExtension(Project project, Properties versions) {
        final FileSystemOperations fsOperations = ConfigCacheSafeOperations.from(project).fsOperations()
        final nodejs = project.extensions.create(
            AntoraNodeExtension.ANTORA_NODE_NAME,
            AntoraNodeExtension,
            project
        )
        final npm = project.extensions.create(
            AntoraNpmExtension.ANTORA_NPM_NAME,
            AntoraNpmExtension,
            project
        )
        nodejs.useSystemPath()
        // The Node.js version comes from the nodejs key of the bundled versions properties.
        nodejs.executableByVersion(versions.nodejs)
        final npmHome = fsOperations.buildDirDescendant(SUBPATH_NODE_MODULES_BUILD)
        // This home directory is where package.json is generated and node_modules installed, and
        // it is read back lazily in registerPackageInstall.
        npm.homeDirectory = npmHome
    }

    private void registerNavUpdaterTask(
        Project project,
        AntoraExtension antora
    ) {
        final po = ConfigurationPhaseOperations.from(project)
        final asciidoc = CoreExtension.findCoreExtension(project, AsciidocSourceExtension)

        // Builds a map of stringized attribute values for the nav updater. Null values are logged
        // here and then removed by the findAll below, so the task never sees null entries.
        final Provider<Map<String, String>> attributesProvider = asciidoc.attributesProvider.map { attrs ->
            return attrs.collectEntries { k, v ->
                final value = po.stringTools().stringizeOrNull(v)
                if (value == null) {
                    log.info("Dropping asciidoc attribute '${k}' because value is null".toString())
                }
                // Keeps null-valued pairs for now; e.g. [a: 1, b: null] becomes [a: '1', b: null]
                // and then [a: '1'] after filtering.
                [k, value]
            }.findAll { k, v -> v != null }
        }

        project.tasks.register(
            NAV_UPDATER_TASK,
            AntoraYmlUpdaterTask
        ) {
            it.group = CorePlugin.DOCUMENTATION_TASK_GROUP
            it.description = 'Update template antora.yml with nav entries'
            // The template antora.yml is expected directly inside the configured Antora source
            // directory.
            final Provider<File> inputAntoraYml = antora.sourceDirectory.map { new File(it, ANTORA_YML) }
            it.inputAntoraYml = inputAntoraYml
            it.asciidocAttributes = attributesProvider
        }
    }

    /**
     * Registers a Sync task that mirrors the updated antora.yml into the pre-processed directory
     * and applies the token filter to it.
     */
    private void registerPreProcessorTask(
        Project project,
        AntoraExtension antora
    ) {
        final po = ConfigurationPhaseOperations.from(project)
        final dest = po.fsOperations().buildDirDescendant(SUBPATH_ANTORA_PREPROCESSED)
        // Reads the nav updater's output lazily, so the pre-processor copies the nav-updated
        // antora.yml rather than the original template.
        final antoraYml = project.tasks.named(NAV_UPDATER_TASK, AntoraYmlUpdaterTask).flatMap { t -> t.outputAntoraYml }

        project.tasks.register(
            PREPROCESSOR_TASK,
            Sync
        ) { t ->
            t.tap {
                group = CorePlugin.DOCUMENTATION_TASK_GROUP
                description = 'Copies Antora source docs and attachments'
                // Because this is a Sync, files in the destination that were not copied in this
                // run are removed.
                into dest
                // The filter replaces tokens such as ATTRIBUTES in the copied antora.yml.
                from(antoraYml) { CopySpec cs ->
                    antora.antoraYmlFilter.addFilter(cs)
                }
            }
        }

        // Hooks the pre-processor into the documentation assembly lifecycle.
        AntoraUtils.addTaskToAssembleDocsLifecycle(project, PREPROCESSOR_TASK)
    }

    private void configureAsciidoctorEditorConfig(Project project) {
        final po = ConfigurationPhaseOperations.from(project)
        final asciidoc = CoreExtension.findCoreExtension(project, AsciidocSourceExtension)

        // The task is looked up by name, so it must already be registered by the editor-config
        // plugin applied in apply.
        project.tasks.named('asciidoctorEditorConfig', AsciidoctorEditorConfigGenerator) {
            // Exposes the project version as revnumber, alongside the stringized Asciidoc
            // attributes added next.
            it.attributes(
                revnumber: po.versionProvider
            )
            it.additionalAttributeProviders.add(
                asciidoc.attributesProvider.map { po.stringTools().stringizeValues(it) }
            )
        }
    }

    /**
     * Sets up the test playbook and the site built from it. The playbook omits other versions and
     * targets a local file URL, and both tasks join the docs assembly lifecycle.
     */
    private void configureForTestingThisVersion(Project project, Properties versions) {
        AntoraUtils.addPlaybookGeneratorTask(
            project,
            versions,
            PLAYBOOK_TASK_NAME_TEST,
            'Generates Antora playbook for local testing',
            DisplayVersions.DO_NOT_INCLUDE,
            SiteUrl.LOCAL_FILE_URL,
            SUBPATH_ANTORA_WORKDIR_TEST,
            SUBPATH_ANTORA_BUILD_TEST
        )

        AntoraUtils.addDocBuildTask(
            project,
            PLAYBOOK_TASK_NAME_TEST,
            BUILD_TASK_NAME_TEST,
            NpmHome.OVERRIDE_NPM_HOME,
            'Build Antora documentation for this version only',
            SUBPATH_ANTORA_BUILD_TEST
        )
        AntoraUtils.addTaskToAssembleDocsLifecycle(project, BUILD_TASK_NAME_TEST)
        AntoraUtils.addTaskToAssembleDocsLifecycle(project, PLAYBOOK_TASK_NAME_TEST)
    }

    private void configureGitPublishBasics(Project project) {
        final ConfigurationPhaseOperations po = ConfigurationPhaseOperations.from(project)
        final GitPublishExtension gitPublish = project.extensions.getByType(GitPublishExtension)
        final gitlab = CoreExtension.findCoreExtension(project, GitlabCoreExtension)

        // Normalises the GitLab URI to end in .git, e.g. one ending in /group/proj becomes
        // /group/proj.git, while one already ending in .git is kept as is.
        final Provider<String> gitlabUri = gitlab.gitlabUri.map {
            it.endsWith('.git') ? it : "${it}.git".toString()
        }
        // all applies this to existing publications and to any added later, so every publication
        // pushes to the same repository.
        gitPublish.publications.all { GitPublication p ->
            p.repoURI = gitlabUri
            // The HTTP token comes from the ysf.pages.publish.key project property, with the given
            // default when that property is absent.
            p.credentials.httpToken(
                po.providerTools().resolveProperty(PUBLISH_TO_PAGES_KEY_PROPERTY, '')
            )
        }
    }

    private void registerPackageInstall(Project project, Properties versions) {
        final npmExtension = project.extensions.getByType(AntoraNpmExtension)
        // Paths derive from the NPM extension's home directory and are resolved only when read, so
        // later changes to the home directory are picked up.
        final Provider<Path> base = npmExtension.homeDirectoryProvider.map { it.toPath() }
        final actualPackageJson = base.map { it.resolve(PACKAGE_JSON) }
        final actualNodeModules = base.map { it.resolve(NODE_MODULES) }

        project.tasks.register(
            PACKAGE_JSON_TASK,
            AntoraPackageJsonGeneratorTask
        ) { t ->
            t.tap {
                group = CorePlugin.DOCUMENTATION_TASK_GROUP
                description = 'Generate package.json specifically for Antora'
                // Package versions for the generated package.json come from the bundled versions
                // properties.
                krokiVersion = versions.kroki
                antoraVersion = versions.antora
                tabsVersion = versions.tabs
                lunrVersion = versions.lunr
            }
        }
        project.tasks.register(
            INSTALL_TASK,
            AntoraNpmPackageInstall
        ) { t ->
            t.tap {
                group = CorePlugin.DOCUMENTATION_TASK_GROUP
                description = 'Installs Antora packages'
                dependsOn(PACKAGE_JSON_TASK)
            }
        }

        // configureEach covers playbook tasks registered earlier, such as the test playbook, and
        // any registered later. Each one waits for package generation and install before running.
        project.tasks.withType(AntoraPlaybookGeneratorTask).configureEach { t ->
            t.dependsOn(INSTALL_TASK, PACKAGE_JSON_TASK)
            // Links node_modules and package.json from the NPM home directory into the playbook output directory.
            t.doFirst {
                // Output directories are resolved at execution time, after all configuration has
                // been applied.
                final Path nmPath = new File(t.outputDirectory.get(), NODE_MODULES).toPath()
                final Path packageJson = new File(t.outputDirectory.get(), PACKAGE_JSON).toPath()

                final Path srcNmPath = actualNodeModules.get()
                final Path srcPackageJson = actualPackageJson.get()

                // Creates the playbook output directory if needed so the links can be placed in
                // it.
                nmPath.parent.toFile().mkdirs()
                // Old links are removed first because creating a symbolic link fails if the target
                // path already exists. A real non-empty directory there would make this delete
                // throw.
                Files.deleteIfExists(nmPath)
                Files.deleteIfExists(packageJson)

                // Links are made only for sources that exist, so if the install produced no
                // node_modules the playbook directory is left without one.
                if (Files.exists(srcNmPath)) {
                    Files.createSymbolicLink(
                        nmPath,
                        srcNmPath
                    )
                }

                if (Files.exists(srcPackageJson)) {
                    Files.createSymbolicLink(
                        packageJson,
                        srcPackageJson
                    )
                }
            }
        }

        // Places the package install in the docs assembly lifecycle so packages are in place when
        // documentation is assembled.
        AntoraUtils.addTaskToAssembleDocsLifecycle(project, INSTALL_TASK)
    }

}
