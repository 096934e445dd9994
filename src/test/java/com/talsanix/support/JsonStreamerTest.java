/*
 * Tests JsonStreamer.streamJson: a boolean must be written as a JSON boolean, and a write error
 * must reach the caller.
 */
package com.talsanix.support;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class JsonStreamerTest {

    @Test
    public void booleansAreWrittenAsJsonBooleans() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonStreamer.streamJson(out, new JSONObject().put("is_active", false));
        // Parsing back and getting Boolean.FALSE shows it was written as false, not as the string
        // "false".
        assertEquals(Boolean.FALSE, new JSONObject(out.toString("UTF-8")).get("is_active"));
    }

    @Test(expected = IOException.class)
    public void aFailedWriteReachesTheCaller() throws Exception {
        // Every write throws, as on a full disk.
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        };
        JsonStreamer.streamJson(full, new JSONObject().put("count", 1));
    }
}
