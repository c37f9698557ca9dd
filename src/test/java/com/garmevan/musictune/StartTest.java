/*
 * Checks that the main activity's bridge has both the MusicTune and TVPlayback plugins and that
 * MusicTune.init answers with ok true; the reply is printed to the test output.
 */
package com.garmevan.musictune;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends BridgeCase {
    @Test public void mainActivityLoadsBothPluginsAndInitAnswers() throws Exception {
        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getPlugin("MusicTune"));
        assertNotNull(activity.getBridge().getPlugin("TVPlayback"));
        JSONObject reply = ok("MusicTune", "init", null);
        System.out.println("MusicTune.init -> " + reply);
        assertTrue(reply.getBoolean("ok"));
    }
}
