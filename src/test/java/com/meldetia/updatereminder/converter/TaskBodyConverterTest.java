package com.meldetia.updatereminder.converter;

import com.meldetia.updatereminder.createtask.CreateTask;
import com.meldetia.updatereminder.entity.TaskATag;
import com.meldetia.updatereminder.entity.TaskBody;
import com.meldetia.updatereminder.entity.TaskInfo;
import com.meldetia.updatereminder.entity.TaskLink;
import com.meldetia.updatereminder.entity.TaskList;
import com.meldetia.updatereminder.entity.TaskTime;
import com.meldetia.updatereminder.entity.TaskUser;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TaskBodyConverterTest {

    @Test
    void taskListWrittenByCreateTaskReadsBackWithOneAndWithTwoUsers() {
        List<Map<String, Map>> pages = List.of(page("1", List.of("u1")), page("2", List.of("u1", "u2")));
        String xml = new CreateTask().constructTaskXml(pages);

        XStream xstream = new XStream();
        xstream.registerConverter(new TaskBodyConverter());
        xstream.addPermission(AnyTypePermission.ANY);
        xstream.ignoreUnknownElements();
        xstream.processAnnotations(new Class[]{
                TaskList.class, TaskInfo.class, TaskBody.class, TaskATag.class, TaskLink.class, TaskUser.class, TaskTime.class});
        List<String> bodies = ((TaskList) xstream.fromXML(xml)).getTaskList().stream().map(task -> {
            TaskBody body = task.getTaskBody();
            return body.getLine1() + "|" + body.getAInfo().getValue() + "|" + body.getAInfo().getHref() + "|"
                    + body.getLine2() + "|"
                    + body.getTaskLinkList().stream().map(link -> link.getUser().getUserKey()).collect(Collectors.toList())
                    + "|" + body.getLine3() + "|" + body.getTaskTime().getDatetime();
        }).collect(Collectors.toList());

        assertEquals(List.of(
                "Policy Page |Page 1|null/page/1| needs to be reviewed |[u1]| Due date:|2026-01-01",
                "Policy Page |Page 2|null/page/2| needs to be reviewed |[u1, u2]| Due date:|2026-01-02"), bodies);
    }

    /** One page as CreateTask's pipeline hands it to constructTaskXml. */
    private static Map<String, Map> page(String id, List<String> userKeys) {
        Map<String, Object> info = new HashMap<>();
        info.put("title", "Page " + id);
        info.put("link", "/page/" + id);
        info.put("dateTime", "2026-01-0" + id);
        info.put("usersKey", new ArrayList<>(userKeys));
        Map<String, Map> page = new HashMap<>();
        page.put(id, info);
        return page;
    }
}
