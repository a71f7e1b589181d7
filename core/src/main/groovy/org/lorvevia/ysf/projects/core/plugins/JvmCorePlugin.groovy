package org.lorvevia.ysf.projects.core.plugins

import com.diffplug.gradle.spotless.SpotlessExtension
import groovy.transform.CompileDynamic
import groovy.transform.CompileStatic
import groovy.transform.PackageScope
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.api.plugins.GroovyPlugin
import org.gradle.api.plugins.JavaLibraryPlugin
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.plugins.jvm.JvmTestSuite
import org.gradle.api.plugins.quality.CodeNarc
import org.gradle.api.plugins.quality.CodeNarcExtension
import org.gradle.api.plugins.quality.CodeNarcPlugin
import org.gradle.api.plugins.quality.internal.CodeNarcReportsImpl
import org.gradle.api.reporting.ReportingExtension
import org.gradle.api.reporting.internal.TaskGeneratedSingleFileReport
import org.gradle.api.tasks.javadoc.Groovydoc
import org.gradle.api.tasks.testing.Test
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.testing.base.TestingExtension
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations
import org.lorvevia.grolifant5.api.core.LegacyLevel
import org.lorvevia.ysf.projects.core.documentation.DocumentationEntity
import org.lorvevia.ysf.projects.core.documentation.DocumentationType
import org.lorvevia.ysf.projects.core.errors.NoVersionInCatalog
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import org.lorvevia.ysf.projects.core.extensions.DocumentationCoreExtension
import org.lorvevia.ysf.projects.core.extensions.JvmCoreExtension
import org.lorvevia.ysf.projects.core.internal.RemoveSpockGroovyDependency
import org.lorvevia.ysf.projects.core.internal.documentation.ProjectUtils

@SuppressWarnings('UnnecessaryObjectReferences')
@CompileStatic
class JvmCorePlugin implements Plugin<Project> {
    public static final String CODENARC_ALL_TASK = 'codenarcAll'
    public static final String CODENARC_PREFIX = 'codenarc'
    public static final String CODENARC_CONFIGURATION = 'codenarc'
    public static final String CODENARC_VERSION_PROPERTY = 'codenarc'
    public static final String IDE_REPORT_NAME = 'ide'
    public static final String SPOTLESS_PLUGIN_ID = 'com.diffplug.spotless'
    /**
     * Any non-empty value of this property makes every Test task skip itself; see
     * skipAllTestsIfPropertyIsSet.
     */
    public static final String SKIP_TEST_TASKS_PROPERTY = 'ysf.skip.all.tests'
    /**
     * Classpath resource read by configureCodenarc for the keys codenarc and codenarc.groovy.
     */
    public static final String VERSION_PROPERTIES = "${ProjectUtils.RESOURCES_PREFIX}/core-versions.properties"

    @Override
    void apply(Project project) {
        project.pluginManager.tap {
            apply(CorePlugin)
            apply(JavaLibraryPlugin)
            apply('jvm-test-suite')
            apply(GroovyPlugin)
            apply(CodeNarcPlugin)
            apply(SPOTLESS_PLUGIN_ID)
        }

        JavaPluginExtension javaToolConf = project.extensions.getByType(JavaPluginExtension)
        // Registered before configureDocumentation runs, because that method looks up
        // JvmCoreExtension with findCoreExtension.
        CoreExtension.addCoreExtension(JvmCoreExtension.NAME, JvmCoreExtension, project, project)
        configureJava(project, javaToolConf)
        configureTestSuites(project)
        configureCodenarc(project)
        configureJavaGoogleFormat(project)
        configureDocumentation(project, javaToolConf)
        skipAllTestsIfPropertyIsSet(project)
    }

    /**
     * Choose a specific JVM to target.
     * @param project Project to configure.
     */
    @SuppressWarnings('NoDef')
    void configureJava(Project project, JavaPluginExtension javaToolConf) {

        // Without the javaLanguageVersion Gradle property the toolchain is left alone; with
        // javaLanguageVersion=17 the toolchain targets JavaLanguageVersion.of("17").
        def javaVer = ConfigurationPhaseOperations.from(project).providerTools().gradleProperty('javaLanguageVersion')

        javaToolConf.tap {
            withSourcesJar()
            withJavadocJar()

            if (javaVer.present) {
                toolchain.languageVersion.set(JavaLanguageVersion.of(javaVer.get()))
            }
        }
    }

    /**
     * Configure test-suites to use Spock by default.
     * Gradle's default Spock version is used, but if the version catalog defines a `spockCore` version,
     * then this version will be used instead.
     *
     * This will also apply {@link RemoveSpockGroovyDependency} to the `spock-core` module.
     *
     * @param project Project to configure
     */
    void configureTestSuites(Project project) {
        final testing = project.extensions.getByType(TestingExtension)
        // Only NoVersionInCatalog selects the fallback; any other exception from versionOf
        // propagates and fails plugin application.
        try {
            final spockVer = project.extensions.getByType(CoreExtension).versionOf('spockCore')
            // configureEach also reaches test suites that are declared after this plugin runs,
            // such as suites added later in the build script.
            testing.suites.withType(JvmTestSuite).configureEach { jts ->
                jts.useSpock(spockVer)
            }
        } catch (NoVersionInCatalog e) {
            // With no spockCore catalog version, the suites use Gradle's default Spock version.
            testing.suites.withType(JvmTestSuite).configureEach { jts ->
                jts.useSpock()
            }
        }

        // The component metadata rule is registered for every resolved version of spock-core, not
        // just the version chosen above.
        project.dependencies.components.withModule('org.spockframework:spock-core', RemoveSpockGroovyDependency)
    }

