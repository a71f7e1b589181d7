/*
 * Stand-in for the JReleaser Gradle plugin's Mastodon announcer DSL: when to announce, the
 * server, the access token and the status text.
 */
package org.jreleaser.gradle.plugin.dsl.announce

import groovy.transform.CompileStatic
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.jreleaser.model.Active

@CompileStatic
class MastodonAnnouncer {
    final Property<Active> active
    final Property<String> host
    final Property<String> accessToken
    final Property<String> status

    MastodonAnnouncer(ObjectFactory objects) {
        this.active = objects.property(Active)
        this.host = objects.property(String)
        this.accessToken = objects.property(String)
        this.status = objects.property(String)
    }
}
