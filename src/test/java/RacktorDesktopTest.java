/*
 * Drives the Racktor_Desktop sketch through one session against emulated Bluetooth adapters and
 * the loopback MIDI port: choosing ports by key, serving controllers, turning their packets into
 * MIDI out, relaying packets between them, forwarding MIDI in, dropping a device, and Bluetooth
 * power off and on. A receiver on the loopback port records each outgoing MIDI message in midiOut,
 * and each Device thread records the packets it receives. The static fields carry state from step
 * to step, so each step expects what the steps before it left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.emu.MonitorConnection;
import com.intel.bluetooth.emu.MonitoringServiceImpl;

// One user's session, step by step: the sketch's state is static, so the steps run in order in one JVM.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacktorDesktopTest {

	static Racktor_Desktop sketch;
	/**
	 * Written on the threads that send to the loopback port and read by the polling test thread,
	 * so it needs a list that is safe to read while another thread appends.
	 */
	static List<String> midiOut = new CopyOnWriteArrayList<String>();
	static Device first = new Device();
	static Device second = new Device();
	/**
	 * Captured in step 4 while the first device is the only connection, so step 7 checks the close
	 * of that connection alone.
	 */
	static List<MonitorConnection> firstConnection; // the emulator's record of the first device's connection

	// a Bluetooth controller on an emulated adapter of its own, keeping every packet that it receives
	static class Device implements Runnable {
		StreamConnection connection;
		DataInputStream in;
		/**
		 * Set on the device's own thread and polled by waitFor on the test thread, which checks it
		 * for null to learn that the device has connected.
		 */
		volatile OutputStream out;
		List<byte[]> received = new CopyOnWriteArrayList<byte[]>();

		public void run() {
			try {
				LocalDevice local = LocalDevice.getLocalDevice();
				local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
				String url = null;
				while (url == null) { // until the sketch serves
					url = local.getDiscoveryAgent().selectService(new UUID(80087355), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				}
				connection = (StreamConnection) Connector.open(url);
				in = connection.openDataInputStream();
				out = connection.openOutputStream();
				while (true) {
					// A fresh array for each packet, because received keeps the reference and
					// reusing one buffer would overwrite every stored packet.
					byte[] packet = new byte[6];
					// Blocks until six bytes arrive. Once the connection closes it throws an
					// IOException, which includes EOFException, and that ends the thread.
					in.readFully(packet);
					received.add(packet);
				}
			} catch (IOException e) {
				System.out.println("device closed: " + e);
			}
		}

		void send(int command, int channel, int num, int value) throws IOException {
			// Five bytes: header 0, then the four values. For example, send(1, 3, 60, 100) writes
			// {0, 1, 3, 60, 100}, which step 4 expects as note on "144 3 60 100".
			out.write(new byte[] { 0, (byte) command, (byte) channel, (byte) num, (byte) value });
		}

		boolean got(byte[] packet) {
			return received.stream().anyMatch(p -> Arrays.equals(p, packet));
		}
	}

	// a packet that the program sends to the devices: header 1 relays another device's, header 0 is MIDI in
	static byte[] packet(int header, int command, int channel, int num, int value) {
		// The leading byte is a weighted sum cut to eight bits. For packet(1, 1, 4, 62, 90) the
		// sum is 1 + 2 + 12 + 248 + 450 = 713, which gives 201, stored as the signed byte -55.
		return new byte[] { (byte) (header + 2 * command + 3 * channel + 4 * num + 5 * value), (byte) header, (byte) command, (byte) channel, (byte) num, (byte) value };
	}

	// turns the sketch's emulated adapter off or on, as a user turns Bluetooth off or on
	static void power(boolean on) throws Exception {
		// The address comes back as a hex string and the monitor wants a long. It is called on the
		// test thread, so it reaches the sketch's adapter, which startSketch shares.
		new MonitoringServiceImpl().setDevicePower(Long.parseLong(LocalDevice.getLocalDevice().getBluetoothAddress(), 16), on);
	}

	@BeforeClass
	public static void startSketch() throws Exception {
		// the sketch's threads share the test thread's emulated adapter; each Device gets one of its own
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Threads that the sketch starts later fall back to this thread's emulated stack, so this
		// must run before Sketch.start.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		// Attached before the sketch opens the port, so messages that the sketch's bus sends reach
		// this receiver as well as the sketch's own input transmitter.
		LoopbackMidiPort.PORT.getTransmitter().setReceiver(new Receiver() {
			public void send(MidiMessage message, long timeStamp) {
				// Relies on every message at the port being a ShortMessage, as MidiBus.sendMessage
				// and these tests build them.
				ShortMessage m = (ShortMessage) message;
				// getCommand gives the status without the channel: a control change on channel 2
				// with data 7 and 90 is recorded as "176 2 7 90".
				midiOut.add(m.getCommand() + " " + m.getChannel() + " " + m.getData1() + " " + m.getData2());
			}

			public void close() {
			}
		});
		sketch = Sketch.start();
	}

	@Test
	public void step1StartListsInputPorts() {
		assertEquals(1, Racktor_Desktop.state);
		assertEquals("Press the letter key that matches MIDI INPUT Port:", sketch.StatusText);
		assertTrue(Arrays.asList(sketch.available_inputs).contains("Loopback"));
	}

	@Test
	public void step2LetterChoosesInput() throws Exception {
		int frame = sketch.frameCount;
		Sketch.press(sketch, '7');
		Sketch.press(sketch, 'Z');
		// Waits a few frames so the sketch has handled both keys before the test checks that
		// neither of them changed the state.
		Sketch.waitFor(() -> sketch.frameCount > frame + 2);
		assertEquals(1, Racktor_Desktop.state);

		// Input keys count from 'A'. If Loopback is third in the list, the key is 'C' and the
		// status shows index 2.
		char key = Sketch.loopback(sketch.available_inputs, 'A');
		Sketch.press(sketch, key);
		Sketch.waitFor(() -> sketch.MainTextLineThree.equals("MIDI Input port [" + (key - 'A') + "] : Loopback"));
		assertEquals(2, Racktor_Desktop.state);
	}

	@Test
	public void step3LetterChoosesOutputAndOpensBus() throws Exception {
		// Outputs are chosen with lower-case letters, so the index is key minus 'a'.
		char key = Sketch.loopback(sketch.available_outputs, 'a');
		Sketch.press(sketch, key);
		Sketch.waitFor(() -> sketch.MainTextLineFour.equals("MIDI Output port [" + (key - 'a') + "] : Loopback"));
		assertEquals(5, Racktor_Desktop.state);
		Racktor_Desktop.send(0, 2, 7, 90);
		Sketch.waitFor(() -> midiOut.contains("176 2 7 90"));
	}

	@Test
	public void step4DevicePacketsBecomeMidiOut() throws Exception {
		EmulatorTestsHelper.runNewEmulatorStack(first);
		Sketch.waitFor(() -> Racktor_Desktop.state == 6 && first.out != null);
		// Read now, before the second device connects.
		firstConnection = new MonitoringServiceImpl().getConnections();
		first.send(0, 3, 7, 64);
		first.send(1, 3, 60, 100);
		// The same command with velocity 0 is expected to come out as note off, 128.
		first.send(1, 3, 60, 0);
		Sketch.waitFor(() -> midiOut.containsAll(Arrays.asList("176 3 7 64", "144 3 60 100", "128 3 60 0")));
	}

	@Test
	public void step5PacketsAreRelayedToTheOtherDevices() throws Exception {
		EmulatorTestsHelper.runNewEmulatorStack(second);
		// Two process threads mean that the sketch serves both connections at once.
		Sketch.waitFor(() -> second.out != null && WaitThread.processThreads.size() == 2);
		first.send(1, 4, 62, 90);
		Sketch.waitFor(() -> second.got(packet(1, 1, 4, 62, 90)));
		// Header 1 marks a relayed packet, and none may come back to the device that sent it.
		assertFalse(first.received.stream().anyMatch(p -> p[1] == 1));
	}

	@Test
	public void step6MidiInReachesTheDevices() throws Exception {
		LoopbackMidiPort.PORT.send(new ShortMessage(ShortMessage.NOTE_ON, 5, 70, 80), -1);
		// A note off on MIDI in is expected at the devices as command 1 with value 0, and a
		// control change as command 0.
		LoopbackMidiPort.PORT.send(new ShortMessage(ShortMessage.NOTE_OFF, 5, 70, 64), -1);
		LoopbackMidiPort.PORT.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, 6, 10, 20), -1);
		for (Device device : Arrays.asList(first, second)) {
			Sketch.waitFor(() -> device.got(packet(0, 1, 5, 70, 80)) && device.got(packet(0, 1, 5, 70, 0)) && device.got(packet(0, 0, 6, 10, 20)));
		}
	}

	@Test
	public void step7DisconnectLeavesTheOthersServed() throws Exception {
		first.send(0, 1, 2, 1);
		first.in.close();
		first.out.close();
		first.connection.close();
		// Shows that the remaining device is still read while the first one is being dropped.
		second.send(0, 1, 2, 3); // while the program drops the first device
		// A nonzero closed time stamp means the emulator saw the sketch close its side of the
		// first connection.
		Sketch.waitFor(() -> Racktor_Desktop.state == 7 && WaitThread.processThreads.size() == 1 && firstConnection.stream().allMatch(c -> c.getServerBuffer().getClosedTimeStamp() != 0)); // its connection closed
		second.send(0, 1, 2, 4);
		Sketch.waitFor(() -> midiOut.containsAll(Arrays.asList("176 1 2 1", "176 1 2 3", "176 1 2 4")));
	}

	@Test
	public void step8BluetoothOffAndOnAgain() throws Exception {
		power(false); // the program drops the devices and keeps asking to turn Bluetooth on, then serves again once it is on
		// Requires frames to pass while the adapter is off, so the prompt is shown across frames
		// and not just once.
		int frame = sketch.frameCount;
		Sketch.waitFor(() -> WaitThread.processThreads.isEmpty() && sketch.frameCount > frame + 2 && Racktor_Desktop.state == 4 && sketch.StatusText.equals("Please activate bluetooth on your computer"));
		power(true);
		Sketch.waitFor(() -> Racktor_Desktop.state == 5);
		int serving = sketch.frameCount + 1; // the frame that starts serving again
		Sketch.waitFor(() -> sketch.frameCount > serving);
		// A new device, because the power cycle dropped the earlier connections.
		Device third = new Device();
		EmulatorTestsHelper.runNewEmulatorStack(third);
		Sketch.waitFor(() -> Racktor_Desktop.state == 6 && third.out != null);
	}

	@Test
	public void step9DisposeClosesThePorts() {
		// Input and output are both this one port, which the sketch's bus opened. Dispose runs the
		// bus's registered dispose, and that closes it.
		assertTrue(LoopbackMidiPort.PORT.isOpen());
		sketch.dispose();
		assertFalse(LoopbackMidiPort.PORT.isOpen());
	}
}
