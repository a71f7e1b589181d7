/*
 * Creates and deletes tags in one GitLab project through the repository tags API, using the HTTP
 * builder, project identifier and token held by a GitlabProjectClient. Each request gets its path
 * from tagsHostPath and its Authorization header from standardHeaders. Any connection or HTTP
 * failure is rethrown as a GradleException that names the tag, so the Gradle build stops with that
 * message.
 */
package org.lorvevia.ysf.projects.core.internal.gitlab

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j
import groovyx.net.http.FromServer
import groovyx.net.http.HttpException

import org.gradle.api.GradleException

/**
 * Creates and deletes tags in a GitLab project.
 *
 * @internal Not for public consumption
 */
@CompileStatic
@Slf4j
class AntoraGitlabTagManipulator {

    AntoraGitlabTagManipulator(GitlabProjectClient client, boolean stackTraceWithDeleteFailure) {
        this.client = client
        this.stackTraceWithDeleteFailure = stackTraceWithDeleteFailure
    }

    /** Creates a tag in GitLab.
     *
     * @param tag Name of tag
     * @param ref Reference for creating the tag
     */
    void createTag(String tag, String ref) {
        try {
            client.httpClient.post {
                request.uri.path = tagsHostPath(client.projectIdentifier)
                request.body = [:]
                // The tag name and source ref are sent as query parameters, while the body stays
                // an empty map.
                request.uri.query = [
                    tag_name: tag,
                    ref     : ref
                ]
                request.headers = standardHeaders(client.gitlabToken)
            }
        } catch (ConnectException e) {
            // Connection errors and HTTP errors are both wrapped in a GradleException, so callers
            // only have one failure type to handle.
            throw new GradleException("Could not create tag ${tag} because: ${e.message}", e)
        } catch (HttpException e) {
            throw new GradleException("Could not create tag ${tag} because: ${e.message}", e)
        }
    }

    /** Deletes a tag from a project.
     *
     * @param tagToDelete Name of tag to delete
     */
    void deleteTagIfExists(String tagToDelete) {
        try {
            client.httpClient.delete {
                // The tag name is appended to the path as it is. For example, deleting v1.0 in
                // project 42 targets /api/v4/projects/42/repository/tags/v1.0.
                request.uri.path = "${tagsHostPath(client.projectIdentifier)}/${tagToDelete}"
                request.body = [:]
                request.uri.query = [
                    tag_name: tagToDelete
                ]
                request.headers = standardHeaders(client.gitlabToken)

                // A 404 counts as success, so deleting a missing tag ends quietly and repeated
                // deletes do not fail. Any other failing status raises an HttpException, which the
                // catch below wraps in a GradleException.
                response.failure { FromServer resp, reader ->
                    if (resp.statusCode == 404) { // Squelch failure if the tag doesn't exist
                        null
                    } else {
                        throw new HttpException(resp, reader)
                    }
                }
            }
        } catch (ConnectException e) {
            throw new GradleException("Could not delete tag ${tagToDelete} because: ${e.message}", e)
        } catch (HttpException e) {
            throw new GradleException("Could not delete tag ${tagToDelete} because: ${e.message}", e)
        }
    }

    /// Default path where tags are handled for a project
    String tagsHostPath(final String projectId) {
        "/api/v4/projects/${projectId}/repository/tags"
    }

    /**
     * Builds the Bearer credential as a plain String, so every request carries the token in the
     * same form.
     */
    Map<String, CharSequence> standardHeaders(String gitlabToken) {
        [
            Authorization: "Bearer ${gitlabToken}".toString()
        ]
    }

    final GitlabProjectClient client
    final boolean stackTraceWithDeleteFailure
}
