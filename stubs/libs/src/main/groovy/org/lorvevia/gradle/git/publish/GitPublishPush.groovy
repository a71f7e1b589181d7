/*
 * Stand-in for the git-publish library (org.lorvevia.gradle.git.publish): the push task. It stages
 * every change in the work directory, commits it with the publication's message when there is
 * one, and pushes the branch to the publication's repository.
 */
package org.lorvevia.gradle.git.publish

import groovy.transform.CompileStatic
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.PushResult
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

@CompileStatic
class GitPublishPush extends DefaultTask {

    @Internal
    GitPublication publication

    @TaskAction
    void push() {
        final String ref = "refs/heads/${publication.branch.get()}".toString()
        Git.open(publication.repoDirectory.get().asFile).withCloseable { Git git ->
            git.add().addFilepattern('.').call()
            git.add().setUpdate(true).addFilepattern('.').call()
            if (!git.status().call().clean) {
                git.commit().setMessage(publication.commitMessage.get()).call()
            }
            final Iterable<PushResult> results = publication.authorised(
                git.push().setRemote(publication.repoURI.get()).setRefSpecs(new RefSpec("${ref}:${ref}"))
            ).call()
            for (PushResult result : results) {
                for (RemoteRefUpdate update : result.remoteUpdates) {
                    if (!(update.status in [RemoteRefUpdate.Status.OK, RemoteRefUpdate.Status.UP_TO_DATE])) {
                        throw new GradleException("Could not push ${ref}: ${update.status} ${update.message ?: ''}")
                    }
                }
            }
        }
    }
}
