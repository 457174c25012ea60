package ec.europa.eu.smartmonitor.imlib.tests;

import android.content.Context;
import android.util.Base64;

import ec.europa.eu.smartmonitor.common.helpers.NetworkInterfaceInfo;
import ec.europa.eu.smartmonitor.imlib.util.OtherUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * NeutralityTestGeneral test implementation using TCP and UDP sockets.
 *  
 */

public class NeutralityTestGeneral extends NeutralityTest  {
	
	/**
	 * Keys under which populateResults stores this test's values in resultsMap.
	 */
	public static final String JSON_PROTOCOL = "neutrality_protocol";
	public static final String JSON_ATTEMPTS = "neutrality_attempts";
	public static final String JSON_WROTEBYTES = "neutrality_wrote_bytes";
	public static final String JSON_READBYTES = "neutrality_read_bytes";
	public static final String JSON_STATUS = "neutrality_status";	
	public static final String JSON_HOST = "neutrality_host";
	public static final String JSON_IPADDRESS = "neutrality_ipaddress";
    public static final String JSON_PORT = "neutrality_port";
    public static final String JSON_TYPE= "neutrality_type";
    public static final String JSON_SUCCESS = "neutrality_success";
    public static final String JSON_SUCCESS_DISPLAY = "neutrality_success_display";
    public static final String JSON_CODE = "neutrality_code";
    public static final String JSON_DESCRIPTION = "neutrality_description";
    public static final String JSON_DESCRIPTION_SUMMARY = "neutrality_description_summary";
	
	private String expectedRegex;
	
	private String protocol;
    int sendBufferSize;
    int receivedBufferSize;
    int desideredReceiveBufferSize;
    int sendBytes;
    int receivedBytes;
    private int attempts;
	private int madeAttempts;
	
    private byte[] data;
    private byte[] expectedData;
    
    private int destinationPort;
	private String destinationAddress;
	private String destinationIPAddress;
	private int localPort;
	
	String testStatus;
	String extendedStatus;
    private String testDescription;
    private String testDescriptionSummary;
	
    private String neutralityError;
	
	boolean noDelay;
	
	private String testCode;
	private String testType;

	/**
	 * Read timeout in ms for the UDP reply, 5 s by default. It replaces the 10 s set in
	 * getUDPSocket; the TCP path does not use it.
	 */
	private int testTimeout = 5 * 1000;

	private AtomicBoolean error;
    
	/**
	 * Create an instance of NeutralityTestGeneral test class.
	 * @param context instance of Context 
	 */
	public NeutralityTestGeneral(Context context) {
		super(context);
		attempts = 1;
		madeAttempts = 0;
		sendBufferSize = 0;
		receivedBufferSize = 0;
		desideredReceiveBufferSize = 0;
		sendBytes = 0;
		receivedBytes = 0;
		// Stays "FAIL" unless a UDP reply containing expectedData arrives or a TCP connect
		// succeeds, which makes isSuccessful true.
		testStatus = "FAIL";
		noDelay = false;
		extendedStatus = "";
		error = new AtomicBoolean(false);
	}
	
	
	/**
	 * Order matters: start, then the socket exchange, then finish.
	 */
	public void execute() {
		start();
		run();
		finish();
	}
	
	/**
	 * Run the test. 
	 */
	public void run() {
		// Any protocol other than "UDP" (case ignored) runs the TCP path. protocol must be set
		// before run.
		if(protocol.compareToIgnoreCase("UDP") == 0) {
			runUDPTest();
		}else{
			runTCPTest();
		}
	}

