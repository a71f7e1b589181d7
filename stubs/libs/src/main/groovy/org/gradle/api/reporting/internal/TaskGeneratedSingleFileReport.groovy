/*
 * Stand-in for Gradle's internal single-file report of a task, which Gradle releases before 8.3
 * hold and gradle-api 8.11.1 does not: JvmCorePlugin adds one to each CodeNarc task below 8.3.
 */
package org.gradle.api.reporting.internal

import groovy.transform.CompileStatic
import org.gradle.api.Describable
import org.gradle.api.Task

@CompileStatic
abstract class TaskGeneratedSingleFileReport extends DefaultSingleFileReport {
    TaskGeneratedSingleFileReport(String name, Task task) {
        super(name, { task.toString() } as Describable)
    }
}
