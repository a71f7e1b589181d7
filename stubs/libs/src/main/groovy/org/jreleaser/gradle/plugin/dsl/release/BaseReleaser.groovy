/*
 * Stand-in for the JReleaser Gradle plugin's common releaser DSL: tag, release name, credentials,
 * branch, notes link and the switches for assets, files, artifacts, checksums, signing,
 * milestones, changelog and issues.
 */
package org.jreleaser.gradle.plugin.dsl.release

import groovy.transform.CompileStatic
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.jreleaser.model.Active

@CompileStatic
class BaseReleaser {
    final Property<Boolean> enabled
    final Property<String> username
    final Property<String> token
    final Property<String> tagName
    final Property<String> releaseName
    final Property<Boolean> overwrite
    final Property<Active> uploadAssets
    final Property<Boolean> files
    final Property<Boolean> artifacts
    final Property<Boolean> checksums
    final Property<String> branch
    final Property<Boolean> sign
    final Property<String> releaseNotesUrl
    final Milestone milestone
    final Changelog changelog
    final Issues issues

    BaseReleaser(ObjectFactory objects) {
        this.enabled = objects.property(Boolean)
        this.username = objects.property(String)
        this.token = objects.property(String)
        this.tagName = objects.property(String)
        this.releaseName = objects.property(String)
        this.overwrite = objects.property(Boolean)
        this.uploadAssets = objects.property(Active)
        this.files = objects.property(Boolean)
        this.artifacts = objects.property(Boolean)
        this.checksums = objects.property(Boolean)
        this.branch = objects.property(String)
        this.sign = objects.property(Boolean)
        this.releaseNotesUrl = objects.property(String)
        this.milestone = new Milestone(objects)
        this.changelog = new Changelog(objects)
        this.issues = new Issues(objects)
    }

    /**
     * Only the issues block takes an Action in this stub. JReleaser's releaser DSL also offers
     * milestone { } and changelog { } blocks, which are missing here, so those two are reached
     * only through their fields.
     */
    void issues(Action<? super Issues> action) {
        action.execute(issues)
    }

    /** Whether the release closes its milestone. */
    static class Milestone {
        final Property<Boolean> close

        Milestone(ObjectFactory objects) {
            this.close = objects.property(Boolean)
        }
    }

    /** Whether a changelog is generated. */
    static class Changelog {
        final Property<Boolean> enabled

        Changelog(ObjectFactory objects) {
            this.enabled = objects.property(Boolean)
        }
    }

    /** Whether the issues of the release are tracked. */
    static class Issues {
        final Property<Boolean> enabled

        Issues(ObjectFactory objects) {
            this.enabled = objects.property(Boolean)
        }
    }
}
