/*
 * Supplies Gitlab-related build settings as lazy providers: the project URL and the issue-tracker
 * URL derived from it, the project id, branch names, the documentation root, API credentials and
 * an asset-publishing flag. The constructor seeds each value from resolved properties, each with a
 * fixed fallback. Only the project URL, the documentation root and the publish flag have setters.
 * The issue URL follows any change to the project URL because it is mapped from that property.
 */
package org.lorvevia.ysf.projects.core.extensions

import groovy.transform.CompileStatic
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.StringTools

/**
 * Core Gitlab functionality that is available to all plugins.
 */
@CompileStatic
class GitlabCoreExtension {

    public static final String NAME = 'gitlab'
    public static final String YSF_BASE_URL = 'https://pages.example'
    public static final String GITLAB_PAGES = 'pages'
    public static final String DOCS_PROPERTY = 'ysf.pages.url'
    public static final String DOCS_FALLBACK_PROPERTY = 'ci.pages.url'
    public static final String DOCS_DEFAULT_URL = 'docs.not.resolvable.test'
    public static final String DEFAULT_BRANCH_PROPERTY = 'ci.default.branch'
    /**
     * Read-only provider of the ci.project.id property, falling back to StringTools.EMPTY when the
     * property does not resolve.
     */
    final Provider<String> projectIdentifier

    private final ConfigCacheSafeOperations ccso
    private final Property<String> projectUri
    private final Provider<String> issueUrl
    private final Provider<String> defaultBranch
    private final Provider<String> branch
    private final Property<String> docsRootUri
    private final Property<String> gitlabApiToken
    private final Property<String> gitlabApiUser
    private final Property<Boolean> publishAssets

    GitlabCoreExtension(Project project) {
        this.ccso = ConfigCacheSafeOperations.from(project)
        this.projectUri = project.objects.property(String)
        // When ci.project.url does not resolve, a placeholder address on a non-resolvable test
        // host is used, so URLs derived from it still have a value.
        this.projectUri.set(this.ccso.providerTools.resolveProperty('ci.project.url')
            .orElse('http://not.resolvable.test/path')
        )
        // Mapped from the property, so setGitlabUri also changes this result. Example: a project
        // URL X yields X/-/issues/, with a trailing slash.
        this.issueUrl = this.projectUri.map { "${it}/-/issues/".toString() }
        this.projectIdentifier = this.ccso.providerTools.resolveProperty('ci.project.id', StringTools.EMPTY)

        this.docsRootUri = project.objects.property(String)
        // Three-step precedence: DOCS_PROPERTY first, then DOCS_FALLBACK_PROPERTY, then
        // DOCS_DEFAULT_URL. The chain is resolved lazily, and setDocsRootUri replaces it entirely.
        this.docsRootUri.set(
            this.ccso.providerTools.resolveProperty(DOCS_PROPERTY).orElse(
                this.ccso.providerTools.resolveProperty(DOCS_FALLBACK_PROPERTY, DOCS_DEFAULT_URL)
            )
        )

        this.gitlabApiToken = project.objects.property(String)
        // Credentials default to StringTools.EMPTY rather than being absent, so consumers have to
        // check their content, not their presence.
        this.gitlabApiToken.set(this.ccso.providerTools.resolveProperty('ysf.gitlab.api.auth.token', StringTools.EMPTY))

        this.gitlabApiUser = project.objects.property(String)
        this.gitlabApiUser.set(this.ccso.providerTools.resolveProperty('ysf.gitlab.api.auth.username', StringTools.EMPTY))

        this.publishAssets = project.objects.property(Boolean)
        // Publishing is off unless a build script calls setPublishAssets(true).
        this.publishAssets.set(false)

        // These are plain providers rather than properties, so the branch names come only from
        // ci.commit.branch and DEFAULT_BRANCH_PROPERTY or their fallbacks, and no setter can
        // change them.
        branch = this.ccso.providerTools.resolveProperty('ci.commit.branch', 'branch.not.set')
        defaultBranch = this.ccso.providerTools.resolveProperty(DEFAULT_BRANCH_PROPERTY, 'main')
    }

    /** User for Gitlab API authentication.
     *
     * <p>
     *     By default the {@code ysf.gitlab.api.auth.username} Gradle property will be checked for its contents.
     *     If the value was not set then an empty string will be returned.
     * </p>
     *
     * @return Username. Will default to empty string
     */
    Provider<String> getGitlabApiAuthUser() {
        this.gitlabApiUser
    }

    /** Auth token for Gitlab API authentication.
     *
     * <p>
     *     By default the {@code ysf.gitlab.api.auth.token} Gradle property will be checked for its contents.
     *     If the value was not set then an empty string will be returned.
     * </p>
     *
     * @return Auth token. Will default to empty string
     */
    Provider<String> getGitlabApiAuthToken() {
        this.gitlabApiToken
    }

    /** The name of the Gitlab branch that is being built.
     *
     * If not set it will be {@code branch.not.set}
     *
     * @return Name of the Gitlab branch being built
     */
    Provider<String> getGitlabBranch() {
        branch
    }

    /** The default branch for this repository
     *
     * It is assumed that this information can be retrieved from the {@code "ci.default.branch"} Gradle property.
     * If not found, a default value of {@code "main"} will be returned.
     *
     * @return Name of the default Gitlab branch
     */
    Provider<String> getGitlabDefaultBranch() {
        defaultBranch
    }

    /** Returns the URL of the issue tracker.
     *
     * @return URL of issue tracker
     */
    Provider<String> getIssueUrl() {
        this.issueUrl
    }

    /** Returns the URL for the Git repository.
     *
     * @return Git repository URL
     */
    Provider<String> getGitlabUri() {
        this.projectUri
    }

    /** Set the URL for the Gitlab project.
     *
     * @param slug URL (accepts anything.toString)
     */
    void setGitlabUri(Object slug) {
        // Accepts any object and converts it through stringTools; this replaces the ci.project.url
        // value or its placeholder.
        this.ccso.stringTools.updateStringProperty(this.projectUri, slug)
    }

    /** Slug to use by default for all documentation websites hosted on Gitlab.
     *
     * The default will also use the property {@code ci.pages.url} using {@link #DOCS_PROPERTY} and
     * {@link #DOCS_FALLBACK_PROPERTY} at the time of the extension creation.
     * {@link #DOCS_PROPERTY} will take precedence and {@link #DOCS_FALLBACK_PROPERTY} will
     * only be used if the former is not found.
     *
     * @return Provider representing the root of the documentation URI.
     */
    Provider<String> getDocsRootUri() {
        this.docsRootUri
    }

    /** Set the URI from which all documentation will be served.
     *
     * @param slug URI representing the documentation URI.
     */
    void setDocsRootUri(Object slug) {
        this.ccso.stringTools.updateStringProperty(this.docsRootUri, slug)
    }

    /** Should assets (ie Javadoc, browsable Groovy/Java source, wikidocs, etc) be published to the Gitlab artifact store.
     *
     * @return Provider representing whether to publish or not.
     */
    Provider<Boolean> getPublishAssets() {
        this.publishAssets
    }

    /**
     * Sets whether assets should be published to Gitlab artefact store or not.
     *
     * @param value Whether to publish assets
     */
    void setPublishAssets(final boolean value) {
        // Stores a fixed value, replacing the false set in the constructor.
        this.publishAssets.set(value)
    }
}
