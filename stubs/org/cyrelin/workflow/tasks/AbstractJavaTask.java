/*
 * Stand-in for the workflow framework that configures and runs the tasks. Only what the tasks
 * use is here: the task's logger and the execute method the framework calls.
 */
package org.cyrelin.workflow.tasks;

import htsjdk.samtools.util.Log;

import org.cyrelin.workflow.execution.TaskMonitor;

public abstract class AbstractJavaTask
{
    protected final Log logger = Log.getInstance(getClass());

    public abstract void execute(TaskMonitor taskMonitor) throws Throwable;
}