    @SuppressWarnings('NoDef')
    void configureJavaGoogleFormat(Project project) {
        final spotless = project.extensions.getByType(SpotlessExtension)

        // The single * matches one directory level, so src/main/groovy/a/B.java and
        // src/test/groovy/a/B.java are formatted, while files under src/main/java are not.
        spotless.java { java ->
            java.target('src/*/groovy/**/*.java')
        }
    }

    private void configureCodenarc(Project project) {
        final props = ProjectUtils.loadPropertiesFromResource(VERSION_PROPERTIES)
        final codenarcVersion = props[CODENARC_VERSION_PROPERTY].toString()
        final codenarcGroovyVersion = props['codenarc.groovy'].toString()
        // With codenarc=X in the resource, the CodeNarc artifact resolves to version X-groovy-4.0,
        // alongside groovy-all at the codenarc.groovy version.
        final codenarcArtifacts = [
            "org.apache.groovy:groovy-all:${codenarcGroovyVersion}",
            "org.codenarc:CodeNarc:${codenarcVersion}-groovy-4.0"
        ]
        codenarcArtifacts.each {
            project.dependencies.add(CODENARC_CONFIGURATION, it)
        }
        project.extensions.getByType(CodeNarcExtension).tap {
            // Resolved from the root project directory, so every subproject shares one rule set.
            configFile = new File(project.rootDir, 'gradle/codenarc/codenarc.groovy')
            // Console output applies only at exactly INFO level, so debug runs do not match, and
            // only when LegacyLevel.PRE_8_3 is false.
            if (project.gradle.startParameter.logLevel == LogLevel.INFO && !LegacyLevel.PRE_8_3) {
                reportFormat = 'console'
            }
        }

        project.tasks.register(
            CODENARC_ALL_TASK
        ) { it.group = 'verification'
            it.description = 'Lifecycle task for all codenarc tasks'
            // withType returns a live collection, so CodeNarc tasks created later for new source
            // sets also become dependencies.
            it.dependsOn project.tasks.withType(CodeNarc)
        }

        // In the PRE_8_3 case each CodeNarc task instead gets an extra text report for IDEs; the
        // closure runs for existing and future tasks.
        if (LegacyLevel.PRE_8_3) {
            project.tasks.withType(CodeNarc) { CodeNarc codenarcSourceSetTask ->
                addCodenarcIdeFriendlyReportPre83(codenarcSourceSetTask)
            }
        }
    }

    @SuppressWarnings([
        'NoDef', 'UnnecessaryGetter', 'UnnecessaryObjectReferences',
        "AbcMetric", 'DuplicateStringLiteral'
    ])
    private void configureDocumentation(final Project project, final JavaPluginExtension javaToolConf) {
        final docs = CoreExtension.findCoreExtension(project, DocumentationCoreExtension)

        final groovydoc = project.tasks.named('groovydoc', Groovydoc)
        final jvm = CoreExtension.findCoreExtension(project, JvmCoreExtension)
        // Mapped lazily, so language version 17 puts 17 into the path segment of the Javadoc
        // address only when the provider is read. Without a toolchain version, the running JVM's
        // version is used.
        final jdkDoclink = javaToolConf.toolchain.languageVersion.orElse(JavaLanguageVersion.current()).map {
            "https://docs.oracle.com/javase/${it}/docs/api/".toString()
        }

        docs.documents(
            groovydoc,
            DocumentationType.BUILT_API_DOCS_HTML,
            { DocumentationEntity id ->
                id.titleProvider = groovydoc.map { it.docTitle }
            }
        )

        // afterEvaluate defers reading the toolchain version and javaPackagesInDocs until the
        // build script has had a chance to set them, since get() takes their values at that
        // moment.
        project.afterEvaluate {
            groovydoc.configure {
                it.link(
                    jdkDoclink.get(),
                    jvm.javaPackagesInDocs.get() as String[]
                )
            }
        }
    }

    @SuppressWarnings('NoDef')
    private void skipAllTestsIfPropertyIsSet(Project project) {
        def skip = ConfigCacheSafeOperations.from(project).providerTools()
            .resolveProperty(SKIP_TEST_TASKS_PROPERTY, '').map { it.empty }
        project.tasks.withType(Test).configureEach {
            it.onlyIf('Test tasks are not disabled by property') {
                skip.get()
            }
        }
    }

    @SuppressWarnings([
        'NoJavaUtilDate',
        'Println',
        'ImplicitClosureParameter',
        'PublicMethodsBeforeNonPublicMethods',
        'AbcMetric'])
    @CompileDynamic
    @PackageScope final void addCodenarcIdeFriendlyReportPre83(CodeNarc codenarcSourceSetTask) {
        // Cast to Gradle's internal reports class, because adding a new report type needs its add
        // method.
        final reports = (CodeNarcReportsImpl) codenarcSourceSetTask.reports
        final baseDir = codenarcSourceSetTask.project.extensions.getByType(ReportingExtension).baseDirectory
        // String minus removes the first occurrence, so codenarcMain becomes Main and then main,
        // giving codenarc/main.ide.txt under the reporting base directory.
        final reportName = (codenarcSourceSetTask.name - CODENARC_PREFIX).uncapitalize()
        // The report name and the owning task are passed as the report's constructor arguments,
        // and the report is then looked up by IDE_REPORT_NAME.
        reports.add(TaskGeneratedSingleFileReport, ([IDE_REPORT_NAME, codenarcSourceSetTask] as Object[]))
        final report = codenarcSourceSetTask.reports.getByName(IDE_REPORT_NAME)
        report.outputLocation.set(baseDir.file("codenarc/${reportName}.${IDE_REPORT_NAME}.txt"))
        // Marking it required makes the task write this report on every run.
        report.required.set(true)
    }
}
