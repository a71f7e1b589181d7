/*
 * Rules of the Antora plugins that need no host: parsing the displayed-versions file, nav entry
 * references, merging antora.yml templates, generated redirects, filtering the Antora JSON log and
 * refusing subprojects. Each feature works on a root project built by ProjectBuilder in a
 * temporary directory with the Antora plugin applied by its id.
 */
package org.lorvevia.ysf.projects.antora

import groovy.yaml.YamlSlurper
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.lorvevia.ysf.projects.antora.internal.AntoraUtils
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import spock.lang.Specification
import spock.lang.TempDir

/**
 * Checks rules of the Antora plugins by calling task methods and actions directly instead of
 * through a Gradle run. setup gives every feature a fresh root project named proj in its own
 * temporary directory with the Antora plugin applied, and features fetch the tasks it registers by
 * their constant names, including those named in AntoraBasePlugin. Because actions are run by
 * hand, a feature first makes the output's parent directory itself, and a private method is
 * reached by reflection.
 */
class AntoraRulesSpec extends Specification {

    @TempDir
    File dir

    Project project

    void setup() {
        // The name proj is what every generated redirect path below starts with.
        project = ProjectBuilder.builder().withName('proj').withProjectDir(dir).build()
        project.apply plugin: 'org.lorvevia.ysf.projects.antora'
    }

    /**
     * The closure keeps every line but 3.0, so each row checks that one kind of line is dropped
     * while 1.0 and 2.0 stay in file order.
     */
    void 'readDisplayedVersions drops #dropped'() {
        given:
        final File file = new File(dir, 'versions.txt')
        file.text = text

        expect:
        AntoraUtils.readDisplayedVersions(file) { it != '3.0' } == ['1.0', '2.0']

        where:
        dropped              | text
        'comments'           | '// a\n1.0\n# b\n2.0'
        'blank lines'        | '\n1.0\n  \n2.0\n'
        'filtered-out lines' | '1.0\n3.0\n2.0'
    }

    /**
     * A link points into the attachment family of project-artifacts and an xref at a page; a null
     * entrypoint leaves the path ending in the slash after the name.
     */
    void 'navEntry makes a #type reference to #entrypoint'() {
        given:
        final NavEntryFileGenerator task = project.tasks.getByName(AntoraPlugin.NAV_ENTRIES_TASK) as NavEntryFileGenerator

        expect:
        task.navEntry(type, 'api', entrypoint) == ref

        where:
        type   | entrypoint   | ref
        'link' | 'index.html' | 'xref:project-artifacts:attachment$api/index.html'
        'link' | null         | 'xref:project-artifacts:attachment$api/'
        'xref' | 'index.adoc' | 'xref:project-artifacts:api/index.adoc'
    }

    void 'navEntry fails for an invalid type'() {
        given:
        final NavEntryFileGenerator task = project.tasks.getByName(AntoraPlugin.NAV_ENTRIES_TASK) as NavEntryFileGenerator

        when:
        task.navEntry('page', 'api', 'index.adoc')

        then:
        thrown(GradleException)
    }

    /**
     * Rows check that new nav entries go after the template's own, that other asciidoc keys are
     * kept and that a given attribute replaces the template's value, b 2 becoming '3' while a
     * stays.
     */
    void 'antora.yml template with #keys gets navs and attributes'() {
        given:
        final File input = new File(dir, 'antora.yml')
        input.text = "name: x\n${template}"
        final AntoraYmlUpdaterTask task = project.tasks.register('updateYml', AntoraYmlUpdaterTask) {
            it.inputAntoraYml = input
            it.additionalNavEntries = project.provider { ['new.adoc'] }
            it.asciidocAttributes = project.provider { [b: '3'] }
        }.get()

        when:
        task.outputAntoraYml.get().parentFile.mkdirs()
        task.actions.each { it.execute(task) }
        final Map yml = new YamlSlurper().parse(task.outputAntoraYml.get()) as Map

        then:
        yml == [name: 'x', nav: navs, asciidoc: asciidoc]

        where:
        keys                   | template                                                | navs                     | asciidoc
        'neither'              | ''                                                      | ['new.adoc']             | [attributes: [b: '3']]
        'nav and asciidoc'     | 'nav: [old.adoc]\nasciidoc: {x: 1}'                     | ['old.adoc', 'new.adoc'] | [x: 1, attributes: [b: '3']]
        'nav and attributes'   | 'nav: [old.adoc]\nasciidoc: {attributes: {a: 1, b: 2}}' | ['old.adoc', 'new.adoc'] | [attributes: [a: 1, b: '3']]
    }

    /**
     * From 2.1.2 the lower patches 2.1.1 and 2.1.0 redirect with 302, as 2 is the newest major;
     * 1.3.1 gives 1.3.0 with 301; 1.0.0 has no lower patch, so it adds no line.
     */
    void 'redirects are temporary for the newest major and permanent for older ones'() {
        given:
        project.file(AntoraPlugin.SUBPATH_DISPLAY_VERSIONS).with {
            parentFile.mkdirs()
            text = '2.1.2\n1.3.1\n1.0.0\n'
        }
        final GenerateAutoRedirects task = project.tasks.getByName(AntoraBasePlugin.REDIRECTS_TASK) as GenerateAutoRedirects

        when:
        task.outputFile.get().asFile.parentFile.mkdirs()
        task.actions.each { it.execute(task) }

        then:
        task.outputFile.get().asFile.readLines() == [
            '/proj/2.1.1/* /proj/2.1.2/:splat 302',
            '/proj/2.1.0/* /proj/2.1.2/:splat 302',
            '/proj/1.3.0/* /proj/1.3.1/:splat 301'
        ]
    }

    void 'Antora log with #messages #result the build'() {
        given:
        CoreExtension.findCoreExtension(project, AntoraExtension).ignoreWarnings('^ignored')
        final AntoraBuildSiteTask task = project.tasks.getByName(AntoraBasePlugin.BUILD_TASK_NAME_PUBLISH) as AntoraBuildSiteTask
        // The task reads Antora's raw log from its own temporary directory, one JSON object per
        // line, each written here as a warning.
        new File(dir, "build/tmp/antora/${task.name}/antora-log.txt").with {
            parentFile.mkdirs()
            text = messages.collect { "{\"level\":\"warn\",\"msg\":\"${it}\"}" }.join('\n')
        }
        final File log = new File(dir, "build/${AntoraBasePlugin.SUBPATH_ANTORA_LOGS}/generateFinalPlaybook.log.json")

        expect:
        AntoraBuildSiteTask.getDeclaredMethod('postProcessLogFile').tap { accessible = true }.invoke(task) == fails
        log.exists() == fails

        where:
        messages                      | fails
        ['ignored a', 'ignored b']    | false
        // target gone does not match ^ignored, so this one warning fails the build.
        ['ignored a', 'target gone']  | true
        result = fails ? 'fails' : 'passes'
    }

    void 'plugin #id refuses a subproject'() {
        given:
        final Project sub = ProjectBuilder.builder().withName('sub').withParent(project).build()

        when:
        sub.apply plugin: id

        then:
        final Exception e = thrown()
        // The plugin's message is checked on the cause, not on the exception apply throws.
        e.cause.message == 'Antora plugins can only be applied to the root project.'

        where:
        id << ['org.lorvevia.ysf.projects.antora', 'org.lorvevia.ysf.projects.antora-base']
    }
}
