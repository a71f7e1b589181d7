/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core): configures a task by
 * name, lazily, whether the task is registered before or after the call.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer

@CompileStatic
class TaskTools {

    TaskTools(TaskContainer tasks) {
        this.tasks = tasks
    }

    void whenNamed(String name, Action<Task> action) {
        tasks.named { String it -> it == name }.configureEach(action)
    }

    <T extends Task> void whenNamed(String name, Class<T> type, Action<T> action) {
        tasks.withType(type).named { String it -> it == name }.configureEach(action)
    }

    private final TaskContainer tasks
}
