/*
 * The core and JVM conventions, as a build script applying the plugins
 * by id gets them through the Gradle host stand-in.
 */
package org.lorvevia.ysf.projects.host

import java.time.LocalDate
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.jreleaser.model.Active
import org.lorvevia.ysf.projects.core.errors.NoVersionInCatalog
import spock.lang.Specification
import spock.lang.TempDir

class CorePluginsSpec extends Specification {

    static final String DEVS = 'maintainers:\n  - name: Ann\n    gitlab: ann\ncontributors:\n  - name: Bob\n'
    static final String CORE = "apply plugin: 'org.lorvevia.ysf.projects.core'\n"

    @TempDir
    File dir

    Project load(Map<String, String> files, Map<String, String> props = [:]) {
        ([
            'settings.gradle': "rootProject.name = 'demo'", 'gradle/developers.yml': DEVS,
            'gradle/libs.versions.toml': '[versions]\nspockCore = "2.3-groovy-3.0"\n'
        ] + files).each { String name, String text ->
            new File(dir, name).tap { parentFile.mkdirs() }.text = text
        }
        GradleHost.load(dir, [version: '1.2.0-SNAPSHOT', projectStartYear: '2020'] + props)
    }

    void 'core conventions come from properties and gradle/developers.yml'() {
        when:
        Project p = load(['build.gradle': CORE + "ysfProject.overview.tags('groovy', 'gradle')"], ['ci.project.url': 'http://gl.test/g/demo',
            'ci.project.id': '42', 'ci.commit.branch': 'dev', 'ci.default.branch': 'trunk'])
        def ysf = p.ysfProject
        def gitlab = ysf.gitlab

        then:
        ysf.snapshot().get()
        ysf.projectYearRange.get() == "2020 - ${LocalDate.now().year}"
        ysf.licenseType.get() == 'Apache 2.0'
        ysf.maintainers.get()*.id == ['ann']
        ysf.contributors.get()*.name == ['Bob']
        ysf.versionOf('spockCore') == '2.3-groovy-3.0'
        gitlab.issueUrl.get() == 'http://gl.test/g/demo/-/issues/'
        [gitlab.projectIdentifier, gitlab.gitlabBranch, gitlab.gitlabDefaultBranch]*.get() == ['42', 'dev', 'trunk']
        ysf.asciidoc.attributesProvider.get().issue.get() == 'http://gl.test/g/demo/-/issues/'
        ysf.overview.releaseAnnouncementTemplate.get().endsWith('\n\n#groovy #gradle')
        p.license.header == p.file('gradle/license/HEADER')
        p.license.year == "2020 - ${LocalDate.now().year}"
        p.tasks.pushArtifacts
        p.tasks.build.taskDependencies.getDependencies(p.tasks.build)*.name.contains('assembleDocumentation')
    }

    void 'core conventions fail: #what'() {
        given:
        Project project = load('build.gradle': CORE, 'gradle/developers.yml': DEVS + '  - gitlab: anon\n')

        when:
        call(project)

        then:
        Exception e = thrown(type)
        e.message.startsWith(message)

        where:
        what                   | call                                                  || type               | message
        'a nameless developer' | { it.ysfProject.contributors.get() }                  || GradleException    | "Missing a 'name' field in the 'contributors'"
        'no catalog version'   | { it.ysfProject.versionOf('nope') }                   || NoVersionInCatalog | 'Cannot find nope in catalog libs'
        'no multi-project'     | { it.ysfProject.docs.projectsWithDocuments { true } } || GradleException    | 'Can only add incoming document artifact'
    }

    void 'docs.documents(#registration) makes apiDocsPrepare copy the docs and write nav.properties'() {
        given:
        new File(dir, 'guide/index.html').tap { parentFile.mkdirs() }.text = 'guide'
        Project p = load('build.gradle': CORE + """
            tasks.register('guide', Copy) { from 'guide'; into layout.buildDirectory.dir('guide') }
            ysfProject.docs.documents(${registration}, org.lorvevia.ysf.projects.core.documentation.DocumentationType.BUILT_API_DOCS_HTML) {
                it.section = 'Guides'
            }""")

        when:
        GradleHost.run(p, ['apiDocsPrepare'])
        File out = new File(dir, 'build/docs/api-docs-preprocessed')
        Properties nav = new Properties()
        new File(out, 'navs/-/guide/nav.properties').withReader { nav.load(it) }

        then:
        new File(out, 'attachments/-/guide/index.html').text == 'guide'
        nav == [title: 'Guide', type: 'link', subpath: '-/guide', entrypoint: 'index.html', section: 'Guides']

        where:
        registration << ["'guide'", "provider { file('guide') }, (TaskProvider) null"]
    }

