/*
 * Abstract base for reading and clearing a module's fault memory. Subclasses supply the command
 * bytes, the fault-code formatting and the read and clear jobs over a CarAdapter. This class turns
 * a formatted code into a description by scanning CSV files on the classpath, trying a file for
 * the configured locale's language first and then a language-neutral one. Clearing without an ECU
 * address is unsupported by default, and a fixed whitelist of codes is exposed to subclasses.
 */
package pl.pw.edek.interf.ecu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.config.EdekConfig;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.resources.ResourceBundles;

public abstract class ErrorMemoryHandler {

    /**
     * Filled with the resource name, then the language suffix, giving for example
     * fault-codes/DSC_en.csv, or fault-codes/DSC.csv when the suffix is empty.
     */
    private static String RESOURCE_PATH_PATERN = "fault-codes/%s%s.csv";
    // splits on commas outside of double-quoted sections
    private final String CSV_SEP_REGEXP = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
    /**
     * Matched exactly by isOnWhitelist, so a code that merely contains one of these entries does
     * not count.
     */
    private static List<String> WHITELIST = Arrays.asList("0000","D90D37");

    private String NO_FAULT_DESCRIPTION_MSG = ResourceBundles.COMMON.getString("no.fault.description");
    private String UNKNOWN_FAULT_CODE_MSG = ResourceBundles.COMMON.getString("unknown.fault.code");

    public abstract JobResult clearErrorMemory(CarAdapter carAdapter, byte ecuAddress, byte masterEcuAddress, byte group) throws IOException;

    /**
     * The default throws UnsupportedEncodingException, an IOException subclass, consistent with
     * isFunctionalJobSupported returning false.
     */
    public JobResult clearErrorMemoryFunctional(CarAdapter carAdapter, byte group) throws IOException {
        throw new UnsupportedEncodingException();
    }

    public abstract FaultMemory readErrorMemory(CarAdapter carAdapter, byte ecuAddress, byte masterEcuAddress, byte group, String decodingOptions) throws IOException;

    public boolean isFunctionalJobSupported() {
        return false;
    }

    protected FaultCodeDescription getFaultCodeDescription(String resourcesName, String code) throws IOException {

        // A Polish locale gives "_pl"; the localized path is then tried before the plain one.
        String language = "_" + EdekConfig.getInstance().getLocale().getLanguage().toLowerCase();

        String[] resourcePaths = new String[2];

        resourcePaths[0] = String.format(RESOURCE_PATH_PATERN, resourcesName, language);
        resourcePaths[1] = String.format(RESOURCE_PATH_PATERN, resourcesName, "");


        InputStream inputStream = null;
        for (String resourcePath : resourcePaths) {
            System.out.println("Reading fault codes file: " + resourcePath);
            inputStream = getClass().getClassLoader().getResourceAsStream(resourcePath);
            if (inputStream != null) {
                break;
            }
        }

        // When neither file exists, the result is "no description" rather than "unknown code".
        if (inputStream == null) {
            return new FaultCodeDescription(NO_FAULT_DESCRIPTION_MSG, false);
        }


        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            String[] lineParts;

            while ((line = reader.readLine()) != null) {
                lineParts = line.split(CSV_SEP_REGEXP);

                // This is a substring match on the first column, so the first row whose code
                // column contains the code wins, and row order decides between such rows.
                if (lineParts[0].contains(code)) {
                    String codeDescription = extractFaultDescription(code, lineParts[1]);

                    return new FaultCodeDescription(codeDescription, true);

                }
            }

            return new FaultCodeDescription(UNKNOWN_FAULT_CODE_MSG, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new FaultCodeDescription(UNKNOWN_FAULT_CODE_MSG, false);
        } finally {
            // An IOException from close propagates to the caller even after a return above.
            if (reader != null) {
                reader.close();
            }
        }

    }

    /**
     * Example with code 12AB and column "12AB Engine fault": stripping the quotes gives 12AB
     * Engine fault, the leading code is cut off, and trimming leaves Engine fault.
     */
    private String extractFaultDescription(String faultCode, String faultCodeInput) {
        if (faultCodeInput == null || faultCodeInput.isEmpty()) {
            return null;
        }
        String desc = faultCodeInput.trim();
        if (desc.startsWith("\"")) {
            desc = desc.substring(1, desc.length() - 1);
        }
        if (desc.endsWith("\"")) {
            desc = desc.substring(0, desc.length() - 1);
        }

        if (desc.startsWith(faultCode)) {
            desc = desc.substring(desc.indexOf(faultCode) + faultCode.length());
        }

        desc = desc.trim();
        return desc;

    }

    protected abstract byte[] readEmCmd();

    protected abstract byte[] clearEmCmd();

    protected abstract String formatFaultCode(byte[] faultCodeData);

    protected String formatFaultHexCode(byte[] emData) {
        return formatFaultCode(emData);
    }

    protected boolean isOnWhitelist(String faultCode) {
        return WHITELIST.contains(faultCode);
    }

    /**
     * The flag is true only when a CSV row matched the code.
     */
    public static class FaultCodeDescription {
        private String description;

        private boolean codeDescriptionAvailable;

        public FaultCodeDescription(String description, boolean codeDescriptionAvailable) {
            this.description = description;
            this.codeDescriptionAvailable = codeDescriptionAvailable;
        }

        public String getDescription() {
            return description;
        }

        public boolean isCodeDescriptionAvailable() {
            return codeDescriptionAvailable;
        }
    }
}
