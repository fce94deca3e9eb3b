package com.meldetia.updatereminder.converter;

import com.meldetia.updatereminder.entity.TaskATag;
import com.meldetia.updatereminder.entity.TaskBody;
import com.meldetia.updatereminder.entity.TaskLink;
import com.meldetia.updatereminder.entity.TaskTime;
import com.meldetia.updatereminder.entity.TaskUser;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;

/*
   @description: custom the converter for TaskBody
 */
public class TaskBodyConverter implements Converter {
    /**
     * check whether the type can be handled by this converter
     *
     * @param aClass type to check
     * @return true only for TaskBody.class
     */
    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass) {
        return aClass.equals(TaskBody.class);
    }

    /**
     * convert object (TaskBody) to xml
     *
     * @param value   TaskBody object
     * @param writer  xml writer
     * @param context marshalling context
     */
    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer,
                        MarshallingContext context) {
        // Output order mirrors unmarshal: line1, a tag, line2, one ac:link per user, line3, then
        // time; the reader relies on this order to tell line2 from line3.
        TaskBody taskBody = (TaskBody) value;
        writer.setValue(taskBody.getLine1());
        writer.startNode("a");
        // AInfo must be set before marshalling or this dereference throws.
        writer.addAttribute("href", taskBody.getAInfo().getHref());
        writer.addAttribute("rel", taskBody.getAInfo().getRel());
        writer.addAttribute("style", taskBody.getAInfo().getStyle());
        writer.setValue(taskBody.getAInfo().getValue());
        writer.endNode();
        writer.setValue(taskBody.getLine2());
        // An empty link list writes no ac:link nodes, and line2 is followed directly by line3.
        taskBody.getTaskLinkList().stream().forEach(x -> {
            writer.startNode("ac:link");
            writer.startNode("ri:user");
            writer.addAttribute("ri:userkey", x.getUser().getUserKey());
            writer.endNode();
            writer.endNode();
        });
        writer.setValue(taskBody.getLine3());
        writer.startNode("time");
        writer.addAttribute("datetime", taskBody.getTaskTime().getDatetime());
        writer.endNode();
    }

    /**
     * get li-ri:user info
     */
    void collectUserLinks(HierarchicalStreamReader reader, TaskBody taskBody) {
        // Walks every descendant, and any ri:user element found at any depth becomes a TaskLink,
        // added in document order to the list that unmarshal set on taskBody.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if ("ri:user".equals(reader.getNodeName())) {
                TaskLink taskLink = new TaskLink();
                TaskUser taskUser = new TaskUser();
                taskUser.setUserKey(reader.getAttribute("ri:userkey"));
                taskLink.setUser(taskUser);
                taskBody.getTaskLinkList().add(taskLink);
            }
            collectUserLinks(reader, taskBody);
            reader.moveUp();
        }
    }

    /**
     * convert xml to object
     *
     * @param reader  TaskBody(xml)
     * @param context unmarshalling context
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // initial taskBody
        TaskBody taskBody = new TaskBody();
        taskBody.setTaskLinkList(new ArrayList<>());
        // get line1
        taskBody.setLine1(reader.getValue());

        // Counts top-level children; the text read after leaving child 1 is line2, and the text
        // after the last ac:link is line3.
        int childIndex = 1;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // get a info (href, rel, style, value)
            if ("a".equals(reader.getNodeName())) {
                TaskATag taskATag = new TaskATag();
                taskATag.setHref(reader.getAttribute("href"));
                taskATag.setRel(reader.getAttribute("rel"));
                taskATag.setStyle(reader.getAttribute("style"));
                taskATag.setValue(reader.getValue());
                taskBody.setAInfo(taskATag);
            }
            // get time
            if ("time".equals(reader.getNodeName())) {
                TaskTime taskTime = new TaskTime();
                taskTime.setDatetime(reader.getAttribute("datetime"));
                taskBody.setTaskTime(taskTime);
            }

            // get ri:user to set ArrayList<TaskLink> taskLinkList
            collectUserLinks(reader, taskBody);
            String nodeName = reader.getNodeName();
            reader.moveUp();

            // get line2
            if (childIndex == 1) {
                taskBody.setLine2(reader.getValue());
            }
            // get line3
            if ("ac:link".equals(nodeName)) {
                taskBody.setLine3(reader.getValue());
            }
            childIndex++;
        }

        return taskBody;
    }
}
