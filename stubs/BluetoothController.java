// Stand-in for the Racktor Bluetooth MIDI controller device that the program serves: it finds the program's
// SPP service by its UUID and connects, sends each line "command channel num value" of its standard input
// as a packet (a header byte, then the four values), prints each packet that it receives as its six numbers,
// and closes the connection at the end of its input.
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothController {

	public static void main(String[] args) throws Exception {
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE); // so that another controller's search finds only the program
		DiscoveryAgent agent = local.getDiscoveryAgent();
		String url = agent.selectService(new UUID(80087355), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		if (url == null) {
			System.out.println("No RemoteBluetooth service found");
			System.exit(1);
		}
		StreamConnection connection = (StreamConnection) Connector.open(url);
		System.out.println("Connected to " + url);
		final DataInputStream in = connection.openDataInputStream();
		Thread reader = new Thread() {
			public void run() {
				byte[] packet = new byte[6];
				try {
					while (true) {
						in.readFully(packet);
						System.out.println("received " + Arrays.toString(packet));
					}
				} catch (Exception e) {
					System.out.println("connection closed");
				}
			}
		};
		reader.setDaemon(true);
		reader.start();

		OutputStream out = connection.openOutputStream();
		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
		for (String line = lines.readLine(); line != null; line = lines.readLine()) {
			String[] v = line.trim().split("\\s+");
			if (v.length != 4) {
				System.out.println("type: command channel num value");
				continue;
			}
			byte[] packet = { 0, (byte) Integer.parseInt(v[0]), (byte) Integer.parseInt(v[1]), (byte) Integer.parseInt(v[2]), (byte) Integer.parseInt(v[3]) };
			out.write(packet);
			out.flush();
		}
		Thread.sleep(500); // the last answers
		out.close();
		in.close();
		connection.close();
		System.exit(0);
	}
}
