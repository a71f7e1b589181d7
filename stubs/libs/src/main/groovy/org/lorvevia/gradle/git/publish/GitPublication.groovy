/*
 * Stand-in for the git-publish library (org.lorvevia.gradle.git.publish): one publication, i.e.
 * which branch of which repository receives what contents, which files already on the branch are
 * kept (preserve), the commit message and the HTTP token. Its work directory is
 * build/gitPublish/<name>.
 */
package org.lorvevia.gradle.git.publish

import groovy.transform.CompileStatic
import org.eclipse.jgit.api.TransportCommand
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.Action
import org.gradle.api.Named
import org.gradle.api.Project
import org.gradle.api.file.CopySpec
import org.gradle.api.file.Directory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.util.PatternFilterable
import org.gradle.api.tasks.util.PatternSet

@CompileStatic
class GitPublication implements Named {

    final String name
    final Property<String> repoURI
    final Property<String> branch
    final Property<String> commitMessage
    final CopySpec contents
    final ListProperty<PatternFilterable> preserved
    final Credentials credentials
    final Provider<Directory> repoDirectory

    @CompileStatic
    static class Credentials {
        final Property<String> httpToken

        Credentials(Project project) {
            httpToken = project.objects.property(String)
        }

        void httpToken(Provider<String> token) {
            httpToken.set(token)
        }
    }

    GitPublication(String name, Project project) {
        this.name = name
        repoURI = project.objects.property(String)
        branch = project.objects.property(String)
        commitMessage = project.objects.property(String)
        contents = project.copySpec()
        preserved = project.objects.listProperty(PatternFilterable)
        credentials = new Credentials(project)
        repoDirectory = project.layout.buildDirectory.dir("gitPublish/${name}".toString())
    }

    void setRepoURI(Provider<String> uri) {
        repoURI.set(uri)
    }

    void setBranch(String name) {
        branch.set(name)
    }

    void setCommitMessage(Provider<String> message) {
        commitMessage.set(message)
    }

    void contents(Action<CopySpec> action) {
        action.execute(contents)
    }

    /// A closure, so that statically compiled callers can call the pattern methods unqualified.
    void preserve(@DelegatesTo(value = PatternFilterable, strategy = Closure.DELEGATE_FIRST) Closure action) {
        final PatternSet patterns = new PatternSet()
        action.delegate = patterns
        action.resolveStrategy = Closure.DELEGATE_FIRST
        action.call(patterns)
        preserved.add(patterns)
    }

    void preserve(Provider<PatternFilterable> patterns) {
        preserved.add(patterns)
    }

    /// Gives the command the HTTP token, if there is one.
    public <C extends TransportCommand> C authorised(C command) {
        final String token = credentials.httpToken.getOrElse('')
        if (token) {
            command.setCredentialsProvider(new UsernamePasswordCredentialsProvider('oauth2', token))
        }
        command
    }
}
