/*
 * Connects a Unity player activity to a Bluetooth robot library and to a host app. Unity calls
 * public methods here to scan, connect and send commands through the BluetoothLib singleton.
 * Library callbacks and static entry points used by the host app become Messages on handler, which
 * passes them to Unity through UnitySendMessage on the game object named in mAckGameObjectName.
 * sMainActivity holds the live instance from onCreate until onDestroy, and most static entry
 * points drop their call while it is null. Requests that only the host app can serve go to
 * sUnityListener, and most of those methods return silently when no listener is registered.
 */
package com.example.bluetoothlib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import com.ubtechinc.base.BluetoothLib;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the library's DeviceListener, this activity does not forward callbacks to Unity directly; it
 * queues each one on handler.
 */
public class MainActivity extends UnityPlayerActivity implements BluetoothLib.DeviceListener{

	// 该列表保存扫描到的设备
	private ArrayList<String> device = new ArrayList<String>();

	/**
	 * Set by ConnenctBluetooth before the library connects; SendMsg and SetSendXTState do nothing
	 * while it is null.
	 */
	private String m_connenctDevice = null;
	
	/**
	 * Receiver of every UnitySendMessage call here; platformInit and OpenBluetooth replace the
	 * default.
	 */
	private String mAckGameObjectName = "MainClient";
	
	/**
	 * Result of BluetoothLib init in onCreate; when false, startScan, stopScan and OpenBluetooth
	 * skip the library and IsOpenBluetooth reports false.
	 */
	boolean m_haveBluetooth = true;
	
	private static Class<?> sOpenActivity = null;
	
	/**
	 * Static so a listener registered by the host app before the activity exists is still there
	 * once Unity starts.
	 */
	static UnityListener sUnityListener = null;
	
	/**
	 * Static entry points reach the handler through this field; onDestroy clears it so messages
	 * stop going to a destroyed instance.
	 */
	static MainActivity sMainActivity = null;
	
	private boolean photographFlag = false;
	
