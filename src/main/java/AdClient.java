import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * AdClient loads an ad from the ad server.
 */
public final class AdClient{
	/**
	 * Values set in this class: 0 initial, 1 loading, 2 no ad or failure, 3 house ad, 4 missing
	 * app ID. An OK answer leaves the value unchanged.
	 */
	private int adStatus = 0;
	private MIDlet midlet;
	private int width;
	private int height;
	private String clickUrl;
	private String storedClientId;
	private String appId;
	private String baseVersion = "1.0.6";
	/**
	 * This gives "2.0.1-J2ME-1.0.6", which is sent as the v parameter.
	 */
	private String version = "2.0.1-J2ME-" + baseVersion;
	private String requestUrl;
	private Image adImage;
	private String responseStatus;
	private String response;
	private String placementId = "";
	private boolean testMode = false;
	private boolean useSocket = false;
	private int age = -1;
	private String gender = "";
	private String keywords = "";
	private String gpsCoordinates = "";
	private String deviceId = "";
	private String location = "";
	private String phoneNumber = "";
	/**
	 * These are static, so every AdClient shares one kept-alive server socket and one CDN socket
	 * across requests.
	 */
	private static SocketConnection serverSocket = null;
	private static SocketConnection cdnSocket = null;
	private static DataOutputStream serverOutput = null;
	private static DataOutputStream cdnOutput = null;
	private static DataInputStream serverInput = null;
	private static DataInputStream cdnInput = null;
	private static InputStreamReader cdnReader = null;
	private static InputStreamReader serverReader = null;
	
	private String hostName;
	private String domain;
	private String cdnServerPort;
	private String serverPort;
	
	GifDecoder gifDecoder ;
	private String[] Types;
	private static boolean gifSupported;
	
	/*
	 * Constructor for an Ad Client.
	 * The AdClient reads its settings (application ID, distribution ID,
	 * test mode and optional user details) from the MIDlet attributes.
	 */
	public AdClient(MIDlet midlet, int width, int height){
		this.midlet = midlet;
		
		// Retrieve the application ID
		appId = replaceAll(midlet.getAppProperty("IA-X-appID"), " " , "");
		if (appId == null || appId.equals("")){
			// With no app ID none of the other settings are read. useSocket stays false and
			// hostName stays null.
			adStatus = 4; // missing app ID
		}else{
			// Retrieve the distribution ID
			placementId = replaceAll(midlet.getAppProperty("IA-X-distID"), " " , "");
			if( placementId == null || "".equals(placementId)){
				placementId = "551";
				}
			
			// check if we are in test mode
			int test = 0;
			try {
				test  = Integer.parseInt(midlet.getAppProperty("IA-X-test"));
				if(test == 1)
					testMode = true;
				else
					testMode = false;
				
			} catch (Exception e) {
				// could not set test mode
				// we will always send a real ad request
				testMode = false;
			}
			
			//Optional: Retrieve optional user details which can improve targetting:	
			//Gender:		
			gender = replaceAll(midlet.getAppProperty("IA-X-gender") , " ", "");
		
			//Age:
			String temp = 
				replaceAll(midlet.getAppProperty("IA-X-age") , " " , "");
			if (temp !=null & !temp.equals("")){
				try{
					age = Integer.parseInt(temp);
				}catch (Exception e) {
					// Both an unparsable and a missing age become 0, which fetchAd does not send.
					age = 0;
				}
			}
			else {
				age  = 0;}
			
			 // Only the listed spellings are kept. Any other gender is cleared so that it is not
			 // sent.
			 if ((gender != null) && (!gender.equals("")) && (!gender.equals("female")) && (!gender.equals("Female")) && (!gender.equals("f")) &&
					 (!gender.equals("F")) && (!gender.equals("male")) && (!gender.equals("Male")) && (!gender.equals("m")) && (!gender.equals("M")) ){
				 gender = "";
			 }
			
			//keywords:
			keywords = replaceAll(midlet.getAppProperty("IA-X-keywords") , " " , "");

			//GPS coordinates:
			gpsCoordinates = replaceAll(midlet.getAppProperty("IA-X-gpsCoordinates") , " " , "");
			
			//[Optional] imei:
			deviceId = replaceAll(midlet.getAppProperty("IA-X-imei") , " " , "");
			
			//[Optional] location:
			//	<XY>,<ZT>,<WR> - country, state, city
			//	Example: US,OR,PDX
			location = replaceAll(midlet.getAppProperty("IA-X-location") , " " , "");
			
			//[Optional] phone number:
			phoneNumber = replaceAll(midlet.getAppProperty("IA-X-msisdn") , " " , "");

			//
			//[Optional] Configure use of socket connection:
			//
			hostName = "http://m2m2.adserver.example/simpleM2M/clientRequestAd?".substring(7);
			int index = hostName.indexOf("/");
			if (index != -1){
				hostName = hostName.substring(0, index );
				serverPort = hostName + ":80";
				
				// This drops the first four characters of the host, so the CDN becomes
				// "cdn1.adserver.example:80".
				domain = hostName.substring(4);

				cdnServerPort = "cdn1" + domain + ":80";
			}
			//If you set this property to 1 (IA-X-connection=1), 
			//The AdClient will make use of a socket connection 
			//in order to retrieve an ad.
			try {
				int i  = Integer.parseInt(midlet.getAppProperty("IA-X-connection"));
				if(i == 1){
					useSocket = true;}
				else
					useSocket = false;
			} catch (Exception e) {
				//something went wrong. we will use HTTP connection
				//to access the ad server.
				useSocket = false;
			}
		}
		this.width = width;
		this.height = height;
	}// constructor
	
