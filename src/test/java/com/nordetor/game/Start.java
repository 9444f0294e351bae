package com.nordetor.game;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric and plays the web side from a calls file, one call a line:
 * {@code Plugin method {"json":"options"}}. Every reply and event is printed as it comes back.
 * Run: mvn -q test -Dtest=Start -Dcalls=FILE [-Demail=... -Dname=... -DgivenName=... -DfamilyName=... -Dpicture=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String email = System.getProperty("email");
        if (email != null) {
            WebSide.addGoogleAccount(email, System.getProperty("name"),
                    System.getProperty("givenName"), System.getProperty("familyName"), System.getProperty("picture"));
        }
        WebSide web = new WebSide();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2 || call[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            int seen = web.received.size();
            web.reply(web.post(call[0], call[1], call.length > 2 ? call[2] : "{}"));
            for (JSONObject message : web.received.subList(seen, web.received.size())) {
                System.out.println("< " + message);
            }
        }
    }
}
