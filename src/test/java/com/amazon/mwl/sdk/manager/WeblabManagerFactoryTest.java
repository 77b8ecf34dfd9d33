package com.amazon.mwl.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.amazon.mwl.sdk.bdo.ClientWeblab;
import com.amazon.mwl.sdk.config.ClientContext;
import com.amazon.mwl.sdk.config.RuntimeConfig;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.exception.MobileWeblabException;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeblabManagerFactoryTest {

    @Rule
    public TemporaryFolder repoDir = new TemporaryFolder();

    @Test
    public void createdManagerReadsDefaultsAndRejectsBadIds() throws Exception {
        // Nothing listens on port 9 here, so no fetch can succeed.
        UserContext user = new UserContext(null, "MP1", "session-1", "http://127.0.0.1:9/");
        IWeblabManager manager = WeblabManagerFactory.create(user,
                new ClientContext("factory-test", "reader", "1.0"),
                new RuntimeConfig(repoDir.getRoot().getAbsolutePath()),
                Arrays.asList(new ClientWeblab("READER_LAYOUT_1", false)));

        assertEquals("DEF_T", manager.getTreatment("READER_LAYOUT_1"));
        try {
            manager.getTreatment("reader_layout");
            fail("a malformed id must be refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            manager.getTreatment("READER_OTHER_2");
            fail("an unregistered id must be refused");
        } catch (MobileWeblabException expected) {
        }
    }
}
