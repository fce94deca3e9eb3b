package com.meldetia.updatereminder.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * XStream maps this class to the a element of a task body: the link to the page to review.
 */
@XStreamAlias("a")
public class TaskATag {

    @XStreamAsAttribute
    private String href;

    @XStreamAsAttribute
    private String rel;

    @XStreamAsAttribute
    private String style;

    private String value;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
