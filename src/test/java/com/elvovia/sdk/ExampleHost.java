package com.elvovia.sdk;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -B test -Dtest=ExampleHost -Dcalls=FILE` starts the plugin in its host and sends
 * each plugin call of FILE (JSON lines, e.g. {"methodName":"echo","options":{"value":"hi"}}), then
 * prints each call with what the bridge answered, events included.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        // The default path is relative to the working directory, which is the module root under
        // mvn.
        String calls = System.getProperty("calls", "src/test/java/com/elvovia/sdk/example-calls.jsonl");
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // Blank lines are skipped; every other line must hold one JSON object, or the run
            // fails.
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject message = new JSONObject(line);
            host.send(message);
            System.out.println("call:   " + message);
            // The first answer may take up to a second and each later one 300 ms. The loop stops
            // at the first longer gap, so a slower answer prints under the next call or not at
            // all.
            for (JSONObject answer = host.answer(1000); answer != null; answer = host.answer(300)) {
                System.out.println("answer: " + answer);
            }
        }
    }
}
