/*
 * Gradle extension that creates tags on a remote Gitlab repository. The constructor fills the
 * token and project identifier properties from the project's Gitlab core extension. tag() reads
 * both properties only when called, builds a project client from them, and wraps it in a tag
 * manipulator that uses the failure-trace flag. It then optionally deletes the tag before creating
 * it.
 */
package org.lorvevia.ysf.projects.antora

import groovy.transform.CompileStatic
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import org.lorvevia.ysf.projects.core.extensions.GitlabCoreExtension
import org.lorvevia.ysf.projects.core.internal.gitlab.AntoraGitlabTagManipulator
import org.lorvevia.ysf.projects.core.internal.gitlab.GitlabProjectClient

@CompileStatic
class GitlabTagExtension {

    public static final String NAME = 'tagOnPush'

    /** Set if failures should also emit a stacktrace.
     * Depending on other configuration options, these stacktraces can be very noisy.
     */
    boolean failureTrace = true

    /**
     * Token to use for accessing Gitlab API.
     */
    final Property<String>  gitlabToken
    /**
     * Gitlab project identifier.
     */
    final Property<String> projectIdentifier

    /** Creates a tag on the remote Gitlab repository.
     *
     * @param reference Reference to tag (branch|commit)
     * @param tagName Name of tag.
     * @param deleteBeforeCreate If {@code true} any tag of the same name should be deleted first.
     */
    void tag(
            String reference,
            String tagName,
            boolean deleteBeforeCreate
    ) {
        final String pi = projectIdentifier.getOrNull()
        // Groovy truth rejects both an unset and an empty identifier, so no client is built
        // without one.
        if (!pi) {
            throw new GradleException("Cannot tag branch because Gitlab project identifier is missing")
        }

        final GitlabProjectClient client = new GitlabProjectClient(
                pi,  gitlabToken.get()
        )
        // The @ operator reads the field directly instead of going through the generated getter.
        final gitlab = new AntoraGitlabTagManipulator(client, this.@failureTrace)

        // Deleting first lets a tag of the same name be replaced.
        if (deleteBeforeCreate) {
            gitlab.deleteTagIfExists(tagName)
        }
        gitlab.createTag(tagName, reference)
    }

    GitlabTagExtension(final Project project) {
        gitlabToken = project.objects.property(String)
        projectIdentifier = project.objects.property(String)

        // Both properties start from the Gitlab core extension's values and can still be
        // overridden by build scripts.
        final gitlab = CoreExtension.findCoreExtension(project, GitlabCoreExtension)
        gitlabToken.set(gitlab.gitlabApiAuthToken)
        projectIdentifier.set(gitlab.projectIdentifier)
    }
}
