/*
 * Catalogue of car models, each an enum constant fixed at class load with a display description, a
 * series, a production year range, the diagnostic protocols to try and the ECU types it carries.
 * Constants are built top to bottom, and many reuse the ecus or protocols array of a constant
 * above them instead of listing their own, so those models hold the very same array object. The
 * constructor checks the year range and sorts the ECU array in place before any caller sees it.
 * Callers find models by series with getValues or by constant name with ofNullable, then read the
 * arrays through the getters.
 */
package pl.pw.edek.car;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.utils.CollectionUtils;

/**
 * Car model with its years, protocol types and ECUs
 */
public enum CarModel {
	
	/**
	 * Constants that list ECU types one by one use the constructor without protocols, so their
	 * only protocol is DCAN; Java packs the listed types into a fresh array for each such
	 * constant.
	 */
	E81("E81/E87",CarSeries.SERIES1,2003,2013,EcuType.MOTOR,EcuType.D_CAS,EcuType.D_KBM,EcuType.D_ZGM,EcuType.D_KOMBI,EcuType.D_EGS,EcuType.D_EPS,EcuType.D_DSC,EcuType.D_SIM,EcuType.D_STVL,EcuType.D_STVR,EcuType.D_SBSL2,EcuType.D_SBSR2,EcuType.D_SBSL,EcuType.D_SBSR,EcuType.D_SFZ,EcuType.D_MMI,EcuType.D_NAV,EcuType.D_KLIMA,EcuType.D_PDC,EcuType.D_FZD,EcuType.D_DWA,EcuType.D_SINE,EcuType.D_CVM,EcuType.D_RDC,EcuType.D_RLS_LIN,EcuType.D_FLA,EcuType.D_VGSG,EcuType.D_TEL,EcuType.D_FAS,EcuType.D_BFS,EcuType.D_PGS),
	F20("F20/F21",CarSeries.SERIES1,2010,2019,EcuType.MOTOR,EcuType.G_AIRBAG,EcuType.G_FEM,EcuType.G_FRM,EcuType.G_DSC,EcuType.G_EPS,EcuType.G_EGS,EcuType.G_RDC,EcuType.G_ACC,EcuType.G_KLIMA,EcuType.G_MMI,EcuType.G_ICMQL,EcuType.G_FZD,EcuType.G_KOMBI,EcuType.G_ZGW,EcuType.G_SCR,EcuType.G_ZBE,EcuType.G_GWS,EcuType.G_KAFAS,EcuType.G_LMV,EcuType.G_TEL,EcuType.G_ECALL,EcuType.G_LHM_L,EcuType.G_LHM_R,EcuType.G_PMA),
	/**
	 * Passing another model's ecus array to the varargs parameter hands over that array itself,
	 * not a copy, so F40 and F20 (and F45 and F44 below) share one array; the source must be
	 * declared above, because constants are created in declaration order.
	 */
	F40("F40",CarSeries.SERIES1,2019,2021,F20.ecus),
	F22("F22/F23",CarSeries.SERIES2,2012,2021,EcuType.MOTOR,EcuType.G_AIRBAG,EcuType.G_FEM,EcuType.G_FRM,EcuType.G_DSC,EcuType.G_EPS,EcuType.G_EGS,EcuType.G_RDC,EcuType.G_ACC,EcuType.G_KLIMA,EcuType.G_MMI,EcuType.G_ICMQL,EcuType.G_EKP,EcuType.G_KOMBI,EcuType.G_ZGW,EcuType.G_SCR,EcuType.G_ZBE,EcuType.G_TEL,EcuType.G_ECALL),
	F45("F45/F46",CarSeries.SERIES2,2013,2018,F20.ecus),
	F44("F44",CarSeries.SERIES2,2018,2022,F20.ecus),
	G42("G42",CarSeries.SERIES2,2021,2024,EcuType.MOTOR,EcuType.G_ZGW,EcuType.G_FEM,EcuType.G_AIRBAG,EcuType.G_EGS,EcuType.G_EPS,EcuType.G_DSC,EcuType.G_MMI,EcuType.G_KLIMA,EcuType.G_KAFAS,EcuType.G_SCR,EcuType.G_HKFM,EcuType.G_GWS,EcuType.G_FZD,EcuType.G_ZBE,EcuType.G_ECALL,EcuType.G_LMV,EcuType.G_KOMBI,EcuType.G_TRSVC,EcuType.G_SAS,EcuType.G_PMA,EcuType.G_LHM_L,EcuType.G_LHM_R,EcuType.G_SRR_HR,EcuType.G_ENS),
	/**
	 * DS2-era models give their own protocol list, here DCAN, KWP2000S, DS2_KWP and DS2; E39, E83
	 * and E85 reuse this same array, and E53 and E38 reach it through E39. The ECU array comes
	 * from CollectionUtils.join of the shared DS2 set plus types specific to this model.
	 */
	E46("E46",CarSeries.SERIES3,1999,2006,new ProtocolType[] {ProtocolType.DCAN, ProtocolType.KWP2000S, ProtocolType.DS2_KWP, ProtocolType.DS2 },CollectionUtils.join(CarConst.DS2_COMMON_ECUS, EcuType.CVM_DS2, EcuType.D_XEN_L_DS2, EcuType.D_XEN_R_DS2) ),
	E90("E90/E91/E92/E93",CarSeries.SERIES3,2004,2012,EcuType.MOTOR,EcuType.D_CAS,EcuType.D_KBM,EcuType.D_ZGM,EcuType.D_KOMBI,EcuType.D_EGS,EcuType.D_EPS,EcuType.D_DSC,EcuType.D_SIM,EcuType.D_STVL,EcuType.D_STVR,EcuType.D_SBSL2,EcuType.D_SBSR2,EcuType.D_SBSL,EcuType.D_SBSR,EcuType.D_SFZ,EcuType.D_MMI,EcuType.D_NAV,EcuType.D_KLIMA,EcuType.D_PDC,EcuType.D_FZD,EcuType.D_DWA,EcuType.D_SINE,EcuType.D_CVM,EcuType.D_RDC,EcuType.D_RLS_LIN,EcuType.D_FLA,EcuType.D_EKP,EcuType.D_AHM,EcuType.D_ACC,EcuType.D_VGSG,EcuType.D_TEL,EcuType.D_SHD,EcuType.D_FAS,EcuType.D_BFS,EcuType.D_PGS),
	F30("F30/F31/F34",CarSeries.SERIES3,2011,2018,EcuType.MOTOR,EcuType.G_AIRBAG,EcuType.G_FEM,EcuType.G_FRM,EcuType.G_DSC,EcuType.G_EPS,EcuType.G_EGS,EcuType.G_RDC,EcuType.G_ACC,EcuType.G_KLIMA,EcuType.G_MMI,EcuType.G_ICMQL,EcuType.G_FZD,EcuType.G_KOMBI,EcuType.G_HKL,EcuType.G_HKFM,EcuType.G_ZGW,EcuType.G_SCR,EcuType.G_ZBE,EcuType.G_PDC,EcuType.G_JBBF,EcuType.G_GWS,EcuType.G_KAFAS,EcuType.G_LMV,EcuType.G_TEL,EcuType.G_ECALL,EcuType.G_LHM_L,EcuType.G_LHM_R,EcuType.G_PMA,EcuType.G_AHM),
	G20("G20/G21",CarSeries.SERIES3,2018,2022,EcuType.MOTOR,EcuType.G_ZGW,EcuType.G_FEM,EcuType.G_AIRBAG,EcuType.G_EGS,EcuType.G_EPS,EcuType.G_DSC,EcuType.G_MMI,EcuType.G_KLIMA,EcuType.G_KAFAS,EcuType.G_SCR,EcuType.G_HKFM,EcuType.G_GWS,EcuType.G_FZD,EcuType.G_ZBE,EcuType.G_ECALL,EcuType.G_LMV,EcuType.G_KOMBI,EcuType.G_TRSVC,EcuType.G_SAS,EcuType.G_PMA,EcuType.G_LHM_L,EcuType.G_LHM_R,EcuType.G_SRR_HR,EcuType.G_ENS,EcuType.G_AHM,EcuType.G_VDC),
	F32("F32/F33/F36",CarSeries.SERIES4,2013,2020,F30.ecus),
	G26("G26",CarSeries.SERIES4,2020,2023,G20.ecus),
	E39("E39",CarSeries.SERIES5,1998,2003,E46.protocols,CollectionUtils.join(CarConst.DS2_COMMON_ECUS, EcuType.LCM_DS2)),
	E60("E60/E61",CarSeries.SERIES5,2001,2010,EcuType.MOTOR,EcuType.D_CAS,EcuType.D_KBM,EcuType.D_LM,EcuType.D_ZGM,EcuType.D_KOMBI,EcuType.D_EGS,EcuType.D_EPS,EcuType.D_DSC,EcuType.D_EKP,EcuType.D_SIM,EcuType.D_STVL,EcuType.D_STVR,EcuType.D_SBSL2,EcuType.D_SBSR2,EcuType.D_SBSL,EcuType.D_SBSR,EcuType.D_SFZ,EcuType.D_SZL,EcuType.D_MMI,EcuType.D_NAV,EcuType.D_KLIMA,EcuType.D_PDC,EcuType.D_FZD,EcuType.D_DWA,EcuType.D_SINE,EcuType.D_CVM,EcuType.D_RDC,EcuType.D_RLS_LIN,EcuType.D_RLS,EcuType.D_FLA,EcuType.D_ARS,EcuType.D_EDC,EcuType.D_EHC,EcuType.D_SHD,EcuType.D_AHM,EcuType.D_ACC,EcuType.D_VGSG,EcuType.D_TEL,EcuType.D_FAS,EcuType.D_BFS,EcuType.D_GWS,EcuType.D_PGS),
	F10("F10/F11/F07",CarSeries.SERIES5,2009,2017,EcuType.MOTOR,EcuType.MOTOR_2,EcuType.G_AIRBAG,EcuType.G_FEM,EcuType.G_FRM,EcuType.G_DSC,EcuType.G_EPS,EcuType.G_EGS,EcuType.G_RDC,EcuType.G_ACC,EcuType.G_KLIMA,EcuType.G_MMI,EcuType.G_ICMQL,EcuType.G_EKP,EcuType.G_FZD,EcuType.G_KOMBI,EcuType.G_HKL,EcuType.G_HKFM,EcuType.G_EHC,EcuType.G_FKA,EcuType.G_ZGW,EcuType.G_LMV,EcuType.G_SCR,EcuType.G_ZBE,EcuType.G_PDC,EcuType.G_JBBF,EcuType.G_GWS,EcuType.G_KAFAS,EcuType.G_EMF,EcuType.G_TEL,EcuType.G_ECALL,EcuType.G_SZL,EcuType.G_RK_VL,EcuType.G_RK_VR,EcuType.G_RK_HL,EcuType.G_RK_HR,EcuType.G_ICMV,EcuType.G_AHM),
	G30("G30/G31",CarSeries.SERIES5,2017,2022,EcuType.MOTOR,EcuType.G_ZGW,EcuType.G_FEM,EcuType.G_AIRBAG,EcuType.G_EGS,EcuType.G_EPS,EcuType.G_DSC,EcuType.G_MMI,EcuType.G_KLIMA,EcuType.G_KAFAS,EcuType.G_SCR,EcuType.G_HKFM,EcuType.G_GWS,EcuType.G_FZD,EcuType.G_ZBE,EcuType.G_ECALL,EcuType.G_LMV,EcuType.G_KOMBI,EcuType.G_TRSVC,EcuType.G_SAS,EcuType.G_PMA,EcuType.G_LHM_L,EcuType.G_LHM_R,EcuType.G_SRR_HR,EcuType.G_AHM,EcuType.G_VDC),
	E63("E63/E64",CarSeries.SERIES6,2003,2010,EcuType.MOTOR,EcuType.D_CAS,EcuType.D_KBM,EcuType.D_LM,EcuType.D_ZGM,EcuType.D_KOMBI,EcuType.D_EGS,EcuType.D_EPS,EcuType.D_DSC,EcuType.D_SIM,EcuType.D_STVL,EcuType.D_STVR,EcuType.D_SBSL2,EcuType.D_SBSR2,EcuType.D_SBSL,EcuType.D_SBSR,EcuType.D_SFZ,EcuType.D_SZL,EcuType.D_MMI,EcuType.D_NAV,EcuType.D_KLIMA,EcuType.D_PDC,EcuType.D_FZD,EcuType.D_DWA,EcuType.D_SINE,EcuType.D_CVM,EcuType.D_RDC,EcuType.D_RLS_LIN,EcuType.D_FLA,EcuType.D_ARS,EcuType.D_EDC,EcuType.D_EHC,EcuType.D_SHD,EcuType.D_AHM,EcuType.D_ACC,EcuType.D_VGSG,EcuType.D_TEL),
	F12("F12/F13/F06",CarSeries.SERIES6,2011,2018,F10.ecus),
	G32("G32",CarSeries.SERIES6,2017,2022,G30.ecus),
	/**
	 * E38 carries only MOTOR and takes the DS2-era protocol array through E39.
	 */
	E38("E38",CarSeries.SERIES7,1999,2001,E39.protocols,EcuType.MOTOR),
	E65("E65/E66/E67",CarSeries.SERIES7,2001,2008,EcuType.MOTOR,EcuType.MOTOR_2,EcuType.D_CAS,EcuType.D_KBM,EcuType.D_LM,EcuType.D_ZGM,EcuType.D_KOMBI,EcuType.D_EGS,EcuType.D_EPS,EcuType.D_DSC,EcuType.D_SIM,EcuType.D_STVL,EcuType.D_STVR,EcuType.D_SBSL2,EcuType.D_SBSR2,EcuType.D_SBSL,EcuType.D_SBSR,EcuType.D_SFZ,EcuType.D_SZL,EcuType.D_MMI,EcuType.D_NAV,EcuType.D_KLIMA,EcuType.D_PDC,EcuType.D_FZD,EcuType.D_DWA,EcuType.D_SINE,EcuType.D_CVM,EcuType.D_RDC,EcuType.D_RLS_LIN,EcuType.D_FLA,EcuType.D_ARS,EcuType.D_EDC,EcuType.D_EHC,EcuType.D_SHD,EcuType.D_AHM,EcuType.D_ACC,EcuType.D_EMF,EcuType.D_HKL,EcuType.D_VGSG,EcuType.D_TEL,EcuType.D_POW,EcuType.D_FAS,EcuType.D_BFS,EcuType.D_GWS,EcuType.D_PGS),
	F01("F01/F02",CarSeries.SERIES7,2008,2015,F10.ecus),
	G11("G11/G12",CarSeries.SERIES7,2015,2022,G20.ecus),
	G14("G14/G15",CarSeries.SERIES8,2018,2024,G30.ecus),
	E84("E84",CarSeries.X1,2009,2015,EcuType.MOTOR,EcuType.D_CAS,EcuType.D_KBM,EcuType.D_ZGM,EcuType.D_KOMBI,EcuType.D_EGS,EcuType.D_EPS,EcuType.D_DSC,EcuType.D_SIM,EcuType.D_STVL,EcuType.D_STVR,EcuType.D_SBSL2,EcuType.D_SBSR2,EcuType.D_SBSL,EcuType.D_SBSR,EcuType.D_SFZ,EcuType.D_SZL,EcuType.D_MMI,EcuType.D_NAV,EcuType.D_KLIMA,EcuType.D_PDC,EcuType.D_FZD,EcuType.D_DWA,EcuType.D_SINE,EcuType.D_RDC,EcuType.D_RLS,EcuType.D_FLA,EcuType.D_EKP,EcuType.D_VGSG,EcuType.D_TEL),
	F48("F48",CarSeries.X1,2016,2020,F30.ecus),
	F39("F39",CarSeries.X2,2018,2021,F30.ecus),
	E83("E83",CarSeries.X3,2003,2010,E46.protocols,CollectionUtils.join(CarConst.DS2_COMMON_ECUS, EcuType.D_VGSG83, EcuType.LCM_DS2, EcuType.D_XEN_L_DS2, EcuType.D_XEN_R_DS2)),
	F25("F25",CarSeries.X3,2010,2016,F10.ecus),
	G01("G01",CarSeries.X3,2017,2024,G20.ecus),
	F26("F26",CarSeries.X4,2010,2016,F10.ecus),
	G02("G02",CarSeries.X4,2014,2022,G20.ecus),
	E53("E53",CarSeries.X5,1999,2005,E39.protocols,E39.ecus),
	E70("E70",CarSeries.X5,2006,2013,EcuType.MOTOR,EcuType.D_CAS,EcuType.D_KBM,EcuType.D_ZGM,EcuType.D_KOMBI,EcuType.D_EGS,EcuType.D_EPS,EcuType.D_DSC,EcuType.D_SIM,EcuType.D_SFZ,EcuType.D_MMI,EcuType.D_NAV,EcuType.D_KLIMA,EcuType.D_PDC,EcuType.D_FZD,EcuType.D_DWA,EcuType.D_SINE,EcuType.D_RDC,EcuType.D_RLS,EcuType.D_FLA,EcuType.D_EKP,EcuType.D_EHC,EcuType.D_ACC,EcuType.D_EMF,EcuType.D_HKL,EcuType.D_VGSG,EcuType.D_TEL,EcuType.D_FLA,EcuType.D_GWS,EcuType.D_PGS,EcuType.D_TRSVC),
	F15("F15",CarSeries.X5,2013,2017,F10.ecus),
	G05("G05",CarSeries.X5,2018,2022,G30.ecus),
	E71("E71",CarSeries.X6,2008,2014,E70.ecus),
	F16("F16",CarSeries.X6,2015,2019,F10.ecus),
	G06("G06",CarSeries.X6,2018,2022,G05.ecus),
	G07("G07",CarSeries.X7,2017,2022,G05.ecus),
	R56("R55/R56/R57",CarSeries.MINI,2006,2015,EcuType.MOTOR,EcuType.D_DSC,EcuType.D_EGS,EcuType.D_ZGM,EcuType.D_CAS,EcuType.D_KBM,EcuType.D_PDC,EcuType.D_KOMBI,EcuType.D_SIM,EcuType.D_EPS,EcuType.D_MMI,EcuType.D_NAV,EcuType.D_KLIMA,EcuType.D_RDC,EcuType.D_SZL,EcuType.D_TEL,EcuType.D_CVM),
	R60("R60/R61",CarSeries.MINI,2010,2016,E84.ecus),
	F55("F55/F56/F57",CarSeries.MINI,2013,2021,EcuType.MOTOR,EcuType.G_AIRBAG,EcuType.G_FEM,EcuType.G_FRM,EcuType.G_DSC,EcuType.G_EPS,EcuType.G_EGS,EcuType.G_RDC,EcuType.G_KLIMA,EcuType.G_MMI,EcuType.G_FZD,EcuType.G_KOMBI,EcuType.G_ZGW,EcuType.G_SCR,EcuType.G_ZBE,EcuType.G_PDC,EcuType.G_JBBF,EcuType.G_GWS,EcuType.G_KAFAS,EcuType.G_LMV,EcuType.G_TEL,EcuType.G_ECALL),
	F60("F60",CarSeries.MINI,2015,2019,F48.ecus),
	E85("E85/E86",CarSeries.Z4,2002,2008,E46.protocols,E46.ecus),
	E89("E89",CarSeries.Z4,2009,2016,EcuType.MOTOR,EcuType.D_CAS,EcuType.D_KBM,EcuType.D_ZGM,EcuType.D_KOMBI,EcuType.D_EGS,EcuType.D_EPS,EcuType.D_DSC,EcuType.D_SIM,EcuType.D_STVL,EcuType.D_STVR,EcuType.D_SBSL2,EcuType.D_SBSR2,EcuType.D_SBSL,EcuType.D_SBSR,EcuType.D_SFZ,EcuType.D_MMI,EcuType.D_NAV,EcuType.D_KLIMA,EcuType.D_PDC,EcuType.D_FZD,EcuType.D_DWA,EcuType.D_SINE,EcuType.D_CVM,EcuType.D_RDC,EcuType.D_RLS_LIN,EcuType.D_FLA,EcuType.D_EKP,EcuType.D_AHM,EcuType.D_ACC,EcuType.D_VGSG,EcuType.D_TEL,EcuType.D_SHD,EcuType.D_EMF);

