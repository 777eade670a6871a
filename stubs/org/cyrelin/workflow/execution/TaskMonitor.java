/*
 * Stand-in for the workflow framework that configures and runs the tasks. The tasks take a
 * monitor in execute but never call it.
 */
package org.cyrelin.workflow.execution;

public interface TaskMonitor
{
}
