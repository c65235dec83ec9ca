import org.junit.Test;

// Runs in a JVM of its own (see pom.xml), with no Bluetooth stack: this machine has no adapter.
public class NoBluetoothTest {

	@Test
	public void asksToActivateBluetooth() throws Exception {
		Racktor_Desktop sketch = Sketch.start();
		Sketch.press(sketch, Sketch.loopback(sketch.available_inputs, 'A'));
		Sketch.waitFor(() -> Racktor_Desktop.state == 2);
		// With no adapter, choosing the output stops at state 4 instead of the 5 reached with one.
		Sketch.press(sketch, Sketch.loopback(sketch.available_outputs, 'A'));
		Sketch.waitFor(() -> Racktor_Desktop.state == 4 && sketch.StatusText.equals("Please activate bluetooth on your computer"));
	}
}
