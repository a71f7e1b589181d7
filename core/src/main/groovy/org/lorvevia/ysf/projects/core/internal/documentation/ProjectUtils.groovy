/*
 * Reads classpath resources through this class's loader, either copying bytes to a file or
 * returning text or Properties. All three entry points share one helper, which throws
 * ResourceException for a missing path.
 */
package org.lorvevia.ysf.projects.core.internal.documentation

import groovy.transform.CompileStatic

@CompileStatic
class ProjectUtils {
    public static final String RESOURCES_PREFIX = 'ysf'

    static void copyResourceToFile(final String resourcePath, final File destFile) {
        doWithResource(resourcePath) { InputStream strm ->
            destFile.withOutputStream { output ->
                output << strm
            }
        }
    }

    static String loadTextFromResource(final String resourcePath) {
        // Groovy's InputStream text uses the platform default charset.
        doWithResource(resourcePath) { InputStream strm -> strm.text } as String
    }

    static Properties loadPropertiesFromResource(final String resourcePath) {
        doWithResource(resourcePath) { InputStream strm ->
            Properties props = new Properties()
            // Properties.load with a stream decodes as ISO 8859-1.
            props.load(strm)
            props
        } as Properties
    }

    // Opens the classpath resource, passes the stream to the runner and closes it afterwards.
    private static doWithResource(String resourcePath, Closure runner) {
        final strm = ProjectUtils.classLoader.getResourceAsStream(resourcePath)
        if (!strm) {
            throw new ResourceException("${resourcePath} does not exist")
        }
        // withCloseable returns the closure's result, which the callers cast to their declared
        // types.
        strm.withCloseable(runner)
    }
}