	/*
	 * Returns the clickURL of the loaded ad.
	 */
	public final String getClickUrl(){
		return clickUrl;
	}
	
	// Return the ad image
	public final Image getAdImage(){
		return adImage;
	}// getAdImage
	
	// Set the ad image
	protected final void setAdImage(Image image){
		adImage = image;
	}
	
	//Return the ad state
	public final int getAdStatus(){
		return adStatus;
	}
	
	/**
	 * If the thread cannot start, the failure is still reported to the canvas so it does not wait
	 * for a load that never comes.
	 */
	public final void startLoad(boolean isFullScreen) { 
		try {
			new AdLoaderThread(this , isFullScreen).start();
		} catch (Exception ex) {
			adStatus = 2;
			AdCanvas.onLoadFinished();
		}
		
	} // startLoad
	
	/*
	 * Read stored instance id from the record store 
	 */
	private String readStoredClientId() {
		String recordStoreStr = appId;
		
		RecordStore rs = null;
		
		try {
			rs = RecordStore.openRecordStore(recordStoreStr, true); // name and create if necessary
			
			// Only a store holding exactly one record is read. Any other count, or any exception,
			// gives "-1".
			if (rs.getNumRecords() == 1) {
				int id = 1; // we have only one record
				byte[] recData = new byte[rs.getRecordSize(id)];
				int len = rs.getRecord(id, recData, 0);
				String ret = new String(recData, 0, len);
				rs.closeRecordStore();
				return ret;
			}
			rs.closeRecordStore();
			
		} catch (Exception e) {
		}
		
		// "-1" is sent as cid when no client id has been stored yet.
		return "-1";
	}
	
	/*
	 * Downloads raw data from the provided url over HTTP.
	 * If the url leads to an illegal resource, an exception will be thrown.
	 */
	private synchronized byte[] downloadHttp(String url){
		try {
			// get the connection from the given url 
			HttpConnection httpConn = (HttpConnection)Connector.open(url,
			        Connector.READ_WRITE);
			
			// use the GET method
			httpConn.setRequestMethod(HttpConnection.GET);
			
			// get the response code
			int responseCode = httpConn.getResponseCode();
			
			if (responseCode != HttpConnection.HTTP_OK) {
				httpConn.close();
				throw new IOException( "HTTP response code: " + responseCode );
			}
			
			InputStream is = httpConn.openInputStream();
			int length = (int)httpConn.getLength();
			String type = httpConn.getType();
			
			// If no length header comes back, we want to read as much as 
			// possible.
			// To do this, we create a buffer large enough to read most likely 
			// everything.
			// If that runs out, then we will expand it in increments as 
			// necessary.
			// The read will be done at least once
			int increment;
			boolean getMore = false;
			// With no length header, the buffer starts at 10 KiB and grows by 10 KiB each time it
			// fills. Reading then ends only when read() returns -1.
			if (length <= 0) {
				getMore = true;
				increment = 10 * 1024;
				length = increment;
			} else {
				increment = length; 
			}
			
			int index = 0;
			int bytesRead = 0;
			byte data[] = new byte[Math.min(length, 10 * 1024)];
			
			// read in the data
			while (bytesRead != -1) {
				bytesRead = is.read(data, index, data.length - index);
				if (bytesRead > 0) {
					index += bytesRead;
				}
				
				// see if we need to allocate more space
				if (getMore) {
					if (index == data.length) {
						byte newData[] = new byte[data.length + increment];
						System.arraycopy(data, 0, newData, 0, data.length);
						data = newData;
						length=increment * 10;
					}
					else { // we are done reading.
						length = data.length - index;
					}
				}
				else { // no need to get more, see if we are done reading
					// With a known length, reading stops as soon as that many bytes have arrived,
					// without waiting for the end of the stream.
					if (index == length) {
						bytesRead = -1;
					}
					else if (index == data.length) {
						// With a known length the buffer doubles but stops at length. For example,
						// 30000 bytes grow 10240 -> 20480 -> 30000.
						byte newData[] = new byte[data.length + Math.min(data.length, length - data.length)];
						System.arraycopy(data, 0, newData, 0, data.length);
						data = newData;
					}
				}
			}
			
			if (is != null) {
				is.close();
			}
			
			if(httpConn !=null){
				httpConn.close();
			}
			
			// the buffer may be larger than what was read
			if (index < data.length) {
				byte[] read = new byte[index];
				System.arraycopy(data, 0, read, 0, index);
				data = read;
			}
			return data;
			
		} catch( Throwable t ) {
			throw rethrow(t);
		} 
	}//downLoadHttp
	
