package com.meldetia.updatereminder.createtask;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.meldetia.updatereminder.converter.TaskBodyConverter;
import com.meldetia.updatereminder.entity.TaskATag;
import com.meldetia.updatereminder.entity.TaskBody;
import com.meldetia.updatereminder.entity.TaskInfo;
import com.meldetia.updatereminder.entity.TaskLink;
import com.meldetia.updatereminder.entity.TaskList;
import com.meldetia.updatereminder.entity.TaskTime;
import com.meldetia.updatereminder.entity.TaskUser;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/*
    @description: Check all page's information for the newest, and Create Tasks
 */
@Component
public class CreateTask {
    @Value("${HT.username}")
    private String username;
    @Value("${HT.password}")
    private String password;

    @Value("${HT.general_url}")
    private String generalUrl;
    @Value("${HT.load_pageId_url}")
    private String loadPageIdUrl;
    @Value("${HT.find_fields_url}")
    private String findFieldsUrl;
    @Value("${HT.find_pageBody_url}")
    private String findPageBodyUrl;
    @Value("${HT.find_userBygroup_url}")
    private String findUserByGroupUrl;

    /**
     * create tasks
     */
    public String createEachTask() {
        //1. Get all pages id
        List<Map<String, Map>> pageInfoList = loadPublishedPageId();
        //2. Get the due date (review.date) and filter(less than 3 months)
        pageInfoList = filterReviewDate(pageInfoList);
        //3. Find the associated users with Policies
        pageInfoList = findUsersForPageId(pageInfoList);
        //4. Create tasks
        return constructTaskXml(pageInfoList);
    }

    /**
     * get url return
     */
    public String getUrlReturnInfo(String url) {
        // Every request uses basic auth with the configured credentials; the body is returned
        // without checking the status code.
        HttpResponse response = HttpRequest.get(url)
                .header("Content-Type", "application/json;charset=utf-8")
                .basicAuth(username, password).execute();
        return response.body();
    }


    /**
     * Get All Published pages
     *
     * @return List<Map < String, Map>> title, pageId(String), page link
     */
    public List<Map<String, Map>> loadPublishedPageId() {
        // get all published pages info
        String pagesInfoStr = getUrlReturnInfo(loadPageIdUrl);
        // construct pageInfoList
        return JSONUtil.parseObj(pagesInfoStr).getJSONArray("results").stream()
                .map(x -> {
                    JSONObject eachPageInfo = (JSONObject) x;

                    HashMap<String, String> taskInfo = new HashMap<>();
                    taskInfo.put("title", eachPageInfo.getStr("title"));
                    taskInfo.put("link", eachPageInfo.getJSONObject("_links").getStr("webui"));
                    // build pageId: {}
                    return MapUtil.builder(new HashMap<String, Map>()).put(eachPageInfo.getStr("id"), taskInfo).build();
                }).collect(Collectors.toList());
    }

