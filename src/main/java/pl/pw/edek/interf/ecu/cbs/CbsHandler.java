/*
 * Holds the item codes, unit bytes and forecast-distance markers that the handler sub-interfaces
 * share. Its defaults offer no service functions and unit 0x0F, so an implementor only has to
 * supply getEcuType.
 */
package pl.pw.edek.interf.ecu.cbs;

import java.util.Collections;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.EcuType;

public interface CbsHandler {

  int MOTOR_OIL = 0x01;
  int BRAKE_PADS_FRONT = 0x02;
  int BRAKE_FLUID = 0x03;

  int BRAKE_PADS_REAR = 0x06;

  int VEHICLE_CHECK = 0x11;
  int VEHICLE_CHECK_2 = 0x64;
  int DPF_ADDITIVE = 0x16;
  int STATUTORY_INSPECTION = 0x20;


  byte UNIT_PCT = 0x00;
  byte UNIT_X10KM = 0x01;
  byte UNIT_DC = 0x0F;
  int FORECAST_DISTANCE_NO_CHANGE = 0xFF;
  int FORECAST_DISTANCE_DEFAULT = 0x00;

  /**
   * A shared, immutable empty list, so a handler that does not override getCbsServiceFunctions
   * exposes no jobs.
   */
  List<JobRequest> EMPTY_SF = Collections.emptyList();

  EcuType getEcuType();

  default List<JobRequest> getCbsServiceFunctions() {
    return EMPTY_SF;
  }

  default byte getUnit() {
    return UNIT_DC;
  }

  // Substitutes the ECU address and the unit byte into a command pattern
  default String replaceTokens(String pattern) {
    // String.replace swaps every occurrence of a token, and a pattern that lacks a token passes
    // through unchanged.
    return pattern
        .replace("${ECU_ADDR}", HexString.asString(getEcuType().getEcuAddress()))
        .replace("${UNIT}", HexString.asString(getUnit()));
  }
}
