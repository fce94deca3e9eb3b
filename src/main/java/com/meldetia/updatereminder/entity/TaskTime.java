package com.meldetia.updatereminder.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * XStream maps this class to a time element; the due date is its datetime attribute.
 */
@XStreamAlias("time")
public class TaskTime {

    @XStreamAsAttribute
    private String datetime;

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
}
