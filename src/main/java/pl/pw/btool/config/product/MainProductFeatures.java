/*
 * Full feature set that the lite variants extend. It turns on manual engine selection, extended
 * DPF options, manual connection setup, all-module fault scans and every job type, and it lists
 * the supported ECU modules. The licence check URL is built once at class load.
 */
package pl.pw.btool.config.product;

import pl.pw.btool.calc.Base64Util;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public class MainProductFeatures implements ProductFeatures {
    /**
     * The base is decoded from Base64 at class load. Its two %s slots take a key and a device id,
     * in that order, through String.format.
     */
    private static final String LICENCE_CHECK_URL = new Base64Util().decode("aHR0cHM6Ly9iaW1tZXItdG9vbC5jb20vY2hlY2stbGljZW5jZQ==") + "?key=%s&deviceId=%s";

    /**
     * getSupportedModules hands back this same array, so a caller that writes into it changes the
     * list for every later caller.
     */
    private static EcuType[] MODULES = {
            EcuType.MOTOR,
            EcuType.MOTOR_2,
            EcuType.D_EGS,
            EcuType.D_KBM,
            EcuType.D_LM,
            EcuType.G_EGS,
            EcuType.D_RLS_LIN,
            EcuType.D_RLS,
            EcuType.D_CAS,
            EcuType.G_FEM,
            EcuType.G_FRM,
            EcuType.D_DSC,
            EcuType.G_DSC,
            EcuType.D_EMF,
            EcuType.G_EMF,
            EcuType.G_JBBF,
            EcuType.G_SCR,
            EcuType.D_VGSG,
            EcuType.D_VGSG83,
            EcuType.G_LMV,
            EcuType.D_KOMBI,
            EcuType.G_KOMBI,
            EcuType.D_ZGM,
            EcuType.D_POW,
            EcuType.D_EKP,
            EcuType.G_EKP,
            EcuType.D_SZL,
            EcuType.G_SZL,
            EcuType.D_EHC,
            EcuType.G_EHC,
            EcuType.G_EPS,
            EcuType.G_ZGW,
            EcuType.D_KLIMA,
            EcuType.G_KLIMA,
            EcuType.KOMBI_DS2
    };

    @Override
    public String getLicenceCheckUrl() {
        return LICENCE_CHECK_URL;
    }

    @Override
    public boolean isAlreadyLicenced() {
        // Lite subclasses override this to false.
        return true;
    }

    @Override
    public boolean isManualEngineSelection() {
        return true;
    }

    @Override
    public EcuType[] getSupportedModules() {
        return MODULES;
    }

    @Override
    public boolean isLicenceRequired() {
        // Licence is not required even though a check URL is provided.
        return false;
    }

    @Override
    public boolean isDpfMoreOptions() {
        return true;
    }

    @Override
    public boolean isManualConnectionConfiguration() {
        return true;
    }

    @Override
    public boolean isFaultsScanAllModules() {
        return true;
    }

    @Override
    public boolean isFunctionSupported(Ecu.JobRequestType jobId) {
        // Accepts any job id, including null, without looking at it.
        return true;
    }

}
