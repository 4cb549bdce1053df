/*
 * Reads weights from a serial-port scale so callers can poll them through the applet's public
 * methods. Callers set the port name, and optionally the baud rate and brand, then call initPort,
 * which opens the port and registers the applet as its data listener. Each data event appends the
 * waiting bytes to weightRecord, and serialEvent parses the latest complete frame by the brand's
 * rule, storing it in weightMsg and setting isReady. stop closes the stream and port.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.applet.Applet;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

public class WeightApplet extends Applet implements SerialPortEventListener{

	static{
		System.setSecurityManager(null);
	}
	
	private static final long serialVersionUID = 3287144419462305665L;
	private String portName;
	
	/**
	 * Written on the serial event thread and read through getWeightMsg; volatile makes each new
	 * value visible to the reader.
	 */
	private volatile String weightMsg;
	
	/**
	 * Selects the parsing rule in serialEvent; for any other value, events read nothing and the
	 * buffer never changes.
	 */
	private String brandName = "default";
	
	private volatile boolean isReady = false;
	
	private CommPortIdentifier portId;
	
	private InputStream inStream;
	
	private SerialPort serialPort;
	
	/**
	 * Baud rate, applied only inside initPort, so it must be set before that call.
	 */
	private int frequency = 9600;
	
	/**
	 * Holds bytes across events until a full frame arrives; cleared only after a value is parsed.
	 */
	private StringBuffer weightRecord = new StringBuffer("");
	
	public String getWeightMsg() {
		return weightMsg;
	}

	public void setWeightMsg(String weightMsg) {
		this.weightMsg = weightMsg;
	}

	public boolean getIsReady() {
		return isReady;
	}

	public void setIsReady(boolean isReady) {
		this.isReady = isReady;
	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	/**
	 * portName must be set first. Each failure is only printed, so the port may stay open without
	 * listener or parameters.
	 */
	public void initPort(){
		try {
			System.out.println("###初始化成功");
			//获取端口标识
			portId = CommPortIdentifier.getPortIdentifier(portName);
			//打开端口，初始化为myapp,超时时间2秒
			serialPort = (SerialPort)portId.open("myapp", 2000);
			//获取串口的输入流
			inStream = serialPort.getInputStream();
			//给串口添加监听事件
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);
			//设置串口参数
			serialPort.setSerialPortParams(frequency, SerialPort.DATABITS_8,
			SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			System.out.println("###初始化成功");
		} catch (NoSuchPortException e){
			e.printStackTrace();
		} catch (PortInUseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TooManyListenersException e) {
			e.printStackTrace();
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For serial ports COM1 and COM3 this returns "COM1,COM3"; with none it returns an empty
	 * string.
	 */
	public String listPorts() {
		String portNames = "";
		//获取所有端口标识
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
		//循环遍历，筛选出serial类型的端口
		while(portEnum.hasMoreElements()) {
			CommPortIdentifier portId = portEnum.nextElement();
			if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				portNames += portId.getName() + ",";
			}
		}
		return portNames.length() > 0 ? portNames.substring(0, portNames.length()-1): portNames;
	}
	
	/**
	 * Null checks let this run before initPort or after a failed one.
	 */
	public void cleanPort(){
		try {
			if (inStream != null){
				inStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (serialPort != null){
			serialPort.close();
		}
	}
	
	@Override
	public void init() {
		super.init();
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
		cleanPort();
	}

	@Override
	public void paint(Graphics g) {
		g.drawString("Hello world", 10, 10);
	}

	//串口侦听方法
	@Override
	public void serialEvent(SerialPortEvent event) {
		System.out.print("####开始读数");
		//判断串口是否有数据可读
		switch(event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			// Reads in chunks of up to 18 bytes; read returns the count actually filled.
			byte[] readBuffer = new byte[18];
			String weight;
			try {
				if("YAOHUA".equals(brandName)){	
					while (inStream.available() > 0) {
						weightRecord.append(new String(readBuffer, 0, inStream.read(readBuffer)));
					}
					weight = weightRecord.toString(); 
					// Drops the text after the last '=', then keeps what follows the previous '='
					// reversed: "=00.5210=00.5210=00." gives "00.5210", then "0125.00".
					int lastI = weight.lastIndexOf("=");
					if(lastI > -1){
						weight = weight.substring(0, lastI);
					}
					lastI = weight.lastIndexOf("=");
					System.out.print("####" + weight);
					if(lastI > -1){
						weight = weight.substring(lastI + 1);
						weight = new StringBuffer(weight).reverse().toString();
						weightMsg = weight.trim();
						isReady = true;
						weightRecord = new StringBuffer("");
					} else{
						// Fewer than two '=' means no complete frame yet, so the buffer is kept
						// for the next event.
						return;
					}
				} else if ("XIANGPING".equals(brandName) || "YINGZHAN".equals(brandName) || "default".equals(brandName)){
					while (inStream.available() > 0) {
						weightRecord.append(new String(readBuffer, 0, inStream.read(readBuffer)));
					}
					weight = weightRecord.toString();
					// Takes the text between the last '+' and the first "kg" after it: "+ 12.50kg"
					// gives "12.50".
					int start = weight.lastIndexOf("+");
					int end = weight.indexOf("kg", start);
					if(start < 0 || end < 0){
						return;
					}
					weight = weight.substring(start + 1, end);
					System.out.print("####" + weight);
					weightMsg = weight.trim();
					isReady = true;
					weightRecord = new StringBuffer("");
				} 
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
			
		}
	}
}
