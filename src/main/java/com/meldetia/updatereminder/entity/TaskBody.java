/*
 * Models a task body element for XStream conversion. It holds three text fields, an element named
 * a, a list of link elements and a time element, all reached through plain getters and setters.
 */
package com.meldetia.updatereminder.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("ac:task-body")
public class TaskBody {

    /**
     * This field has no alias, so XStream uses the field name line1 as its element name; the same
     * holds for line2 and line3.
     */
    private String line1;

    @XStreamAlias("a")
    private TaskATag AInfo;

    private String line2;

    /**
     * Implicit collection: each TaskLink becomes its own ac:link element directly inside the body,
     * with no wrapping element for the list itself.
     */
    @XStreamImplicit(itemFieldName="ac:link")
    private List<TaskLink> taskLinkList;

    private String line3;

    @XStreamAlias("time")
    private TaskTime taskTime;

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getLine3() {
        return line3;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public TaskATag getAInfo() {
        return AInfo;
    }

    public void setAInfo(TaskATag AInfo) {
        this.AInfo = AInfo;
    }

    public List<TaskLink> getTaskLinkList() {
        return taskLinkList;
    }

    public void setTaskLinkList(List<TaskLink> taskLinkList) {
        this.taskLinkList = taskLinkList;
    }

    public TaskTime getTaskTime() {
        return taskTime;
    }

    public void setTaskTime(TaskTime taskTime) {
        this.taskTime = taskTime;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString methods, and a null field, including a
        // null list, prints as the text null.
        return "TaskBody{" +
                "line1='" + line1 + '\'' +
                ", AInfo=" + AInfo +
                ", line2='" + line2 + '\'' +
                ", taskLinkList=" + taskLinkList +
                ", line3='" + line3 + '\'' +
                ", taskTime=" + taskTime +
                '}';
    }
}
