/*
 * Drives a Bluetooth-connected vehicle from an Android screen. Touches on regions of one
 * full-screen image, or accelerometer tilt in gyro mode, set bits in the shared mask flag.
 * ProgressWork's background loop calls sendSignal every 100 ms, which turns the current mask into
 * a command frame for BluetoothService. onTouch records which pointer holds which region in flag0,
 * flag1 and flag2, so lifting one finger clears only its own bits. Touch, tilt and the send loop
 * share flag, the speed bytes and the sensor values under the activity's own lock. A connection
 * needs setupMover first; the options menu then opens DeviceListActivity, whose result reaches
 * connectDevice.
 */
package com.dalrivia.mcarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Serves as both the touch listener for the control image and the accelerometer listener, so its
 * own monitor guards the state that both callbacks and the send loop write.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class BluetoothController extends Activity
		implements OnTouchListener, SensorEventListener {

	private static final String TAG = "BluetoothController";
	// When true, the guarded lifecycle and result log calls below are made.
	private static final boolean D = true;

	private long backKeyPressedTime = 0;
	// Bit mask read by sendSignal: 0x80 accelerate, 0x40 reverse, 0x20 left, 0x10 right, 0x08 horn
	// pressed and 0x04 horn released. Bit 0x01 survives ACTION_UP, and with nothing else set it
	// makes the loop send the idle code 0x50.
	private int flag = 0x0001;
	// Bits held by the pointers with ids 0, 1 and 2; when a pointer lifts, only its own bits are
	// cleared from flag.
	private int flag0 = 0x0000;
	private int flag1 = 0x0000;
	private int flag2 = 0x0000;
	// Starting speed codes for touch steering: each send tick raises leftSpeed toward 0x3F and
	// rightSpeed toward 0x4F, and every release or region switch puts them back to these values.
	private byte leftSpeed = 0x3A;
	private byte rightSpeed = 0x4A;

	// Seek bar position minus 10, so negative means left of center; sent when the alignment dialog
	// is confirmed.
	private int alignValue = 0;

	// Message codes that mHandler receives from BluetoothService; only DEVICE_NAME and TOAST lead
	// to any action.
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	private static final int ID_DIALOG_ALLERT = 0;
	private static final int ID_DIALOG_CALIB_ALIGNMENT = 1;

	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;

	private String mConnectedDeviceName = null;

	// Whether the action bar with the options is showing; shared by the option button and the back
	// key handling.
	static boolean setting_flag = false;

	private StringBuffer mOutStringBuffer;

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mBtService = null;

	// When set, accelerating alone alternates right and left speed commands in a 23-tick cycle,
	// and zigzag_count tracks the position in it.
	private boolean zigzag = false;
	private int zigzag_count = 0;

	// Swaps the forward and backward direction codes, and with them which speed byte a combined
	// drive and steer command carries.
	private boolean front_rear_change = false;
	private byte direction = 0;

	// One-shot sequence used while reversing: it counts its own ticks, and sendSignal clears it
	// when done.
	private boolean start_ready_position = false;
	private int start_ready_position_count = 0;

	private boolean gyro = false;
	private SensorManager sensorManager = null;

	private Sensor orientationSensor = null;
	private Sensor accelerometerSensor = null;
	// Latest accelerometer y and x readings, written by onSensorChanged and read by sendSignal
	// under the same lock.
	private float accValueY = 0f;
	private float accValueX = 0f;

	// View size divided by the 1920 by 1080 layout that the region bounds below are written for.
	private float wRatio, hRatio;

	private ImageView image = null;

	// Touch regions as {left x, right x, top y, bottom y} in 1920 by 1080 coordinates, scaled once
	// to the view in onCreate. Where two regions meet, the one checked first wins, so a touch at x
	// 597 counts as left, not right.
	private float[] acc = { 1200, 1700, 40, 555 };
	private float[] left = { 140, 597, 200, 1080 };
	private float[] right = { 597, 1050, 200, 1080 };
	private float[] horn = { 140, 350, 15, 190 };
	private float[] reverse = { 1200, 1700, 555, 1065 };

	// Keeps ProgressWork's send loop running; clearing it ends the loop after its current tick.
	private boolean bRun = true;

	LayoutInflater inflater;
	// Static so the exit dialog and the disconnect menu item reach the current task; onResume
	// replaces it with a fresh one each time.
	static ProgressWork myWork;
	// Read by the scan menu item to choose between scanning for a device and disconnecting.
	static boolean conn = false;

	public String str_Path = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	public File dir = new File(Environment.getExternalStorageDirectory(),
			"mover"); // directory of file
	// connectDevice overwrites this file with the address of each device it connects to.
	public File file = new File(str_Path + "/mover/recentAdrs.txt"); // file

	// A second back press within 1000 ms of the first opens the exit dialog. The first press hides
	// the action bar if the options are showing, or else shows a toast. Returning false without
	// calling super for the back key keeps the platform's default back action from closing the
	// activity; other keys fall through to super.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("onKeyDown", "" + keyCode);

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& System.currentTimeMillis() <= backKeyPressedTime + 1000) {
			setDialog();
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& System.currentTimeMillis() > backKeyPressedTime + 1000) {
			backKeyPressedTime = System.currentTimeMillis();
			if (!setting_flag) {
				Toast.makeText(this, "뒤로가기 버튼 두번 누르면 종료됩니다.",
						Toast.LENGTH_LONG).show();
			} else {
				getActionBar().hide();
				setting_flag = false;
			}
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	// The dialog cannot be dismissed with back, only with a button; confirming stops the send
	// loop, cancels the task and finishes the activity.
	void setDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("프로그램을 종료하시겠습니까?")
				.setCancelable(false)
				.setPositiveButton("예",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								bRun = false;
								conn = false;
								Log.e(TAG, "pang_programexit");
								myWork.cancel(true);
								finish();
							}
						})
				.setNegativeButton("아니오",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								return;
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)
			Log.e(TAG, "+++ ON CREATE +++");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Gives myWork a task before any menu item or dialog can cancel it.
		myWork = new ProgressWork();
		// input current window image to variable 'image'
		image = (ImageView) findViewById(R.id.main);

		// set touch listener
		image.setOnTouchListener(this);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometerSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Requests the same accelerometer type as the line above.
		orientationSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		getActionBar().hide();

		// Scale the button regions to the view size after it is laid out.
		image.post(new Runnable() {
			@Override
			public void run() {
				// Runs after layout, so the view has a real size to scale by.
				wRatio = image.getWidth() / (float) 1920;
				hRatio = image.getHeight() / (float) 1080;

				// Indexes 0 and 1 are x bounds and take wRatio, 2 and 3 are y bounds and take
				// hRatio. For a 960 by 540 view both ratios are 0.5, so acc becomes x 600 to 850
				// and y 20 to 277.5.
				for (int i = 0; i < 4; i++) {
					if (i < 2) {
						acc[i] *= wRatio;
						reverse[i] *= wRatio;
						left[i] *= wRatio;
						right[i] *= wRatio;
						horn[i] *= wRatio;

					} else {
						acc[i] *= hRatio;
						reverse[i] *= hRatio;
						left[i] *= hRatio;
						right[i] *= hRatio;
						horn[i] *= hRatio;

					}
				}
			}
		});

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// Finishing here leaves the option button without its listener.
			Toast.makeText(this, "블루투스가 사용 불가능합니다", Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {
			findViewById(R.id.option_test_btt).setOnClickListener(
					mClickListener);

		}

		if (D)
			Log.d(TAG, "end of onCreate()");
	}

	// Toggles the action bar and options menu; setting_flag mirrors whether they are showing so
	// the back key can hide them again.
	OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.option_test_btt:
				if (!setting_flag) {
					getActionBar().show();
					openOptionsMenu();
					setting_flag = true;
				} else {
					getActionBar().hide();
					setting_flag = false;
				}
				break;
			}
		}

	};

	// Only ID_DIALOG_CALIB_ALIGNMENT builds anything: the alignment dialog is created and shown in
	// this method, and the null local is what gets returned.
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog = null;

		switch (id) {
		case ID_DIALOG_CALIB_ALIGNMENT:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.set_alignment, null);
			builder.setView(layout)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
                                    // Encodes the offset into one command byte: left offsets add
                                    // their size to 0x70, center and right to 0x80. For example
                                    // progress 7 gives alignValue -3 and byte 0x73, progress 14
                                    // gives 4 and 0x84, and progress 10 gives 0x80.
                                    sendMover((byte) ((alignValue<0?0x70: 0x80) + Math.abs(alignValue)));
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});

			// Get the AlertDialog from create()
			Dialog dlg = builder.create();
			dlg.show();

			final TextView progress_tv = (TextView) dlg
					.findViewById(R.id.textViewCalibAlign);
			progress_tv.setText("휠얼라이먼트 조정");
			SeekBar sb = (SeekBar) layout.findViewById(R.id.seekBarCalibAlign);
			sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Shifts progress so that 10 reads as Center; the label shows the size of the
					// offset and its side.
					alignValue = progress - 10;
					if (alignValue < 0) {
						progress_tv.setText("left " + Math.abs(alignValue));
					} else if (alignValue > 0) {
						progress_tv.setText("Right " + alignValue);
					} else {
						progress_tv.setText("Center");
					}
				}
			});

			break;
		}

		return dialog;
	}

	// values[0] and values[1] are the accelerometer's x and y axes. The lock matches sendSignal's,
	// so a tick never pairs x from one reading with y from another.
	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			accValueY = event.values[1];
			accValueX = event.values[0];
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// Sensors are registered here and unregistered in onStop, so tilt updates arrive only while
	// the activity is started.
	@Override
	public void onStart() {
		super.onStart();
		if (D)
			Log.e(TAG, "++ ON START ++");

		// If BT is not on, request that it be enabled.
		// setupMover() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise,bluetooth service
		} else {
			// Skipped when a service already exists, so coming back to the foreground keeps the
			// same service object.
			if (mBtService == null)
				setupMover();
		}

		if (accelerometerSensor != null) {
			sensorManager.registerListener(this, accelerometerSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}

		if (orientationSensor != null) {
			sensorManager.registerListener(this, orientationSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}

	}

	// Returns true for every event so the image keeps receiving the whole gesture. The pointer id,
	// not its index, picks which of flag0, flag1 and flag2 a pointer's bits belong to, and only
	// ids 0 to 2 are tracked.
	@Override
	public synchronized boolean onTouch(View view, MotionEvent me) {
		final int actionMasked = me.getAction() & MotionEvent.ACTION_MASK;
		final int actionIndex = (me.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int id = me.getPointerId(actionIndex);

		switch (actionMasked) {
		case MotionEvent.ACTION_DOWN: {
			// The first match in the order accelerate, reverse, left, right, horn wins, so one
			// finger sets at most one bit.
			if (isAccPressed(me.getX(), me.getY())) {
				flag0 = flag0 | 0x80;
			} else if (isReversePressed(me.getX(), me.getY())) {
				flag0 = flag0 | 0x40;
			} else if (isLeftPressed(me.getX(), me.getY())) {
				flag0 = flag0 | 0x20;
			} else if (isRightPressed(me.getX(), me.getY())) {
				flag0 = flag0 | 0x10;
			} else if (isHornPressed(me.getX(), me.getY())) {
				flag0 = flag0 | 0x08;
			}
			flag = flag | flag0;
			break;
		}
		case MotionEvent.ACTION_UP: { // 터치를 뗐을 경우, 0번 인덱스로 혼 체크
			// The last finger's horn release is sent at once rather than through bit 0x04, because
			// the reset below would clear that bit before the loop saw it.
			if (id == 0) {
				if ((flag0 & 0x08) == 0x08) {
					sendMover((byte) 0x61);
				}
			} else if (id == 1) {
				if ((flag1 & 0x08) == 0x08) {
					sendMover((byte) 0x61);
				}
			} else if (id == 2) {
				if ((flag2 & 0x08) == 0x08) {
					sendMover((byte) 0x61);
				}
			}
			// Keeps only bit 0x01, so the loop falls back to the idle code; all per-pointer bits
			// and both speeds return to their starting values.
			flag = flag & 1;
			flag0 = 0x00;
			flag1 = 0x00;
			flag2 = 0x00;
			leftSpeed = 0x3A;
			rightSpeed = 0x4A;
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// A fourth finger or any later one is ignored.
			if (me.getPointerCount() <= 3) {
				int tmp_flag = 0x00;
				if (isAccPressed(me.getX(id), me.getY(id))) {
					tmp_flag = tmp_flag | 0x80;
				} else if (isReversePressed(me.getX(id), me.getY(id))) {
					tmp_flag = tmp_flag | 0x40;
				} else if (isLeftPressed(me.getX(id), me.getY(id))) {
					tmp_flag = tmp_flag | 0x20;
				} else if (isRightPressed(me.getX(id), me.getY(id))) {
					tmp_flag = tmp_flag | 0x10;
				} else if (isHornPressed(me.getX(id), me.getY(id))) {
					tmp_flag = tmp_flag | 0x08;
				}
				if (id == 0) { // 추가로 터치했을 경우, 해당 인덱스 별로 플래그 할당
					flag0 = tmp_flag;
				} else if (id == 1) {
					flag1 = tmp_flag;
				} else if (id == 2) {
					flag2 = tmp_flag;
				}
				// Only adds bits, so a second finger on an already held region leaves flag
				// unchanged.
				flag = flag | tmp_flag;
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: { // 터치를 뗐을 경우, 해당 인덱스마다 혼
												// 체크
			if (id == 0) {
				// Sets the release bit so the next tick sends the horn release 0x61.
				if ((flag0 & 0x08) == 0x08) {
					flag = flag | 0x04;
				}
				// A lifted steering finger widens its mask to both steering bits, so flag loses
				// left or right even if a slide swapped them, and the speeds restart; the widening
				// to 0xC0 below does the same for accelerate and reverse. For example flag0 0x20
				// with flag 0xA1 becomes 0x30, and 0xA1 & ~0x30 leaves 0x81.
				if ((flag0 & 0x30) != 0) {
					leftSpeed = 0x3A;
					rightSpeed = 0x4A;
					flag0 = flag0 | 0x30;
				}
				if ((flag0 & 0xC0) != 0) {
					flag0 = flag0 | 0xC0;
				}
				// Clears from flag only this pointer's bits, then forgets them.
				flag = flag & ~flag0;
				flag0 = 0x00;
			} else if (id == 1) {
				if ((flag1 & 0x08) == 0x08) {
					flag = flag | 0x04;
				}
				if ((flag1 & 0x30) != 0) {
					leftSpeed = 0x3A;
					rightSpeed = 0x4A;
					flag1 = flag1 | 0x30;
				}
				if ((flag1 & 0xC0) != 0) {
					flag1 = flag1 | 0xC0;
				}
				flag = flag & ~flag1;
				flag1 = 0x00;
			} else if (id == 2) {
				if ((flag2 & 0x08) == 0x08) {
					flag = flag | 0x04;
				}
				if ((flag2 & 0x30) != 0) {
					leftSpeed = 0x3A;
					rightSpeed = 0x4A;
					flag2 = flag2 | 0x30;
				}
				if ((flag2 & 0xC0) != 0) {
					flag2 = flag2 | 0xC0;
				}
				flag = flag & ~flag2;
				flag2 = 0x00;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// A slide between left and right swaps the steering bit and resets the speed of the
			// side let go. The tested pointer is index 0 when pointer 0 holds steering, otherwise
			// index 1 with two pointers down or index 0 with one; with three pointers nothing is
			// checked.
			if ((flag & 0x30) != 0) {
				if ((flag0 & 0x30) != 0) {
					if (isLeftPressed(me.getX(0), me.getY(0))) {
						flag = flag & ~0x10;
						rightSpeed = 0x4A;
						flag = flag | 0x20;
					} else if (isRightPressed(me.getX(0), me.getY(0))) {
						flag = flag & ~0x20;
						leftSpeed = 0x3A;
						flag = flag | 0x10;
					}
				} else {
					if (me.getPointerCount() == 2) {
						if (isLeftPressed(me.getX(1), me.getY(1))) {
							flag = flag & ~0x10;
							rightSpeed = 0x4A;
							flag = flag | 0x20;
						} else if (isRightPressed(me.getX(1), me.getY(1))) {
							flag = flag & ~0x20;
							leftSpeed = 0x3A;
							flag = flag | 0x10;
						}
					} else if (me.getPointerCount() == 1) {

						if (isLeftPressed(me.getX(0), me.getY(0))) {
							flag = flag & ~0x10;
							rightSpeed = 0x4A;
							flag = flag | 0x20;
						} else if (isRightPressed(me.getX(0), me.getY(0))) {
							flag = flag & ~0x20;
							leftSpeed = 0x3A;
							flag = flag | 0x10;
						}
					}
				}
			}

			// The same choice of pointer applies to sliding between accelerate and reverse; no
			// speed is reset for this pair.
			if ((flag & 0xC0) != 0) {
				if ((flag0 & 0xC0) != 0) {
					if (isAccPressed(me.getX(0), me.getY(0))) {
						flag = flag & ~0x40;
						flag = flag | 0x80;
					} else if (isReversePressed(me.getX(0), me.getY(0))) {
						flag = flag & ~0x80;
						flag = flag | 0x40;
					}
				}

				else {
					if (me.getPointerCount() == 2) {
						if (isAccPressed(me.getX(1), me.getY(1))) {
							flag = flag & ~0x40;
							flag = flag | 0x80;
						} else if (isReversePressed(me.getX(1), me.getY(1))) {
							flag = flag & ~0x80;
							flag = flag | 0x40;
						}
					} else if (me.getPointerCount() == 1) {
						if (isAccPressed(me.getX(0), me.getY(0))) {
							flag = flag & ~0x40;
							flag = flag | 0x80;
						} else if (isReversePressed(me.getX(0), me.getY(0))) {
							flag = flag & ~0x80;
							flag = flag | 0x40;
						}
					}
				}
			}
			break;
		}
		default:
			break;
		}

		return true;
	}

	// Must run before any send, since sendMover and sendMover2 use both objects it creates;
	// onStart calls it when Bluetooth is already on, onActivityResult after the user enables it.
	private void setupMover() {
		// Initialize the BluetoothService to perform bluetooth connections
		mBtService = new BluetoothService(this, mHandler);
		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");

	}

	// Each resume makes a new task and sets bRun again, since an AsyncTask can be executed only
	// once.
	@Override
	public synchronized void onResume() {
		super.onResume();
		myWork = new ProgressWork();
		bRun = true;

		if (D)
			Log.e(TAG, "+ ON RESUME +");
		if (mBtService != null) {
			// Only if the state is STATE_NONE, do we know that we haven't
			// started already
			if (mBtService.getState() == BluetoothService.STATE_NONE) {
				// Start the Bluetooth services
				mBtService.start();
			}
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if (D)
			Log.e(TAG, "- ON PAUSE -");
	}

	// Clearing bRun stops the send loop, so no frames go out while the activity is hidden;
	// onResume sets it again.
	@Override
	public void onStop() {
		if (accelerometerSensor != null || orientationSensor != null) {
			sensorManager.unregisterListener(this);
		}
		bRun = false;
		Log.e(TAG, "pang_programexit");
		super.onStop();

		if (D)
			Log.e(TAG, "-- ON STOP --");
	}

	// Stops the Bluetooth service; the sensor listener is dropped here as well as in onStop.
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBtService != null)
			mBtService.stop();
		if (accelerometerSensor != null || orientationSensor != null) {
			sensorManager.unregisterListener(this);
		}
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");
	}

	// Sends at most one command per call, chosen by the first match in this order: horn press,
	// horn release, accelerate with left, accelerate with right, reverse with left, reverse with
	// right, accelerate, reverse, left, right, then idle. In touch mode a steering command sends
	// the current speed byte and then raises it by one, so leftSpeed from 0x3A sends 0x3A, 0x3B
	// and so on, reaching 0x3F on the sixth tick and staying there.
	private synchronized void sendSignal() { // 신호 계속 전달하는 역할

		// Stays 0 inside the tilt dead band; there both steering bits are cleared, so no branch
		// that sends it is reached.
		byte speedSignal = 0;

		if (gyro) {
			// Steering is cleared within ±1.5 only while accValueX is positive. Otherwise control
			// falls to the right-hand branch below.
			if (accValueY >= -1.5 && accValueY <= 1.5 && accValueX > 0) {
				flag = flag & ~0x30; // 0x10, 0x20 두자리 삭제 즉 핸들이 중앙일 경우
			} else if (accValueY < -1.5) { // 왼쪽으로 기울인 경우
				flag = flag | 0x20; // 0x20추가, 즉 왼쪽 핸들을 의미
				// A negative accValueX always yields the top code.
				if (accValueX < 0)
					speedSignal = (byte) 0x3F;
				else {
					// Each further 0.5 of tilt past -1.5 raises the code by one, from 0x31 up to
					// 0x3F at -8.5 and beyond. For example, accValueY -3.2 gives 0x34.
					if (accValueY > -2.0) {
						speedSignal = (byte) 0x31;
					} else if (accValueY <= -2.0 && accValueY > -2.5) {

						speedSignal = (byte) 0x32;

					} else if (accValueY <= -2.5 && accValueY > -3.0) {

						speedSignal = (byte) 0x33;

					} else if (accValueY <= -3.0 && accValueY > -3.5) {
						speedSignal = (byte) 0x34;

					} else if (accValueY <= -3.5 && accValueY > -4.0) {
						speedSignal = (byte) 0x35;

					} else if (accValueY <= -4.0 && accValueY > -4.5) {
						speedSignal = (byte) 0x36;

					} else if (accValueY <= -4.5 && accValueY > -5.0) {
						speedSignal = (byte) 0x37;

					} else if (accValueY <= -5.0 && accValueY > -5.5) {
						speedSignal = (byte) 0x38;

					} else if (accValueY <= -5.5 && accValueY > -6.0) {
						speedSignal = (byte) 0x39;

					} else if (accValueY <= -6.0 && accValueY > -6.5) {
						speedSignal = (byte) 0x3A;

					} else if (accValueY <= -6.5 && accValueY > -7.0) {
						speedSignal = (byte) 0x3B;

					} else if (accValueY <= -7.0 && accValueY > -7.5) {
						speedSignal = (byte) 0x3C;

					} else if (accValueY <= -7.5 && accValueY > -8.0) {
						speedSignal = (byte) 0x3D;

					} else if (accValueY <= -8.0 && accValueY > -8.5) {
						speedSignal = (byte) 0x3E;

					} else
						speedSignal = (byte) 0x3F;
				}
			} else {
				flag = flag | 0x10; // 0x10추가, 즉 오른쪽 핸들을 의미
				if (accValueX < 0)
					speedSignal = (byte) 0x4F;
				else {
					// Mirror of the left bands: 0x41 below 2.0, up to 0x4F at 8.5 and beyond. For
					// example, accValueY 4.2 gives 0x46.
					if (accValueY < 2.0) {
						speedSignal = (byte) 0x41;
					} else if (accValueY >= 2.0 && accValueY < 2.5) {
						speedSignal = (byte) 0x42;

					} else if (accValueY >= 2.5 && accValueY < 3.0) {
						speedSignal = (byte) 0x43;
					} else if (accValueY >= 3.0 && accValueY < 3.5) {
						speedSignal = (byte) 0x44;
					} else if (accValueY >= 3.5 && accValueY < 4.0) {
						speedSignal = (byte) 0x45;

					} else if (accValueY >= 4.0 && accValueY < 4.5) {
						speedSignal = (byte) 0x46;

					} else if (accValueY >= 4.5 && accValueY < 5.0) {
						speedSignal = (byte) 0x47;

					} else if (accValueY >= 5.0 && accValueY < 5.5) {
						speedSignal = (byte) 0x48;

					} else if (accValueY >= 5.5 && accValueY < 6.0) {
						speedSignal = (byte) 0x49;

					} else if (accValueY >= 6.0 && accValueY < 6.5) {
						speedSignal = (byte) 0x4A;

					} else if (accValueY >= 6.5 && accValueY < 7.0) {
						speedSignal = (byte) 0x4B;

					} else if (accValueY >= 7.0 && accValueY < 7.5) {
						speedSignal = (byte) 0x4C;

					} else if (accValueY >= 7.5 && accValueY < 8.0) {
						speedSignal = (byte) 0x4D;

					} else if (accValueY >= 8.0 && accValueY < 8.5) {
						speedSignal = (byte) 0x4E;

					} else
						speedSignal = (byte) 0x4F;
				}
			}

		}

		// Horn press and release each go out once, since the bit is cleared after sending; while
		// either is pending, the driving command waits for the next tick.
		if ((flag & 0x08) == 0x08) {
			sendMover((byte) 0x60);
			flag = flag & ~0x08;
		} else if ((flag & 0x04) == 0x04) {
			sendMover((byte) 0x61);
			flag = flag & ~0x04;
		} else if ((flag & 0xA0) == 0xA0) {
			// Accelerate with left: the swap flips both the direction code and the speed byte,
			// sending 0x20 with rightSpeed instead of 0x10 with leftSpeed.
			if (front_rear_change) {
				direction = 0x20;
				if (gyro)
					sendMover2(direction, speedSignal);
				else
					sendMover2(direction, rightSpeed < 0x4F ? rightSpeed++ : rightSpeed);
			} else {
				direction = 0x10;
				if (gyro)
					sendMover2(direction, speedSignal);
				else
					sendMover2(direction, leftSpeed < 0x3F ? leftSpeed++ : leftSpeed);
			}
		} else if ((flag & 0x90) == 0x90) {
			// Mirrors the branch above for the right side, sending 0x10 with rightSpeed when not
			// swapped.
			if (front_rear_change) {
				direction = 0x20;
				if (gyro)
					sendMover2(direction, speedSignal);
				else
					sendMover2(direction, leftSpeed < 0x3F ? leftSpeed++ : leftSpeed);
			} else {
				direction = 0x10;
				if (gyro)
					sendMover2(direction, speedSignal);
				else
					sendMover2(direction, rightSpeed < 0x4F ? rightSpeed++ : rightSpeed);
			}
		} else if ((flag & 0x60) == 0x60) {
			// Reverse with steering uses the opposite direction codes from accelerating: 0x20 when
			// not swapped, 0x10 when swapped.
			if (front_rear_change) {
				direction = 0x10;
				if (gyro)
					sendMover2(direction, speedSignal);
				else
					sendMover2(direction, rightSpeed < 0x4F ? rightSpeed++ : rightSpeed);
			} else {
				direction = 0x20;
				if (gyro)
					sendMover2(direction, speedSignal);
				else
					sendMover2(direction, leftSpeed < 0x3F ? leftSpeed++ : leftSpeed);
			}
		} else if ((flag & 0x50) == 0x50) {
			if (front_rear_change) {
				direction = 0x10;
				if (gyro)
					sendMover2(direction, speedSignal);
				else
					sendMover2(direction, leftSpeed < 0x3F ? leftSpeed++ : leftSpeed);
			} else {
				direction = 0x20;
				if (gyro)
					sendMover2(direction, speedSignal);
				else
					sendMover2(direction, rightSpeed < 0x4F ? rightSpeed++ : rightSpeed);
			}
		} else if ((flag & 0x80) == 0x80) {
			if (front_rear_change) {
				direction = 0x20;
			} else {
				direction = 0x10;
			}
			// Accelerating alone sends just the direction code unless zigzag is on. Then ticks 0
			// to 10 send 0x4D, ticks 11 to 21 send 0x3D, and tick 22 sends nothing and restarts
			// the count, so each cycle lasts 23 ticks, about 2.3 s.
			if (zigzag) {
				if (zigzag_count < 11) {
					rightSpeed = 0x4D;
					sendMover2(direction, rightSpeed);
					zigzag_count++;
				} else if (zigzag_count < 22) {
					leftSpeed = 0x3D;
					sendMover2(direction, leftSpeed);
					zigzag_count++;
				} else {
					zigzag_count = 0;
				}
			} else
				sendMover(direction);
		} else if ((flag & 0x40) == 0x40) {
			if (front_rear_change) {
				direction = 0x10;
			} else {
				direction = 0x20;
			}
			// The start sequence sends 0x4F with the direction for ticks 0 to 14 and the single
			// code 0x10 for ticks 15 to 21. It ends itself on tick 22, after which reversing sends
			// the direction code alone.
			if (start_ready_position) {
				if (start_ready_position_count < 15) {
					rightSpeed = 0x4F;
					sendMover2(direction, rightSpeed);
					start_ready_position_count++;
				} else if (start_ready_position_count < 22) {
					sendMover((byte) 0x10);
					start_ready_position_count++;
				} else {
					start_ready_position_count = 0;
					start_ready_position = false;
				}
			} else
				sendMover(direction);
		} else if ((flag & 0x20) == 0x20) {
			// Steering alone pairs 0x50, the same code the idle branch sends, with the speed byte.
			if (gyro)
				sendMover2((byte) 0x50, speedSignal);
			else
				sendMover2((byte) 0x50, leftSpeed < 0x3F ? leftSpeed++ : leftSpeed);
		} else if ((flag & 0x10) == 0x10) {
			if (gyro)
				sendMover2((byte) 0x50, speedSignal);
			else
				sendMover2((byte) 0x50, rightSpeed < 0x4F ? rightSpeed++ : rightSpeed);
		} else if ((flag & 0x01) == 0x01) {
			// Bit 0x01 is never cleared in this code, so with nothing held this idle code goes out
			// every tick.
			sendMover((byte) 0x50);
		}
	}

	// Wraps one command byte in a 4-byte frame after the fixed bytes 0x55, 0xAA, 0x01. Bytes of
	// 0x80 and above are negative in Java, so the log shows them sign-extended, such as ffffff80.
	private void sendMover(byte message) {
		Log.d("TAG", "pang_sendMover 0x" + Integer.toHexString(message)
				+ " flag:" + Integer.toHexString(flag));
		byte[] frame = { 0x55, (byte) 0xAA, 0x01, message };
		mBtService.write(frame);
		// Reset out string buffer to zero
		mOutStringBuffer.setLength(0);
	}

	// Sends two such frames back to back in a single write call, the first carrying the direction
	// or mode code and the second the speed byte.
	private void sendMover2(byte message, byte message2) {
		Log.d("TAG", "pang_sendMover2 0x" + Integer.toHexString(message)
				+ " 0x" + Integer.toHexString(message2));
		byte[] frame = { 0x55, (byte) 0xAA, 0x01, message, 0x55, (byte) 0xAA,
				0x01, message2 };
		mBtService.write(frame);
		// Reset out string buffer to zero
		mOutStringBuffer.setLength(0);
	}

	// The Handler that gets information back from the BluetoothService
	private final Handler mHandler = new Handler() {
		// Created with the activity on the main thread, so the toasts below are shown from that
		// thread; state, write and read messages are accepted and ignored.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ:
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"" + mConnectedDeviceName + "에 연결되었습니다",
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	// Connect results pass to connectDevice with the secure or insecure choice their request code
	// selects; a refused Bluetooth enable finishes the activity, since no service can be set up.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				try {
					connectDevice(data, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_CONNECT_DEVICE_INSECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				try {
					connectDevice(data, false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				setupMover();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	// Saves the chosen address before connecting, and needs setupMover to have run. Whatever the
	// create and delete steps do, FileWriter without append creates or truncates the file, so it
	// ends up holding only this address; errors from those steps are swallowed.
	private void connectDevice(Intent data, boolean secure) throws IOException {
		// Get the device MAC address
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		if (dir.mkdirs()) { // make a directory
			if (file.exists())
				file.delete(); // delete existing file
			else {
				try {
					Log.d("TAG", "fileCreate");
					file.createNewFile(); // create file
				} catch (IOException e) {
				}
			}
		} else {
			try {
				file.createNewFile(); // create file
			} catch (IOException e) {
			}
		}
		// A failed save does not stop the connect below.
		try {
			BufferedWriter bufwr = new BufferedWriter(new FileWriter(file)); // generate
																				// bufferedwriter

			bufwr.write(address); // write address to file
			bufwr.close(); // close bufferedwriter
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mBtService.connect(device, secure);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu, menu);

		return true;
	}

	// Returns true for the four handled items and false for any other.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent = null;
		switch (item.getItemId()) {

		case R.id.secure_connect_scan:
			// The same item scans when conn is clear and disconnects when it is set: the send loop
			// stops, a fresh task replaces the cancelled one, and mBtService.start() is called.
			if (!conn) {
				// Launch the DeviceListActivity to see devices and do scan
				serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent,
						REQUEST_CONNECT_DEVICE_SECURE);
			} else {
				Toast.makeText(this, "연결을 해제합니다", Toast.LENGTH_SHORT).show();
				conn = false;
				bRun = false;
				myWork.cancel(true);
				myWork = new ProgressWork();
				mBtService.start();
			}
			return true;

		// Switching mode also swaps the image shown for the controls; the touch regions stay the
		// same in both modes.
		case R.id.gyromode:
			if (gyro) {
				gyro = false;
				// No finger clears the steering bits that the tilt set.
				synchronized (this) {
					flag = flag & ~0x30;
				}
				Toast.makeText(this, "터치 모드로 변경합니다", Toast.LENGTH_SHORT).show();
				image.setImageResource(R.drawable.main_button);
			} else {
				gyro = true;
				Toast.makeText(this, "가속 센서 모드로 변경합니다", Toast.LENGTH_SHORT)
						.show();
				image.setImageResource(R.drawable.main_gyro);

			}
			return true;
		case R.id.calib_alignment:
			// showDialog hands this id to onCreateDialog, which builds and shows the alignment
			// dialog.
			showDialog(ID_DIALOG_CALIB_ALIGNMENT);
			Log.d(TAG, "done showDialog()");
			return true;
		case R.id.fornt_rear_change:
			if (front_rear_change) {
				front_rear_change = false;
				Toast.makeText(this, "전진/후진 바꾸기 해제합니다", Toast.LENGTH_SHORT)
						.show();
			} else {
				front_rear_change = true;
				Toast.makeText(this, "전진/후진 바꾸기 실행합니다", Toast.LENGTH_SHORT)
						.show();
			}
			return true;
		}
		return false;
	}

	// Bounds are inclusive and in view coordinates, valid once the post in onCreate has scaled
	// them; the other region checks below follow the same rule.
	public boolean isAccPressed(float x, float y) {
		if (x >= acc[0] && x <= acc[1] && y >= acc[2] && y <= acc[3])
			return true;
		return false;
	}

	public boolean isLeftPressed(float x, float y) {
		if (x >= left[0] && x <= left[1] && y >= left[2] && y <= left[3])
			return true;
		return false;
	}

	public boolean isRightPressed(float x, float y) {
		if (x >= right[0] && x <= right[1] && y >= right[2] && y <= right[3])
			return true;
		return false;
	}

	public boolean isHornPressed(float x, float y) {
		if (x >= horn[0] && x <= horn[1] && y >= horn[2] && y <= horn[3])
			return true;
		return false;
	}

	// Reverse shares acc's x span and sits just below it, meeting it at y 555 before scaling.
	public boolean isReversePressed(float x, float y) {
		if (x >= reverse[0] && x <= reverse[1] && y >= reverse[2]
				&& y <= reverse[3])
			return true;
		return false;
	}

	// Background task whose loop is the only caller of sendSignal; it sets bRun itself when it
	// starts, and any exception thrown in a tick is swallowed so the loop keeps sending.
	class ProgressWork extends AsyncTask<String, Void, Void> {

		protected void onPostExecute(Long result) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(String... params) {
			bRun = true;
			while (bRun) {
				try {
					sendSignal();
					// SystemClock.sleep ignores interrupts, so cancel(true) alone does not stop
					// the loop; it ends only when bRun is false.
					SystemClock.sleep(100);
				} catch (Exception e) {
				}

			}
			return null;
		}
	}

}
