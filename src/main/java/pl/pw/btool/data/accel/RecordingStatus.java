/*
 * States a band passes through while AccelerationRecorder times it.
 */
package pl.pw.btool.data.accel;

public enum RecordingStatus {
    READY, RUNNING, FINISHED, CANCELLED
}
