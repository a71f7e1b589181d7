/*
 * Holds the three things shared by GitLab API callers: an HttpBuilder aimed at a server with JSON
 * as its content type, the project identifier, and the API token. The server comes from an
 * explicit URL, from a system property, or from gitlab.com when that property is unset. A third
 * constructor reuses the builder and token of another client, so one connection setup can serve
 * several projects. All fields are final and are set only in the constructors.
 */
package org.lorvevia.ysf.projects.core.internal.gitlab

import groovy.transform.CompileStatic
import groovyx.net.http.ContentTypes
import groovyx.net.http.HttpBuilder

/** Base client for talking to a GitLab server
 *
 * @internal Not for public consumption
 */
@CompileStatic
class GitlabProjectClient implements GitlabClient {

    /// A property that can be used to override the default server.
    public final static String GITLAB_SERVER_OVERRIDE_PROPERTY = 'org.lorvevia.ysf.projects.gitlab.url'

    /// The default production server.
    public final static String GITLAB_SERVER = 'https://gitlab.com'

    /** Creates a client.
     *
     * @param projectIdentifier The project ID that client will operate on.
     * @param gitlabToken A valid gitab API token.
     *
     * If {@link #GITLAB_SERVER_OVERRIDE_PROPERTY} is not set then the default server {@link #GITLAB_SERVER} will be used.
     */
    GitlabProjectClient(String projectIdentifier, String gitlabToken) {
        // The system property is read once, at construction, so changing it later does not move an
        // existing client to another server.
        this.httpClient = create()
        this.projectIdentifier = projectIdentifier
        this.gitlabToken = gitlabToken
    }

    /** Create a client with an explicit hostname.
     *
     * @param gitlabUrl The URL to the gitlab server
     * @param projectIdentifier The project ID that client will operate on.
     * @param gitlabToken A valid gitab API token.
     */
    GitlabProjectClient(final String gitlabUrl, String projectIdentifier, String gitlabToken) {
        this.httpClient = create(gitlabUrl)
        this.projectIdentifier = projectIdentifier
        this.gitlabToken = gitlabToken
    }

    /** Sets up client by taking {@link HttpBuilder} and gitlabToken from another client
     * and uses its own projectIdentifier for the new client.
     *
     * @param other
     * @param projectIdentifier
     */
    GitlabProjectClient(GitlabProjectClient other, String projectIdentifier) {
        // The same builder object is reused rather than rebuilt, so both clients reach the same
        // server with the same settings.
        this.httpClient = other.getHttpClient()
        this.projectIdentifier = projectIdentifier
        this.gitlabToken = other.gitlabToken
    }

    /// Points the client at the server from {@link #GITLAB_SERVER_OVERRIDE_PROPERTY}, or {@link #GITLAB_SERVER} if unset.
    static HttpBuilder create() {
        create(System.getProperty(GITLAB_SERVER_OVERRIDE_PROPERTY, GITLAB_SERVER))
    }

    /// Points the client at a GitLab server.
    static HttpBuilder create(final String uri) {
        HttpBuilder.configure {
            request.uri = uri
            // JSON[0] takes the first content-type string from the JSON entry and makes it the
            // default for every request from this builder.
            request.contentType = ContentTypes.JSON[0]
        }
    }

    /**
     * The raw token is stored here, and callers such as the tag manipulator turn it into a Bearer
     * header on each request.
     */
    final String gitlabToken
    final HttpBuilder httpClient
    final String projectIdentifier
}