	/**
	 * A null text gives "", so every attribute read through this method is non-null. The
	 * equals("") checks elsewhere rely on this.
	 */
	private static String replaceAll(String text,
		    String searchString,
		    String replacementString) {

		if (text != null){
		StringBuffer sBuffer = new StringBuffer();
		int pos = 0;
		while ((pos = text.indexOf(searchString)) != -1) {
		    sBuffer.append(text.substring(0, pos) + replacementString);
		    text = text.substring(pos + searchString.length());
		    }
		sBuffer.append(text);
		return sBuffer.toString();
		}
		
		return "";
		
	}

	
	/*
	 * Downloads raw data from the provided url using a socket connection 
	 */
	private synchronized byte[] downloadViaSocket(String url, boolean cdnServer){
		try {
			
			int responseSize;
			byte[] data = null;
			try{
			if(!cdnServer)
			{
				if( serverSocket == null) //if socket is not open yet establish new socket connection.
				{
					serverSocket = (SocketConnection)Connector.open("socket://"+serverPort, Connector.READ_WRITE, true);
					serverSocket.setSocketOption(SocketConnection.KEEPALIVE, 2);
					serverOutput=serverSocket.openDataOutputStream();
				}
				//construct the GET string
				String request = "GET "+url+" HTTP/1.1\r\nHost: "+serverPort+"\r\n\r\n";
				byte[] requestBytes = request.getBytes();
				
				serverOutput.write(requestBytes); //write string to data output stream		
				serverOutput.flush(); // flush all the buffered data into the socket

				// The input streams are opened only once, after the first request has been
				// written, and are then reused.
				if(serverInput == null || serverReader == null)
				 { // if connection not open then open the data input stream and input reader
					 serverInput = new DataInputStream(serverSocket.openInputStream());			 
					 serverReader = new InputStreamReader(serverInput);
				}
			}
			else{

				if( cdnSocket == null) //if socket is not open yet establish new socket connection.
				{
					cdnSocket = (SocketConnection)Connector.open("socket://"+cdnServerPort, Connector.READ_WRITE, true);
					cdnSocket.setSocketOption(SocketConnection.KEEPALIVE, 2);
					cdnOutput=cdnSocket.openDataOutputStream();
				}
				//construct the GET string
				String request = "GET "+url+" HTTP/1.1\r\nHost: "+cdnServerPort+"\r\n\r\n";
				byte[] requestBytes = request.getBytes();
				
				cdnOutput.write(requestBytes); //write string to data output stream		
				cdnOutput.flush(); // flush all the buffered data into the socket

				 if(cdnInput == null || cdnReader == null)
				 { // if connection not open then open the data input stream and input reader
					 cdnInput = new DataInputStream(cdnSocket.openInputStream());			 
					 cdnReader = new InputStreamReader(cdnInput);
				}
			}
			String lengthText ="";
			responseSize = 0;

			//read the server response till it gets the size of the content
			StringBuffer headerLines = new StringBuffer(150000);
			int c = 0;
				// Headers are read one character at a time until the blank line. The body is then
				// read as raw bytes from the DataInputStream under the reader.
				while (c != -1){
					
					//read from the socket:
					if(!cdnServer)
						c = serverReader.read();
					else
						c = cdnReader.read();
					headerLines.append((char)c);

					if(headerLines.toString().indexOf("\r\n\r\n")>0) // found the end of the response headers
					{	
						Vector headerInfo = splitString(headerLines.toString(), "\r\n");

						for(int i = 0; i < headerInfo.size(); i++)
							{
							if(headerInfo.elementAt(i).toString().indexOf("Content-Length") >=0)
							{
								// "Content-Length:" is 15 characters, so the value starts right
								// after the colon, and trim() drops the space. For example,
								// "Content-Length: 512" gives 512. With no such header,
								// responseSize stays 0.
								lengthText = headerInfo.elementAt(i).toString().substring(headerInfo.elementAt(i).toString().indexOf
										("Content-Length:") + 15, headerInfo.elementAt(i).toString().length());
								responseSize  = Integer.valueOf(lengthText.trim()); // get the size of the content
							}	
						}
						// only read the body when the status line reports 200
						if (headerInfo.elementAt(0).toString().indexOf("HTTP")!=-1
								&& headerInfo.elementAt(0).toString().indexOf("200")!=-1)
						{

							// A negative size is refused. A missing or zero size returns an empty
							// array.
							if (responseSize < 0)
								throw new IOException("Invalid Content-Length: " + responseSize);
							data = new byte[Math.min(responseSize, 10 * 1024)];

							//read the socket byte by byte till it finishes reading the whole response
							int keepgoing=0;
							// Exactly responseSize bytes are consumed. This leaves the kept-alive
							// socket positioned at the start of the next response.
							while (keepgoing<responseSize)
								{
									if (keepgoing == data.length)
									{
										// The buffer grows by its own size, capped at what is
										// still missing, so it never exceeds responseSize. For
										// example, 30000 bytes grow 10240 -> 20480 -> 30000.
										byte[] grown = new byte[data.length + Math.min(data.length, responseSize - data.length)];
										System.arraycopy(data, 0, grown, 0, keepgoing);
										data = grown;
									}

									if(!cdnServer)
										data[keepgoing] = serverInput.readByte();
									else
										data[keepgoing] = cdnInput.readByte();
									
									  keepgoing++;
								}
							return data;
						}	
						// any other status: its body is left unread, so the connection goes
						dropSocket(cdnServer);
						return null;
					}

				}
			// the server closed the connection
			dropSocket(cdnServer);
			return null;
			}catch (InterruptedIOException  e) {
			//on timeout or interruption return what has been read so far
			return data;
		}
		} catch( Throwable t ) {
			// Any other failure drops the kept socket so the next call reconnects. The original
			// throwable is then passed on unchanged.
			dropSocket(cdnServer);
			throw rethrow(t);
		} 
	}//downLoadSocket

