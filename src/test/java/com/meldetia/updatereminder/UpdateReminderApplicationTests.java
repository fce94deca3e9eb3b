package com.meldetia.updatereminder;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.meldetia.updatereminder.createtask.CreateTask;
import com.meldetia.updatereminder.uploadtask.UploadTask;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs the program against the Confluence stand-in (stubs/) started on a free port with the sample
 * data, two review dates moved to either side of the three-month window from today.
 */
@SpringBootTest
class UpdateReminderApplicationTests {

    private static final LocalDate LAST_DAY_DUE = LocalDate.now().plusMonths(3);

    private static int port;

    private static Process confluence;

    @Autowired
    private CreateTask createTask;

    @Autowired
    private UploadTask uploadTask;

    @Value("${HT.get_task_url}")
    private String getTaskUrl;

    @BeforeAll
    static void startConfluence(@TempDir Path dir) throws Exception {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of("stubs/confluence.properties"))) {
            data.load(in);
        }
        data.setProperty("page.102.field.review.date", LAST_DAY_DUE.toString());
        data.setProperty("page.103.field.review.date", LAST_DAY_DUE.plusDays(1).toString());
        Path dataFile = dir.resolve("confluence.properties");
        try (Writer out = Files.newBufferedWriter(dataFile)) {
            data.store(out, null);
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        confluence = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ConfluenceStub.java", dataFile.toString(), String.valueOf(port)).inheritIO().start();
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                if (tries == 300) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    @DynamicPropertySource
    static void confluenceUrl(DynamicPropertyRegistry registry) {
        registry.add("HT.general_url", () -> "http://127.0.0.1:" + port);
    }

    @AfterAll
    static void stopConfluence() {
        confluence.destroy();
    }

    @Test
    void startWritesOneTaskPerDuePublishedPageAsTheNextVersion() {
        // Not due: a date past the window, a draft, no review.date, a date that does not parse,
        // and a page that names no group.
        String url = "http://127.0.0.1:" + port + "/pages/viewpage.action?pageId=";
        assertEquals(List.of(
                        "Expense Policy " + url + "101 [key-alice, key-bob, key-carol] 2026-01-15",
                        "Travel Policy " + url + "102 [key-bob, key-carol] " + LAST_DAY_DUE),
                reminderTasks(2));

        uploadTask.uploadTask();
        assertEquals(2, reminderTasks(3).size());
    }

    /** The reminder page's tasks as "title link users date", after checking its version. */
    private List<String> reminderTasks(int version) {
        JSONObject page = JSONUtil.parseObj(createTask.getUrlReturnInfo(getTaskUrl));
        assertEquals(version, page.getByPath("version.number", Integer.class));
        return Jsoup.parse(page.getByPath("body.storage.value", String.class), "", Parser.xmlParser())
                .select("ac|task").stream().map(task -> {
                    Element link = task.selectFirst("a");
                    return link.text() + " " + link.attr("href") + " "
                            + task.select("ri|user").eachAttr("ri:userkey") + " "
                            + task.selectFirst("time").attr("datetime");
                }).collect(Collectors.toList());
    }
}
