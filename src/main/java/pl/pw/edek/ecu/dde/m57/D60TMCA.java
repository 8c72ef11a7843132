/*
 * Configures a D60M47A0-based variant without a particulate filter. The constructor removes
 * inherited service functions, including the DPF ones, and builds a reduced live-data map, mostly
 * copied from the parent, which getEcuLiveDataCommands returns in place of the parent's. hasDpf
 * reports false, matching the absence of DPF live-data entries.
 */
package pl.pw.edek.ecu.dde.m57;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.W17DieselEngine;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class D60TMCA extends D60M47A0 implements W17DieselEngine {
  /**
   * Filled only by the constructor; parameters neither copied nor put here are absent from what
   * this class exposes.
   */
  private Map<EcuDataParameter, LiveDataCommand> LD_CMDS = new HashMap<>();

  public D60TMCA(CarAdapter carAdapter) {
    super(carAdapter);

    // Unlike D60PSA0 it also drops SF_EGR_ACTUATOR_CTRL and registers no replacement DPF reset.
    unregisterServiceFunction(JobRequestType.SF_MAF_ADAPTATIONS_RESET);
    unregisterServiceFunction(JobRequestType.SF_EGR_ADAPTATIONS_SET);
    unregisterServiceFunction(JobRequestType.SF_EGR_ACTUATOR_CTRL);
    unregisterServiceFunction(JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET);
    unregisterServiceFunction(JobRequestType.SF_DPF_ADAPTATIONS_RESET);
    unregisterServiceFunction(JobRequestType.SF_DME_CAS_SYNC);


    // Each copy takes the parent's entry for the key through super.getEcuLiveDataCommands(), not
    // this class's override.
    copyFromParent(LiveDataRequest.BatteryVoltage);
    copyFromParent(LiveDataRequest.Rpm);
    copyFromParent(LiveDataRequest.Mileage);
    copyFromParent(LiveDataRequest.CoolantTemperature);
    copyFromParent(LiveDataRequest.AirMassActual);
    copyFromParent(LiveDataRequest.AirMassExpected);
    copyFromParent(LiveDataRequest.AirMassKgh);
    copyFromParent(LiveDataRequest.BoostPressureActual);
    copyFromParent(LiveDataRequest.BoostPressureExpected);
    copyFromParent(LiveDataRequest.RailPressureActual);
    copyFromParent(LiveDataRequest.RailPressureExpected);
    copyFromParent(LiveDataRequest.AirAmbientTemperature);
    copyFromParent(LiveDataRequest.AirIntakeTemperature);
    copyFromParent(LiveDataRequest.VehicleSpeed);
    copyFromParent(LiveDataRequest.TurbochargerActuator);
    copyFromParent(LiveDataRequest.EgrActuator);
    copyFromParent(LiveDataRequest.InjectionQuantity);
    copyFromParent(LiveDataRequest.InjectionQuantityExpected);
    copyFromParent(LiveDataRequest.FuelTemperature);
    copyFromParent(LiveDataRequest.AccelerationPedalPos);
    copyFromParent(LiveDataRequest.InjectionMainDuration);
    copyFromParent(LiveDataRequest.InjectionPreDuration);
    copyFromParent(LiveDataRequest.InjectionMainStartAngle);
    copyFromParent(LiveDataRequest.AtmosphericPressure);
    copyFromParent(LiveDataRequest.TorqueActual);
    copyFromParent(LiveDataRequest.TorqueInternalActual);
    copyFromParent(LiveDataRequest.TorqueInternalExpected);
    copyFromParent(LiveDataRequest.OperatingHoursCounter);

    copyFromParent(LiveDataRequest.FuelQuantityControlValve);
    copyFromParent(LiveDataRequest.RailPressureValveControl);

    // The glow plug relay status is the only locally defined entry, reading address 167 with
    // factor 1 and offset 0.
    putLiveData(LiveDataRequest.GlowPlugRelayActivationStatus, analog(167, NumberType.UINT_16, 1, 0));

    copyFromParent(LiveDataRequest.Cylinder1AdjAmtMgStk);
    copyFromParent(LiveDataRequest.Cylinder2AdjAmtMgStk);
    copyFromParent(LiveDataRequest.Cylinder3AdjAmtMgStk);
    copyFromParent(LiveDataRequest.Cylinder4AdjAmtMgStk);
  }

  /**
   * Pairs the spec with the inherited LIVE_READ_TMPL formatted with the spec's address.
   */
  private final void putLiveData(LiveDataRequest key, LiveDataSpecification spec) {
    LD_CMDS.put(key, new LiveDataCommand(key, LIVE_READ_TMPL.format(spec.getAddr()), spec));
  }


  private void copyFromParent(LiveDataRequest key) {
    LD_CMDS.put(key, super.getEcuLiveDataCommands().get(key));
  }

  @Override
  protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
    return LD_CMDS;
  }


  @Override
  public boolean hasDpf() {
    return false;
  }
}
