/*
 * Job result carrying optional field 1 and field 2 power-management data alongside the status
 * inherited from JobResult; each field stays null until set.
 */
package pl.pw.edek.interf.ecu.pm;

import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;

public class PowerManagementDataResult extends JobResult {

    private PowerManagementField1Data field1;
    private PowerManagementField2Data field2;

    public PowerManagementDataResult(JobStatus status, ResponseStatus rs) {
        super(status, rs);
    }

    public PowerManagementField1Data getField1() {
        return field1;
    }

    public void setField1(PowerManagementField1Data field1) {
        this.field1 = field1;
    }

    public PowerManagementField2Data getField2() {
        return field2;
    }

    /**
     * Returns this for chaining, unlike setField1, which returns nothing.
     */
    public PowerManagementDataResult setField2(PowerManagementField2Data field2) {
        this.field2 = field2;
        return this;
    }

    @Override
    public String toString() {
        return "PowerManagementDataResult{" +
                "field1=" + field1 +
                ", field2=" + field2 +
                '}';
    }
}
