package pl.pw.edek.interf;

import pl.pw.edek.resources.ResourceBundles;

public enum JobStatus {

    OK("job.status.ok"),
    ERROR("job.status.error"),
    NO_RESPONSE("job.status.no.ecu.response");

    private final String key;

    JobStatus(String key) {
        this.key = key;
    }

    /**
     * Looks the key up in the STATUSES bundle every time it is called; the key itself when the bundle is absent.
     */
    public String getLocalizedValue() {
        return ResourceBundles.STATUSES.getString(key);
    }
}
