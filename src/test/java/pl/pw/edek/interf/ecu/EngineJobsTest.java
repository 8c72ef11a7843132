package pl.pw.edek.interf.ecu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.ecu.dde.diesel7x.D73N47A0;
import pl.pw.edek.ecu.ehc.EhcLiveDataParam;
import pl.pw.edek.ecu.ehc.variant.EHC2RR4;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.NoxStatusJobResult;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.resources.ResourceBundles;
import pl.pw.testing.CarOverNet;

/**
 * The engine jobs of the library against the car stand-in over TCP, the engine ECU opened as
 * ConnectTask does for a chosen engine: E90 N47 (DDE 7.1, KWP) and F30 N47 (DDE 7.2, UDS).
 */
public class EngineJobsTest {

    /**
     * The order matters because assertBlockValues compares the result's key order with this list.
     */
    private static final List<EcuDataParameter> BLOCK = Arrays.asList(
            LiveDataRequest.Rpm, LiveDataRequest.CoolantTemperature, LiveDataRequest.BatteryVoltage);
    /** Rpm 0x0FA0 * 0.5, coolant 0x78 - 40, battery 0x7D00 * 0.000389105 */
    private static final String BLOCK_DATA = "0FA0787D00";

    private static Ecu connect(CarEngine engine, CarAdapter adapter) throws Exception {
        // The factory selects the ECU class from an ident built from the engine's class, and init
        // must succeed before any job runs.
        Ecu ecu = new EcuFactory().createEcuInstance(EcuIdentJobResult.of(engine.getEngineClass()), adapter);
        assertTrue(ecu.init().isSuccess());
        return ecu;
    }

    private static List<String> codes(FaultMemory fm) {
        List<String> codes = new ArrayList<>();
        for (FaultCode fc : fm.getFaults()) {
            assertEquals(ResourceBundles.COMMON.getString("no.fault.description"), fc.getDescription());
            assertFalse(fc.isDescriptionAvailable());
            codes.add(fc.getCode());
        }
        return codes;
    }

    private static void assertBlockValues(Map<EcuDataParameter, LiveDataResponse> values) {
        assertEquals(BLOCK, new ArrayList<>(values.keySet()));
        assertEquals(2000, values.get(LiveDataRequest.Rpm).getValue(), 1e-9);
        assertEquals(80, values.get(LiveDataRequest.CoolantTemperature).getValue(), 1e-9);
        // The tolerance is 0.01 because the scaled value is 12.45136, not exactly 12.45.
        assertEquals(12.45, values.get(LiveDataRequest.BatteryVoltage).getValue(), 0.01);
    }

    @Test
    public void faultMemoryHoldsTheCarsCodes() throws Exception {
        // Hosts ECU 12 as KWP. Each KWP fault record holds 2 code bytes, so the codes read back as
        // 4-digit hex.
        try (CarOverNet car = new CarOverNet("--ecu", "12", "--faults", "12:4A3B,2AAF")) {
            FaultMemory fm = connect(CarEngine.E90_D71N47A0, car.adapter).readErrorMemory();

            assertTrue(fm.isSuccess());
            assertEquals(Arrays.asList("4A3B", "2AAF"), codes(fm));
        }
    }

    @Test
    public void fSeriesFaultMemoryHoldsTheCarsCodes() throws Exception {
        // Hosts ECU 12 as UDS. UDS records hold 3 code bytes, so the code needs 6 hex digits.
        try (CarOverNet car = new CarOverNet("--ecu", "12:uds", "--faults", "12:4A3B01")) {
            FaultMemory fm = connect(CarEngine.F30_D72N47A0, car.adapter).readErrorMemory();

            assertTrue(fm.isSuccess());
            assertEquals(Arrays.asList("4A3B01"), codes(fm));
        }
    }

    @Test
    public void clearedFaultMemoryReadsEmpty() throws Exception {
        try (CarOverNet car = new CarOverNet("--ecu", "12", "--faults", "12:4A3B")) {
            Ecu ecu = connect(CarEngine.E90_D71N47A0, car.adapter);

            assertTrue(ecu.clearErrorMemory().isSuccess());
            FaultMemory fm = ecu.readErrorMemory();
            assertTrue(fm.isSuccess());
            assertFalse(fm.hasFaults());
        }
    }