    /**
     * Get Due Date (review.date within the next 3 months)
     *
     * @param pageInfoList List<Map<String, Map>> title, pageId(String), page link
     * @return List<Map < String, Map>> title, pageId(String), page link, dateTime
     */
    public List<Map<String, Map>> filterReviewDate(List<Map<String, Map>> pageInfoList) {
        return pageInfoList.stream()
                .map(x -> {
                    String pageId = x.keySet().iterator().next();
                    String pageFieldsInfo = getUrlReturnInfo(findFieldsUrl + pageId);
                    // take the review.date field wherever it stands in the fields array
                    JSONObject fieldJson = JSONUtil.parseArray(pageFieldsInfo).stream().map(JSONObject.class::cast)
                            .filter(field -> "review.date".equals(field.getStr("fieldName"))).findFirst().orElse(new JSONObject());
                    if ("review.date".equals(fieldJson.getStr("fieldName"))) {
                        try {
                            String dateTimeStr = fieldJson.getStr("fieldValue");
                            DateTime reviewDate = DateUtil.parse(dateTimeStr, "yyyy-MM-dd");
                            Calendar calendar = Calendar.getInstance();
                            // The window is three calendar months from now, e.g. run on 15 Jan
                            // gives a cut-off of 15 Apr. Dates already past also pass.
                            calendar.add(Calendar.MONTH, 3);
                            if (reviewDate.isBeforeOrEquals(calendar.getTime())) {
                                // if review date less than 3 months, record the datetime and return info
                                x.get(pageId).put("dateTime", dateTimeStr);
                                return x;
                            }
                        } catch (Exception e) {
                            // A date that fails to parse is logged and the page is dropped, not
                            // rethrown.
                            e.printStackTrace();
                        }
                    }
                    // Pages without a review.date field, or whose review date is beyond the
                    // window, are filtered out below.
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Find the group names in the page body, and collect the userKeys of those groups (findUserByGroupUrl)
     *
     * @param pageInfoList List<Map<String, Map>> title, pageId(String), page link
     * @return List<Map < String, Map>> title, pageId(String), page link
     */
    public List<Map<String, Map>> findUsersForPageId(List<Map<String, Map>> pageInfoList) {
        return pageInfoList.stream()
                .map(x -> {
                            String pageId = x.keySet().iterator().next();
                            // according pageId to find Body field, body -> view -> value contain all users
                            String pageBodyInfo = getUrlReturnInfo(findPageBodyUrl.replace("{pageId}", pageId));

                            // replace &nbsp; -> " " before parsing the body
                            String bodyViewStr = JSONUtil.parseObj(pageBodyInfo).getJSONObject("body").getJSONObject("view").getStr("value").replace("&nbsp;", " ");
                            Document document = Jsoup.parse(bodyViewStr);
                            // Matches the full class attribute string exactly; the same classes in
                            // another order or with extras will not match.
                            Elements elements = document.getElementsByAttributeValue("class", "watch-param429468380 conf-macro output-block");
                            if (elements.size() == 0) {
                                return null;
                            }
                            // Takes the first child node's text as a comma-separated group list;
                            // each name is trimmed before it is sent in the URL.
                            String groupNamesStr = String.valueOf(elements.get(0).childNode(0));
                            // concat all users for this pageId
                            ArrayList<String> allUsersKey = new ArrayList<>();
                            Arrays.stream(groupNamesStr.split(","))
                                    .forEach(groupName -> {
                                        // find all users by groupName
                                        String usersInfo = getUrlReturnInfo(findUserByGroupUrl.replace("{groupName}", groupName.trim()));
                                        JSONArray usersArray = JSONUtil.parseObj(usersInfo).getJSONArray("results");
                                        List<String> usersList = usersArray.stream()
                                                .filter(Objects::nonNull)
                                                .map(user -> {
                                                    JSONObject userJson = (JSONObject) user;
                                                    return userJson.getStr("userKey");
                                                }).collect(Collectors.toList());
                                        allUsersKey.addAll(usersList);
                                    });
                            // record users to list<Map>
                            if (allUsersKey.size() > 0) {
                                // Deduplicates users who belong to several groups; order of first
                                // appearance is kept.
                                x.get(pageId).put("usersKey", allUsersKey.stream().distinct().collect(Collectors.toList()));
                                return x;
                            }
                            // Pages that resolve to no users get no task.
                            return null;
                        }
                )
                .filter(Objects::nonNull).collect(Collectors.toList());
    }


    /**
     * Construct Task Information according requirements
     *
     * @param pageInfoList List<Map<String, Map>> title, pageId(String), page link
     * @return Task list xml, or null if there are no tasks
     */
    public String constructTaskXml(List<Map<String, Map>> pageInfoList) {
        // The task ids start at 0 and increase by one per task in list order.
        AtomicInteger taskId = new AtomicInteger(0);
        List<TaskInfo> taskInfos = pageInfoList.stream().map(x -> {
            // Each map has one entry, so the loop returns on its first pass; the null is reached
            // only for an empty map.
            for (Iterator<Map.Entry<String, Map>> pageInfoIter = x.entrySet().iterator(); pageInfoIter.hasNext(); ) {
                Map.Entry<String, Map> eachPageInfo = pageInfoIter.next();
                String pageId = eachPageInfo.getKey();
                HashMap<String, Object> eachPageInfoMap = (HashMap<String, Object>) eachPageInfo.getValue();
                String title = (String) eachPageInfoMap.get("title");
                String href = (String) eachPageInfoMap.get("link");
                String dateTime = (String) eachPageInfoMap.get("dateTime");
                // usersKey is always set for entries that passed findUsersForPageId, so this is
                // non-null when the pipeline order in createEachTask is kept.
                ArrayList<String> userList = (ArrayList<String>) eachPageInfoMap.get("usersKey");

                // construct each taskInfo
                TaskInfo taskInfo = new TaskInfo();
                taskInfo.setTaskId(String.valueOf(taskId.get()));
                taskInfo.setTaskStatus("incomplete");
                TaskBody taskBody = new TaskBody();
                // These literals include their own leading and trailing spaces, which sit between
                // the link, user mentions and due date in the rendered text.
                taskBody.setLine1("Policy Page ");
                taskBody.setLine2(" needs to be reviewed ");
                taskBody.setLine3(" Due date:");
                TaskATag taskATag = new TaskATag();
                taskATag.setHref(generalUrl + href);
                taskATag.setRel("nofollow");
                taskATag.setStyle("text-decoration: none;text-align: left;");
                taskATag.setValue(title);
                taskBody.setAInfo(taskATag);

                List<TaskLink> taskLinks = userList.stream().map(y -> {
                    TaskLink taskLink = new TaskLink();
                    TaskUser taskUser = new TaskUser();
                    taskUser.setUserKey(y);
                    taskLink.setUser(taskUser);
                    return taskLink;
                }).collect(Collectors.toList());
                taskBody.setTaskLinkList(taskLinks);
                TaskTime taskTime = new TaskTime();
                taskTime.setDatetime(dateTime);
                taskBody.setTaskTime(taskTime);
                taskInfo.setTaskBody(taskBody);
                taskId.incrementAndGet();
                return taskInfo;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // get taskInfo object and construct the task list
        String taskListXml = null;
        // With no tasks the method returns null, not an empty task list.
        if (taskInfos.size() > 0) {
            TaskList taskList = new TaskList();
            taskList.setTaskList(taskInfos);

            // convert object to xml
            XStream xstream = new XStream();
            // Custom converter so TaskBody is written as mixed text and child nodes instead of
            // default field elements.
            xstream.registerConverter(new TaskBodyConverter());
            xstream.addPermission(AnyTypePermission.ANY);
            xstream.ignoreUnknownElements();
            xstream.processAnnotations(new Class[]{
                    TaskList.class, TaskInfo.class, TaskBody.class, TaskATag.class, TaskLink.class, TaskUser.class, TaskTime.class});
            taskListXml = xstream.toXML(taskList);
        }

        return taskListXml;
    }

}
