/*
 * Tests WeightApplet against serial ports that appear as files under one temporary directory. All
 * port paths are put in the gnu.io.rxtx.SerialPorts property once, before any test runs. Each test
 * then starts a process that creates its port, opens it through read or readSplit, and in finally
 * stops the applet and destroys the process so the port is freed. Each test uses its own port
 * names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

//Runs WeightApplet through nrjavaserial on ports made by socat: stubs/scale, the stand-in for a scale, or readSplit
public class WeightAppletTest {

	private static String dir;

	@BeforeClass
	public static void registerPorts() throws Exception {
		dir = Files.createTempDirectory("scale").toString();
		// Colon-separated, so every port a test opens, apart from "missing", must be listed here.
		System.setProperty("gnu.io.rxtx.SerialPorts", String.join(":", port("a"), port("b"), port("yaohua"), port("default"), port("stop"), port("brand"), port("yaohuaSplit"), port("defaultSplit")));
	}

	private static String port(String name) {
		return dir + "/" + name;
	}

	/**
	 * Waits up to 50 × 100 ms = 5 s for the port file, but returns the process even if the file
	 * never appears.
	 */
	private static Process startPort(String name, String... command) throws Exception {
		Process process = new ProcessBuilder(command).start();
		for (int i = 0; i < 50 && !new File(port(name)).exists(); i++) {
			Thread.sleep(100);
		}
		return process;
	}

	private static Process scale(String name, String brand, String weight) throws Exception {
		return startPort(name, "stubs/scale", port(name), brand, weight);
	}

	/**
	 * A null brand leaves the applet's own default brand in place.
	 */
	private static WeightApplet read(String name, String brand) throws InterruptedException {
		WeightApplet applet = new WeightApplet();
		applet.setPortName(port(name));
		if (brand != null) {
			applet.setBrandName(brand);
		}
		applet.setFrequency(9600);
		applet.initPort();
		// Polls for at most 30 × 100 ms = 3 s and returns the applet whether or not it became
		// ready, so the caller must still stop it.
		for (int i = 0; i < 30 && !applet.getIsReady(); i++) {
			Thread.sleep(100);
		}
		return applet;
	}

	//A frame that comes in two reads, as a slow line gives it
	private static String readSplit(String name, String brand, String first, String rest) throws Exception {
		// The -u flag copies one way, from this process's stdin into a raw pty linked at the port
		// path, so the test writes the frame bytes itself.
		Process scale = startPort(name, "socat", "-u", "STDIN", "pty,raw,echo=0,link=" + port(name));
		WeightApplet applet = new WeightApplet();
		applet.setPortName(port(name));
		applet.setBrandName(brand);
		applet.initPort();
		try {
			for (String part : new String[] {first, rest}) {
				scale.getOutputStream().write(part.getBytes());
				scale.getOutputStream().flush();
				// The 500 ms gap lets each part arrive as its own read.
				Thread.sleep(500);
			}
			return applet.getWeightMsg();
		} finally {
			applet.stop();
			scale.destroy();
		}
	}

	@Test
	public void listsBothPorts() throws Exception {
		Process a = scale("a", "default", "0001.00"), b = scale("b", "default", "0002.00");
		try {
			assertTrue(Arrays.asList(new WeightApplet().listPorts().split(",")).containsAll(Arrays.asList(port("a"), port("b"))));
		} finally {
			a.destroy();
			b.destroy();
		}
	}

	@Test
	public void readsYaohuaWeight() throws Exception {
		Process scale = scale("yaohua", "YAOHUA", "0012.34");
		WeightApplet applet = read("yaohua", "YAOHUA");
		try {
			assertTrue(applet.getIsReady());
			assertEquals("0012.34", applet.getWeightMsg());
		} finally {
			applet.stop();
			scale.destroy();
		}
		// "=43.21" plus "00=" gives "=43.2100=", whose digits read back to front are 0012.34.
		assertEquals("0012.34", readSplit("yaohuaSplit", "YAOHUA", "=43.21", "00="));
	}

	@Test
	public void readsDefaultWeight() throws Exception {
		Process scale = scale("default", "default", "0003.50");
		WeightApplet applet = read("default", null);
		try {
			assertTrue(applet.getIsReady());
			assertEquals("0003.50", applet.getWeightMsg());
		} finally {
			applet.stop();
			scale.destroy();
		}
		// The split falls inside the number, so the two parts must be joined to give 0003.50.
		assertEquals("0003.50", readSplit("defaultSplit", "default", "ST,GS,+0003.5", "0kg\r\n"));
	}

	@Test
	public void stopReleasesPort() throws Exception {
		Process scale = scale("stop", "XIANGPING", "0005.00");
		WeightApplet first = read("stop", "XIANGPING");
		first.stop();
		// Opening the same port again only works if stop released it.
		WeightApplet second = read("stop", "XIANGPING");
		try {
			assertEquals("0005.00", second.getWeightMsg());
		} finally {
			second.stop();
			scale.destroy();
		}
	}

	@Test
	public void missingPortAndUnknownBrandGiveNoWeight() throws Exception {
		// No process creates this port.
		WeightApplet missing = read("missing", null);
		missing.stop();
		assertFalse(missing.getIsReady());
		Process scale = scale("brand", "default", "0007.00");
		// The port sends the default format, but the applet expects the brand ACME.
		WeightApplet unknown = read("brand", "ACME");
		try {
			assertFalse(unknown.getIsReady());
		} finally {
			unknown.stop();
			scale.destroy();
		}
	}

	@Test
	public void paintDraws() {
		BufferedImage image = new BufferedImage(100, 20, BufferedImage.TYPE_INT_RGB);
		new WeightApplet().paint(image.getGraphics());
		// Passes if paint left any pixel different from the bottom-right corner.
		assertTrue(Arrays.stream(image.getRGB(0, 0, 100, 20, null, 0, 100)).anyMatch(rgb -> rgb != image.getRGB(99, 19)));
	}
}