	/**
	 * Message codes for handler; the Unity method name usually matches, except Goto_Unity goes to
	 * "GotoScene" and ChangeModelName goes to "ChangeRobotShowName".
	 */
	private final int OnMsgAck = 1;
    private final int OnFoundDevice = 2;
    private final int OnDisConnenct = 3;
    private final int ConnenctCallBack = 4;
    private final int TimerForUnity = 5;
    private final int PhotographBack = 6;
    private final int Goto_Unity = 7;
    private final int DownLoadModel = 8;
    private final int ChangeModelName = 9;
    private final int DeleteModel = 10;
    private final int CallUnityFunc = 11;
    private final int FinishUnityActivity = 12;
    private final int ConnenctSpeakerCallBack = 13;
	private boolean firstLaunch = true;
	
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity, which is the main thread, and sendMessage from any thread runs
     * handleMessage there. Every case except FinishUnityActivity calls msg.obj.toString(), so
     * senders must supply a non-null obj.
     */
    Handler handler = new Handler()
    {
        @SuppressLint("NewApi") 
        public void handleMessage(Message msg)
        {   
            switch (msg.what)
            {
	            case OnMsgAck:
	                // 进行UI操作
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "OnMsgAck", msg.obj.toString());
	                break;
	            case OnFoundDevice:
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "OnFoundDevice", msg.obj.toString());
	            	break;
	            case OnDisConnenct:
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "OnDisConnenct", msg.obj.toString());
	            	break;
	            case ConnenctCallBack:
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "ConnenctCallBack", msg.obj.toString());
	            	break;
	            case TimerForUnity:
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "TimerForUnity", msg.obj.toString());
	            	break;
	            case PhotographBack:
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "PhotographBack", msg.obj.toString());
	            	break;
	            case Goto_Unity:
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "GotoScene", msg.obj.toString());
	            	break;
	            case DownLoadModel:
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "DownloadModel", msg.obj.toString());
	            	break;
	            case ChangeModelName:
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "ChangeRobotShowName", msg.obj.toString());
	            	break;
	            case DeleteModel:
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "DeleteModel", msg.obj.toString());
	            	break;
	            case CallUnityFunc:
	            	UnityPlayer.UnitySendMessage(mAckGameObjectName, "CallUnityFunc", msg.obj.toString());
	            	break;
	            case FinishUnityActivity:
	            	finish();
	            	break;
	            case ConnenctSpeakerCallBack:
					UnityPlayer.UnitySendMessage(mAckGameObjectName, "ConnenctSpeakerCallBack", msg.obj.toString());
					break;
            }
        }
    };
	
	@SuppressLint("NewApi") 
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {  
    	
        super.onCreate(savedInstanceState);

        // Runs before anything else so m_haveBluetooth is known before Unity can call the scan or
        // open methods; this activity is both the context and the listener.
        m_haveBluetooth = BluetoothLib.getInstance().init(this, this);
        
        sMainActivity = this;
        
        Intent intent = getIntent();
        
    	String  modelID = intent.getStringExtra("modelID");
    	// A modelID extra means GotoUnity started this activity with scene data. Without one, the
    	// intent may instead carry a photograph result, or nothing at all.
    	if(modelID != null)
    	{
    		String modelName = intent.getStringExtra("modelName");
    		String picPath = intent.getStringExtra("picPath");
    		// Defaults to 0 when the extra is absent.
    		int modelType = intent.getIntExtra("modelType", 0);
    		
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("modelID", modelID);
                jsonObj.put("modelName", modelName);
                jsonObj.put("picPath", picPath);
                jsonObj.put("modelType", modelType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // Sent straight to Unity rather than through handler because onCreate already runs on
            // the main thread; platformInit cannot have run on this new instance yet, so the
            // target is still "MainClient".
            UnityPlayer.UnitySendMessage(mAckGameObjectName, "GotoScene", jsonObj.toString());
    	}
    	else
    	{
    		String photographBackStr = intent.getStringExtra("photographBack");
    		if(photographBackStr == null)
    			return;
    		
    		UnityPlayer.UnitySendMessage(mAckGameObjectName, "PhotographBack", photographBackStr);
    	}
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sMainActivity = null;
    }
	
    /**
     * logType is not used here; every line is logged at info level under the given tag.
     */
    public void unityLog(int logType, String tag, String text)
    {
        Log.i(tag, text);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Every activity result is passed to the listener whatever its requestCode, and the String
     * that PhotographResult returns is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        //是否有从第三方照片界面传回数据
        if(sUnityListener != null)
        {
        	sUnityListener.PhotographResult(requestCode, resultCode, data);
        }
    }

    public int Max(int x, int y) {
        if(x > y)
            return x;
        else
            return y;
    }
    
    /**
     * Unity calls this to name the game object that receives every later callback.
     */
    public void platformInit(String name)
    {
    	mAckGameObjectName = name;
    	
    	if(firstLaunch)
    	{
    		firstLaunch = false;
    	}
    }
    
    public void platformDestroy()
    {
    	
    }
    
    /**
     * Devices found after this call arrive one by one through notifyCallBack.
     */
    public void startScan()
    {
    	if(m_haveBluetooth == false) return;
    	
    	BluetoothLib.getInstance().startScan();
    }
    
    public void stopScan()
    {
    	if(m_haveBluetooth == false) return;
    	
    	BluetoothLib.getInstance().stopScan();
    }
    
    /**
     * The name is stored even when Bluetooth is unavailable, so later callbacks still reach that
     * object.
     */
    public void OpenBluetooth(String gameObjectName)
    {
    	mAckGameObjectName = gameObjectName;
    	if(!m_haveBluetooth) return;
    	
    	BluetoothLib.getInstance().open();
    }
    
    /**
     * Unlike startScan and OpenBluetooth, this calls the library even when init failed.
     */
    public void Close()
    {
    	BluetoothLib.getInstance().close();
    }
    
    public boolean IsOpenBluetooth()
    {
    	if(!m_haveBluetooth) return false;
    	
    	return BluetoothLib.getInstance().isOpen();
    }
    
    public void DisConnenct()
    {
    	BluetoothLib.getInstance().disConect();
    }
    
    /**
     * Names are appended with duplicates kept, and nothing here clears the list. Each found device
     * is posted as OnFoundDevice, and the method returns null.
     */
    @Override
	public String notifyCallBack(String name){
		//将设备添加到列表中
		device.add(name);
		Message message = handler.obtainMessage(OnFoundDevice, name);

        //发送消息
        handler.sendMessage(message);    
		return null;
	}
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
    	switch ( keyCode )
    	{
	    	// The back key is consumed, so it never leaves the Unity activity; leaving goes
	    	// through ActivityFinish and the listener.
	    	case KeyEvent.KEYCODE_BACK: //返回键 
	    		return true;
	    	default:
	    	    return super.onKeyDown( keyCode, event );
    	}
    }

    public long GetUnixMs()
    {
    	return System.currentTimeMillis();
    }
    
	/**
	 * Remembers the device before asking the library to connect; the outcome arrives later in
	 * onConnectState.
	 */
	public void ConnenctBluetooth(String name)
	{
		m_connenctDevice = name;
		BluetoothLib.getInstance().onConnect(name);
	}
	
	public void CannelConnect()
	{
		BluetoothLib.getInstance().disConect();
	}
	
	/**
	 * Does nothing until ConnenctBluetooth has recorded a device; cmd, buffer and len go to the
	 * library unchanged.
	 */
	public void SendMsg(byte cmd, byte[] buffer, int len) throws UnsupportedEncodingException
	{		
		if(m_connenctDevice == null)
		{
			return;
		}
		
		Log.i("Unity","send msg cmd = " + cmd);
		BluetoothLib.getInstance().sendData(m_connenctDevice, cmd, buffer, len);
	}
    
	public void SaveModelOrActions(String param)
	{
		if(sUnityListener == null)
			return;
		
		sUnityListener.SaveModelOrActions(param);
	}
	
	public void DelModel(String param)
	{
		if(sUnityListener == null)
			return;
		
		sUnityListener.DelModel(param);
	}
	
	/**
	 * Hands the exit to the host app through BackThirdApp; this method does not call finish
	 * itself.
	 */
	public void ActivityFinish()
	{
		if(sUnityListener == null)
			return;
		
		sUnityListener.BackThirdApp(this);
	}
	
	public void PublishModel(String modelName)
	{
		if(sUnityListener == null)
			return;
		
		sUnityListener.PublishModel(this, modelName);
	}
	
	public void ActivationRobot(String macid,String sn)
	{
		if(sUnityListener == null)
			return;
		
		sUnityListener.ActivationRobot(macid, sn);
	}
	
	/**
	 * Unlike the other forwarders, this one also needs a live instance, because that static
	 * instance is passed as the Context.
	 */
	public void CallPlatformFunc(String func,String param)
	{
		if(sUnityListener == null || sMainActivity == null)
			return;
		
		sUnityListener.CallPlatformFunc(sMainActivity, func, param);
	}

	/**
	 * Only 1 turns the state on; any other value, such as 0 or 2, turns it off.
	 */
	public void SetSendXTState(int open)
	{
		if(m_connenctDevice == null) return;

		if(1 == open){
			BluetoothLib.getInstance().SetSendXTState(m_connenctDevice, true);
		}else{
			BluetoothLib.getInstance().SetSendXTState(m_connenctDevice, false);
		}
	}
	
	public void Photograph(String modelName, String path)
	{
		if(sUnityListener == null)
			return;
		
		photographFlag = true;
		sUnityListener.Photograph(this, modelName, path);
	}
	
	public void SaveModel(String modelID, int modelType)
	{
		if(sUnityListener == null)
			return;
		
		sUnityListener.SaveModel(modelID, modelType);
	}
	
	public static void RegisterUnityListener(UnityListener lis)
	{
		sUnityListener = lis;
	}
	
	/**
	 * Stores the listener before anything else, even when the call then returns early because last
	 * is null. With no live instance, the extras start a new activity, and onCreate sends
	 * GotoScene. With a live instance, the intent built from last carries no extras, so the scene
	 * data reaches Unity only through the Goto_Unity message.
	 */
	public static void GotoUnity(Context last, String modelID, String modelName, String picPath, int modelType, UnityListener lis)
	{
		sUnityListener = lis;
		
		if(sMainActivity == null)
		{
			if(last == null)
				return;
			
			Intent intent = new Intent(last, MainActivity.class);
			intent.putExtra("modelID", modelID);
			intent.putExtra("modelName", modelName);
			intent.putExtra("picPath", picPath);
			intent.putExtra("modelType", modelType);
			last.startActivity(intent);
		}
		else
		{
	        JSONObject jsonObj = new JSONObject();
	        try {
	            jsonObj.put("modelID", modelID);
	            jsonObj.put("modelName", modelName);
	            jsonObj.put("picPath", picPath);
	            jsonObj.put("modelType", modelType);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        
	        if(last != null)
	        {
	        	Intent intent = new Intent(last, MainActivity.class);
	        	last.startActivity(intent);
	        }
	        
	        Message message = sMainActivity.handler.obtainMessage(sMainActivity.Goto_Unity, jsonObj.toString());

	        //发送消息
	        sMainActivity.handler.sendMessage(message);    
		}	
	}
	
	/**
	 * The path is posted as PhotographBack, or dropped when no activity is alive.
	 */
	public static void PhotographBack(Context context, String modelPath)
	{
		if(sMainActivity == null)
			return;
		
        Message message = sMainActivity.handler.obtainMessage(sMainActivity.PhotographBack, modelPath);

        //发送消息
        sMainActivity.handler.sendMessage(message);    
	}

	
	/**
	 * The model name goes under the key "modelID"; DownloadModel("robot", 2) posts JSON with
	 * modelID "robot" and modelType 2.
	 */
	public static void DownloadModel(String modelName, int modelType)
	{
        if(sMainActivity == null)
        	return;
        
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("modelID", modelName);
            jsonObj.put("modelType", modelType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Message message = sMainActivity.handler.obtainMessage(sMainActivity.DownLoadModel, jsonObj.toString());

        //发送消息
        sMainActivity.handler.sendMessage(message);   
	}
	
	public static void ChangeModelName(String modelName)
	{
        if(sMainActivity == null)
        	return;
        
        Message message = sMainActivity.handler.obtainMessage(sMainActivity.ChangeModelName, modelName);

        //发送消息
        sMainActivity.handler.sendMessage(message);   
	}
	
	/**
	 * Same JSON shape as DownloadModel, posted to Unity's DeleteModel.
	 */
	public static void DeleteModel(String modelName, int modelType)
	{
        if(sMainActivity == null)
        	return;
        
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("modelID", modelName);
            jsonObj.put("modelType", modelType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Message message = sMainActivity.handler.obtainMessage(sMainActivity.DeleteModel, jsonObj.toString());

        //发送消息
        sMainActivity.handler.sendMessage(message);   
	}
	
	/**
	 * arg is stored as given; org.json's put with a null value removes the key, so a null arg
	 * posts only funcName.
	 */
	public static void CallUnityFunc(String funcName, Object arg)
	{
		if(sMainActivity == null)
        	return;
        
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("funcName", funcName);
            jsonObj.put("arg", arg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Message message = sMainActivity.handler.obtainMessage(sMainActivity.CallUnityFunc, jsonObj.toString());

        //发送消息
        sMainActivity.handler.sendMessage(message);   
	} 
	
	
	public static void SetOpenActivity(Class<?> openActivity)
	{
		sOpenActivity = openActivity;
	}
	
	/**
	 * Packets with cmd 3 are dropped before they reach Unity. Each length fills one byte, so only
	 * its low 8 bits survive, and the data length comes from data.length rather than len. Example:
	 * name "AB", cmd 5, data {9,8} gives packetLen 3+2+2=7 and packet [2,'A','B',2,5,9,8].
	 */
	@Override
	public void onReceiveData(String name, byte cmd, byte[] data, int len) {
		if(cmd == 3) return;
		
		// 打包格式: [mac长度][mac][参数长度][cmd][参数], 再Base64编码
		byte[] header = new byte[2];
		if(data != null)
			header[0] = (byte) data.length;
		else header[0] = 0;
		header[1] = cmd;
		
		// getBytes uses the platform default charset, which is UTF-8 on Android, so the length
		// byte counts encoded bytes, not characters.
		byte[] nameBytes = name.getBytes();
		int packetLen = 3 + nameBytes.length;
		if(data != null)
		{
			packetLen += data.length;
		}
		byte[] packet = new byte[packetLen];
		packet[0] = (byte) nameBytes.length;

		System.arraycopy(nameBytes, 0, packet, 1, nameBytes.length);
		System.arraycopy(header, 0, packet, 1+nameBytes.length, 2);
		
		if(data != null)
		{
			System.arraycopy(data, 0, packet, 3+nameBytes.length, data.length);
		}
		// Base64.DEFAULT wraps long output and ends with a newline, so the Unity side must accept
		// line breaks in the string.
		String encoded = new String(Base64.encode(packet, Base64.DEFAULT));
        Message message = handler.obtainMessage(OnMsgAck, encoded);

        //发送消息
        handler.sendMessage(message);
	}

	@Override
	public void onDisConnected(String macid) {
		
    	Message message = handler.obtainMessage(OnDisConnenct, macid);

        //发送消息
        handler.sendMessage(message);
	}

	/**
	 * Unity learns the result from the payload: the macid on success, or an empty string on
	 * failure.
	 */
	@Override
	public void onConnectState(boolean state,String macid) {
		
		String result = "";
		if(state)
		{
			result = macid;
		}
		
    	Message message = handler.obtainMessage(ConnenctCallBack, result);

        //发送消息
        handler.sendMessage(message);
	}
	
	public boolean isConnectedSpeaker(){
		return BluetoothLib.getInstance().isConnectedSpeaker();
	}
	
	public void connectSpeaker(String macid){
		BluetoothLib.getInstance().connectSpeaker(macid);
	}
	
	/**
	 * The library call takes no address, so macid has no effect.
	 */
	public void DisConnectSpeaker(String macid){
		BluetoothLib.getInstance().disConnectSpeaker();
	}

	/**
	 * Only the address goes to Unity, and the socket is not kept; onA2dpConnectFailed uses the
	 * same message with an empty string.
	 */
	@Override
	public void onA2dpDeviceConnected(String macid, BluetoothSocket socket) {
		Message message = handler.obtainMessage(ConnenctSpeakerCallBack, macid);
		handler.sendMessage(message);
	}

	@Override
	public void onA2dpConnectFailed(){
		Message msg = handler.obtainMessage(ConnenctSpeakerCallBack, "");
		handler.sendMessage(msg);
	}


	/**
	 * Put in place by the host app through RegisterUnityListener or GotoUnity; the activity calls
	 * it for saving, deleting, photographs, publishing, activation and leaving.
	 */
	public interface UnityListener
	{
        /**
         * 保存动作 或者 模型
         */
        void SaveModelOrActions(String json);
        
        /**
         * 删除模型
         */
        void DelModel(String sn);
        
        /**
         * 找到你图片 调用
         */
        String PhotographResult(int requestCode, int resultCode, Intent data);
        
        /**
         * 照相
         */
        void Photograph(Context context, String modelName, String modelPath);
        
        /**
         * 保存模型
         */
        void SaveModel(String modelName, int modelType);
        
        /**
         * 返回父Activity
         */
        void BackThirdApp(Context context);
        
        /**
         * 发布模型
         */
        void PublishModel(Context context, String modelName);
        
        /**
         * 激活机器人
         */
        void ActivationRobot(String macid, String sn);
        
        /**
         * 调用平台功能
         */
        void CallPlatformFunc(Context context, String func,String param);
	}
	
}
