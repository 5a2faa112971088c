/*
 * Checks LogConfig's threshold through Robolectric's ShadowLog.
 */
package com.torch.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogConfigTest {
    @Test
    public void messagesBelowTheSetSeverityAreDropped() {
        LogConfig.setSeverity(Severity.Error);
        // Warning sorts below Error, so this message is dropped.
        LogConfig.log(Severity.Warning, "torch", "dropped", null);
        LogConfig.log(Severity.Error, "torch", "kept", null);
        assertEquals(1, ShadowLog.getLogsForTag("torch").size());
        // The null error appends an empty stack trace, which leaves only the newline after the
        // message.
        assertEquals("kept\n", ShadowLog.getLogsForTag("torch").get(0).msg);
    }
}
