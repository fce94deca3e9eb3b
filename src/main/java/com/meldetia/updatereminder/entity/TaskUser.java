package com.meldetia.updatereminder.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * XStream maps this class to an ri:user element; the user key is its ri:userkey attribute.
 */
@XStreamAlias("ri:user")
public class TaskUser {

    @XStreamAlias("ri:userkey")
    @XStreamAsAttribute
    private String userKey;

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