	/**
	 * Run an UDP test.
	 */
	private void runUDPTest() {
		DatagramSocket socket = null;

		try {
			InetAddress inetIpAddress = InetAddress.getByName(destinationAddress) ;
			try {
				socket = getUDPSocket();
				// Overrides the 10 s timeout from getUDPSocket with testTimeout, so each receive
				// waits at most testTimeout ms.
				socket.setSoTimeout(testTimeout);
				// 0xA0 = 160 = 40 << 2. The DSCP value sits in the upper six bits of the traffic
				// class byte, and 40 is class selector 5 (5 * 8).
				socket.setTrafficClass(0xA0); //set the DSCP class selector 5 traffic class
				// fill in the local port and address placeholders of the payload
				String stringData = new String(data,"UTF-8");
				// The port is the one the OS chose when binding port 0. The substituted payload
				// replaces data, so getData returns the filled-in bytes after a run.
				stringData = stringData.replace("$PORT$", String.valueOf(socket.getLocalPort()) );
				String localIP = new NetworkInterfaceInfo(context).getIPAddress(true);
				data = stringData.replace("$IP$", localIP).getBytes();

	            DatagramPacket sendPacket = new DatagramPacket( data, data.length, inetIpAddress, destinationPort );
	            // Replies longer than desideredReceiveBufferSize are cut to that length, so it
	            // must be large enough to hold expectedData.
	            DatagramPacket receivePacket = new DatagramPacket( (new byte[desideredReceiveBufferSize]),desideredReceiveBufferSize);	
	

	
				// Each attempt resends the same packet. A receive timeout is caught below and
				// still counts as an attempt.
				while(attempts > madeAttempts) {
					madeAttempts++;
					try {

					    socket.send(sendPacket);
						sendBytes = data.length;

						
						socket.receive(receivePacket);
						// getData returns the whole buffer, so message and receivedBytes come from
						// the full buffer, not from the datagram's length.
						String message = new String(receivePacket.getData());
						receivedBytes = message.length();

	

						// A substring match, so the reply may carry extra bytes around
						// expectedData. expectedRegex is not consulted here.
						if(message.contains(new String(expectedData))) {
						 	testStatus = "OK";
						 	break;
						}
						

					} catch (Exception e) {
							// ignored
							e.printStackTrace();
					} 
				}
				
				// A success on the last attempt also leaves madeAttempts == attempts, hence the
				// isSuccessful check.
				if(madeAttempts == attempts && !isSuccessful()) {
					extendedStatus = extendedStatus + "Error receiving data. Number of maximum attemps reached!";
				}
			} catch (SocketException e) {
				extendedStatus = extendedStatus + "Error creating socket:" + e.getMessage();
			} finally {
				if (socket != null ) {
					socket.close();
				}
			}
		} catch (Exception e1) {
			// Any failure not caught inside, including host resolution, lands here. This is the
			// only place that sets error.
			extendedStatus = extendedStatus + "Error resolving host:" + e1.getMessage();
			error.set(true);
		}

	}
	
	/**
	 * Run a TCP test.
	 */
	private void runTCPTest() {
		// Only a connect is attempted, and the socket is closed straight away. No payload is
		// exchanged.
		Socket socket = getTCPSocket();
		if (socket == null) {
			return;
		}
		testStatus = "OK";
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open a datagram socket
	 * @return The new socket. 
	 */
	private DatagramSocket getUDPSocket() {
		DatagramSocket ret = null;
		try {
	        // Port 0 lets the OS pick a free local port, which is written into the payload's
	        // $PORT$.
	        ret = new DatagramSocket(0);
	        ret.setSoTimeout(10*1000);
		} catch (Exception e) {
			OtherUtils.logDebugDetailedTestInfo(context, "NeutralityGeneralTest", "NeutralityGeneralTest", "getSocket error: " + e.getMessage(), e);
	        e.printStackTrace();
	        return null;
        }
		return ret;
	}

	/**
	 * Open a TCP socket
	 * @return The new socket. 
	 */
	private Socket getTCPSocket() {
        Socket ret;
        try {
	        InetSocketAddress sockAddr = new InetSocketAddress(destinationAddress, destinationPort);
	        // If the host does not resolve, getAddress() is null and the exception below returns
	        // null. destinationIPAddress then stays null.
	        destinationIPAddress = sockAddr.getAddress().getHostAddress();

			ret = new Socket();
	        ret.setTcpNoDelay(noDelay);
	        // 0 keeps the system default. The receive buffer is set before connect so that it can
	        // take effect for the connection.
	        if(desideredReceiveBufferSize != 0) {
	        	ret.setReceiveBufferSize(desideredReceiveBufferSize);
	        }
	        sendBufferSize = ret.getSendBufferSize();
	        if(sendBufferSize != 0) {
	        	ret.setSendBufferSize(sendBufferSize);
	        }
	        // Records the size actually in effect, which the OS may round or cap relative to the
	        // requested value.
	        receivedBufferSize = ret.getReceiveBufferSize();
	        ret.setSoTimeout(10*1000);
	        // Connect timeout is fixed at 10 s, independent of testTimeout.
	        ret.connect(sockAddr, 10*1000);
        } catch (Exception e) {
			OtherUtils.logDebugDetailedTestInfo(context, "NeutralityGeneralTest", "NeutralityGeneralTest", "getSocket error: " + e.getMessage(), e);
	        e.printStackTrace();
	        return null;
        }
		return ret;
	}

    @Override
    public boolean isSuccessful() {
		return testStatus.equals("OK");
    }

    @Override
    protected void populateResults(boolean isTestFinished) {

    	resultsMap.put(JSON_HOST, destinationAddress);
        resultsMap.put(JSON_PORT, destinationPort);
        resultsMap.put(JSON_IPADDRESS, destinationIPAddress == null ? "0.0.0.0" : destinationIPAddress);
        resultsMap.put(JSON_TYPE, testType);
        resultsMap.put(JSON_CODE, testCode);
        resultsMap.put(JSON_DESCRIPTION, testDescription);
        resultsMap.put(JSON_DESCRIPTION_SUMMARY, testDescriptionSummary);
        resultsMap.put(JSON_PROTOCOL, protocol);
        resultsMap.put(JSON_ATTEMPTS, madeAttempts);
        resultsMap.put(JSON_WROTEBYTES, sendBytes);
        resultsMap.put(JSON_READBYTES, receivedBytes);
        // extendedStatus accumulates every error message appended during the run.
        resultsMap.put(JSON_STATUS, extendedStatus);
        resultsMap.put(JSON_SUCCESS, this.isSuccessful());
        resultsMap.put(JSON_SUCCESS_DISPLAY, this.isSuccessful() ? "OPEN" : "BLOCKED");

    }

   
    /**
     * get destination address
     * @return destination address 
     */
	public String getDestinationAddress() {
		return destinationAddress;
	}
	
	/**
	 * set destination address
	 * @param destinationAddress destination address
	 */
	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}
	
