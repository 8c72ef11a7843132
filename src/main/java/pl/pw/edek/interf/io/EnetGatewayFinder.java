/*
 * Finds a gateway by sending a fixed UDP datagram to the broadcast address of each non-loopback
 * interface on the control port, and takes the sender of the first reply as the gateway.
 * Interfaces are tried in turn until one answers. If none answers, or listing the interfaces
 * fails, the default address from the constructor is tried the same way. Each target gets
 * REPEAT_COUNT attempts, each with a fresh socket and a 100 ms receive timeout.
 */
package pl.pw.edek.interf.io;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import pl.pw.edek.HexString;

public class EnetGatewayFinder {

    /**
     * Attempts per target address; with the 100 ms timeout a silent address costs roughly 200 ms.
     */
    private static final int REPEAT_COUNT = 2;

    private final String enetControlAddressDefault;
    private final int enetControlPort;

    public EnetGatewayFinder(String enetControlAddressDefault, int enetControlPort) {
        this.enetControlAddressDefault = enetControlAddressDefault;
        this.enetControlPort = enetControlPort;
    }

    /**
     * Returns the responder's host name, or null when neither a broadcast address nor the default
     * answers; an unresolvable default address throws UnknownHostException.
     */
    public String findGatewayAddress() throws UnknownHostException {
        String gateway = null;
        try {
            final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // stop at the first interface whose broadcast address gets an answer
            while (gateway == null && en.hasMoreElements()) {
                final NetworkInterface ni = en.nextElement();
                if (ni.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                    final InetAddress broadcast = address.getBroadcast();
                    // Addresses without a broadcast address, such as IPv6 ones, give null here and
                    // are skipped.
                    if (broadcast == null) {
                        continue;
                    }
                    gateway = findGatewayAddress(broadcast.getHostAddress());
                    if (gateway != null) {
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            System.out.println("ERROR while searching for broadcast address. " + e.getMessage());
        }

        return gateway == null ? findGatewayAddress(enetControlAddressDefault) : gateway;
    }

    private String findGatewayAddress(String broadcast) throws UnknownHostException {
        DatagramSocket datagramSocket = null;

        byte[] gatewayDiscover = HexString.toBytes("00 00 00 00 00 11");
        byte[] b = new byte[64];
        DatagramPacket dpSend = new DatagramPacket(gatewayDiscover, gatewayDiscover.length, InetAddress.getByName(broadcast), enetControlPort);
        // receive replaces this packet's address and port with the sender's, and that sender is
        // what the method returns.
        DatagramPacket dpReceive = new DatagramPacket(b, b.length, InetAddress.getByName(broadcast), enetControlPort);

        int repeat = 0;
        while(repeat < REPEAT_COUNT) {
            System.out.println("Broadcasting datagram to: " + broadcast + ":" + enetControlPort);
            try {
                datagramSocket = new DatagramSocket();
                // A timeout raises SocketTimeoutException, which is an IOException, so the catch
                // below logs it and the loop moves on to the next attempt.
                datagramSocket.setSoTimeout(100);
                datagramSocket.send(dpSend);
                datagramSocket.receive(dpReceive);
                String response = new String(dpReceive.getData());
                System.out.println("Response: "+dpReceive.getLength() + ", " + response);
                if (response.contains("BMWVIN")) {
                    System.out.println("\tBMWVIN: "+response.split("BMWVIN")[1]);
                }
                return dpReceive.getAddress().getHostName();
            } catch (IOException e) {
                System.out.println("Exception while finding gateway address. " + e.getMessage());
            }finally {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
                repeat++;
            }
        }
        System.out.println("No ENET response");
        return null;
    }

}
