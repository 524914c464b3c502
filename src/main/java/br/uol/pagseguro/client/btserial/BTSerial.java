/*
 * Keeps one static Bluetooth RFCOMM connection to a paired device and exposes it as a byte serial
 * port through static open, read, write, clear and close calls. SerialPortOpen picks the device,
 * builds the socket and stores its two streams in shared static fields. The read, write and clear
 * calls use those streams, so they need a successful open first, and SerialPortClose releases
 * them. Open returns 0 on success, read and write return byte counts, and clear and close return
 * the private TRUE value of 1, with clear returning 0 on failure; the negative ERROR_ constants
 * name the failing step. Tracing goes to logcat through printLog, while the log helpers append to
 * the LogAndroid file.
 */
package br.uol.pagseguro.client.btserial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class BTSerial {

	/**
	 * SerialPortOpen returns its failure codes from this group, each marking the step that failed.
	 */
	public static int ERROR_ADAPTER_NULL = -2022;
	public static int ERROR_DEVICE_NULL  = -2023;
	public static int ERROR_RFCOMMSOCK   = -2024;
	public static int ERROR_SOCKET_FALLBACK = -2025;
	public static int ERROR_CLOSE        = -2026;
	public static int ERROR_BT_CONN      = -2027;
	public static int ERROR_CREATE_SOCK  = -2028;

	/**
	 * From here on: missing streams after open, failures while closing, and read and write
	 * failures, each returned by the method whose step failed.
	 */
	public static int ERROR_SOCK_NULL    = -2029;
	public static int ERROR_OUT_SOCK     = -2030;
	public static int ERROR_IN_SOCK      = -2031;
	public static int ERROR_CLOSE_SOCK   = -2032;
	public static int ERROR_GET_TO       = -2033;
	public static int ERROR_IO_EXCEPT    = -2034;
	public static int ERROR_INT_EXCEPT   = -2035;
	public static int ERROR_WRITE_EXCEPT = -2036;
	public static int ERROR_FLUSH_EXCEPT = -2037;
	public static int ERROR_OUTSTREAM_NULL = -2038;

	/**
	 * Only the file-log helpers touch it, setting it to 0.
	 */
	private static int state = 0;
	/**
	 * Return values of ClearSerial and SerialPortClose, kept as ints rather than booleans.
	 */
	private static final int FALSE = 0;
	private static final int TRUE  = 1;
			
	/**
	 * Lookup table for getHexString: each byte value owns two consecutive chars, starting at an
	 * index twice the value.
	 */
	private static final char[] BYTE2HEX = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF".toCharArray();
	
	/**
	 * Set through setMacAddress. Null or empty makes SerialPortOpen pick a paired device by name
	 * prefix; otherwise it is matched against each device's address or name, ignoring case.
	 */
	private static String macAddress = null;
	
	/**
	 * One connection per process: every method uses these fields, and SerialPortOpen resets the
	 * streams to null before building new ones.
	 */
	private static BluetoothSocket socket = null;
    private static InputStream inputStream = null;
    private static OutputStream outputStream = null;
	
    /**
     * Set true only when open obtains both streams, and false only after close finishes every step
     * without error.
     */
    public static Boolean connected = false;

    /**
     * Flag que indica se o <code>Looper</code> foi chamado
     */
    private static boolean sCalledLooperAlready = false;
    
    /**
     * Discards the bytes already buffered on the input stream, so the next read sees only new
     * data. It needs a prior successful open, since inputStream is used directly.
     */
    public static int ClearSerial() {
		try {
			printLog("skip? " + inputStream.available());
			printLog("release skipped: " + inputStream.skip(inputStream.available()));
		} catch (IOException e) {
			printLog("Clear IO exception");
			e.printStackTrace(); 
			return BTSerial.FALSE;
        }
		return BTSerial.TRUE;
	}
    
    public static void setMacAddress(String macAddress) {
    	BTSerial.macAddress = macAddress;
    }
    
    /**
     * Closes the static socket left by an earlier open, after setting its private mFdHandle field
     * to 32 * 1024 by reflection; the socket created first here is not kept. Any failure,
     * including no earlier socket or no such field, is only logged, so opening continues.
     */
    private static void tryToResetConnection(BluetoothDevice device) {
        // Correção para dispositivos MediaTek
        try {
            printLog("Resetting socket for MediaTek devices...");
            
            try {
                device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            } catch (IOException e) {
                printLog("No socket createRfcommSocketToServiceRecord");
                e.printStackTrace();
            }
            
            Field mFdHandleField = BTSerial.socket.getClass().getDeclaredField("mFdHandle");
            mFdHandleField.setAccessible(true);
            mFdHandleField.set(BTSerial.socket, 32 * 1024);
            BTSerial.socket.close();
            
            printLog("Socket reset!");
        } catch (Exception e) {
            printLog("No able to reset socket or not a MediaTek device");
            e.printStackTrace();
        }
    }
    
    public static int SerialPortOpen() {
	
		BluetoothAdapter adapter = getDefaultBluetoothAdapter();
		BluetoothDevice deviceToUse = null;
		
		if (adapter == null) {
			printLog("OpenComm: adapter- null");
			return BTSerial.ERROR_ADAPTER_NULL;
		} else if (!adapter.isEnabled()) {
			printLog("OpenComm: adapter - false");
			// enable() only starts turning the adapter on; the code goes on at once without
			// waiting for it.
			adapter.enable();
		}

		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		if (pairedDevices == null) {
			printLog("OpenComm: devices - null");
			return BTSerial.ERROR_DEVICE_NULL;
		}

		if(macAddress == null || "".equals(macAddress)) {
			printLog("OpenComm: device 2 ");
			
			for (BluetoothDevice device : pairedDevices) {
				printLog("OpenComm: device: " + device.getName());
				
				// Without a configured address, the first bonded device whose upper-cased name
				// starts with one of these prefixes wins. For example, if "pax-a" and "W-1" are
				// both bonded, set iteration order decides which one is used.
				if (device.getName() != null && (device.getName().toUpperCase().startsWith("PAX-")
		              || device.getName().toUpperCase().startsWith("MOBI")
		              || device.getName().toUpperCase().startsWith("PRO-")
		              || device.getName().toUpperCase().startsWith("W+-")
		              || device.getName().toUpperCase().startsWith("W-"))) {
				
					deviceToUse = device;
					break;
				}
			}
		} else {
			printLog("OpenComm: device 1 " + macAddress);
			
			for (BluetoothDevice device : pairedDevices) {
				printLog("OpenComm: device: " + device.getName() + " " + device.getAddress());
				// Either address or name may match, both ignoring case; for example, macAddress
				// "pro-7" selects a device named "PRO-7".
				if (macAddress.toUpperCase().equals(device.getAddress().toUpperCase()) || (device.getName() != null && macAddress.toUpperCase().equals(device.getName().toUpperCase()))) {

					deviceToUse = device;
					break;
				}
			}
		}

		if (deviceToUse == null) {
			printLog("OpenComm deviceToUse - null");
			return BTSerial.ERROR_DEVICE_NULL;
		} else {
			printLog("OpenComm deviceToUse: "+deviceToUse.getName());
		}

		// Cleared first, so a failed open leaves no streams of an older connection in the fields.
		inputStream = null;
		outputStream = null;
		try {
		    // Correção para dispositivos MediaTek
		    tryToResetConnection(deviceToUse);
		    
			try {
				socket = deviceToUse.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
			} catch (IOException e) {
				printLog("OpenComm createRfcommSocketToServiceRecord exception");
				e.printStackTrace();
				
				return BTSerial.ERROR_RFCOMMSOCK;
			}
			
			adapter.cancelDiscovery();
			
			try {
				socket.connect();
			} catch (IOException e) {
				printLog("OpenComm connect exception");
				e.printStackTrace();
				
				// Fallback: socket RFCOMM no canal 1 via reflexão
				try {
					printLog("trying fallback...");
					// The failed first socket is closed before it is replaced.
					try {
						socket.close();
					} catch (IOException e4) {
						e4.printStackTrace();
					}
				
					// The one-second pause separates closing the failed socket from creating the
					// channel-1 socket.
					Thread.sleep(1000);
					
					// createRfcommSocket(int) is reached by reflection. A missing method, or an
					// InterruptedException from the sleep, is not an IOException, so it falls to
					// the outer catch and yields ERROR_CREATE_SOCK.
					Method m = deviceToUse.getClass().getMethod("createRfcommSocket", new Class[] {int.class});

					socket = (BluetoothSocket) m.invoke(deviceToUse, 1);
					
					socket.connect();
			    
				} catch (IOException e2) {
					printLog("Couldn't establish Bluetooth connection!");
					e2.printStackTrace();
					
					// When the fallback also fails, ERROR_BT_CONN is returned, unless closing that
					// socket throws, which yields ERROR_CLOSE instead.
					try {
						socket.close();
					} catch (IOException e3) {
						printLog("OpenComm close exception");
						e3.printStackTrace();
						
						return BTSerial.ERROR_CLOSE;
					}
					
					return BTSerial.ERROR_BT_CONN;
				}
			}
			
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (Exception e) {
			printLog("OpenComm create socket or streams exception");
			e.printStackTrace();
			// The socket that gave no streams (or no fallback) is not left open.
			try {
				socket.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			return BTSerial.ERROR_CREATE_SOCK;
		}
		
		if (outputStream != null) {
			printLog("OutputStream opened");
		}
		if (inputStream != null) {
			printLog("InputStream opened");
		}
		
		// Returns 0 only when both streams exist; otherwise the result is ERROR_SOCK_NULL and
		// connected stays unchanged.
		if (outputStream == null || inputStream == null) {
			printLog("OpenComm some socket null, others");
			
			return BTSerial.ERROR_SOCK_NULL;
		} else {
			connected = true;
			
			return 0;
		}
	}
    
    /**
     * Closes the output stream, then the input stream, then the socket. The first IOException
     * returns its code at once, leaving later resources unclosed and connected unchanged. Fields
     * are not nulled, so a second close acts on the same objects.
     */
    public static int SerialPortClose() {
    	if (outputStream != null) {
	    	try {
	    		printLog("CloseComm Close OutputStream");
				outputStream.close();
			} catch (IOException e) {
				printLog("CloseComm exception OutputStream");
				
				return BTSerial.ERROR_OUT_SOCK;
			}
    	}
    	
    	
    	if (inputStream != null) {
	    	try {
	    		printLog("CloseComm Close InputStream");
				inputStream.close();
			} catch (IOException e) {
				printLog("CloseComm exception InputStream");
				
				return BTSerial.ERROR_IN_SOCK;
			}
    	}
    	
    	
    	if (socket != null) {
	    	try {
	    		printLog("CloseComm socket");
				socket.close();
	    	} catch (IOException e) {
	    		printLog("CloseComm exception socket");
	    		
	    		return BTSerial.ERROR_CLOSE_SOCK;
			}
    	}
		
		connected = false;
		
		return BTSerial.TRUE;
	}

    /**
     * Polls available() every 20 ms until bufferTime milliseconds pass, then makes one read of up
     * to bufferLength bytes into buffer from offset 0 and returns its count, which may be less
     * than asked. For example, bufferTime 100 allows about five polls before ERROR_GET_TO, and
     * zero or a negative value returns ERROR_GET_TO without polling. It needs an open stream and
     * bufferLength no larger than buffer.length.
     */
    public static int SerialPortRead(byte[] buffer, int bufferLength, int bufferTime) {
    	long startTime = System.currentTimeMillis();
		long timeEnd = startTime + bufferTime;
		
    	int read;
    	
    	while (System.currentTimeMillis() < timeEnd) {
			try {
				printLog("available? " + inputStream.available());
				
				if (inputStream.available() > 0) {
					
					printLog("available - read");
					read = inputStream.read(buffer, 0, bufferLength);

					printLog("read: " + read);
					return read;
				} else {
					Thread.sleep(20);
				}
			} catch (IOException e) {
				// An IO error ends the wait with its own code.
				printLog("GetBuffer IO exception");
				e.printStackTrace();
				return BTSerial.ERROR_IO_EXCEPT;
			} catch (InterruptedException e) {
				printLog("GetBuffer Int exception");
				e.printStackTrace();
				// The interrupt is kept for the caller and ends the wait.
				Thread.currentThread().interrupt();
				return BTSerial.ERROR_INT_EXCEPT;
			}
		}
		printLog("GetBuffer Timeout");
		
		return BTSerial.ERROR_GET_TO;
	}

    /**
     * The whole array is written. bufferLength is only returned as the count.
     */
    public static int SerialPortWrite(byte[] buffer, int bufferLength) {
		printLog("SendBlock");
		
		if (outputStream != null) {
			
	    	try {
				outputStream.write(buffer);
			} catch (IOException e) {
				printLog("SendBlock write IO exception");
				e.printStackTrace();
				
				return BTSerial.ERROR_WRITE_EXCEPT;
			}
	    	
			// Write and flush failures have separate codes, and the count is returned only after
			// flush succeeds.
			try {
				outputStream.flush();
				
				return bufferLength;
			} catch (IOException e) {
				printLog("SendBlock flush IO exception");
				e.printStackTrace();
				
				return BTSerial.ERROR_FLUSH_EXCEPT;
			}
    	} else {
    		printLog("SendBlock OutStream null");
    		
    		return BTSerial.ERROR_OUTSTREAM_NULL;
		}
	}
    
    /**
     * Prepares a Looper on the calling thread the first time a thread without one calls here; the
     * static flag then skips this for every later thread. A caller that already has a Looper
     * leaves the flag unset, so the check repeats, and a failed prepare is logged and still sets
     * the flag.
     */
    private static BluetoothAdapter getDefaultBluetoothAdapter() {
    	if (!sCalledLooperAlready) {
            if (Looper.myLooper() == null) {

                // "can't create handler inside thread that has not called Looper.prepare()"
                try {
                    Looper.prepare();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                sCalledLooperAlready = true;
            }
        }
    	
    	return BluetoothAdapter.getDefaultAdapter();
    }
	
	/**
	 * Appends an OpenComm entry with the given result to the LogAndroid file and resets state to
	 * 0; LogAndroid.path must be set first.
	 */
	private static void logOpenComm(String error) {

		LogAndroid.log(getLogLineHeader() + "<OpenComm>\n");
		LogAndroid.log("\t\treturn " + error);
		LogAndroid.log("\n\n");

		BTSerial.state = 0;
	}
	
	/**
	 * The buffer is logged as text in the platform default charset, not as hex.
	 */
	private static void logSendBlock(byte[] buffer) {

		LogAndroid.log(getLogLineHeader() + "<SendBlock>\n");
		LogAndroid.log("\t\t" + new String(buffer));			
		LogAndroid.log("\n\n");
	}
	
	/**
	 * Builds a "[HH:mm:ss.SSS] " prefix from the current time with the US locale, making a new
	 * formatter on each call.
	 */
	private static String getLogLineHeader() {

		return (new SimpleDateFormat("[HH:mm:ss.SSS]", Locale.US)).format(Calendar.getInstance().getTime()) + " ";
	}
		
	/**
	 * Unlike the rest, an instance method, so it needs a BTSerial object; it logs a ClearSerial
	 * marker and resets state.
	 */
	private void logClearSerial() {

		LogAndroid.log(getLogLineHeader() + "<ClearSerial>\n");
		LogAndroid.log("\n\n");
		
		BTSerial.state = 0;
	}
	
	private void logCloseComm() {

		LogAndroid.log(getLogLineHeader() + "<CloseComm>\n");
		LogAndroid.log("\n\n");

		BTSerial.state = 0;
	}
	
	/**
	 * Each byte becomes two chars: masking with 0xFF gives 0..255, and doubling gives the start of
	 * its pair. For example, byte -1 becomes 255 and offset 510, so chars 510 and 511 are used,
	 * and the result is twice the input length.
	 */
	private static String getHexString(byte[] data) {
        int length = data.length;
        char[] chars = new char[length << 1];
        int position = 0;
        for (int i = 0; i < length; i++) {
            int offset = (data[i] & 0xFF) << 1;
            chars[position++] = BYTE2HEX[offset];
            chars[position++] = BYTE2HEX[offset + 1];
        }
        return new String(chars);
    }
	
	/**
	 * Writes to logcat at info level under the tag PlugPOS, only while LogAndroid.DEBUG is true.
	 */
	private static void printLog(String content) {
		if (LogAndroid.DEBUG) {
			Log.i("PlugPOS", content);
		}
	}
}
