/*
 * At application start, rewrites a remote page with the task list XML built by CreateTask. It
 * reads the page's current version with an authenticated GET. It then escapes the XML into a JSON
 * storage body and sends that body with a PUT that carries the next version number. Both requests
 * go to the configured upload URL, and the GET must come first because the new version depends on
 * it.
 */
package com.meldetia.updatereminder.uploadtask;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.meldetia.updatereminder.createtask.CreateTask;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class UploadTask implements ApplicationRunner {

    /**
     * User name for basic authentication
     */
    @Value("${HT.username}")
    private String username;

    /**
     * Password for basic authentication
     */
    @Value("${HT.password}")
    private String password;

    /**
     * Get task list url
     */
    @Value("${HT.get_task_url}")
    private String getTaskUrl;

    /**
     * Upload task url
     */
    @Value("${HT.upload_task_url}")
    private String uploadTaskUrl;

    @Resource
    private CreateTask createTask;

    private static final Logger log = LoggerFactory.getLogger(UploadTask.class);

    /**
     * When CreateTask yields null, no request is sent and only the start and end lines are logged.
     */
    public void uploadTask() {

        log.info("Upload Task Start");

        String taskInfoXml = this.createTask.createEachTask();

        // Escaping order matters: backslashes are doubled before quotes are escaped, otherwise the
        // backslash added before each quote would itself be doubled. For example, a"b becomes
        // a\"b. Line breaks are removed rather than escaped.
        if (taskInfoXml != null) {

            // Make the XML safe to embed in a JSON string value
            taskInfoXml = taskInfoXml.replaceAll("\r|\n" , "")
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"");

            // The expand=version query asks the server to include the version object, which is
            // parsed just below.
            HttpResponse response = HttpRequest.get(this.uploadTaskUrl + "?expand=version")
                    .header("Content-Type", "application/json;charset=utf-8")
                    .basicAuth(username, password)
                    .execute();

            String jsonStr = response.body();

            // Expects the response to hold a version object with an integer number. That number
            // plus one becomes the new version, so a page read at version 7 is written as version
            // 8.
            int version = JSONUtil.parseObj(jsonStr).getJSONObject("version").getInt("number");

            // The {tasklist} and {version} placeholders are filled in below; the escaped XML lands
            // inside the storage value string, after the fixed heading paragraph.
            String body = "{\"body\": {\n" +
                    "        \"storage\": {\n" +
                    "          \"value\": \"<p>Below policy pages requires to be reviewed:</p>{tasklist}\",\n"+
                    "          \"representation\": \"storage\",\n" +
                    "          \"_expandable\": {\n" +
                    "            \"content\": \"/rest/api/content/3047821\"\n" +
                    "          }\n" +
                    "        },\n" +
                    "        \"_expandable\": {\n" +
                    "          \"editor\": \"\",\n" +
                    "          \"view\": \"\",\n" +
                    "          \"export_view\": \"\",\n" +
                    "          \"styled_view\": \"\",\n" +
                    "          \"anonymous_export_view\": \"\"\n" +
                    "        }\n" +
                    "      },\n" +
                    "    \"version\":{\n" +
                    "    \t\"number\": {version}\n" +
                    "\t},\n"+
                    "    \"type\": \"page\",\n" +
                    "    \"title\": \"Review Date Reminder\"\n" +
                    "}";

            // {version} is replaced first, so "{version}" text inside the task XML stays as it is.
            body = body.replace("{version}", String.valueOf(version+1))
                    .replace("{tasklist}", taskInfoXml);

            log.info(body);

            // The PUT reuses the same URL without the expand query and sends the filled template
            // as the body; the server's reply is only logged.
            response = HttpRequest.put(this.uploadTaskUrl)
                            .header("Content-Type", "application/json;charset=utf-8")
                            .basicAuth(username, password)
                            .body(body)
                            .execute();

            log.info(response.body());
        }

        log.info("Upload Task End");
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Spring Boot calls this once the context has started, so the upload runs during startup,
        // and any exception from the requests propagates out to Spring Boot.
        this.uploadTask();
    }
}