	/**
	 * Display text, which may hold several codes joined by slashes, as in "E90/E91/E92/E93".
	 */
	private String description;
	private CarSeries series;
	/**
	 * Once construction succeeds, yearFrom is never above yearTo; equal years are allowed.
	 */
	private int yearFrom;
	private int yearTo;
	/**
	 * Kept sorted with EcuType.EcuNameComparatorButMotorFirst and possibly shared with other
	 * constants.
	 */
	private EcuType[] ecus;
	/**
	 * For models that list no protocols, a one-element array holding DCAN.
	 */
	private ProtocolType[] protocols;
	
	/**
	 * Full constructor, called directly only by the DS2-era constants; it stores both arrays
	 * without copying them.
	 */
	CarModel(String description, CarSeries series, int yearFrom, int yearTo, ProtocolType[] protocols, EcuType... ecus ) {
		// A reversed range such as 2010 to 2003 throws IllegalArgumentException; because this
		// happens during enum initialisation, the class then fails to load with
		// ExceptionInInitializerError.
		if (yearFrom>yearTo) throw new IllegalArgumentException();
		this.description = description;
		this.series = series;
		this.yearFrom = yearFrom;
		this.yearTo = yearTo;
		this.ecus = ecus;
		this.protocols = protocols;
		// The sort runs in place on the stored reference, so for a reused array it reorders the
		// object the source constant also holds. Java's object sort is stable, so sorting an
		// already sorted array again leaves its order unchanged.
		Arrays.sort(ecus, new EcuType.EcuNameComparatorButMotorFirst() );
	}
	/**
	 * Short constructor for constants that list ECUs only; it creates a new DCAN-only protocol
	 * array for each model, so these arrays are never shared.
	 */
	CarModel(String description, CarSeries series, int yearFrom, int yearTo, EcuType... ecus ) {
		this(description, series, yearFrom, yearTo, new ProtocolType[] {ProtocolType.DCAN}, ecus);
	}

