/*
 * Identifies the ECU at an address by sending a protocol-specific identification request and
 * matching fields of the reply against the EcuId tables given to the constructor. identify picks
 * the path from the adapter's protocol. DS2 and DS2_KWP match on hardware IDs. Other protocols try
 * the KWP request first and fall back to UDS when it throws EcuException. A table entry is
 * accepted only when it is the single match, and the specific table is searched before the generic
 * one from GenericEcuIdProvider. Without a unique match, address 0x12 still yields a generic motor
 * ECU class, and any other address gets an ERROR result.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.ecu.dde.GenericMotorEcu;
import pl.pw.edek.ecu.dde.GenericMotorEcuDs2;
import pl.pw.edek.ecu.dde.GenericMotorEcuDs2Kwp;
import pl.pw.edek.ecu.dde.GenericMotorEcuUds;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.GenericEcuIdentJobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;

public class EcuDetector {

    /**
     * The UDS, DS2 and old KWP templates are cloned before address bytes are written into them, so
     * these shared arrays stay unchanged between calls.
     */
    private static final byte[] IDENT_REQ = HexString.toBytes("1A 80");
    private static final byte[] IDENT_UDS_TEMPL = HexString.toBytes("83 12 F1 22 F1 50");
    private static final byte[] IDENT_DS2_TEMPL = HexString.toBytes("12 04 00");
    private static final byte[] IDENT_KWP_OLD_TEMPL = HexString.toBytes("81 12 F1 A2");

    /**
     * There is one table per path: ecuIds for the KWP request, ecuIdsUds for UDS, and ecuIdsDs2
     * and ecuIdsKwpOld for hardware-ID matching.
     */
    private final EcuId[] ecuIds;
    private final EcuId[] ecuIdsUds;
    private final EcuId[] ecuIdsDs2;
    private final EcuId[] ecuIdsKwpOld;
    private final GenericEcuIdProvider genericEcuIdProvider = new GenericEcuIdProvider();

    public EcuDetector(EcuId[] ecuIds, EcuId[] ecuIdsUds, EcuId[] ecuIdsDs2, EcuId[] ecuIdsKwpOld) {
        this.ecuIds = ecuIds;
        this.ecuIdsUds = ecuIdsUds;
        this.ecuIdsDs2 = ecuIdsDs2;
        this.ecuIdsKwpOld = ecuIdsKwpOld;
    }

    public EcuIdentJobResult identify(CarAdapter adapter, EcuType ecuType, byte addr, byte daddr, byte nid) throws IOException, EcuException {

        ProtocolType protocolType = adapter.getProtocol().getType();
        if (ProtocolType.DS2_KWP == protocolType) {
            return identKwpOld(adapter, addr, nid);
        } else if (ProtocolType.DS2 == protocolType) {
            return identDs2(adapter, addr, nid);
        }

        // EcuException thrown by sendReceive is caught here as well, so a failed KWP exchange, not
        // only empty tables, leads on to the UDS request.
        try {
            GenericEcuId[] genericEcuIds = genericEcuIdProvider.getEcusIds(ecuType);
            return ident(ecuIds, genericEcuIds, adapter, addr, daddr, nid);
        } catch (EcuException ex) {
            GenericEcuId[] genericEcuIdsUds = genericEcuIdProvider.getEcusIdsUds(ecuType);
            return identUds(ecuIdsUds, genericEcuIdsUds, adapter, addr, nid);
        }
    }

    private EcuIdentJobResult ident(EcuId[] ecuIds, EcuId[] genericEcuIds, CarAdapter adapter, byte addr, byte daddr, byte nid) throws EcuException, IOException {

        // Throwing here rather than returning a result is what sends identify on to the UDS path.
        if ((ecuIds == null || ecuIds.length == 0) && (genericEcuIds == null || genericEcuIds.length == 0)) {
            throw new EcuException("Unknown ECU");
        }

        TelegramFormatter tf;
        // byte is signed, so a daddr of 0x80 or above is negative and takes the plain CAN path
        // just as zero does. A positive daddr chains CAN formatting at daddr with LIN wrapping and
        // LIN formatting at addr.
        if (daddr > 0) {
            tf = new TelegramBuilder(
                    new TelegramFormatterCan(daddr, nid),
                    new TelegramWrapperLin(daddr, nid),
                    new TelegramFormatterLin(addr, nid));
        } else {
            tf = new TelegramBuilder(new TelegramFormatterCan(addr, nid));
        }

        byte[] request = tf.format(IDENT_REQ);
        byte[] response = adapter.sendReceive(request, 17);
        byte[] parsedResponse = tf.parse(response);
        // Fields come from the parsed payload: bytes 10-11 are the VMDI and bytes 12-13 the SONET.
        // The SONET is kept both as raw bytes and as two characters, so bytes 0x41 0x42 give
        // sonetA "AB".
        byte[] vmdi = new byte[]{parsedResponse[10], parsedResponse[11]};
        byte[] sonetH = new byte[]{parsedResponse[12], parsedResponse[13]};
        String sonetA = String.valueOf((char) sonetH[0]) + (char) sonetH[1];

        String sonetALong = HexString.asString(sonetH);
        String vmdi1 = HexString.asString(vmdi);

        System.out.println("\nSONET\t" + sonetA + " / " + sonetALong);
        System.out.println("VMDI\t" + vmdi1);

        // This combined text of character SONET, SONET hex and VMDI hex is the long name in every
        // result of this path.
        String ustnummer = String.format("%s(%s) / %s", sonetA, sonetALong, vmdi1);

        // Specific entries are searched before generic ones. A table that yields zero or several
        // candidates is passed over, not reported.
        EcuId[][] ids = {ecuIds, genericEcuIds};
        for (EcuId[] idArr : ids) {
            List<EcuId> ecuIdsSubList = findByVmdiOrSonet(idArr, vmdi, sonetA, sonetH);
            if (ecuIdsSubList.size() == 1) {
                return identResult(ecuIdsSubList.get(0), ustnummer, request, response);
            }
        }

        // Address 0x12 gets a generic motor ECU instead of an error. This result carries the
        // parsed payload, not the raw response.
        if (addr == 0x12) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "Unknown ECU", request, parsedResponse,
                    GenericMotorEcu.class, ustnummer);
        }

        return new EcuIdentJobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL, "Unknown ECU", request, response, null,
                HexString.asString(response));
    }

    /**
     * A unique VMDI hit wins outright. Otherwise the SONET filter runs over the VMDI hits only, so
     * an entry with a different VMDI is never chosen, and zero VMDI hits give an empty list.
     */
    private List<EcuId> findByVmdiOrSonet(EcuId[] ecuIds, byte[] vmdi, String sonetA, byte[] sonetH) {
        List<EcuId> ecuIdsSubList = findByVmdi(ecuIds, vmdi);
        if (ecuIdsSubList.size() == 1) {
            return ecuIdsSubList;
        }

        ecuIdsSubList = findBySonet(ecuIdsSubList, sonetA, sonetH);
        return ecuIdsSubList;
    }

    private EcuIdentJobResult identUds(EcuId[] ecuIds, EcuId[] genericEcuIds, CarAdapter adapter, byte addr, byte nid) throws EcuException, IOException {
        if ((ecuIds == null || ecuIds.length == 0)
                && (genericEcuIds == null || genericEcuIds.length == 0)) {
            throw new EcuException("No ECU IDs defined");
        }
        // Bytes 1 and 2 of the cloned template are replaced by the target address and nid.
        byte[] request = IDENT_UDS_TEMPL.clone();
        request[1] = addr;
        request[2] = nid;

        byte[] response = null;

        // retry until the response comes from the addressed ECU
        for (int i = 0; i < 3; i++) {
            response = adapter.sendReceive(request, 9);
            if (response[2] == addr) {
                break;
            }
        }
        // If all three replies came from another address, the last one is still foreign and the
        // result is an unknown ECU.
        if (response[2] != addr) {
            return unknownEcuResult(request, response);
        }

        // The UDS VMDI is the three raw reply bytes 6 to 8, so it matches only entries whose vmdi
        // also has three bytes. No SONET check is made on this path.
        byte[] vmdi = new byte[3];
        vmdi[0] = response[6];
        vmdi[1] = response[7];
        vmdi[2] = response[8];

        String vmdi1 = HexString.asString(vmdi);
        System.out.println("\nVMDI\t" + vmdi1);

        EcuId[][] ids = {ecuIds, genericEcuIds};
        for (EcuId[] idArr : ids) {
            List<EcuId> ecuIdsSubList = findByVmdi(idArr, vmdi);
            if (ecuIdsSubList.size() == 1) {
                return identResult(ecuIdsSubList.get(0), vmdi1, request, response);
            }
        }

        // Address 0x12 falls back to the generic UDS motor ECU, named by the VMDI hex.
        if (addr == 0x12) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "Unknown ECU", request, response,
                    GenericMotorEcuUds.class, vmdi1);
        }

        return unknownEcuResult(request, response);
    }

    /**
     * Generic entries produce a GenericEcuIdentJobResult carrying their type and name, which
     * EcuFactory needs for the three-argument constructor. Other entries produce a plain result.
     */
    private EcuIdentJobResult identResult(EcuId ecuId, String ecuLongName, byte[] request, byte[] response) {
        if (ecuId instanceof GenericEcuId) {
            GenericEcuId genericEcuId = (GenericEcuId) ecuId;
            return new GenericEcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, request, response, ecuId.ecuClass, ecuLongName,
                    genericEcuId.ecuType, genericEcuId.ecuName);
        }

        return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, request, response, ecuId.ecuClass, ecuLongName);
    }

    private EcuIdentJobResult unknownEcuResult(byte[] request, byte[] response) {
        return new EcuIdentJobResult(JobStatus.ERROR, ResponseStatus.ERROR_GENERAL, "Unknown ECU", request, response, null,
                HexString.asString(response));
    }

    private EcuIdentJobResult identDs2(CarAdapter adapter, byte addr, byte nid) throws EcuException, IOException {
        byte[] request = IDENT_DS2_TEMPL.clone();
        // DS2 takes the target address in byte 0 of the cloned template.
        request[0] = addr;
        byte[] response = adapter.sendReceive(request, 12);

        // Reply bytes 10 and 11, read as characters, form the hardware ID. It is compared with
        // ds2HwId by exact, case-sensitive equality.
        String hwId = String.valueOf((char) response[10]) + (char) response[11];

        System.out.println("\nHW_ID\t" + hwId);

        List<EcuId> ecuIdsSubList = findByHwId(ecuIdsDs2, hwId);

        if (ecuIdsSubList.size() == 1) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, request, response,
                    ecuIdsSubList.get(0).ecuClass, hwId);
        }

        // At 0x12 the generic DS2 motor class is returned, named by the hex text of the whole
        // reply.
        if (addr == 0x12) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "Unknown ECU", request, response,
                    GenericMotorEcuDs2.class, HexString.asString(response));
        }

        return unknownEcuResult(request, response);
    }

    private EcuIdentJobResult identKwpOld(CarAdapter adapter, byte addr, byte nid) throws EcuException, IOException {
        byte[] request = IDENT_KWP_OLD_TEMPL.clone();
        request[1] = addr;
        request[2] = nid;
        byte[] response = adapter.sendReceive(request, 17);

        // The hardware ID comes from reply bytes 11-12 and the diagnosis index from bytes 15-16.
        // The table key is their four-character concatenation, so "AB" and "CD" look up "ABCD",
        // yet a unique match is named by the hardware ID alone.
        String hwId = String.valueOf((char) response[11]) + (char) response[12];
        String diagIndex = String.valueOf((char) response[15]) + (char) response[16];

        System.out.println("\nHW_ID\t" + hwId);
        System.out.println("DIAG_INDEX\t" + diagIndex);

        List<EcuId> ecuIdsSubList = findByHwId(ecuIdsKwpOld, hwId + diagIndex);

        if (ecuIdsSubList.size() == 1) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, null, request, response,
                    ecuIdsSubList.get(0).ecuClass, hwId);
        }

        if (addr == 0x12) {
            return new EcuIdentJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "Unknown ECU", request, response,
                    GenericMotorEcuDs2Kwp.class, HexString.asString(response));
        }

        return unknownEcuResult(request, response);
    }

    private static List<EcuId> findByVmdi(EcuId[] ecuIds, byte[] vmdi) {
        List<EcuId> ecuIdsSubList = new ArrayList<>();
        // Keeps entries whose vmdi has the same length and identical bytes. The labelled continue
        // drops an entry at its first differing byte. The list may be empty or hold several
        // entries.
        Loop:
        for (EcuId dataecuIdsText : ecuIds) {
            if (dataecuIdsText.vmdi.length != vmdi.length) {
                continue;
            }
            for (int i = 0; i < vmdi.length; i++) {
                if (dataecuIdsText.vmdi[i] != vmdi[i]) {
                    continue Loop;
                }
            }
            ecuIdsSubList.add(dataecuIdsText);
        }
        return ecuIdsSubList;
    }

    private static List<EcuId> findBySonet(List<EcuId> ecuIdsSubList, String sonetA, byte[] sonetH) {
        List<EcuId> ecuIdsSubList2 = new ArrayList<>();
        for (EcuId id : ecuIdsSubList) {
            // An entry matches on either form: its hex SONET equal in both bytes, or its textual
            // SONET ending with the two received characters. For example, ".XAB." is stored as
            // "XAB" and matches "AB".
            if ((id.sonetH != null && (id.sonetH[0] == sonetH[0])
                    && (id.sonetH[1] == sonetH[1]))
                    || (id.sonetA != null && id.sonetA.endsWith(sonetA))) {
                ecuIdsSubList2.add(id);
            }
        }
        return ecuIdsSubList2;
    }

    private static List<EcuId> findByHwId(EcuId[] ecuIds, String hwId) {
        List<EcuId> ecuIdsSubList = new ArrayList<>();
        for (EcuId dataecuIdsText : ecuIds) {
            // Entries without ds2HwId are skipped.
            if (dataecuIdsText.ds2HwId != null && dataecuIdsText.ds2HwId.equals(hwId)) {
                ecuIdsSubList.add(dataecuIdsText);
            }
        }
        return ecuIdsSubList;
    }
}
