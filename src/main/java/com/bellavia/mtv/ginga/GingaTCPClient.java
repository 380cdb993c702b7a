package com.bellavia.mtv.ginga;

import android.util.Log;

import com.bellavia.mtv.ginga.GingaController.GingaStateType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

//TCP socket connection/data processing
public class GingaTCPClient extends Thread {
	/**
	 * Runs a single socket on its own thread. Callers queue one request at a time through
	 * tcpclient(), and run() carries it out; both hold this object's lock while they touch the
	 * request.
	 */
	private static final String TAG = "GingaTCPClient";
	
	private static final String CONNECT = "connect";
	private static final String DATA = "data";
	private static final String DISCONNECT = "disconnect";
	
	private String mType = null;
	private String mHost = null;
	private String mPort = null;
	private String mValue = null;
	private String mTimeout = null;
	private String mConnection = null;

	private Socket socket = null;
	private int SocCount = 0;

	private GingaNcl mPlayer = null;
	
	
	public GingaTCPClient(GingaNcl player)
	{
		mPlayer = player;
	}

	/**
	 * Only stores the request; run() picks it up within one 200 ms poll. While run() handles an
	 * earlier request, this waits for it to end. The arguments mean
	 * different things per type: for "data", host is the connection id and port is the payload;
	 * "disconnect" uses only host. Any other type leaves the state unchanged.
	 */
	public synchronized void tcpclient(String type, String host, String port, String timeout) 
	{
		if(type.equals(CONNECT)) {
			mHost = host;
			mPort = port;
			mTimeout = timeout;
		
			mType = type;
		} else if(type.equals(DATA)) {
			mConnection = host;
			mValue = port;
			mTimeout = timeout;
			
			mType = type;
		} else if(type.equals(DISCONNECT)) {
			mConnection = host;
			
			mType = type;
		}
		
	}
	
	/**
	 * Converts the seconds string to milliseconds, so "5" gives 5000. If parsing fails, including
	 * on null, it falls back to 10000, because parseInt throws before tout is reassigned.
	 */
	private int getTimeout() 
	{
		int tout = 10 * 1000;	// default is 10s
		try {
			tout = Integer.parseInt(mTimeout);
			tout = tout * 1000;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return tout;
	}
	
	/**
	 * Polls every 200 ms. Each branch clears mType in finally, so every request runs at most once,
	 * whether it succeeds or fails.
	 */
	public synchronized void run() 
	{
		while(true) {
			if(mType != null && mType.equals(CONNECT)) {
				Log.d(TAG, "tcpConnect run, host = " + mHost + ", port = " + mPort + ", timeout = " + mTimeout);
				try {
					socket = new Socket();
					socket.connect(new InetSocketAddress(InetAddress.getByName(mHost), Integer.parseInt(mPort)), getTimeout());
					socket.setSoTimeout(getTimeout());
					
					// The count runs 1, 2, ... 100, then 0, 1, ... and is reported to the player
					// as the connection id.
					if(SocCount < 100) {
						SocCount++;
					} else {
						SocCount = 0;
					}

					Log.e(TAG, "tcpConnect success");
					// Results are sent only while the player is in state 1.
					if(GingaStateType.LUA_STATE_RUN == mPlayer.getState()) {
						mPlayer.tcp_response(mType, mHost, mPort, String.valueOf(SocCount), null, null, mTimeout);
					}
					
				}catch (UnknownHostException ue) {
					ue.printStackTrace();
					if(GingaStateType.LUA_STATE_RUN == mPlayer.getState()) {
						mPlayer.tcp_response(mType, mHost, mPort, null, null, "tcpConnect error", mTimeout);
					}
					Log.d(TAG, "tcpConnect error");
					
				} catch (IOException e) {
					e.printStackTrace();
					if(GingaStateType.LUA_STATE_RUN == mPlayer.getState()) {
						mPlayer.tcp_response(mType, mHost, mPort, null, null, "socket create fail", mTimeout);
					}
					Log.d(TAG, "socket create fail");
					
				} finally {
					mType = null;
				}
			} else if(mType != null && mType.equals(DATA)) {
				int totalWaitTime = 0;
				int MOCK_WAIT_TIME = 100;
				int timeout = getTimeout() / 1000;
				
				Log.e(TAG, "tcpData  run");
				try {
					PrintWriter outputWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					outputWriter.println(mValue);
					mValue = null;
					
					BufferedReader inputBufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (inputBufferedReader != null && mValue == null && totalWaitTime < timeout) {
						totalWaitTime += MOCK_WAIT_TIME;
						mValue = inputBufferedReader.readLine();
						Log.d(TAG, "tcpData count = " + totalWaitTime);
					}
					
					Log.d(TAG, "tcpData = " + mValue);
					Log.e(TAG, "tcpData success");
					
					if(GingaStateType.LUA_STATE_RUN == mPlayer.getState()) {
						mPlayer.tcp_response(mType, null, null, mConnection, mValue, null, mTimeout);
					}
					
				} catch(Exception e) {
					Log.d(TAG, "tcpData error");
					e.printStackTrace();
					
					if(GingaStateType.LUA_STATE_RUN == mPlayer.getState()) {
						mPlayer.tcp_response(mType, mHost, mPort, mConnection, null, "data error", mTimeout);
					}
				} finally {
					mType = null;
				}

			} else if(mType != null && mType.equals(DISCONNECT)) {
				Log.d(TAG, "tcpDisconnect  run");
				try {
					socket.close();
					Log.d(TAG, "tcpDisconnect success");
					
				}catch(Exception e) {
					e.printStackTrace();
					Log.d(TAG, "tcpDisconnect error");
				
				}finally {
					mType = null;
				}
			}

			// Checked after any pending request has been handled, so the last request still gets
			// serviced before the thread exits.
			if(GingaStateType.LUA_STATE_RUN != mPlayer.getState()) {
				break;
			}
			
			try {
				// wait, unlike sleep, lets tcpclient() queue the next request meanwhile.
				wait(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
