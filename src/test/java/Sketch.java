import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import processing.core.PApplet;
import processing.event.KeyEvent;

// Runs the sketch as Processing runs it, and hands it keys as Processing does: keyPressed runs on its own thread.
class Sketch {

	static Racktor_Desktop start() throws InterruptedException {
		Racktor_Desktop sketch = new Racktor_Desktop();
		PApplet.runSketch(new String[] { "Racktor_Desktop" }, sketch);
		waitFor(() -> sketch.frameCount > 1);
		return sketch;
	}

	static void press(Racktor_Desktop sketch, char key) {
		// Only queues the key; Processing handles it later, so callers wait for its effect.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, 0));
	}

	// the key that chooses the loopback port in a list, from 'A' or from 'a'
	static char loopback(String[] ports, char first) {
		return (char) (first + Arrays.asList(ports).indexOf("Loopback"));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 600 times at 100 ms, about 60 s, then fails.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
