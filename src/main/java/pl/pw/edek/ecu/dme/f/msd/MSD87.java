/*
 * Builds the live-data table for this engine controller. It starts from a copy of the parent's
 * table, drops entries that do not apply and puts its own request and decoding specs over the
 * rest. The table is a static map shared by every instance, and each constructor call refills it.
 * Lookups reach it through the overridden table getter. Two service methods send fixed
 * regeneration requests through the adapter and report success whenever the exchange itself does
 * not throw.
 */
package pl.pw.edek.ecu.dme.f.msd;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.StringConstants;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N54PetrolEngine;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MSD87 extends MSD85L6 implements N54PetrolEngine {

	/**
	 * Static, so one map serves every instance; it stays empty until the first constructor runs.
	 */
	private static final Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

	public MSD87(CarAdapter adapter) {
		super(adapter);
		// Must come before the removals and puts below, or putAll would bring back removed keys
		// and overwrite this class's own specs.
		LD_CMDS.putAll(super.getEcuLiveDataCommands());

		// Removed keys that are not put again below (cylinders 7 and 8, AirMassKgh2,
		// BoostPressureActualBank2) end up missing from this table, so requests for them find no
		// command.
		LD_CMDS.remove(MotorEcu.LiveDataRequest.Cylinder1Adj);
		LD_CMDS.remove(MotorEcu.LiveDataRequest.Cylinder2Adj);
		LD_CMDS.remove(MotorEcu.LiveDataRequest.Cylinder3Adj);
		LD_CMDS.remove(MotorEcu.LiveDataRequest.Cylinder4Adj);
		LD_CMDS.remove(MotorEcu.LiveDataRequest.Cylinder5Adj);
		LD_CMDS.remove(MotorEcu.LiveDataRequest.Cylinder6Adj);
		LD_CMDS.remove(MotorEcu.LiveDataRequest.Cylinder7Adj);
		LD_CMDS.remove(MotorEcu.LiveDataRequest.Cylinder8Adj);
		LD_CMDS.remove(MotorEcu.LiveDataRequest.AirMassKgh);
		LD_CMDS.remove(MotorEcu.LiveDataRequest.AirMassKgh2);
		LD_CMDS.remove(MotorEcu.LiveDataRequest.BoostPressureActualBank2);

		// All six cylinder values come from one response to the same request, each a signed 16-bit
		// field at its own position from 6 to 16 in steps of 2, listed in the order 1, 5, 3, 6, 2,
		// 4; a raw 4096 reads as about 1.0.
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder1Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 6, 0.00024414807580797754, 0.0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder5Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 8, 0.00024414807580797754, 0.0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder3Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 10, 0.00024414807580797754, 0.0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder6Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 12, 0.00024414807580797754, 0.0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder2Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 14, 0.00024414807580797754, 0.0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.Cylinder4Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 16, 0.00024414807580797754, 0.0));

		// Entries built with analog carry no request string; their spec holds the given
		// identifier, number type and scaling, so for example a raw boost pressure of 12000 ×
		// 0.0829 gives 994.8.
		addLiveDataCommand(MotorEcu.LiveDataRequest.RailPressureHpa1, analog(0x4A2F, NumberType.UINT_16, 5.3067, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x4205, NumberType.UINT_16, 0.0829, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x4AB0, NumberType.UINT_16, 0.0390625, 0));
		// Single-byte torque values scaled by 2 cover 0 to 510.
		addLiveDataCommand(MotorEcu.LiveDataRequest.TorqueActual, analog(0x58D0, NumberType.UINT_8, 2, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.TorqueExpected, analog(0x58CF, NumberType.UINT_8, 2, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.DisaActuator, analog(0x4610, NumberType.UINT_16, 0.003051757114008069, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x4600, NumberType.UINT_16, 0.007294, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4601, NumberType.UINT_16, 0.007294, 0));
		// Desulphurization status, catalyst status and NOx sulphur mass share one request and read
		// positions 7, 8 and 15 of its response; the choice formatter maps each raw code, here 0
		// to 9, to a string key.
		addLiveDataCommand(MotorEcu.LiveDataRequest.DesulphurizationStatus, "84 12 F1 31 03 F0 2D", new AnalogValueSpec(NumberType.UINT_8, 7, 1, 0,
				new ChoiceDataFormatter.Builder()
						.add(0, StringConstants.DESULPH_STATUS_FUNCTION_NOT_STARTED.key())
						.add(1, StringConstants.DESULPH_STATUS_START_CONDITIONS_NOT_MET.key())
						.add(2, StringConstants.DESULPH_STATUS_GIVEN_PARAMETER_NOT_PLAUSIBLE.key())
						.add(3, StringConstants.DESULPH_STATUS_FUNCTION_WAITING_FOR_PERMIT.key())
						.add(4, StringConstants.DESULPH_STATUS_UNDEFINED_STATE.key())
						.add(5, StringConstants.DESULPH_STATUS_FUNCTIONAL_TEST_RUNNING.key())
						.add(6, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITHOUT_RESULT.key())
						.add(7, StringConstants.DESULPH_STATUS_FUNCTION_ABORTED.key())
						.add(8, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITHOUT_ERRORS.key())
						.add(9, StringConstants.DESULPH_STATUS_FUNCTION_ENDED_WITH_ERRORS.key()).build()));
		addLiveDataCommand(MotorEcu.LiveDataRequest.CatalystStatus, "84 12 F1 31 03 F0 2D", new AnalogValueSpec(NumberType.UINT_8, 8, 1, 0,
				new ChoiceDataFormatter.Builder()
						.add(0, StringConstants.CATALYST_STATUS_PASSIVE.key())
						.add(1, StringConstants.CATALYST_STATUS_INCREASING_RPM.key())
						.add(2, StringConstants.CATALYST_STATUS_CATALYST_HEATING_PHASE.key())
						.add(3, StringConstants.CATALYST_STATUS_DESULPHURIZATION.key()).build()));

		// Two-byte field at position 15 scaled by 0.16, so raw 1000 gives 160.
		addLiveDataCommand(MotorEcu.LiveDataRequest.NOxSulphurMass, "84 12 F1 31 03 F0 2D", new AnalogValueSpec(NumberType.UINT_16, 0xF, 0.16, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.FuelQuantityControlValve, analog(0x58F2, NumberType.UINT_8, 0.390625, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x4203, NumberType.UINT_16, 0.03125, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.DisaActuator, analog(0x4610, NumberType.UINT_16, 0.003051757114008069, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.OilPressureActual, analog(0x4A25, NumberType.SINT_16, 1, 0));
		addLiveDataCommand(MotorEcu.LiveDataRequest.OilPressureExpected, analog(0x4A23, NumberType.UINT_16, 1, 0));
	}

	/**
	 * Puts the arguments into a spec whose third constructor argument is always 6, so entries made
	 * here differ only in identifier, number type and scaling.
	 */
	private static AnalogValueSpec analog(int ext, NumberType type, double factor, double offset) {
		return new AnalogValueSpec(ext, type, 6, factor, offset);
	}

	/**
	 * Stores an entry without an explicit request string; put replaces any earlier command under
	 * the same key.
	 */
	private static final void addLiveDataCommand(MotorEcu.LiveDataRequest param, LiveDataSpecification spec) {
		LD_CMDS.put(param, new LiveDataCommand(param, spec));
	}

	private static final void addLiveDataCommand(MotorEcu.LiveDataRequest param, String request, LiveDataSpecification spec) {
		LD_CMDS.put(param, new LiveDataCommand(param, request, spec));
	}

	/**
	 * Returning the static map makes lookups use this class's table instead of the parent's.
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return LD_CMDS;
	}

	/**
	 * Sends the fixed request with 4 passed to sendReceive and always reports OK with RESPONSE_OK,
	 * whatever bytes come back; only an IOException or EcuException from the adapter signals
	 * failure.
	 */
	@Override
	public JobResult noxRegenRequest() throws IOException, EcuException {
		byte[] req = HexString.toBytes("84 12 F1 31 01 F0 2F");
		byte[] res = this.adapter.sendReceive(req, 4);

		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, req, res);
	}

	/**
	 * Same exchange as noxRegenRequest with one request byte changed from 01 to 02; the result is
	 * likewise OK whenever the adapter returns.
	 */
	@Override
	public JobResult noxRegenEndRequest() throws IOException, EcuException {
		byte[] req = HexString.toBytes("84 12 F1 31 02 F0 2F");
		byte[] res = this.adapter.sendReceive(req, 4);

		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, req, res);
	}

	@Override
	public int getNoOfCylinders() {
		return 6;
	}

	/**
	 * Matches the NOx regeneration methods and the sulphur-mass entry in the table.
	 */
	@Override
	public boolean hasNox() {
		return true;
	}
}
