/*
 * Job result that collects fault codes read from a controller, in the order they are added.
 */
package pl.pw.edek.interf;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class FaultMemory extends JobResult {
    /**
     * Starts empty, so a result with nothing added reports hasFaults false.
     */
    private List<FaultCode> faults = new LinkedList<>();

    public FaultMemory(JobStatus status, ResponseStatus responseStatus, String info, byte[] requestBytes,
            byte[] responseBytes) {
        super(status, responseStatus, info, requestBytes, responseBytes);
    }

    public FaultMemory(JobStatus status, ResponseStatus responseStatus, byte[] requestBytes, byte[] responseBytes) {
        super(status, responseStatus, requestBytes, responseBytes);
    }

    public void add(FaultCode fault) {
        faults.add(fault);
    }

    /**
     * Appends in the collection's iteration order and keeps duplicates; a null collection throws
     * NullPointerException.
     */
    public void addAll(Collection<FaultCode> fcCollection) {
        faults.addAll(fcCollection);
    }

    public boolean hasFaults() {
        return faults != null && !faults.isEmpty();
    }

    /**
     * Returns the live list, so changes made by the caller show up in this result.
     */
    public List<FaultCode> getFaults() {
        return faults;
    }

    @Override
    public String toString() {
        return "FaultMemory{" + "status='" + getResponseStatus() + '\'' + ", faults=" + faults + '}';
    }

}
