// Stand-in for a virtual MIDI cable: a MIDI port, "Loopback", whose receiver hands each message sent to it
// to the receivers of its transmitters, so that what a program sends to it comes back in at it.
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class LoopbackMidiPort extends MidiDeviceProvider {

	static final MidiDevice.Info INFO = new MidiDevice.Info("Loopback", "stubs", "Loopback MIDI port", "1.0") {
	};
	static final Port PORT = new Port();

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	public MidiDevice getDevice(MidiDevice.Info info) {
		if (info != INFO) {
			throw new IllegalArgumentException("not the loopback port: " + info);
		}
		return PORT;
	}

	static class Port implements MidiDevice, Receiver {

		private boolean open = false;
		private List<Transmitter> transmitters = new CopyOnWriteArrayList<Transmitter>();

		/**
		 * Delivers even after close, unlike the javax.sound.midi Receiver contract, which throws
		 * IllegalStateException when send is called on a closed receiver.
		 */
		public void send(MidiMessage message, long timeStamp) {
			for (Transmitter t : transmitters) {
				if (t.getReceiver() != null) {
					t.getReceiver().send(message, timeStamp);
				}
			}
		}

		public Transmitter getTransmitter() {
			Transmitter t = new Transmitter() {
				private Receiver receiver;

				public void setReceiver(Receiver r) {
					receiver = r;
				}

				public Receiver getReceiver() {
					return receiver;
				}

				public void close() {
					transmitters.remove(this);
				}
			};
			transmitters.add(t);
			return t;
		}

		public List<Transmitter> getTransmitters() {
			return transmitters;
		}

		public Receiver getReceiver() {
			return this;
		}

		public List<Receiver> getReceivers() {
			return List.of(this);
		}

		public MidiDevice.Info getDeviceInfo() {
			return INFO;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
			transmitters.clear();
		}

		public boolean isOpen() {
			return open;
		}

		public long getMicrosecondPosition() {
			return -1;
		}

		public int getMaxReceivers() {
			return -1;
		}

		public int getMaxTransmitters() {
			return -1;
		}
	}
}