    void 'a multi-project root pulls in the API docs of its subprojects'() {
        given:
        new File(dir, 'sub/api/a.html').tap { parentFile.mkdirs() }.text = 'api'
        Project p = load('settings.gradle': "rootProject.name = 'demo'\ninclude 'sub'",
            'sub/build.gradle': CORE + 'ysfProject.docs.documents(provider { file("api") }, ' +
                'org.lorvevia.ysf.projects.core.documentation.DocumentationType.BUILT_API_DOCS_HTML, "api") { }',
            'build.gradle': CORE + '''ysfProject.docs.projectsWithDocuments { it == ':sub' }
                tasks.register('collect', Sync) {
                    with ysfProject.docs.incomingDocumentCopySpec(provider { 'all' })
                    into layout.buildDirectory.dir('collected')
                }''')

        when:
        GradleHost.run(p, ['collect'])
        File out = new File(dir, 'build/collected/all')

        then:
        new File(out, 'attachments/-sub/api/a.html').text == 'api'
        !new File(out, 'navs').exists()
    }

    void 'JReleaser is filled from the project and is off for snapshots'() {
        when:
        def jr = load(['build.gradle': CORE + "ysfProject.overview.tags('groovy')"],
            [version: version, 'ysf.pages.url': 'https://docs.test', 'ci.project.id': '42']).jreleaser
        def gitlab = jr.release.gitlab

        then:
        gitlab.enabled.get() == enabled
        jr.announce.mastodon.active.get() == active
        gitlab.tagName.get() == tag
        gitlab.releaseName.get() == "Release ${version}"
        gitlab.releaseNotesUrl.get() == "https://docs.test/demo/${version}/changelog.html"
        gitlab.projectIdentifier.get() == '42'
        jr.project.authors.get() == ['Bob', 'Ann']
        jr.announce.mastodon.status.get().endsWith('#groovy')

        where:
        version          || enabled | active         | tag
        '1.2.0'          || true    | Active.RELEASE | 'RELEASE_1_2_0'
        '1.2.0-snapshot' || false   | Active.NEVER   | 'RELEASE_1_2_0-SNAPSHOT'
    }

    void 'JVM conventions with javaLanguageVersion #javaLanguageVersion'() {
        when:
        Project p = load(['build.gradle': "apply plugin: 'org.lorvevia.ysf.projects.jvm'"],
            [javaLanguageVersion: javaLanguageVersion, 'ysf.skip.all.tests': 'true'].findAll { it.value })
        def groovydoc = p.tasks.groovydoc

        then:
        p.java.toolchain.languageVersion.orNull?.toString() == javaLanguageVersion
        p.tasks.findByName('sourcesJar') && p.tasks.findByName('javadocJar')
        p.configurations.testCompileClasspath.incoming.dependencies.find { it.name == 'spock-core' }.version == '2.3-groovy-3.0'
        p.codenarc.configFile == p.file('gradle/codenarc/codenarc.groovy')
        p.tasks.codenarcAll.taskDependencies.getDependencies(null)*.name.containsAll(['codenarcMain', 'codenarcTest'])
        p.tasks.apiDocsPrepare.taskDependencies.getDependencies(null).contains(groovydoc)
        groovydoc.links*.url == ["https://docs.oracle.com/javase/${major}/docs/api/".toString()]
        groovydoc.links[0].packages == ['java.lang', 'java.io', 'java.net']
        groovydoc.excludes.contains('**/internal/**')
        !p.tasks.test.onlyIf.isSatisfiedBy(p.tasks.test)

        where:
        javaLanguageVersion || major
        '17'                || 17
        null                || JavaLanguageVersion.current().asInt()
    }
}