    @Test
    public void liveDataBlockIsParsed() throws Exception {
        // The key 2C10 prefix-matches both the define request and the plain read. The KWP 2C reply
        // echoes the local id 10 and then appends these bytes, so both calls see the same data.
        try (CarOverNet car = new CarOverNet("--ecu", "12", "--data", "12:2C10=" + BLOCK_DATA)) {
            Ecu ecu = connect(CarEngine.E90_D71N47A0, car.adapter);
            for (EcuDataParameter p : BLOCK) {
                assertTrue(ecu.isSupportedInBlockMode(p));
            }

            // the first read defines the block (2C 10 + addresses), the second reads it (2C 10)
            assertBlockValues(ecu.getLiveDataBlock(BLOCK));
            // The second call must give identical values, because the data list holds one value
            // that is handed out again on each request.
            assertBlockValues(ecu.getLiveDataBlock(BLOCK));
        }
    }

    @Test
    public void fSeriesLiveDataBlockIsParsed() throws Exception {
        // padded past 63 bytes: the reply gets a length byte after the addresses, moving the data on
        try (CarOverNet car = new CarOverNet("--ecu", "12:uds", "--data", "12:22F303=" + BLOCK_DATA + "00".repeat(64))) {
            Ecu ecu = connect(CarEngine.F30_D72N47A0, car.adapter);

            // clear (2C 03 F3 03), define (2C 01 F3 03 + addresses), read (22 F3 03)
            assertBlockValues(ecu.getLiveDataBlock(BLOCK));
        }
    }

    @Test
    public void serviceFunctionIsSent() throws Exception {
        try (CarOverNet car = new CarOverNet("--ecu", "12")) {
            Ecu ecu = connect(CarEngine.E90_D71N47A0, car.adapter);

            // idle speed +50 rpm: 0.5 rpm per bit -> 00 64 written to adaptation A3
            JobResult result = ecu.execute(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST, 50);

            assertTrue(result.isSuccess());
            assertArrayEquals(HexString.toBytes("85 12 F1 30 A3 08 00 64"), result.getRequest());
            // A reply framed with a separate length byte has its service id at index 4 instead of
            // 3. 0x70 is 0x30 + 0x40, a positive reply to service 30.
            assertEquals(0x70, result.getResponse()[result.getResponse()[0] == (byte) 0x80 ? 4 : 3]);
        }
    }

    @Test
    public void turboBypassControlSendsThePercentage() throws Exception {
        try (CarOverNet car = new CarOverNet("--ecu", "12")) {
            Ecu ecu = connect(CarEngine.F10_D75BX7A0, car.adapter);

            // component 4, the high-pressure compressor bypass, at 50 %: 100 / 8192 % per bit -> 10 00 to 60 DC
            JobResult result = ecu.execute(Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, 4, 50);

            assertTrue(result.isSuccess());
            assertArrayEquals(HexString.toBytes("86 12 F1 2F 60 DC 03 10 00"), result.getRequest());
        }
    }

    @Test
    public void valuesAreReadFromTheirOwnRequests() throws Exception {
        // N73: expected throttle in bytes 20-21 of 22 40 0D; EHC (at 38): front left valve at 40 18, front right at 40 19
        try (CarOverNet car = new CarOverNet("--ecu", "12", "--ecu", "38", "--data", "12:22400D=" + "00".repeat(14) + "1000",
                "--data", "38:224018=01", "--data", "38:224019=00")) {
            Ecu n73 = connect(CarEngine.E65_N73M, car.adapter);
            // 4096 * 0.00152588 ≈ 6.25.
            assertEquals(0x1000 * 0.00152588, n73.getLiveDataBlock(LiveDataRequest.ThrottleBodyPositionExpected).getValue(), 1e-9);

            Ecu ehc = new EHC2RR4(car.adapter);
            // A delta of 0 demands exact values: one data byte 01 or 00 for each valve.
            assertEquals(1, ehc.getLiveDataBlock(EhcLiveDataParam.EhcValveFL).getValue(), 0);
            assertEquals(0, ehc.getLiveDataBlock(EhcLiveDataParam.EhcValveFR).getValue(), 0);
        }
    }

    @Test
    public void noxStatusOfTheN63IsRead() throws Exception {
        // 33 2F, the results of the NOx regeneration routine 2F: desulphurization status 8, catalyst status 3
        try (CarOverNet car = new CarOverNet("--ecu", "12", "--data", "12:332F=0803" + "00".repeat(20))) {
            // The cast is needed because noxStatus is declared on MotorEcu, not on Ecu.
            NoxStatusJobResult status = ((MotorEcu) connect(CarEngine.E70_N63, car.adapter)).noxStatus();

            assertEquals(8, status.getDesulphurizationStatus().getValue(), 0);
            assertEquals(3, status.getCatalystStatus().getValue(), 0);
        }
    }

    @Test
    public void ownLiveDataOfD73N47A0IsUsed() {
        // D73N47A0 adds this parameter to its own table; D71N47A0 does not have it
        assertTrue(new D73N47A0(null).isSupported(LiveDataRequest.ExhaustPressureBeforeTurbine));
    }
}
