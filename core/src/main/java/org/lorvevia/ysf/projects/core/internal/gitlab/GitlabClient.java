/*
 * Exposes an HTTP builder with the project identifier and token for GitLab calls.
 */
package org.lorvevia.ysf.projects.core.internal.gitlab;

import groovyx.net.http.HttpBuilder;

public interface GitlabClient {

    HttpBuilder getHttpClient();

    String getProjectIdentifier();

    String getGitlabToken();

}