	//
	//returns a vector of the string tokens
	private static Vector splitString(String strIn, String str) {
		Vector v = new Vector();
		
		if (strIn != null) {
			int start = 0;
			int p = 0; 
			
			while ((p = strIn.indexOf(str, start))!= -1) {
				v.addElement(strIn.substring(start, p));
				// Start moves past only one character of the separator. With "\r\n", every token
				// after the first begins with '\n', so "a\r\nb" gives "a" and "\nb". Callers only
				// use indexOf on the tokens, and element 0 is the status line.
				start = p + 1;
			   }
	
			if (start < strIn.length()){
				v.addElement(strIn.substring(start));}
		}
		return v;
	}
	
	
	/**
	 * A null result from the socket path gives "". fetchAd then finds no status and sets adStatus
	 * to 2.
	 */
	private synchronized String fetchText(String url){
		String result = "";
		try {
			
			byte[] data = null;
			if(!useSocket){
			data = downloadHttp(url);
			}
			else{
			data = downloadViaSocket(url,false);
			}
			
			if(data != null){
				result = new String(data, "utf-8");
			}
		} catch( Throwable t ) {
			throw rethrow(t);
		}
		return result;
	}//fetchText

	private int loadMode = 0;
	
	/**
	 * fetchAd acts on mode 1 (download the bytes and push them into adItems) and mode 2 (load the
	 * image and show the main screen). Any other mode still stores the client id but loads no
	 * image.
	 */
	static int setLoadMode(AdClient client, int mode)
	{
		client.loadMode = mode;
		return mode;
	}
	
