/*
 * Holds one band's bounds, its recording status and the begin and end timestamps that
 * AccelerationRecorder sets as samples arrive.
 */
package pl.pw.btool.data.accel;

public class AccelerationStage {

    private long begin;
    private long end;
    private RecordingStatus status = RecordingStatus.READY;

    private int lo;
    private int up;

    public AccelerationStage(int lo, int up) {
        this.lo = lo;
        this.up = up;
    }

    public int getLo() {
        return lo;
    }

    public int getUp() {
        return up;
    }

    public long getBegin() {
        return begin;
    }

    public AccelerationStage setBegin(long begin) {
        this.begin = begin;
        return this;
    }

    public long getEnd() {
        return end;
    }

    public AccelerationStage setEnd(long end) {
        this.end = end;
        return this;
    }

    public RecordingStatus getStatus() {
        return status;
    }

    public AccelerationStage setStatus(RecordingStatus status) {
        this.status = status;
        return this;
    }

    /**
     * A zero begin or end counts as unset, and an end before begin gives 0. For example, begin
     * 1000 and end 5200 give 4200.
     */
    public long getTime() {
        if (end == 0 || begin == 0 || begin > end) return 0;
        return end - begin;
    }

    /**
     * Puts the stage back to READY with both timestamps unset, so getTime returns 0 until the
     * stage runs again.
     */
    public void reset() {
        status = RecordingStatus.READY;
        begin = 0L;
        end = 0L;
    }
}