	/**
	 * get destination port
	 * @return destination port
	 */
	public int getDestinationPort() {
		return destinationPort;
	}
	
	/**
	 * set destination port
	 * @param destinationPort destination port
	 */
	public void setDestinationPort(int destinationPort) {
		this.destinationPort = destinationPort;
	}
	
	
	public byte[] getData() {
		return data;
	} 
	
	/**
	 * set test sent data
	 * @param data data to send
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * set test sent data from base64 representation
	 * @param data base64 encoded data
	 */
	public void setDataWithB64(String data) {
		// Base64.DEFAULT accepts standard Base64 with line breaks.
		this.data = Base64.decode(data, Base64.DEFAULT);
	}

	/**
	 * access test data expected as result
	 * @return expected data
	 */
	public byte[] getExpectedData() {
		return expectedData;
	}
	
    /** 
     * set test data expected as result
	 * @param expectedData expected data
	 */
	public void setExpectedData(byte[] expectedData) {
		this.expectedData = expectedData;
	}

	/**
	 * set expected data from base 64 representation
	 * @param expectedData base64 encoded expected data
	 */
	public void setExpectedDataWithB64(String expectedData) {
		this.expectedData = Base64.decode(expectedData, Base64.DEFAULT);
	}
	
	/**
	 * set received socket buffer size
	 */
	public void setReceivedBufferSize(int receivedBufferSize) {
		this.receivedBufferSize = receivedBufferSize;
	}

    /**
     * set desired size for received socket buffer
     */
	public void setDesideredReceiveBufferSize(int desideredReceiveBufferSize) {
		this.desideredReceiveBufferSize = desideredReceiveBufferSize;
	}


    public String getExpectedRegex() {
        return expectedRegex;
    }

    /** set the expected regex
     *
     * @param val
     */
    public void setExpectedRegex(String val) {
        this.expectedRegex = val;
    }


    /**
     * set number of attempts to send data
     * @param atempts
     */
	public void setAttempts(int atempts) {
		this.attempts = atempts;
	}

	/**
	 * get the number of attempts 
	 */
	public int getAttempts() {
		return this.attempts;
	}


    /**
     * get test timeout
     * @return test timeout
     */
    public int getTimeOut() { return this.testTimeout; }

    /**
     * set test timeout
     * @param val int value in ms
     */
    public void setTimeOut(int val) { this.testTimeout = val;}

    public String getNeutralityError() {
        return neutralityError;
    }

    /**
     * set test error
     * @param val
     */
    public void setNeutralityError(String val) {
        this.neutralityError = val;
    }



    public String getTestDescription() {
        return testDescription;
    }

    /**
     * set test description
     *
     * @param testDescription -
     */
    public void setTestDescription(String testDescription) {
        this.testDescription = testDescription;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Set test protocol. UDP or TCP
     *
     * @param protocol test protocol
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getTestType() {
        return testType;
    }

    /**
     * Set test type
     *
     * @param testType test type
     */
    public void setTestType(String testType) {
        this.testType = testType;
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * Set the local port
     *
     * @param localPort local port number
     */
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public String getTestCode() {
        return testCode;
    }

    /**
     * Set test code
     *
     * @param testCode test code
     */
    public void setTestCode(String testCode) {
        this.testCode = testCode;
    }

    public String getTestDescriptionSummary() {
        return testDescriptionSummary;
    }

    /**
     * Set test description summary
     *
     * @param testDescriptionSummary test description summary
     */
    public void setTestDescriptionSummary(String testDescriptionSummary) {
        this.testDescriptionSummary = testDescriptionSummary;
    }
}
