/*
 * Bridges JavaScript calls to a ThinkGear EEG headset over Bluetooth as a Cordova plugin. execute
 * maps each action name to a method. connect stores its callback and builds the device object
 * wired to handler. handler turns every device message into a small JSON array and streams it to
 * that stored callback, keeping the callback open so one JavaScript callback receives many
 * results. The device actions (dostuff, start, stopstuff, disconnect, getHeadsetName,
 * pingHandlerTGD) all work on the device object that connect made, so connect must run first.
 * getWakeLock and releaseWakeLock share the wakeLock field.
 */
package com.renrirel.clarity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.widget.Toast;

import com.neurosky.thinkgear.TGDevice;
import com.neurosky.thinkgear.TGEegPower;
import com.neurosky.thinkgear.TGRawMulti;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Echo extends CordovaPlugin {
	
    BluetoothAdapter bluetoothAdapter;
	TGDevice tgDevice;
	/**
	 * Passed to every TGDevice.connect call.
	 */
	final boolean rawEnabled = true;
    private WakeLock wakeLock;    
    private CallbackContext callbackContext;

    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	boolean pluginOK = true;
		if (action.equals("echo")) {
			// getString throws JSONException when args has no first element, and execute passes it
			// on.
			String message = args.getString(0);
			this.echo(message, callbackContext);
		} else if (action.equals("connect")) {
			this.connect(callbackContext);
		} else if (action.equals("dostuff")) {
			this.doStuff(callbackContext);
		} else if (action.equals("disconnect")) {
			this.disconnect(callbackContext);
		} else if (action.equals("start")) {
			this.start(callbackContext);
		} else if (action.equals("stopstuff")) {
			this.stopStuff(callbackContext);
		} else if (action.equals("getHeadsetName")) {
			this.getHeadsetName(callbackContext);
		} else if (action.equals("getWakeLock")) {
			this.getWakeLock(callbackContext);
		} else if (action.equals("releaseWakeLock")) {
			this.releaseWakeLock(callbackContext);
		} else if (action.equals("pingHandlerTGD")) {
			this.pingHandlerTGD(callbackContext);
		} else {
    		pluginOK = false;
		}
		return pluginOK;
	}

	private void echo(String message, CallbackContext callbackContext) {
		// For example, "hi" comes back as success("hi"), while an empty or null message gets the
		// error text.
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

    private void connect(CallbackContext callbackContext) {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on a device with no Bluetooth hardware.
        if (bluetoothAdapter == null) {
          Toast.makeText(cordova.getActivity(), "Bluetooth not available", Toast.LENGTH_LONG).show();
          PluginResult result = new PluginResult(PluginResult.Status.OK, "BT_OFF");
          callbackContext.success("BT_OFF");
          callbackContext.sendPluginResult(result);
      } else {
    	  this.callbackContext = callbackContext; // remember for later result callbacks
    	  // Every connect closes and replaces any earlier device object, and its events all arrive
    	  // through handler.
    	  if (tgDevice != null) tgDevice.close();
    	  tgDevice = new TGDevice(bluetoothAdapter, handler);
    	  if (tgDevice.getState() != TGDevice.STATE_CONNECTING && tgDevice.getState() != TGDevice.STATE_CONNECTED)
    		  tgDevice.connect(rawEnabled);
    	  
    	  Log.i("TPMW", "connect called: "+tgDevice.getState()); 
    	  
      }
    }
    	// Forwards each headset event to the stored callback as [type, value]
    	private final Handler handler = new Handler() {
	        @SuppressLint("HandlerLeak")
	        @Override
	        public void handleMessage(Message msg) {
	        	// A fresh array for each message: first the message name, then its value. An
	        	// unlisted message type leaves the array empty, and an unlisted state leaves only
	        	// "MSG_STATE_CHANGE"; both are still sent.
	        	JSONArray tgdata = new JSONArray();
	        	switch (msg.what) {
	        	case TGDevice.MSG_STATE_CHANGE:
	        		tgdata.put("MSG_STATE_CHANGE");
	        		switch (msg.arg1) {
	        		case TGDevice.STATE_IDLE:
	        			tgdata.put("STATE_IDLE");
	        			break;
	        		case TGDevice.STATE_CONNECTING:		
	        			tgdata.put("STATE_CONNECTING");		
	        			break;		
	        		case TGDevice.STATE_CONNECTED:	
	        			tgdata.put("STATE_CONNECTED");
	        			// Streaming starts as soon as the link is up, so JavaScript need not call
	        			// the start action after connecting.
	        			tgDevice.start();
	        			break;
	        		case TGDevice.STATE_DISCONNECTED:
	        			tgdata.put("STATE_DISCONNECTED");
	        			break;
	        		case TGDevice.STATE_NOT_FOUND:
	        			tgdata.put("STATE_NOT_FOUND");
	        			break;
	        		case TGDevice.STATE_NOT_PAIRED:
	        			tgdata.put("STATE_NOT_PAIRED");
	        			break;
	        		default:
	        			break;
	        		}
	        		break;
	        	case TGDevice.MSG_POOR_SIGNAL:
	        		tgdata.put("MSG_POOR_SIGNAL");
	        		tgdata.put(msg.arg1);
	        		break;
	        	case TGDevice.MSG_RAW_COUNT:
	        		tgdata.put("MSG_RAW_COUNT");
					tgdata.put(msg.arg1);
					break;
	        	case TGDevice.MSG_LOW_BATTERY:
	        		tgdata.put("MSG_LOW_BATTERY");
					tgdata.put(msg.arg1);
					break;					
	        	case TGDevice.MSG_RAW_MULTI:
	        		// Raw multi-channel samples are sent as their toString text, not as numbers.
	        		TGRawMulti rawM = (TGRawMulti)msg.obj;
	        		tgdata.put("MSG_RAW_MULTI");
					tgdata.put(rawM.toString());
					break;					
	        	case TGDevice.MSG_HEART_RATE:
	        		tgdata.put("MSG_HEART_RATE");
					tgdata.put(msg.arg1);
					break;
		        case TGDevice.MSG_ATTENTION:
		        	tgdata.put("MSG_ATTENTION");
					tgdata.put(msg.arg1);
					break;
		        case TGDevice.MSG_MEDITATION:
		        	tgdata.put("MSG_MEDITATION");
					tgdata.put(msg.arg1);
					break;	
		        case TGDevice.MSG_BLINK:
		        	tgdata.put("MSG_BLINK");
					tgdata.put(msg.arg1);
					break;
		        case TGDevice.MSG_RAW_DATA:
		        	tgdata.put("MSG_RAW_DATA");
					tgdata.put(msg.arg1);
					break;
				case TGDevice.MSG_EEG_POWER:
					TGEegPower ep = (TGEegPower)msg.obj;
					tgdata.put("MSG_EEG_POWER");
					// The eight band powers go out as one string. For example, delta 10, theta 20
					// and the rest 0 give "[10,20,0,0,0,0,0,0]".
					tgdata.put(String.format("[%d,%d,%d,%d,%d,%d,%d,%d]",ep.delta,ep.theta,ep.lowAlpha,ep.highAlpha,ep.lowBeta,ep.highBeta,ep.lowGamma,ep.midGamma));
					break;
	        	default:
					break;	
				}
                // Uses the callbackContext field saved by connect, since handleMessage has no
                // callback parameter. keepCallback true lets each later message reach the same
                // JavaScript callback.
                updateMindState(tgdata,callbackContext,true);
	    		}
	    	};
	    
	    /**
	     * Wraps the array in an OK result and sends it. keepCallback decides whether Cordova keeps
	     * the callback open for more results.
	     */
	    private void updateMindState(JSONArray tgdata,CallbackContext callbackContext, boolean keepCallback) {
	        PluginResult result = new PluginResult(PluginResult.Status.OK, tgdata);
	        result.setKeepCallback(keepCallback);
	        callbackContext.sendPluginResult(result);
	    }  
	    
	    public void doStuff(CallbackContext callbackContext) {
	    	// Reconnects the existing device object without building a new one. No result is sent
	    	// to callbackContext.
	    	if (tgDevice.getState() != TGDevice.STATE_CONNECTING && tgDevice.getState() != TGDevice.STATE_CONNECTED)
	    		tgDevice.connect(rawEnabled);
	    }
	    
	    /**
	     * Stops the device only while it is connecting or connected. It closes the device only if
	     * it is idle afterwards. It always answers with an empty OK.
	     */
	    public void stopStuff(CallbackContext callbackContext) {
	    	Log.i("TPMW", "STOP Stuff: "+tgDevice.getState()); 
	    	if (tgDevice.getState() == TGDevice.STATE_CONNECTING || tgDevice.getState() == TGDevice.STATE_CONNECTED) {
	    		tgDevice.stop();
	    		Log.i("TPMW", "STOPPED: "+tgDevice.getState()); 
	    	}
	    	Log.i("TPMW", "Now: "+tgDevice.getState()); 
	    	if (tgDevice.getState() == TGDevice.STATE_IDLE) {
	    		tgDevice.close();
	    		Log.i("TPMW", "Closed?: "+tgDevice.getState()); 
	    	}
	        PluginResult result = new PluginResult(PluginResult.Status.OK);
	        callbackContext.sendPluginResult(result);
	    }	    
	    
	    public void getHeadsetName(CallbackContext callbackContext) {
			// Takes the name from the Bluetooth device the headset object reports as connected. A
			// null name gives an error reply.
			String headsetName = tgDevice.getConnectedDevice().getName();
			if (headsetName != null) {
				callbackContext.success(headsetName);
			} else {
				callbackContext.error("Error.");
			}
	    }
	    
	    public void getWakeLock(CallbackContext callbackContext) {
	    		// Each call releases any lock still held, then makes and acquires a new partial wake
	    		// lock, so one release frees it.
	    		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
	    		PowerManager powerManager = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
	    		// A partial wake lock keeps the CPU running while the screen may turn off.
	    		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
	                          "MyWakelockTag");
	    		wakeLock.acquire();
		        PluginResult result = new PluginResult(PluginResult.Status.OK, "acquired");
		        callbackContext.sendPluginResult(result);
		    }	
	    
	    public void releaseWakeLock(CallbackContext callbackContext) {
	    		// Needs an earlier getWakeLock, which creates wakeLock.
	    		wakeLock.release();
	    		callbackContext.success("released");
	    }	    
	    
	    public void pingHandlerTGD(CallbackContext callbackContext) {
	    		// Replies with a diagnostic string that joins the handler's toString and the value
	    		// EKGSetMode returns for an empty argument.
	    		callbackContext.success("Handler: "+handler.toString()+" : TGD:  "+tgDevice.EKGSetMode(""));
	    }	    
	    
	    public void disconnect(CallbackContext callbackContext) {
	    	// Stops and closes the device whatever its state, then replies "ok". The object stays
	    	// in tgDevice until the next connect closes and replaces it.
	    	tgDevice.stop();  
	    	tgDevice.close();  
	        PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");
	        callbackContext.sendPluginResult(result);
	    }	    	    
	    
	    public void start(CallbackContext callbackContext) {
	    	// Starts streaming on the current device. No result is sent to callbackContext.
	    	tgDevice.start();    
	    }	  

}
