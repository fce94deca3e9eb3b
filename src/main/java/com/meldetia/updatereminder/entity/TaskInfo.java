/*
 * Maps a task element for XStream, with id and status strings and a nested TaskBody stored under
 * the ac:task-id, ac:task-status and ac:task-body element names.
 */
package com.meldetia.updatereminder.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

@XStreamAlias("ac:task")
public class TaskInfo implements Serializable {

    @XStreamAlias("ac:task-id")
    private String taskId;

    @XStreamAlias("ac:task-status")
    private String taskStatus;

    @XStreamAlias("ac:task-body")
    private TaskBody taskBody;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public TaskBody getTaskBody() {
        return taskBody;
    }

    public void setTaskBody(TaskBody taskBody) {
        this.taskBody = taskBody;
    }

    @Override
    public String toString() {
        // Quotes taskBody like the string fields, so the whole nested TaskBody text appears
        // between quotes; the label reads Task rather than TaskInfo.
        return "Task{" +
                "taskId='" + taskId + '\'' +
                ", taskStatus='" + taskStatus + '\'' +
                ", taskBody='" + taskBody + '\'' +
                '}';
    }
}
