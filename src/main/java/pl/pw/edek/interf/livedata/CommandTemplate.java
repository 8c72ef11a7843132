/*
 * Builds request bytes from a whitespace-separated hex pattern that holds placeholders {A0} to
 * {G3}. The constructor records the token position of each placeholder, writes 00 in its place and
 * parses the pattern to bytes once. format copies those bytes and writes the parameter bytes into
 * the recorded positions. Digit j of a placeholder takes the j-th byte counted from the end of
 * that letter's parameter array, so {A0} is its last byte. CommandFormatter sets A and B fluently
 * and then calls format.
 */
package pl.pw.edek.interf.livedata;

import java.util.Arrays;

import pl.pw.edek.HexString;
import pl.pw.edek.StringUtils;

public class CommandTemplate {

    /**
     * Helper whose parameter arrays stay null until a or b is called; C to G cannot be set from
     * here.
     */
    public class CommandFormatter {
        private CommandTemplate commandTemplate;

        byte[] paramA;
        byte[] paramB;

        public CommandFormatter(CommandTemplate commandTemplate) {
            this.commandTemplate = commandTemplate;
        }

        public CommandFormatter a(int... values) {
            this.paramA = HexString.toByteArray(values);
            return this;
        }

        public CommandFormatter b(int... values) {
            this.paramB = HexString.toByteArray(values);
            return this;
        }

        public byte[] format() {
            return commandTemplate.format(paramA, paramB);
        }
    }

    /**
     * Only digits 0 to 3 are recognized, so a placeholder such as {A4} stays in the token list
     * given to the hex parser.
     */
    private static final int PARAMS_MAX_LEN = 4;

    private static final byte[] ENPTY_BYTE_ARRAY= new byte[0];

    private String commandPatternStr;
    /**
     * Entry j holds the token index of placeholder {Aj}, or -1 when it is absent; the arrays for B
     * to G work the same way.
     */
    private int[] indexesA;
    private int[] indexesB;
    private int[] indexesC;
    private int[] indexesD;
    private int[] indexesE;
    private int[] indexesF;
    private int[] indexesG;

    private byte[] commandPattern;

    public CommandTemplate(String commandPatternStr) {
        if (commandPatternStr.contains("$")) {
            throw new IllegalArgumentException("Unexpected $ token in " + commandPatternStr);
        }
        this.commandPatternStr = commandPatternStr;

        indexesA= new int[PARAMS_MAX_LEN];
        Arrays.fill(indexesA, -1);
        indexesB= new int[PARAMS_MAX_LEN];
        Arrays.fill(indexesB, -1);
        indexesC= new int[PARAMS_MAX_LEN];
        Arrays.fill(indexesC, -1);
        indexesD= new int[PARAMS_MAX_LEN];
        Arrays.fill(indexesD, -1);
        indexesE= new int[PARAMS_MAX_LEN];
        Arrays.fill(indexesE, -1);
        indexesF= new int[PARAMS_MAX_LEN];
        Arrays.fill(indexesF, -1);
        indexesG= new int[PARAMS_MAX_LEN];
        Arrays.fill(indexesG, -1);

        // Token indexes are later used as byte indexes into the parsed pattern, so every token
        // must stand for exactly one byte.
        String[] tokens = commandPatternStr.split("\\s");
        for (int i = 0; i < tokens.length; i++) {
            for (int j = 0; j < PARAMS_MAX_LEN; j++) {
                // Matching ignores case, and each token matches at most one placeholder; if a
                // placeholder occurs twice, only its last position is recorded and the earlier one
                // stays 00.
                if(findIndex(tokens, indexesA, "A", i, j)) break;
                if(findIndex(tokens, indexesB, "B", i, j)) break;
                if(findIndex(tokens, indexesC, "C", i, j)) break;
                if(findIndex(tokens, indexesD, "D", i, j)) break;
                if(findIndex(tokens, indexesE, "E", i, j)) break;
                if(findIndex(tokens, indexesF, "F", i, j)) break;
                if(findIndex(tokens, indexesG, "G", i, j)) break;
            }
        }

        commandPattern = HexString.toBytes(StringUtils.join(Arrays.asList(tokens), " "));
    }

    public byte[] format(int paramA) {
        // B is passed as an empty array, so a pattern with any B placeholder fails as not set.
        return format(HexString.toByteArray(paramA), ENPTY_BYTE_ARRAY);
    }

    public byte[] format(int paramA, int paramB) {
        return format(HexString.toByteArray(paramA), HexString.toByteArray(paramB));
    }

    public byte[] format(int paramA, int paramB, int paramC) {
        return format(HexString.toByteArray(paramA), HexString.toByteArray(paramB),
                HexString.toByteArray(paramC));
    }

    public byte[] format(int paramA, int paramB, int paramC, int paramD) {
        return format(HexString.toByteArray(paramA), HexString.toByteArray(paramB),
                HexString.toByteArray(paramC), HexString.toByteArray(paramD));
    }

    /**
     * One to seven arrays fill A to G in order through the falling-through switch; any other
     * count, zero included, throws.
     */
    public byte[] format(byte[]... params) {
        byte[] paramA = null;
        byte[] paramB = null;
        byte[] paramC = null;
        byte[] paramD = null;
        byte[] paramE = null;
        byte[] paramF = null;
        byte[] paramG = null;
        switch (params.length) {
            case 7:
                paramG = params[6];
            case 6:
                paramF = params[5];
            case 5:
                paramE = params[4];
            case 4:
                paramD = params[3];
            case 3:
                paramC = params[2];
            case 2:
                paramB = params[1];
            case 1:
                paramA = params[0];
                break;
            default:
                throw new IllegalArgumentException("Wrong params length: " + params.length);
        }

        // Copied so that the stored pattern keeps 00 at the placeholder positions for the next
        // call.
        byte[] pattern = commandPattern.clone();

        setParam(pattern, indexesA, paramA, "A");
        setParam(pattern, indexesB, paramB, "B");
        setParam(pattern, indexesC, paramC, "C");
        setParam(pattern, indexesD, paramD, "D");
        setParam(pattern, indexesE, paramE, "E");
        setParam(pattern, indexesF, paramF, "F");
        setParam(pattern, indexesG, paramG, "G");

        return pattern;
    }

    /**
     * Letters absent from the pattern are skipped. For the pattern 22 {A1} {A0} with A = {0x12,
     * 0x34}, index 1 gets params[0] = 0x12 and index 2 gets params[1] = 0x34, giving 22 12 34.
     * With A = {0x34} alone, {A1} throws as not set. Leading bytes beyond the highest placeholder
     * are ignored.
     */
    private void setParam(byte[] result, int[] indexes, byte[] params, String letter) {
        for (int i = 0; i < indexes.length; i++) {
            final int index = indexes[i];
            if (index >= 0) {
                if (i > (params.length - 1)) {
                    throw new IllegalArgumentException("Parameter {" + letter + i + "} not set");
                }
                result[index] = params[params.length - i - 1];
            }
        }
    }

    private boolean findIndex(String[] tokens, int[] indexesX, String letter, int i, int j) {
        if (tokens[i].equalsIgnoreCase("{" + letter + j +"}")) {
            indexesX[j] = i;
            tokens[i] = "00";
            return true;
        }
        return false;
    }

    public CommandFormatter formatter() {
        return new CommandFormatter(this);
    }

    @Override
    public String toString() {
        return "CommandTemplate{" +
                "commandPattern=" + Arrays.toString(commandPattern) +
                '}';
    }
}
