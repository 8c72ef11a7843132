package pl.pw.testing;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.CarAdapterFactory;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ProtocolType;

/**
 * The car stand-in reached the way ConnectTask's NET path reaches a WiFi K+DCAN adapter: a socket
 * to 127.0.0.1:port, its streams given to CarAdapterFactory for OBD_KDCAN / DCAN.
 */
public class CarOverNet implements AutoCloseable {

    public final CarAdapter adapter;

    private final CarStandInProcess car;
    private final Socket socket;

    public CarOverNet(String... standInOptions) throws IOException {
        car = new CarStandInProcess(standInOptions);
        socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", car.getPort()), 2000);
        adapter = CarAdapterFactory.getInstance(AdapterType.OBD_KDCAN, ProtocolType.DCAN,
                new AdapterProperties.Builder().build(), socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    public void close() throws IOException {
        adapter.close();
        socket.close();
        car.close();
    }
}
