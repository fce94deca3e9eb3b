package com.meldetia.updatereminder.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * XStream maps this class to the ac:task-list element; its ac:task items stand in it directly,
 * with no wrapping element.
 */
@XStreamAlias("ac:task-list")
public class TaskList {

    @XStreamImplicit(itemFieldName = "ac:task")
    private List<TaskInfo> taskList;

    public List<TaskInfo> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<TaskInfo> taskList) {
        this.taskList = taskList;
    }
}