	//Loads the ad image over HTTP
	private Image loadImageHttp(String url){
		Image img = null;
		try {
			// get the connection from the given url 
			HttpConnection httpConn = (HttpConnection)Connector.open(url);
			
			// use the GET method
			httpConn.setRequestMethod(HttpConnection.GET);
			
			// get the response code
			int responseCode = httpConn.getResponseCode();
			
			if (responseCode != HttpConnection.HTTP_OK) {
				httpConn.close();
				throw new IOException( "HTTP response code: " + responseCode );
			}
			
			int length = (int)httpConn.getLength();
			DataInputStream dis = httpConn.openDataInputStream();
			String type = httpConn.getType();
	
			//a GIF is decoded by hand when the platform does not list GIF support
			if(loadMode == 2 && type!= null && type.equals("image/gif"))//
			{		
					
				 Types = Manager.getSupportedContentTypes(null); //declare an array of types supported by our platform
						
				 int len = Types.length;
				 gifSupported = false; //set the gifSupport flag
				 
				for (int j=0; j<len; j++) //check if gif is supported by our platform
				{
					 if (Types[j] == "image/gif")
						 gifSupported = true;
				}
				
				if(!gifSupported) //if gif not supported by our platform, decode gif into ad image
				{	
						gifDecoder = new GifDecoder(); //initalize the class
						
						if(gifDecoder != null)
						{
							//if the gif file was decoded, then show the ad as an image
							int status = gifDecoder.read(dis);  //get the image from the gif files frames
							if(status == 0)
							{  
								img = gifDecoder.getFirstFrame(); //store the first frame into the ad image	
							}
							// These flags are set even when decoding did not succeed, in which
							// case img stays null.
							AdCanvas.gifDecoded = true;
							AdCanvas.gifReady = true;			
						}			
				}

		
			}
			else if(!"image/gif".equals(type))
			{
				
				// If no length header comes back, we want to read as much as 
				// possible.
				// To do this, we create a buffer large enough to read most likely 
				// everything.
				// If that runs out, then we will expand it in increments as 
				// necessary.
				// The read will be done at least once
				int increment;
				boolean getMore = false;
				if (length <= 0) {
					getMore = true;
					increment = 10 * 1024;
					length = increment;
				} else {
					increment = length; 
				}
		
				int index = 0;
				int bytesRead = 0;
				byte data[] = new byte[Math.min(length, 10 * 1024)];
	       		
				// read in the image data
				while (bytesRead != -1) {
					bytesRead = dis.read(data, index, data.length - index);
					if (bytesRead > 0) {
						index += bytesRead;
					}
					
					// see if we need to allocate more space
					if (getMore) {
						if (index == data.length) {
							byte newData[] = new byte[data.length + increment];
							System.arraycopy(data, 0, newData, 0, data.length);
							data = newData;
							length=increment * 10;
						}
						else { // we are done reading.
							length = data.length - index;
						}
					}
					else { // no need to get more, see if we are done reading
						if (index == length) {
							bytesRead = -1;
						}
						else if (index == data.length) {
							byte newData[] = new byte[data.length + Math.min(data.length, length - data.length)];
							System.arraycopy(data, 0, newData, 0, data.length);
							data = newData;
						}
					}
				}
				
				img = Image.createImage(data, 0, index);
				
                if (this.loadMode == 1)
                {
                	adImage = Image.createImage(data, 0, index);
					AdCanvas.getInstance().adItems.addElement(adImage);
					AdCanvas.getInstance().adItems.addElement(clickUrl);
				}
                else
                	adImage = Image.createImage(data, 0, index);
			}
				
			httpConn.close();
			
			dis.close();
		
		} catch( Exception t ) {
			throw rethrow(t);
		} 
		return img;
	}//loadImageHttp
	

	
	private synchronized Image loadImageViaSocket(String url, boolean cdnServer){
		Image img = null;
		try {
			byte[] data = null;

			int responseSize;
			try{
			if(!cdnServer)
			{
				if( serverSocket == null) //if socket is not open yet establish new socket connection.
				{
					// This changes serverPort for this instance, so later server requests from
					// either socket method send this host in the Host header.
					serverPort = "www.adportal.example:80";
					serverSocket = (SocketConnection)Connector.open("socket://"+serverPort, Connector.READ_WRITE, true);
					serverSocket.setSocketOption(SocketConnection.KEEPALIVE, 2);
					serverOutput=serverSocket.openDataOutputStream();
				}
				//construct the GET string
				String request = "GET "+url+" HTTP/1.1\r\nHost: "+serverPort+"\r\n\r\n";
				byte[] requestBytes = request.getBytes();
				
				serverOutput.write(requestBytes); //write string to data output stream		
				serverOutput.flush(); // flush all the buffered data into the socket

				if(serverInput == null || serverReader == null)
				 { // if connection not open then open the data input stream and input reader
					 serverInput = new DataInputStream(serverSocket.openInputStream());			 
					 serverReader = new InputStreamReader(serverInput);
				}
			}
			else{

				if( cdnSocket == null) //if socket is not open yet establish new socket connection.
				{
					cdnSocket = (SocketConnection)Connector.open("socket://"+cdnServerPort, Connector.READ_WRITE, true);
					cdnSocket.setSocketOption(SocketConnection.KEEPALIVE, 2);
					cdnOutput=cdnSocket.openDataOutputStream();
				}
				//construct the GET string
				String request = "GET "+url+" HTTP/1.1\r\nHost: "+cdnServerPort+"\r\n\r\n";
				byte[] requestBytes = request.getBytes();
				
				cdnOutput.write(requestBytes); //write string to data output stream		
				cdnOutput.flush(); // flush all the buffered data into the socket

				 if(cdnInput == null || cdnReader == null)
				 { // if connection not open then open the data input stream and input reader
					 cdnInput = new DataInputStream(cdnSocket.openInputStream());			 
					 cdnReader = new InputStreamReader(cdnInput);
				}
			}
			String lengthText ="";
			responseSize = 0;

			//read the server response till it gets the size of the content
			StringBuffer headerLines = new StringBuffer(150000);
			String type = "";
			int c = 0;
				while (c != -1){
					
					//read from the socket:
					if(!cdnServer)
						c = serverReader.read();
					else
						c = cdnReader.read();
					headerLines.append((char)c);

					if(headerLines.toString().indexOf("\r\n\r\n")>0) // found the end of the response headers
					{	
						Vector headerInfo = splitString(headerLines.toString(), "\r\n");

						for(int i = 0; i < headerInfo.size(); i++)
							{
							if(headerInfo.elementAt(i).toString().indexOf("Content-Length") >=0)
							{
								lengthText = headerInfo.elementAt(i).toString().substring(headerInfo.elementAt(i).toString().indexOf
										("Content-Length:") + 15, headerInfo.elementAt(i).toString().length());
								responseSize  = Integer.valueOf(lengthText.trim()); // get the size of the image
							}	
							if(headerInfo.elementAt(i).toString().indexOf("Content-Type") >=0)
							{
								// "Content-Type:" is 13 characters. The value after it is trimmed,
								// so "Content-Type: image/gif" gives "image/gif".
								type = headerInfo.elementAt(i).toString().substring(headerInfo.elementAt(i).toString().indexOf
										("Content-Type:") + 13, headerInfo.elementAt(i).toString().length());
								type = type.trim();
							}
						}
						// only read the body when the status line reports 200
						if (headerInfo.elementAt(0).toString().indexOf("HTTP")!=-1
								&& headerInfo.elementAt(0).toString().indexOf("200")!=-1)
						{
							
							
							//a GIF is decoded by hand when the platform does not list GIF support
							if(loadMode == 2 && type!= null && type.equals("image/gif"))//
							{		
									
								 Types = Manager.getSupportedContentTypes(null); //declare an array of types supported by our platform
										
								 int len = Types.length;
								 gifSupported = false; //set the gifSupport flag
								 
								for (int j=0; j<len; j++) //check if gif is supported by our platform
								{
									 if (Types[j] == "image/gif")
										 gifSupported = true;
								}
								
								if(!gifSupported) //if gif not supported by our platform, decode gif into ad image
								{	
										gifDecoder = new GifDecoder(); //initalize the class
										
										if(gifDecoder != null)
										{
											//if the gif file was decoded, then show the ad as an image
											int status;		
											if(!cdnServer)
												status = gifDecoder.read(serverInput);  //get the image from the gif files frames
											else
												status = gifDecoder.read(cdnInput);  //get the image from the gif files frames
											//read() closes the socket's stream: the next request opens a new connection
											dropSocket(cdnServer);
											if(status == 0)
											{  
												img = gifDecoder.getFirstFrame(); //store the first frame into the ad image	
											}
											AdCanvas.gifDecoded = true;
											AdCanvas.gifReady = true;			
										}			
								}
				

							}
							else
							{
								if (responseSize < 0)
									throw new IOException("Invalid Content-Length: " + responseSize);
								data =  new byte[Math.min(responseSize, 10 * 1024)];

								//read the socket byte by byte till it finishes reading the whole response
								int keepgoing=0;
								while (keepgoing<responseSize)
									{
										if (keepgoing == data.length)
										{
											byte[] grown = new byte[data.length + Math.min(data.length, responseSize - data.length)];
											System.arraycopy(data, 0, grown, 0, keepgoing);
											data = grown;
										}

										if(!cdnServer)
											data[keepgoing] = serverInput.readByte();
										else
											data[keepgoing] = cdnInput.readByte();
										
										  keepgoing++;
									}
								
								// A missing or zero Content-Length leaves data empty, so img stays
								// null.
								if(data.length > 0)
									img = Image.createImage(data, 0, data.length);
							}
							return img;
						}
						// any other status: its body is left unread, so the connection goes
						dropSocket(cdnServer);
						return null;
			
				}
					
					
				}//while (c != -1)
			// the server closed the connection
			dropSocket(cdnServer);
			return null;
			}catch (InterruptedIOException  e) {
			//on timeout or interruption return the image loaded so far
			return img;
		}
		} catch( Throwable t ) {
			dropSocket(cdnServer);
			throw rethrow(t);
		} 
	}
	
