/*
 * Fills in a Gradle project's JReleaser settings from values already held by the project's core,
 * GitLab and project-details extensions. The public entry point looks up those extensions and a
 * grolifant operations helper. It derives a changelog path from the project version. It then
 * passes these to three private helpers, which set the project metadata, the Mastodon announcer
 * and the GitLab releaser. Every value is set through a provider, so nothing is read until
 * JReleaser queries it.
 */
package org.lorvevia.ysf.projects.core.internal.jreleaser

import java.util.Locale

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.jreleaser.gradle.plugin.JReleaserExtension
import org.jreleaser.gradle.plugin.dsl.announce.MastodonAnnouncer
import org.jreleaser.gradle.plugin.dsl.project.Project as JReleaserProject
import org.jreleaser.gradle.plugin.dsl.release.BaseReleaser
import org.jreleaser.gradle.plugin.dsl.release.GitlabReleaser
import org.jreleaser.model.Active
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import org.lorvevia.ysf.projects.core.extensions.GitlabCoreExtension
import org.lorvevia.ysf.projects.core.extensions.ProjectDetailsExtension

/** This will configure JReleaser for cases where various project elements can be reused.
 */
@SuppressWarnings('AbcMetric')
class JReleaserUtils {
    /** Configures the JReleaserExtension.
     */
    static void configure(Project project) {
        JReleaserExtension jreleaser = project.extensions.getByType(JReleaserExtension)
        CoreExtension ysfProject = CoreExtension.findExtension(project)
        GitlabCoreExtension gitlab = CoreExtension.findCoreExtension(project, GitlabCoreExtension)
        ProjectDetailsExtension overview = CoreExtension.findCoreExtension(project, ProjectDetailsExtension)
        final ConfigurationPhaseOperations grolifant = ConfigurationPhaseOperations.from(project)
        final String projectName = project.name
        // The path is relative and lazy; for project "core" at version 1.2 it becomes
        // "core/1.2/changelog.html", and configureRelease later prefixes it with the docs root.
        final Provider<String> changelogPath = grolifant.projectTools().versionProvider.map { "${projectName}/${it}/changelog.html" as String }

        configureProject(jreleaser, ysfProject, gitlab)
        configureMastodon(jreleaser.announce.mastodon, ysfProject, grolifant, overview)
        configureRelease(jreleaser.release.gitlab, ysfProject, grolifant, gitlab, changelogPath)
    }

    private static void configureRelease(
        GitlabReleaser releaser,
        CoreExtension ysfProject,
        ConfigurationPhaseOperations grolifant,
        GitlabCoreExtension gitlab,
        Provider<String> changelogPath
    ) {
        releaser.tap {
            // Snapshot builds never create a GitLab release; the Mastodon announcer uses the same
            // snapshot test.
            enabled.set(ysfProject.snapshot().map { !it })

            username.set(gitlab.gitlabApiAuthUser)
            token.set(gitlab.gitlabApiAuthToken)
            // Dots become underscores and the result is upper-cased with a fixed locale, so the
            // tag does not vary with the JVM default locale; version "1.2.0-rc.1" yields
            // "RELEASE_1_2_0-RC_1".
            tagName.set(
                grolifant.versionProvider.map { 'RELEASE_' + it.replaceAll('\\.', '_').toUpperCase(Locale.US) }
            )
            releaseName.set(grolifant.versionProvider.map { "Release ${it}".toString() })
            // Only the tag, name and notes link are published: an existing release is left
            // untouched, and files, artifacts, checksums, milestones, changelog generation and
            // signing are all switched off.
            overwrite.set(false)
            // Assets are uploaded for releases only when publishAssets is true; otherwise upload
            // is turned off entirely.
            uploadAssets.set(gitlab.publishAssets.map { it ? Active.RELEASE : Active.NEVER })
            projectIdentifier.set(gitlab.projectIdentifier)
            files.set(false)
            artifacts.set(false)
            checksums.set(false)
            milestone.close.set(false)
            changelog.enabled.set(false)
            branch.set(gitlab.gitlabBranch)
            sign.set(false)
            issues(new Action<BaseReleaser.Issues>() {
                @Override
                void execute(BaseReleaser.Issues issues) {
                    issues.enabled.set(false)
                }
            })
            // zip yields a value only when both the docs root and the version are present, giving
            // "<docsRoot>/core/1.2/changelog.html" in the example above.
            releaseNotesUrl.set(gitlab.docsRootUri.zip(changelogPath) { uri, path -> "${uri}/${path}".toString() })
        }
    }

    private static void configureMastodon(
        MastodonAnnouncer mastodon,
        CoreExtension ysfProject,
        ConfigurationPhaseOperations grolifant,
        ProjectDetailsExtension overview
    ) {
        mastodon.tap {
            // The announcement is sent only for non-snapshot builds.
            active.set(
                ysfProject.snapshot().map { it ? Active.NEVER : Active.RELEASE }
            )
            // Both the server and the token can be overridden through project properties; the
            // server has a built-in default.
            host.set(grolifant.resolveProperty('ysf.mastodon.announce.server', 'https://fosstodon.org'))
            accessToken.set(grolifant.resolveProperty('ysf.mastodon.access.token', ''))
            status.set(overview.releaseAnnouncementTemplate)
        }
    }

    private static void configureProject(
        JReleaserExtension jreleaser,
        CoreExtension ysfProject,
        GitlabCoreExtension gitlab
    ) {
        jreleaser.project(
            new Action<JReleaserProject>() {
                @Override
                void execute(JReleaserProject project) {
                    project.tap {
                        license.set(ysfProject.licenseType)
                        copyright.set(ysfProject.projectYearRange)
                        links.documentation.set(gitlab.docsRootUri)
                        links.bugTracker.set(gitlab.issueUrl)
                        links.homepage.set(gitlab.docsRootUri)
                        // Authors are contributors followed by maintainers, reduced to names;
                        // duplicates are not removed, so a person in both lists appears twice.
                        authors.set(
                            ysfProject.contributors.zip(ysfProject.maintainers) { lhs, rhs -> (lhs + rhs)*.name }
                        )
                        maintainers.set(
                            ysfProject.maintainers.map { it*.name }
                        )
                    }
                }
            }
        )
    }
}
