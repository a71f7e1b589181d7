/*
 * Publishing the Antora sources and the final site to a local bare
 * repository, tagged through the GitLab tags stand-in, and the Gradle-plugin project conventions,
 * run through the Gradle host stand-in.
 */
package org.lorvevia.ysf.projects.host

import groovy.io.FileType
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Repository
import org.gradle.api.Project
import org.gradle.api.attributes.plugin.GradlePluginApiVersion
import spock.lang.Specification
import spock.lang.TempDir

class PublishingSpec extends Specification {

    static final File EXAMPLE = new File('../../example').canonicalFile
    static final String VERSIONED = 'refs/heads/antora-versioned-content'

    @TempDir
    File dir

    File bare
    GitlabTagsServer server

    void setup() {
        bare = new File(dir, 'remote.git')
        Git.init().setBare(true).setDirectory(bare).call().close()
        server = GitlabTagsServer.start(0, 'tok', ['42': bare])
        System.setProperty('org.lorvevia.ysf.projects.gitlab.url', server.url)
    }

    void cleanup() {
        server.stop()
    }

    Project load(String script, Map<String, String> props) {
        File root = new File(dir, 'a demo')
        EXAMPLE.eachFileRecurse(FileType.FILES) { File f ->
            String path = EXAMPLE.toPath().relativize(f.toPath())
            if (path ==~ '(docs|ui|gradle)/.*|[a-z]+.gradle|gradle.properties') {
                new File(root, path).tap { parentFile.mkdirs() }.bytes = f.bytes
            }
        }
        if (script) {
            new File(root, 'build.gradle').text = script
        }
        GradleHost.load(root, [version: '1.0.0', projectStartYear: '2024', 'ci.project.url': new File(dir, 'remote').path,
            'ci.project.id': '42', 'ysf.gitlab.api.auth.token': 'tok'] + props)
    }

    Repository remote() {
        Git.open(bare).repository
    }

    void 'gitPublishPush pushes the Antora sources and tags them through the GitLab API'() {
        when:
        GradleHost.run(load('', [:]), ['gitPublishPush'])
        Repository repo = remote()

        then:
        repo.resolve("${VERSIONED}:antora.yml")
        repo.resolve('refs/tags/antora_1.0.0') == repo.resolve(VERSIONED)
    }

    void 'gitPublishPush fails before pushing without #missing'() {
        when:
        GradleHost.run(load('', [(property): '']), ['gitPublishPush'])

        then:
        Exception e = thrown()
        e.cause.message == "Cannot push to antora-versioned-content because Gitlab ${missing} is missing"
        !remote().resolve(VERSIONED)

        where:
        property                    || missing
        'ci.project.id'             || 'project identifier'
        'ysf.gitlab.api.auth.token' || 'auth token'
    }

    void 'gitPublishGitlabPagesPush pushes the final site with redirects and keeps legacy folders'() {
        given:
        File work = new File(dir, 'work')
        Git.init().setDirectory(work).setInitialBranch('pages').call().withCloseable { Git git ->
            ['0.9/old.html', 'stale.html'].each { new File(work, "public/${it}").tap { parentFile.mkdirs() }.text = 'old' }
            git.add().addFilepattern('.').call()
            git.commit().setMessage('old site').call()
            git.push().setRemote(bare.toURI().toString()).add('pages').call()
        }

        when:
        // The project path holds a space; the UI bundle, whose path is read as a URI, is kept out of it.
        String script = new File(EXAMPLE, 'build.gradle').text + "tasks.antoraUiBundle.destinationDirectory = file('../ui')\n"
        GradleHost.run(load(script, ['ysf.pages.url': 'https://docs.test']), ['gitPublishPush', 'gitPublishGitlabPagesPush'])
        Repository repo = remote()

        then:
        ['0.9/old.html', '_redirects', 'example/1.0.0/index.html'].every { repo.resolve("refs/heads/pages:public/${it}") }
        !repo.resolve('refs/heads/pages:public/stale.html')
    }

    void 'gradleProject declares tags, compatibility flags, the Gradle API attribute and lifecycles'() {
        when:
        Project p = load('''apply plugin: 'org.lorvevia.ysf.projects.gradle-base'
            gradlePlugin.plugins.create('demo') { id = 'org.example.demo'; implementationClass = 'Demo' }
            dependencies { implementation 'org.lorvevia:grolifant5-core:5.1.0' }
            ysfProject.gradleProject.with {
                ccCompatible = true
                isolatedProjectCompatible = false
                tags('extra', null)
                withLifeCycles()
            }''', [minGradleVersion: '8.0'])
        def features = p.compatibility.declarations.demo.features

        then:
        p.gradlePlugin.plugins.demo.tags.get() == ['grolifant5', 'grolifant', 'extra'] as Set
        features.configurationCache.get() && !features.isolatedProjects.get()
        p.configurations.apiElements.attributes.getAttribute(GradlePluginApiVersion.GRADLE_PLUGIN_API_VERSION_ATTRIBUTE).name == '8.0'
        p.configurations.compileOnly.dependencies*.name == ['org.lorvevia.lifecycles.all.gradle.plugin']
    }

    void 'PublishPlugin splits gradleTestVersions into the main and gradle9 test sets'() {
        when:
        Project p = load("apply plugin: 'org.lorvevia.ysf.projects.gradle'",
            [minGradleVersion: '8.0', gradleTestVersions: '7.6,9.0.0,8.11,9.1'])
        def sets = p.gradleTestSets.testSets

        then:
        sets.main.versions as List == ['8.0', '7.6', '8.11']
        sets.gradle9.versions as List == ['9.0.0', '9.1']
        sets.gradle9.manifest.gradleApiVersion == '9.0.0'
        !p.tasks.codenarcGradleTest.enabled
    }
}
