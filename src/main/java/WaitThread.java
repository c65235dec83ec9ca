/*
 * Runs the Bluetooth server. It makes the local device discoverable, registers a serial-port
 * service and then accepts clients in a loop. Each client gets a ProcessConnectionThread, which is
 * listed in processThreads and started. sendData broadcasts one frame from the MIDI side to every
 * listed client. On any caught failure it sets the sketch state to 4 and returns, ending the
 * thread so connectBluetooth can start a new one.
 */
import java.util.concurrent.CopyOnWriteArrayList;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class WaitThread implements Runnable {
	public static volatile boolean connected = false;
	private static boolean semaphorWait = false;

	private LocalDevice local = null;

	/**
	 * Copy-on-write list: loops iterate over a snapshot, so threads removing themselves while a
	 * broadcast runs do not disturb it.
	 */
	public static CopyOnWriteArrayList<ProcessConnectionThread> processThreads = new CopyOnWriteArrayList<ProcessConnectionThread>();

	public WaitThread(LocalDevice mLocal) {
		this.local = mLocal;
	}

	public static boolean getConnected() {
		return connected;
	}

	@Override
	public void run() {
		waitForConnection();
	}

	private void waitForConnection() {

		StreamConnectionNotifier notifier;
		StreamConnection connection = null;

		// setup the server to listen for connection
		int count = 1;
		try {
			// retrieve the local Bluetooth device object
			if(local == null) local = LocalDevice.getLocalDevice();
			
			local.setDiscoverable(DiscoveryAgent.GIAC);

			UUID uuid = new UUID(80087355); // "04c6093b-0000-1000-8000-00805f9b34fb"
			String url = "btspp://localhost:" + uuid.toString() + ";name=RemoteBluetooth";

			notifier = (StreamConnectionNotifier)Connector.open(url);

		} catch (Exception e) {
			e.printStackTrace();
			Racktor_Desktop.state = 4;
			connected = false;
			System.out.println("Start Bluetooth on your computer and relaunch EMC Desktop.");
			return;
		}

		// waiting for connection 
		while(true) {
			try {

				System.out.println("waiting for connection... try:" + count++);

				connection = notifier.acceptAndOpen();
				connected = true;

				ProcessConnectionThread processThread = new ProcessConnectionThread(connection);
				// The thread is added before start, so it is already listed when its run loop
				// begins forwarding and when its finally block removes it.
				processThreads.add(processThread);
				processThread.start();

			} catch (Exception e) {
				e.printStackTrace();
				Racktor_Desktop.state = 4;
				connected = false;
				return;
			}
		}

	}

	public static void sendData(byte command, byte channel, byte num, byte value) {
		for(ProcessConnectionThread p : processThreads) {
			if(p != null) {
				p.sendData(command, channel, num, value);
			}
		}
	}
}