	/**
	 * Scans all constants in declaration order and keeps those whose series is the same object as
	 * the argument, returning a new list on each call; SERIES4, for example, gives [F32, G26]. A
	 * series that no model uses, or null, gives an empty list.
	 */
	public static List<CarModel> getValues(CarSeries series) {
		List<CarModel> list = new ArrayList<>(); 
		for (CarModel carModel : values()) {
			if (carModel.series==series) list.add(carModel);
		}
		return list;
	}
	
	/**
	 * Looks a model up by its exact, case-sensitive constant name, such as "F20"; the description
	 * "F20/F21" does not match. Unlike valueOf, it returns null instead of throwing when nothing
	 * matches, including for a null name.
	 */
	public static CarModel ofNullable(String name) {
		for (CarModel carModel : values()) {
			if (carModel.name().equals(name)) return carModel;
		}
		return null;
	}
	
	public String getDescription() {
		return description;
	}
	public CarSeries getSeries() {
		return series;
	}
	public int getYearFrom() {
		return yearFrom;
	}
	public int getYearTo() {
		return yearTo;
	}
	
	/**
	 * Returns the stored array itself. Since F10, F12, F01, F25, F26, F15 and F16 share one array,
	 * writing into it changes each of those models.
	 */
	public EcuType[] getEcus() {
		return ecus;
	}

	/**
	 * Also returned as is: the DS2 list is shared by six models, while each DCAN-only array
	 * belongs to a single model.
	 */
	public ProtocolType[] getProtocols() {
		return protocols;
	}

	@Override
	public String toString() {
		// Description followed by the year range in parentheses; F20, for example, gives
		// "F20/F21(2010-2019)".
		return description+"("+yearFrom+"-"+yearTo+")";
	}

}
