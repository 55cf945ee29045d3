package com.dalrivia.mcarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private ActivityController<DeviceListActivity> controller;
	private DeviceListActivity activity;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private BluetoothDevice device(String name, String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void open(Set<BluetoothDevice> bonded) {
		shadowOf(adapter).setBondedDevices(bonded);
		controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
		activity = controller.get();
	}

	private ListView list(int id) {
		return activity.findViewById(id);
	}

	private String row(int listId, int position) {
		return (String) list(listId).getAdapter().getItem(position);
	}

	private void tap(int listId, int position) {
		ListView list = list(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list),
				position, position);
	}

	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsPairedAndFoundDevicesAndReturnsThePick() {
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(device("car1", "00:11:22:33:44:01"));
		bonded.add(device("car2", "00:11:22:33:44:02"));
		open(bonded);
		Set<String> rows = new HashSet<String>();
		rows.add(row(R.id.paired_devices, 0));
		rows.add(row(R.id.paired_devices, 1));
		assertEquals(Set.of("car1\n00:11:22:33:44:01", "car2\n00:11:22:33:44:02"), rows);

		activity.findViewById(R.id.button_scan).performClick();
		assertEquals(activity.getString(R.string.scanning), activity.getTitle());
		assertEquals(View.GONE, activity.findViewById(R.id.button_scan).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_new_devices).getVisibility());
		assertTrue(adapter.isDiscovering());
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(
				BluetoothDevice.EXTRA_DEVICE, device("car3", "00:11:22:33:44:03")));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals(activity.getString(R.string.select_device), activity.getTitle());
		assertEquals(1, list(R.id.new_devices).getCount());
		assertEquals("car3\n00:11:22:33:44:03", row(R.id.new_devices, 0));

		tap(R.id.new_devices, 0);
		assertFalse(adapter.isDiscovering());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("00:11:22:33:44:03", shadowOf(activity).getResultIntent()
				.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noDevicesListsNoneAndPicksNothing() {
		open(new HashSet<BluetoothDevice>());
		assertEquals(activity.getString(R.string.none_paired), row(R.id.paired_devices, 0));
		activity.findViewById(R.id.button_scan).performClick();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals(activity.getString(R.string.none_found), row(R.id.new_devices, 0));

		tap(R.id.paired_devices, 0);
		tap(R.id.new_devices, 0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertFalse(activity.isFinishing());
	}
}
