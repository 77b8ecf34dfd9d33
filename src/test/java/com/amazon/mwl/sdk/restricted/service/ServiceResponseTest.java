/*
 * Checks ServiceResponse's Content-Type check and its Cache-Control max-age parsing. It also
 * checks how ResponseParser turns the Assignments and InvalidWeblabs objects of a body into one
 * map of WeblabAssignment entries.
 */
package com.amazon.mwl.sdk.restricted.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ServiceResponseTest {

    /**
     * A body with both objects present and empty, used wherever only headers matter.
     */
    private static final String EMPTY_BODY = "{\"Assignments\":{},\"InvalidWeblabs\":{}}";

    /**
     * Builds the header map, leaving out any header given as null.
     */
    private static Map<String, List<String>> headers(String contentType, String cacheControl) {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        if (contentType != null) {
            headers.put("Content-Type", Arrays.asList(contentType));
        }
        if (cacheControl != null) {
            headers.put("Cache-Control", Arrays.asList(cacheControl));
        }
        return headers;
    }

    @Test
    public void onlyAJsonContentTypeIsAccepted() throws Exception {
        // A missing Content-Type and a non-JSON one both raise IOException.
        for (String contentType : new String[] { null, "text/html" }) {
            try {
                new ServiceResponse(headers(contentType, null), EMPTY_BODY, 200);
                fail("content type " + contentType + " must be refused");
            } catch (IOException expected) {
            }
        }
        // A JSON type with a charset parameter is accepted.
        new ServiceResponse(headers("application/json; charset=UTF-8", null), EMPTY_BODY, 200);
    }

    @Test
    public void maxAgeIsReadOnlyFromASingleDirective() throws Exception {
        assertEquals(Long.valueOf(600), maxAge("max-age=600"));
        // Whitespace around the directive, name and value is tolerated.
        assertEquals(Long.valueOf(600), maxAge(" max-age = 600 "));
        // A header with a second directive yields null even though max-age is present; a
        // non-numeric value and a missing header also yield null.
        assertNull(maxAge("no-cache, max-age=600"));
        assertNull(maxAge("max-age=soon"));
        assertNull(maxAge(null));
    }

    private static Long maxAge(String cacheControl) throws IOException {
        return new ServiceResponse(headers("application/json", cacheControl), EMPTY_BODY, 200).getMaxAge();
    }

    @Test
    public void parserSortsAssignmentsFromRejectedNames() throws Exception {
        // A_1 appears under both objects, B_2 only under Assignments, and bad and C_3 only under
        // InvalidWeblabs, each becoming a map entry.
        Map<String, WeblabAssignment> weblabs = ResponseParser.parse("{\"Assignments\":{"
                + "\"A_1\":{\"Treatment\":\"T1\",\"AllocationVersion\":\"3\",\"MayTrigger\":true},"
                + "\"B_2\":{\"Treatment\":\"C\",\"AllocationVersion\":\"1\"}},"
                + "\"InvalidWeblabs\":{\"A_1\":\"unknown\",\"bad\":\"bad does not match accepted format\",\"C_3\":\"unknown\"}}");

        // A_1, though also listed as invalid, keeps its assigned treatment.
        assertEquals("T1", weblabs.get("A_1").getTreatment());
        assertTrue(weblabs.get("A_1").getMayTrigger());
        // A missing MayTrigger reads as false.
        assertFalse(weblabs.get("B_2").getMayTrigger());
        // The "does not match accepted format" reason marks an invalid format; "unknown" marks an
        // invalid weblab.
        assertTrue(weblabs.get("bad").isInvalidFormat());
        assertFalse(weblabs.get("bad").isInvalidWeblab());
        assertTrue(weblabs.get("C_3").isInvalidWeblab());

        try {
            // An assignment without Treatment makes the whole parse fail with IOException.
            ResponseParser.parse("{\"Assignments\":{\"A_1\":{\"AllocationVersion\":\"3\"}},\"InvalidWeblabs\":{}}");
            fail("an assignment without a treatment must be refused");
        } catch (IOException expected) {
        }
    }
}
