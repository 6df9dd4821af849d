package com.seldetra.serversultimate.packf;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;

import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/*
 * What the tests of the server share: its settings, its log, and what port 8080 answers.
 */

public class ServerTestSupport {

    public static DataSaveServers servers(String script) {
        DataSaveServers servers = new DataSaveServers();
        servers.general_servertype = "nodejs1";
        servers._nodejs_scriptlocation = script;
        return servers;
    }

    public static List<String> logs(int type) {
        List<String> messages = new ArrayList<String>();
        // ClassThreadNodejs is the tag the server's messages are read under.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ClassThreadNodejs")) {
            // type 0 means every level. Otherwise it is a Log level such as Log.ERROR.
            if (type == 0 || item.type == type)
                messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to 15 s for count log messages that contain text, and gives those there are. */
    public static List<String> waitForLogs(String text, int count) throws InterruptedException {
        List<String> found = new ArrayList<String>();
        // 150 polls of 100 ms make the 15 s limit. The list is rebuilt each poll because earlier
        // messages stay in the log.
        for (int i = 0; i < 150 && found.size() < count; i++) {
            Thread.sleep(100);
            found.clear();
            for (String msg : logs(0)) {
                if (msg.contains(text))
                    found.add(msg);
            }
        }
        return found;
    }

    /** What http://127.0.0.1:8080/ answers, or null when nothing listens there. */
    public static String get() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
            // Short timeouts keep each poll of waitForServer brief.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(2000);
            InputStream in = connection.getInputStream();
            // trim drops the trailing newline, so the body compares as "Hello World".
            String body = new String(in.readAllBytes(), "UTF-8").trim();
            in.close();
            return body;
        } catch (Exception e) {
            // A refused connection, a timeout or an error status all count as nothing listening.
            return null;
        }
    }

    /** Waits up to 15 s for port 8080 to answer (answer true) or to stop answering (false). */
    public static String waitForServer(boolean answering) throws InterruptedException {
        String body = get();
        // 75 polls of 200 ms are about 15 s. The last body is returned either way, so callers
        // assert on it.
        for (int i = 0; i < 75 && (body != null) != answering; i++) {
            Thread.sleep(200);
            body = get();
        }
        return body;
    }
}
