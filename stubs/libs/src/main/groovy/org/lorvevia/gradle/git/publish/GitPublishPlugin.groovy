/*
 * Stand-in for the git-publish library (org.lorvevia.gradle.git.publish): the plugin. It creates
 * the gitPublish extension, and for each publication N a task gitPublish<N>ResetAndSync, which
 * puts the branch into a work directory and copies the contents in, and gitPublish<N>Push, which
 * commits and pushes it. N is empty for the main publication, which exists from the start, and
 * the capitalised publication name otherwise.
 */
package org.lorvevia.gradle.git.publish

import groovy.transform.CompileStatic
import org.gradle.api.Plugin
import org.gradle.api.Project

@CompileStatic
class GitPublishPlugin implements Plugin<Project> {

    public static final String NAME = 'gitPublish'
    public static final String MAIN = 'main'

    @Override
    void apply(Project project) {
        final GitPublishExtension ext = project.extensions.create(NAME, GitPublishExtension, project)
        ext.publications.all { GitPublication pub ->
            final String infix = pub.name == MAIN ? '' : pub.name.capitalize()
            final reset = project.tasks.register("${NAME}${infix}ResetAndSync".toString(), GitPublishReset) { t ->
                t.publication = pub
                t.into(pub.repoDirectory)
                t.with(pub.contents)
            }
            project.tasks.register("${NAME}${infix}Push".toString(), GitPublishPush) { t ->
                t.publication = pub
                t.dependsOn(reset)
            }
        }
        ext.publications.create(MAIN)
    }
}