	/*
	 * Forgets the kept socket and closes it: the next request opens a new connection.
	 */
	private static void dropSocket(boolean cdnServer){
		// The socket is taken before the fields are cleared so it can still be closed. Clearing
		// the socket and input is enough: a null socket reopens the output stream, and a null
		// input reopens the reader.
		SocketConnection socket = cdnServer ? cdnSocket : serverSocket;
		if(!cdnServer)
			{ serverSocket = null; serverInput = null; }
		else
			{ cdnSocket = null; cdnInput = null; }
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Accepts only two letters, or eight characters with commas at indices 2 and 5 and letters
	 * elsewhere. "US,NY,NY" passes, while the nine-character "US,OR,PDX" is refused.
	 */
	private boolean isLocationValid(){
		if ((location == null) || (location.equals("")) ){
			return false;
		}
		if ((location.length() != 2) && (location.length() != 8) ){
			System.out.println("The IA-X-location is INVALID! please check your Jad and MAnifest file. should be of this format: XY or XY,ZT,WR - for example IA-X-location: US or IA-X-location: US,NY,NY");
			return false;
		}
		for (int i = 0; i < location.length(); i++) { 
		    // With a two-character location, i never reaches 2, so only the letter test applies.
		    if (i == 2 || i == 5) {
		    	if (location.charAt(i) != ',')	{
		    		System.out.println("The IA-X-location is INVALID! please check your Jad and MAnifest file. should be of this format: XY or XY,ZT,WR - for example IA-X-location: US or IA-X-location: US,NY,NY");
	           		return false;
		    	} 
		    } else {
		    	if (Character.isLowerCase(location.charAt(i)) || Character.isUpperCase(location.charAt(i)) ) {
		    		//it's alright
		    	}else{
		    		System.out.println("The IA-X-location is INVALID! please check your Jad and MAnifest file. should be of this format: XY or XY,ZT,WR - for example IA-X-location: US or IA-X-location: US,NY,NY");
		    		return false;
		    	} 
		    } 
		}
		return true; 
	}

	/*
	 * Requests an ad from the server, stores the returned client id
	 * and loads the ad image.
	 */
	static void fetchAd(AdClient client, boolean fullScreen){
		String urlStartTag = "<tns:URL>";
		String urlEndTag = "</tns:URL>";
		String imageStartTag = "<tns:Image>";
		String imageEndTag = "</tns:Image>";
		client.responseStatus = " ";
		client.storedClientId = client.readStoredClientId();
		
		String baseUrl;
		// Test mode overrides the connection choice. The socket host matches hostName, so images
		// served from it use the server socket.
		if (client.testMode)
			baseUrl = "http://test.adserver.example:8080/simpleM2M/clientRequestAd?" + "verbose=true" + "&";
		else if (client.useSocket)
			baseUrl = "http://m2m2.adserver.example/simpleM2M/clientRequestAd?";
		else
			baseUrl = "http://m2m1.adserver.example/simpleM2M/clientRequestAd?";
		
		String url = baseUrl + "aid=" + client.appId;
		url = url + "&v=" + client.version;
		url = url + "&cid=" + client.storedClientId;
		url = url + "&po=" + client.placementId;
		url = url + "&h=" + client.height;
		url = url + "&w=" + client.width;
		// Age is sent only in the range 1..120. The values 0 (missing or unparsable) and -1 (never
		// set) are both left out.
		if (client.age > 0 && client.age <= 120)
			url = url + "&a=" + client.age;
		if (!client.gender.equals(""))
			url = url + "&g=" + client.gender;
		if (!client.keywords.equals(""))
			url = url + "&k=" + client.keywords;
		if (!client.gpsCoordinates.equals(""))
			url = url + "&lg=" + client.gpsCoordinates;
		// An invalid location is dropped from the request after a console message.
		if (!client.location.equals("") && client.isLocationValid())
			url = url + "&l=" + client.location;
		if (!client.deviceId.equals(""))
			url = url + "&hid=" + client.deviceId;
		if (!client.phoneNumber.equals(""))
			url = url + "&mn=" + client.phoneNumber;
		if (fullScreen)
			url = url + "&fs=" + fullScreen;
		
		client.requestUrl = url;
		client.response = client.fetchText(client.requestUrl);
		
		// "Error=" is 6 characters, so adding 7 also skips the opening quote. When the tag is
		// missing, indexOf gives -1 and the sum is 6, which is why the test below is "< 7". For
		// example, with Error="OK" at index 0, statusStart is 7, which points at O.
		int statusStart = client.response.indexOf("Error=") + 7;
		// an answer without a status brings no ad
		if (statusStart < 7){
			client.adStatus = 2;
			return;
		}
		String statusRest = client.response.substring(statusStart);
		client.responseStatus = statusRest.substring(0, statusRest.indexOf("\""));
		
		// without a client id in the answer, the stored one stays
		String clientId = client.storedClientId;
		// "Client Id=" is 10 characters, so adding 11 skips the quote as well. A missing tag gives
		// -1 + 11 = 10, which fails the ">= 11" test.
		int idStart = client.response.indexOf("Client Id=") + 11;
		if (idStart >= 11){
			String idRest = client.response.substring(idStart);
			clientId = idRest.substring(0, idRest.indexOf("\""));
		}
		
		// remember the client id for the next request
		try {
			// The record store is named by the app ID, as in readStoredClientId. Record 1 is
			// overwritten when it is the only one, so the next read finds the new id.
			RecordStore rs = RecordStore.openRecordStore(client.appId, true);
			if (rs.getNumRecords() == 1)
				rs.setRecord(1, clientId.getBytes(), 0, clientId.getBytes().length);
			else
				rs.addRecord(clientId.getBytes(), 0, clientId.getBytes().length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		
		if (client.responseStatus.indexOf("OK") != -1 || client.responseStatus.indexOf("House Ad") != -1){
			if (client.responseStatus.indexOf("House Ad") != -1)
				client.adStatus = 3;
			
			int urlStart = client.response.indexOf(urlStartTag) + urlStartTag.length();
			int urlEnd = client.response.indexOf(urlEndTag);
			client.clickUrl = client.response.substring(urlStart, urlEnd);
			
			int imageStart = client.response.indexOf(imageStartTag) + imageStartTag.length();
			int imageEnd = client.response.indexOf(imageEndTag);
			String imageUrl = client.response.substring(imageStart, imageEnd);
			
			// strip the XML escaping of ampersands
			while (imageUrl.indexOf("amp;") != -1){
				String before = imageUrl.substring(0, imageUrl.indexOf("amp;"));
				String after = imageUrl.substring(imageUrl.indexOf("amp;") + 4);
				imageUrl = before + after;
			}
			while (client.clickUrl.indexOf("amp;") != -1){
				String before = client.clickUrl.substring(0, client.clickUrl.indexOf("amp;"));
				String after = client.clickUrl.substring(client.clickUrl.indexOf("amp;") + 4);
				client.clickUrl = before + after;
			}
			
			if (client.loadMode == 1){
				if (!client.useSocket){
					byte[] data = client.downloadHttp(imageUrl);
					// downloadHttp throws rather than returning null, so data needs no null check
					// here.
					client.adImage = Image.createImage(data, 0, data.length);
				}
				else if (client.useSocket && imageUrl.indexOf(client.hostName) != -1){
					byte[] data = client.downloadViaSocket(imageUrl, false);
					if (data != null)
						client.adImage = Image.createImage(data, 0, data.length);
				}
				else{
					byte[] data = client.downloadViaSocket(imageUrl, true);
					if (data != null)
						client.adImage = Image.createImage(data, 0, data.length);
				}
				// The image and click URL are placed at positions 0 and 1, which pushes earlier
				// items back.
				AdCanvas.getInstance().adItems.insertElementAt(client.adImage, 0);
				AdCanvas.getInstance().adItems.insertElementAt(client.clickUrl, 1);
				AdCanvas.onLoadFinished();
				return;
			}
			
			if (client.loadMode == 2){
				if (!client.useSocket)
					client.adImage = client.loadImageHttp(imageUrl);
				else if (client.useSocket && imageUrl.indexOf(client.hostName) != -1)
					client.adImage = client.loadImageViaSocket(imageUrl, false);
				else
					client.adImage = client.loadImageViaSocket(imageUrl, true);
				
				Display.getDisplay(AdCanvas.midlet).setCurrent(AdCanvas.getInstance().mainScreen);
				AdCanvas.getInstance().repaint();
				AdCanvas.onLoadFinished();
			}
		}
	}
	
	// mark the ad as loading
	static int markLoading(AdClient client, int ignored){
		client.adStatus = 1;
		return 1;
	}
	
	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
