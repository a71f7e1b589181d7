/*
 * The Antora site built by the real Antora from the example project's
 * sources (npm packages from the registry, a local UI bundle as in example/build.gradle), the
 * redirects and the AntoraPlugin pipeline, run through the Gradle host stand-in.
 */
package org.lorvevia.ysf.projects.host

import groovy.io.FileType
import groovy.yaml.YamlSlurper
import org.eclipse.jgit.api.Git
import org.gradle.api.Project
import org.lorvevia.ysf.projects.antora.AntoraPlugin
import spock.lang.Shared
import spock.lang.Specification
import spock.lang.TempDir

/**
 * Runs the Antora plugins end to end: each project is a temporary root holding copies of the
 * example's docs, ui and gradle directories and settings.gradle, with a script appended to the
 * example's build.gradle, loaded and run through GradleHost. setupSpec builds one shared site with
 * the real Antora, a GREETING token and an API docs directory, and the first two features only
 * read its output. Later features each copy the example afresh into their own directory, run one
 * task and compare a failure's cause message.
 */
class AntoraPluginsSpec extends Specification {

    static final File EXAMPLE = new File('../../example').canonicalFile
    static final String API_DOCS = '''ysfProject.docs.documents(provider { file('api') },
        org.lorvevia.ysf.projects.core.documentation.DocumentationType.BUILT_API_DOCS_HTML, 'api') { }
        '''
    static final String COMBINE = AntoraPlugin.COMBINE_ALL_NAVS
    static final String ARTIFACTS = AntoraPlugin.INCLUDE_ARTIFACT_NAVS

    @Shared
    @TempDir
    File site

    @TempDir
    File dir

    static File example(File root) {
        EXAMPLE.eachFileRecurse(FileType.FILES) { File f ->
            String path = EXAMPLE.toPath().relativize(f.toPath())
            if (path ==~ '(docs|ui|gradle)/.*|settings.gradle') {
                new File(root, path).tap { parentFile.mkdirs() }.bytes = f.bytes
            }
        }
        root
    }

    static Project load(File root, String script, Map<String, String> props) {
        new File(root, 'build.gradle').text = new File(EXAMPLE, 'build.gradle').text + script
        GradleHost.load(root, [projectStartYear: '2024'] + props)
    }

    File out(String path) {
        new File(site, "build/docs/${path}")
    }

    void setupSpec() {
        new File(site, 'api/index.html').tap { parentFile.mkdirs() }.text = 'API'
        new File(example(site), 'docs/modules/ROOT/pages/index.adoc') << '\n@@GREETING@@ from the sources.\n'
        Project p = load(site, '''
            ysfProject.antora.antoraSourceFilter.tokens(GREETING: 'Hello')
            ''' + API_DOCS, [version: '1.0.0-SNAPSHOT'])
        GradleHost.run(p, ['antoraTestLocalDocs', 'asciidoctorEditorConfig'])
    }

    void 'antoraTestLocalDocs builds the site with the real Antora'() {
        expect:
        out('antora/playbook/packages/package.json').text.contains('"@antora/cli"')
        out('antora/pre-processed/antora.yml').text.contains('title: "Example documentation"')
        out('test-docs/example/1.0.0-SNAPSHOT/index.html').text =~
            /(?s)version 1\.0\.0-SNAPSHOT.*Hello from the sources/
        new File(site, '.asciidoctorconfig').text.contains('1.0.0-SNAPSHOT')
    }

    void 'the Antora pipeline appends nav entries and commits the sources'() {
        when:
        File sources = out('antora/pre-processed')
        String nav = new File(sources, 'modules/ROOT/nav.adoc').text

        then:
        out('antora/nav-entries/artifact-nav-entries.adoc').readLines()[1] == '* xref:project-artifacts:attachment$-/api/index.html[Api]'
        out('antora/nav-entries/legacy-nav.adoc').readLines()[1] == '* 0.9'
        nav =~ /(?s)\[Usage].*\n\n\.?API Documentation.*\[Api].*\n\n\.?Legacy Documentation.*\* 0\.9/
        out('test-docs/example/1.0.0-SNAPSHOT/project-artifacts/_attachments/-/api/index.html').text == 'API'
        Git.open(sources).withCloseable { it.log().call()[0].fullMessage == AntoraPlugin.name && it.status().call().clean }
    }

    void 'createRedirects writes the fixed redirects and those of the displayed versions'() {
        given:
        Project p = load(example(dir), '', [version: '2.1.2'])
        new File(dir, 'docs/redirects.txt').text = '/old /new 301\n'
        new File(dir, 'docs/display-versions.txt').text = '# comment\n\n1.3.0\n2.1.2\n// 3.0.1\n1.4.1\n'

        when:
        GradleHost.run(p, ['createRedirects'])

        then:
        new File(dir, 'build/docs/antora/redirects/_redirects').text == '''/old /new 301
            |/example/2.1.1/* /example/2.1.2/:splat 302
            |/example/2.1.0/* /example/2.1.2/:splat 302
            |/example/1.4.0/* /example/1.4.1/:splat 301
            |'''.stripMargin()
    }

    void 'check validates the doc version #version'() {
        when:
        String message = ''
        try {
            GradleHost.run(load(example(dir), '', [version: version]), ['check'])
        } catch (Exception e) {
            message = e.cause.message
        }

        then:
        message.startsWith(expected)
        message.empty == expected.empty

        where:
        version          || expected
        '1.0.0'          || ''
        '2.0.0'          || 'Current version 2.0.0 is not listed.'
        '2.0.0-SNAPSHOT' || ''
    }

    void 'antoraProcessSources with #setup'() {
        given:
        File root = example(dir)
        new File(root, 'docs/legacy-versions.txt').with { legacy == null ? delete() : (text = legacy) }
        new File(root, 'api/index.html').tap { parentFile.mkdirs() }.text = 'API'
        String message = ''

        when:
        try {
            GradleHost.run(load(root, API_DOCS, [version: '1.0.0'] + props), ['antoraProcessSources'])
        } catch (Exception e) {
            message = e.cause.message
        }

        then:
        message.startsWith(expected)
        message.empty == expected.empty
        !navs || new YamlSlurper().parse(new File(root, 'build/docs/antora/pre-processed/antora.yml')).nav == navs

        where:
        setup                             | legacy   | props                                      || expected                            | navs
        'no docs/legacy-versions.txt'     | null     | [:]                                        || 'You have opted to preserve legacy' | null
        'no legacy versions'              | '# no\n' | [:]                                        || ''                                  | ['modules/ROOT/nav.adoc']
        'separate navs, no artifact navs' | '0.9\n'  | [(COMBINE): 'false', (ARTIFACTS): 'false'] || ''                                  |
            ['modules/ROOT/nav.adoc', 'modules/ROOT/legacy-nav.adoc']
    }
}
