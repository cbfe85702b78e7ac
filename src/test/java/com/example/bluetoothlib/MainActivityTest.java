package com.example.bluetoothlib;

import static com.example.bluetoothlib.UnityHost.ROBOT;
import static com.example.bluetoothlib.UnityHost.received;
import static com.example.bluetoothlib.UnityHost.robotSocket;
import static com.example.bluetoothlib.UnityHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private static final String SCENE = "{\"modelID\":\"m1\",\"modelName\":\"Robot\",\"picPath\":\"pic.png\",\"modelType\":2}";

	private final List<String> requests = new ArrayList<String>();
	private final MainActivity.UnityListener listener = (MainActivity.UnityListener) Proxy.newProxyInstance(
			MainActivity.class.getClassLoader(), new Class<?>[] { MainActivity.UnityListener.class },
			(proxy, method, args) -> {
				requests.add(method.getName() + " " + Arrays.asList(args));
				return null;
			});
	private ActivityController<MainActivity> controller;
	private MainActivity unity;

	private MainActivity start(Intent intent)
	{
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return unity = controller.get();
	}

	private MainActivity start()
	{
		return start(new Intent());
	}

	@After
	public void stop()
	{
		if(unity != null)
		{
			unity.DisConnenct();
			unity.DisConnectSpeaker(ROBOT);
			controller.destroy();
		}
		MainActivity.RegisterUnityListener(null);
	}

	private MainActivity connected() throws Exception
	{
		if(unity == null) start();
		unity.ConnenctBluetooth(ROBOT);
		waitFor("MainClient ConnenctCallBack " + ROBOT);
		return unity;
	}

	@Test
	public void gotoUnityStartsTheActivityWithTheModel()
	{
		Activity host = Robolectric.setupActivity(Activity.class);
		MainActivity.GotoUnity(host, "m1", "Robot", "pic.png", 2, listener);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		start(intent);
		assertEquals(Arrays.asList("MainClient GotoScene " + SCENE), received());
	}

	@Test
	public void gotoUnityBringsUpALiveActivity()
	{
		start();
		Activity host = Robolectric.setupActivity(Activity.class);
		MainActivity.GotoUnity(host, "m1", "Robot", "pic.png", 2, listener);
		assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		MainActivity.GotoUnity(null, "m1", "Robot", "pic.png", 2, listener);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("MainClient GotoScene " + SCENE, "MainClient GotoScene " + SCENE), received());
	}

	@Test
	public void gotoUnityWithNoContextAndNoActivityStartsNothingButKeepsTheListener()
	{
		MainActivity.GotoUnity(null, "m1", "Robot", "pic.png", 2, listener);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		start().DelModel("sn");
		assertEquals(Arrays.asList("DelModel [sn]"), requests);
	}

	@Test
	public void photographBackReachesUnityByCallOrByExtra()
	{
		start(new Intent().putExtra("photographBack", "a.png"));
		MainActivity.PhotographBack(unity, "b.png");
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("MainClient PhotographBack a.png", "MainClient PhotographBack b.png"), received());
	}

	@Test
	public void modelNoticesReachUnity()
	{
		MainActivity.ChangeModelName("before onCreate");
		start();
		MainActivity.DownloadModel("robot", 1);
		MainActivity.ChangeModelName("Robbie");
		MainActivity.DeleteModel("robot", 1);
		MainActivity.CallUnityFunc("f", "x");
		MainActivity.CallUnityFunc("g", null);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(
				"MainClient DownloadModel {\"modelID\":\"robot\",\"modelType\":1}",
				"MainClient ChangeRobotShowName Robbie",
				"MainClient DeleteModel {\"modelID\":\"robot\",\"modelType\":1}",
				"MainClient CallUnityFunc {\"funcName\":\"f\",\"arg\":\"x\"}",
				"MainClient CallUnityFunc {\"funcName\":\"g\"}"), received());
	}

	private void requestEverything(Intent data)
	{
		unity.SaveModelOrActions("{}");
		unity.DelModel("sn");
		unity.SaveModel("m1", 2);
		unity.PublishModel("Robot");
		unity.ActivationRobot(ROBOT, "sn");
		unity.CallPlatformFunc("f", "p");
		unity.Photograph("Robot", "pic.png");
		unity.ActivityFinish();
		unity.onActivityResult(7, Activity.RESULT_OK, data);
	}

	@Test
	public void unityRequestsReachTheListener()
	{
		MainActivity.RegisterUnityListener(listener);
		Intent data = new Intent();
		start();
		requestEverything(data);
		assertEquals(Arrays.asList("SaveModelOrActions [{}]", "DelModel [sn]", "SaveModel [m1, 2]",
				"PublishModel [" + unity + ", Robot]", "ActivationRobot [" + ROBOT + ", sn]",
				"CallPlatformFunc [" + unity + ", f, p]", "Photograph [" + unity + ", Robot, pic.png]",
				"BackThirdApp [" + unity + "]", "PhotographResult [7, -1, " + data + "]"), requests);
	}

	@Test
	public void noListenerNoRequest_andCallPlatformFuncNeedsALiveActivity()
	{
		start();
		requestEverything(null);
		MainActivity.RegisterUnityListener(listener);
		controller.destroy();
		unity.CallPlatformFunc("f", "p");
		unity = null;
		assertEquals(Arrays.asList(), requests);
	}

	@Test
	public void platformInitAndOpenBluetoothChooseTheTarget_queuedMessagesToo()
	{
		start();
		MainActivity.ChangeModelName("queued");
		unity.platformInit("Robot1");
		ShadowLooper.idleMainLooper();
		unity.OpenBluetooth("Robot2");
		MainActivity.ChangeModelName("later");
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Robot1 ChangeRobotShowName queued", "Robot2 ChangeRobotShowName later"), received());
	}

	@Test
	public void bluetoothOnAndOff()
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		start();
		assertFalse(unity.IsOpenBluetooth());
		unity.OpenBluetooth("MainClient");
		assertTrue(unity.IsOpenBluetooth());
		unity.Close();
		assertFalse(unity.IsOpenBluetooth());
	}

	@Test
	public void scanReportsEachRobotInRangeUntilStopped()
	{
		start().startScan();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		announce(ROBOT);
		unity.stopScan();
		announce("00:11:22:33:44:66");
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(Arrays.asList("MainClient OnFoundDevice " + ROBOT), received());
	}

	private void announce(String address)
	{
		BluetoothDevice robot = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		unity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, robot));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void connectAndDisconnect() throws Exception
	{
		connected().DisConnenct();
		waitFor("MainClient OnDisConnenct " + ROBOT);
	}

	@Test
	public void aFailedConnectGivesUnityAnEmptyString() throws Exception
	{
		start().ConnenctBluetooth("not an address");
		assertEquals("MainClient ConnenctCallBack ", waitFor("MainClient ConnenctCallBack"));
	}

	@Test
	public void cannelConnectCancelsAConnectStillBeingMade() throws Exception
	{
		BluetoothSocket socket = robotSocket();
		shadowOf(socket).blockConnect();
		start().ConnenctBluetooth(ROBOT);
		while(!socket.isConnected()) Thread.sleep(1); // the shadow's mark of a connect held open
		unity.CannelConnect();
		assertEquals("MainClient ConnenctCallBack ", waitFor("MainClient ConnenctCallBack"));
		ShadowBluetoothDevice.reset(); // the robot offers a new socket, as a real device does
		unity.ConnenctBluetooth(ROBOT);
		waitFor("MainClient ConnenctCallBack " + ROBOT);
		assertEquals(2, received().size());
	}

	@Test
	public void sendMsgWritesAPacketOnlyAfterAConnect() throws Exception
	{
		start().SendMsg((byte) 1, new byte[] { 5 }, 1);
		InputStream robot = shadowOf(robotSocket()).getOutputStreamSink();
		assertEquals(0, robot.available());
		connected().SendMsg((byte) 1, new byte[] { 5, 6, 7 }, 2);
		byte[] packet = new byte[4];
		assertEquals(4, robot.read(packet));
		assertArrayEquals(new byte[] { 1, 2, 5, 6 }, packet);
	}

	@Test
	public void robotPacketsReachUnityAsBase64_cmd3Dropped() throws Exception
	{
		connected();
		OutputStream robot = shadowOf(robotSocket()).getInputStreamFeeder();
		robot.write(new byte[] { 3, 0, 9, 2, 10, 11 });
		robot.flush();
		String ack = waitFor("MainClient OnMsgAck ");
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(ROBOT.length());
		expected.write(ROBOT.getBytes());
		expected.write(new byte[] { 2, 9, 10, 11 });
		assertArrayEquals(expected.toByteArray(), Base64.decode(ack.substring("MainClient OnMsgAck ".length()), Base64.DEFAULT));
		assertEquals(2, received().size());
	}

	@Test
	public void heartbeatRunsWhileStateIsOne() throws Exception
	{
		start().SetSendXTState(1);
		connected().SetSendXTState(1);
		InputStream robot = shadowOf(robotSocket()).getOutputStreamSink();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(3, robot.read());
		assertEquals(0, robot.read());
		unity.SetSendXTState(2);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(0, robot.available());
	}

	@Test
	public void speakerConnectsAndDisconnects() throws Exception
	{
		start().connectSpeaker(ROBOT);
		waitFor("MainClient ConnenctSpeakerCallBack " + ROBOT);
		assertTrue(unity.isConnectedSpeaker());
		unity.DisConnectSpeaker(ROBOT);
		assertFalse(unity.isConnectedSpeaker());
		ShadowLog.clear();
		unity.connectSpeaker("not an address");
		assertEquals("MainClient ConnenctSpeakerCallBack ", waitFor("MainClient ConnenctSpeakerCallBack"));
	}

	@Test
	public void backKeyIsConsumed_logMaxAndTime()
	{
		start();
		assertTrue(unity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		unity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(unity.isFinishing());
		unity.unityLog(0, "Unity", "hello");
		assertEquals("hello", ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertEquals(5, unity.Max(3, 5));
		assertEquals(5, unity.Max(5, 3));
		long before = System.currentTimeMillis();
		long now = unity.GetUnixMs();
		assertTrue(now >= before && now <= System.currentTimeMillis());
	}
}
