package pl.pw.edek.interf.ecu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.pw.edek.ecu.dde.diesel.D72N47A0;
import pl.pw.edek.ecu.dde.diesel7x.D71N47A0;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.testing.CarOverNet;

/**
 * Engine detection as ConnectTask runs it for AUTODETECT: EcuType.MOTOR's ident against the car
 * stand-in's identification answer.
 */
public class EcuDetectorTest {

    @Test
    public void kwpIdentIsNarrowedBySonet() throws Exception {
        // ident bytes after 5A 80: VMDI 00 10 (shared by many engines) at 8..9, SONET "WB" at 10..11
        try (CarOverNet car = new CarOverNet("--ecu", "12", "--ident", "12:00000000000000000010" + "5742")) {
            EcuIdentJobResult result = EcuType.MOTOR.createEcuInstance(car.adapter).ident();

            assertTrue(result.isSuccess());
            assertEquals(D71N47A0.class, result.getEcuClass());
        }
    }

    @Test
    public void refusedKwpIdentFallsBackToUds() throws Exception {
        // a UDS engine refuses 1A 80 (7F 1A 11) and answers 22 F1 50 with its 3-byte VMDI
        try (CarOverNet car = new CarOverNet("--ecu", "12:uds", "--ident", "12:0F1740")) {
            EcuIdentJobResult result = EcuType.MOTOR.createEcuInstance(car.adapter).ident();

            assertTrue(result.isSuccess());
            assertEquals(D72N47A0.class, result.getEcuClass());
        }
    }
}
