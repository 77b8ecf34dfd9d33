/*
 * Turns the JSON body of a service reply into WeblabAssignment objects keyed by weblab name. The
 * body is expected to hold an Assignments object and an InvalidWeblabs object mapping names to
 * error messages. Each Assignments entry must carry a treatment and an allocation version. Invalid
 * entries become flagged placeholders. JSON syntax errors surface as IOException, so callers treat
 * them like other I/O failures.
 */
package com.amazon.mwl.sdk.restricted.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class ResponseParser {

    private static final String ASSIGNMENTS_KEY = "Assignments";
    private static final String INVALID_WEBLABS_KEY = "InvalidWeblabs";
    private static final String TREATMENT_KEY = "Treatment";
    private static final String ALLOCATION_VERSION_KEY = "AllocationVersion";
    private static final String MAY_TRIGGER_KEY = "MayTrigger";
    private static final String INVALID_FORMAT_MESSAGE = "does not match accepted format";
    
    static Map<String, WeblabAssignment> parse(String response) throws IOException {
        JSONParser parser = new JSONParser();
        Map<String, WeblabAssignment> result = new HashMap<String, WeblabAssignment>();
        try {
            JSONObject json = (JSONObject) parser.parse(response);
            JSONObject jsonAssignments = (JSONObject) json.get(ASSIGNMENTS_KEY);

            Set<String> assignments = jsonAssignments.keySet();
            for (String assignment : assignments) {
                result.put(assignment, parseWeblab(assignment, (JSONObject) jsonAssignments.get(assignment)));
            }

            JSONObject jsonInvalidWeblabs = (JSONObject) json.get(INVALID_WEBLABS_KEY);
            Set<String> invalidWeblabs = jsonInvalidWeblabs.keySet();
            for (String invalidWeblab : invalidWeblabs) {
                // A name present in both objects keeps its real assignment, and its invalid entry
                // is ignored.
                if (assignments.contains(invalidWeblab)) {
                    continue;
                }
                
                result.put(invalidWeblab, invalidWeblab(invalidWeblab, (String) jsonInvalidWeblabs.get(invalidWeblab)));
            }
        } catch (ParseException e) {
            // Inside ServiceHttpClient this IOException counts as a failed attempt, so an
            // unparseable body is retried.
            throw new IOException("Could not parse response payload");
        }
        
        return result;
    }

    /**
     * A missing Treatment or AllocationVersion fails the whole parse, not just this entry.
     */
    private static WeblabAssignment parseWeblab(String name, JSONObject jsonWeblab) throws IOException {
        if (!jsonWeblab.containsKey(TREATMENT_KEY)) {
            throw new IOException("response payload doesn't contain treatment");
        } else if (!jsonWeblab.containsKey(ALLOCATION_VERSION_KEY)) {
            throw new IOException("response payload doesn't contain allocation version"); 
        }

        String treatment = (String) jsonWeblab.get(TREATMENT_KEY);
        String allocationVersion = (String) jsonWeblab.get(ALLOCATION_VERSION_KEY);
        // A missing or null MayTrigger means false.
        boolean mayTrigger = jsonWeblab.get(MAY_TRIGGER_KEY) == null ? false : (Boolean) jsonWeblab.get(MAY_TRIGGER_KEY);

        return new WeblabAssignment(name, allocationVersion, treatment, mayTrigger);
    }

    private static WeblabAssignment invalidWeblab(String name, String errorMessage) {
        WeblabAssignment assignment = new WeblabAssignment(name);
        // The message is matched by substring. Any text containing the format phrase marks a
        // format error, and every other message, whatever its wording, marks the weblab as
        // invalid.
        if (errorMessage.contains(INVALID_FORMAT_MESSAGE)) {
            assignment.setInvalidFormat(true);
        } else {
            assignment.setInvalidWeblab(true);
        }

        return assignment;
    }
    
}
