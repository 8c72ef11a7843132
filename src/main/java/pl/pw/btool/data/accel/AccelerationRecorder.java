/*
 * Times how long a sampled value takes to climb through consecutive bands, such as speed from 0 to
 * 100 and then 100 to 140. Each neighbouring pair of bounds becomes an AccelerationStage, and each
 * update moves every stage through READY, RUNNING and FINISHED. With time correction on, a
 * finished stage's end is moved back to a point between the last in-band sample and the sample
 * that crossed the upper bound.
 */
package pl.pw.btool.data.accel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.pw.btool.calc.LinearApproximation;

public class AccelerationRecorder {

    private static final double TOLERANCE = 0.01;

    public static final List<Integer> DEFAULT_INTERVALS = Arrays.asList(0, 100, 140, 200);

    private List<AccelerationStage> stages = new ArrayList<>();

    /**
     * Last in-band sample seen by a RUNNING stage. All stages share it, so the last running stage
     * in list order wins.
     */
    private long prevT;
    private double prevV;

    private boolean timeApproximation;

    public AccelerationRecorder(List<Integer> intervals) {
        for (int i = 1; i < intervals.size(); i++) {
            int lo = intervals.get(i - 1);
            int up = intervals.get(i);
            stages.add(new AccelerationStage(lo, up));
        }
    }

    public AccelerationRecorder() {
        this(DEFAULT_INTERVALS);
    }

    public void update(double v, long t) {

        // Example, stage 0–100: (1000, 0) sets begin 1000; (1100, 5) starts RUNNING; (5000, 98)
        // sets end 5000; (5200, 102) sets end 5200 and finishes the stage.
        for (AccelerationStage stage : stages) {
            if (stage.getStatus() == RecordingStatus.READY) {
                // Begin keeps moving to the latest sample not above lo plus TOLERANCE, so it marks
                // the last moment before the value left the lower bound.
                if (v - TOLERANCE <= stage.getLo()) {
                    stage.setBegin(t);
                }
                if (v > stage.getLo()) {
                    stage.setStatus(RecordingStatus.RUNNING);
                }
            } else if (stage.getStatus() == RecordingStatus.RUNNING) {

                if (v >= stage.getLo()) {
                    stage.setEnd(t);
                    if (v < stage.getUp()) {
                        prevV = v;
                        prevT = t;
                    }
                }

                if (v >= stage.getUp()) {
                    stage.setStatus(RecordingStatus.FINISHED);
                    if (timeApproximation) {
                        long offset = calculateTimeOffset(prevT, prevV, t, v, stage.getUp());
                        stage.setEnd(prevT + offset);
                    }
                }

                if (v <= stage.getLo()) {
                    stage.setStatus(RecordingStatus.READY);
                }
            }
        }
    }

    public List<AccelerationStage> getStages() {
        return stages;
    }

    public void reset() {
        for (AccelerationStage accelerationStage : stages) {
            accelerationStage.reset();
        }
    }

    public void enableTimeCorrection(boolean enable) {
        this.timeApproximation = enable;
    }

    private long calculateTimeOffset(long startTime, double startValue, long endTime, double endValue, double targetValue) {

        if (targetValue <= startValue || targetValue >= endValue) {
            System.out.println("Approximation only possible between given end points.");
            return 0;
        }

        long x2 = endTime - startTime;
        double y1 = targetValue - startValue;
        double y2 = endValue - startValue;

        double x1;
        try {
            x1 = LinearApproximation.clacX1(x2, y2, y1);
        } catch (RuntimeException e) {
            System.out.println("Approximation failed: " + e);
            return 0;
        }

        // The cast truncates, and the cap keeps the corrected end no later than the finishing
        // sample.
        return Math.min((long) x1, x2);
    }
}
