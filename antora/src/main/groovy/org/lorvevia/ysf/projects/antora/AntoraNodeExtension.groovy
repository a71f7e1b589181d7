/*
 * Provides a Node.js extension for Antora builds, attachable to a project or a task, whose exec
 * specifications are created for its configured executable.
 */
package org.lorvevia.ysf.projects.antora

import org.gradle.api.Project
import org.gradle.api.Task
import org.lorvevia.gradle.nodejs.BaseNodeJSExtension
import org.lorvevia.gradle.nodejs.NodeJSExecSpec
import org.lorvevia.grolifant5.api.core.runnable.ProvisionedExecMethods

class AntoraNodeExtension extends BaseNodeJSExtension<AntoraNodeExtension> implements ProvisionedExecMethods<NodeJSExecSpec> {

    public static final String ANTORA_NODE_NAME = 'antoraNodejs'

    AntoraNodeExtension(Project project) {
        super(project)
    }

    AntoraNodeExtension(Task task) {
        super(task, ANTORA_NODE_NAME)
    }

    @Override
    NodeJSExecSpec createExecSpec() {
        // Spec creation goes through the configuration-cache-aware provider tools and hands over
        // this extension's executable.
        configCacheSafeOperations.providerTools().newInstance(NodeJSExecSpec,executable)
    }
}
