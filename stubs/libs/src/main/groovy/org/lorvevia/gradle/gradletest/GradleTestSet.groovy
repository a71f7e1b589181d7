/*
 * Stand-in for the gradletest library's test set: holds the Gradle versions to test against, the
 * JDK to run on and the Gradle API and JDK versions used for the per-version manifest.
 */
package org.lorvevia.gradle.gradletest

import groovy.transform.CompileStatic
import org.gradle.api.Action
import org.gradle.api.Named

@CompileStatic
class GradleTestSet implements Named {
    final String name
    final Set<String> versions = new LinkedHashSet<String>()
    final Jdk jdk = new Jdk()
    final Manifest manifest = new Manifest()

    GradleTestSet(String name) {
        this.name = name
    }

    void versions(String... vers) {
        versions.addAll(vers)
    }

    void useCustomManifestPerVersion(Action<Manifest> configurator) {
        configurator.execute(manifest)
    }

    /** The JDK the test set runs on. */
    static class Jdk {
        Integer version

        void useJdk(int ver) {
            version = ver
        }
    }

    /** The Gradle API and JDK versions written to the per-version manifest. */
    static class Manifest {
        String gradleApiVersion
        Integer jdkVersion

        void useGradleApiVersion(String ver) {
            gradleApiVersion = ver
        }

        void useJdkVersion(int ver) {
            jdkVersion = ver
        }
    }
}
