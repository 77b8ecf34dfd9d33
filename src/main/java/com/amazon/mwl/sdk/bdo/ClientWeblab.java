package com.amazon.mwl.sdk.bdo;

/**
 * Represents a weblab identified as experimentId.
 * <p>
 * <p>
 * Stores if trigger event should be recorded for the experiment.
 * </p>
 *
 */
public class ClientWeblab {

    private final String experimentId;

    private final boolean recordTrigger;

    public ClientWeblab(String experimentId, boolean recordTrigger) {
        this.experimentId = experimentId;
        this.recordTrigger = recordTrigger;
    }

    /**
     * Returns experiment Id of the weblab
     *
     * @return {@link String}
     */
    public String getExperimentId() {
        return experimentId;
    }

    /**
     * Returns true if activation of the weblab should be recorded
     *
     * @return {@link Boolean}
     */
    public boolean getRecordTrigger() {
        return recordTrigger;
    }

    /**
     * Only experimentId is hashed, matching equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return experimentId == null ? 0 : experimentId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClientWeblab other = (ClientWeblab) obj;
        // recordTrigger is ignored, so in a HashSet a later weblab with the same id but a
        // different flag is not added and the first one is kept.
        if (experimentId == null) {
            if (other.experimentId != null)
                return false;
        } else if (!experimentId.equals(other.experimentId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ClientWeblab [experimentId=" + experimentId + ", recordTrigger=" + recordTrigger + "]";
    }

}
