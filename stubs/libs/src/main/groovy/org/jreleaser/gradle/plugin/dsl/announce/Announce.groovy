/*
 * Stand-in for the JReleaser Gradle plugin's announce DSL: holds the Mastodon announcer.
 */
package org.jreleaser.gradle.plugin.dsl.announce

import groovy.transform.CompileStatic
import org.gradle.api.model.ObjectFactory

@CompileStatic
class Announce {
    final MastodonAnnouncer mastodon

    Announce(ObjectFactory objects) {
        this.mastodon = new MastodonAnnouncer(objects)
    }
}
