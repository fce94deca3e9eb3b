package com.meldetia.updatereminder.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * XStream maps this class to an ac:link element holding one ri:user.
 */
@XStreamAlias("ac:link")
public class TaskLink {

    @XStreamAlias("ri:user")
    private TaskUser user;

    public TaskUser getUser() {
        return user;
    }

    public void setUser(TaskUser user) {
        this.user = user;
    }
}
