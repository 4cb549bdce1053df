import java.awt.Frame;

//Does the web page's part: shows WeightApplet and calls it as the page's script does
//Usage: WeightPage PORT [BRAND [BAUD]]
public class WeightPage {

	/**
	 * Needs PORT as args[0]; run with no arguments it throws before any port is opened.
	 */
	public static void main(String[] args) throws InterruptedException {
		WeightApplet applet = new WeightApplet();
		Frame frame = new Frame("WeightApplet");
		frame.add(applet);
		frame.setSize(300, 100);
		frame.setVisible(true);
		// No browser is here to call init and start, so they are called by hand.
		applet.init();
		applet.start();
		System.out.println("Ports: " + applet.listPorts());
		applet.setPortName(args[0]);
		if (args.length > 1) {
			applet.setBrandName(args[1]);
		}
		if (args.length > 2) {
			applet.setFrequency(Integer.parseInt(args[2]));
		}
		applet.initPort();
		// Polls 50 times at 100 ms, so it gives up after 5 s.
		for (int i = 0; i < 50 && !applet.getIsReady(); i++) {
			Thread.sleep(100);
		}
		System.out.println(applet.getIsReady() ? "Weight: " + applet.getWeightMsg() : "No weight came in 5 s");
		applet.stop();
		frame.dispose();
		System.exit(0);
	}
}
