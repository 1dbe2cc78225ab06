/*
 * Runs the game: it loads the native library, restores the saved level and number, and shows a
 * GLSurfaceView whose renderer drives the native drawing. Touches and D-pad keys are forwarded to
 * native handlers. Multiplayer setup runs through a chain of dialogs (TCP/IP or Bluetooth, then
 * host or join) that ends either in doConnect for TCP or in a ConnectionThread built by
 * BluetoothManager. Cancelling at any setup step sends KEY_ESC to native code. Progress and
 * warning dialogs share the progressDialog and warningStr fields, and the activity is also the
 * ConnectionManager that the connection thread reports to.
 */
package st.martin.bantumi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;

public class BantumiActivity extends Activity implements BluetoothSelectListener, ConnectionManager {
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each one once, and onPrepareDialog
	 * can update it before every showing.
	 */
	public static final int
		MULTIPLAYER_DIALOG = 1,
		TCP_HOST_DIALOG = 2,
		TCP_JOIN_DIALOG = 3,
		WARNING_DIALOG = 4,
		TCP_DIALOG = 5,
		BLUETOOTH_DIALOG = 6,
		BLUETOOTH_SELECT_DIALOG = 7;
	
	/**
	 * Static, so the native library is loaded only once per process, even when the activity is
	 * recreated.
	 */
	private static boolean isLoaded = false;
	
	private GLSurfaceView mGLSurfaceView;
	private BantumiRenderer mRenderer;
	private long mPrivData;
	/**
	 * Text for the warning dialog; onPrepareDialog copies it in each time because the dialog
	 * itself is built only once.
	 */
	private String warningStr = "";
	
	private BluetoothManager mBluetoothManager;
	private ConnectionThread mConnectionThread;
	private ProgressDialog progressDialog;
	/**
	 * Button codes handed to the native handleButton; key presses and dialog cancels are
	 * translated into these.
	 */
	static final private int KEY_UP = 0;
	static final private int KEY_DOWN = 1;
	static final private int KEY_LEFT = 2;
	static final private int KEY_RIGHT = 3;
	static final private int KEY_SELECT = 4;
	static final private int KEY_START = 5;
	static final private int KEY_ESC = 6;

	/**
	 * Prefilled in both TCP dialogs until the user saves another port.
	 */
	private static final int mDefaultPort = 8471;

	private BluetoothSelectDialog mSelectDialog;
	
	/**
	 * The guard makes repeated calls harmless; onCreate calls it before init so that the native
	 * methods are available.
	 */
	public static void load() {
		if(!isLoaded) {
			System.loadLibrary("bantumigl");
			isLoaded = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		load();
		init();
		// Both values are -1 when nothing has been saved yet and are passed to setLevelNum
		// unchanged; onStop writes them back.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int level = prefs.getInt("level", -1);
		int num = prefs.getInt("num", -1);
		setLevelNum(level, num);
		
		// Any Throwable while creating the manager is swallowed and leaves the field null, so
		// showMultiplayerDialog then offers only TCP/IP.
		try {
			mBluetoothManager = new BluetoothManager();
		} catch (Throwable e) {}

		mGLSurfaceView = new GLSurfaceView(this);
		mRenderer = new BantumiRenderer(this);
		mGLSurfaceView.setRenderer(mRenderer);
		setContentView(mGLSurfaceView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The GL surface has to follow the activity lifecycle so that its render thread pauses and
		// resumes with it.
		mGLSurfaceView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mGLSurfaceView.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saving here keeps the current level and number across restarts; commit writes them
		// synchronously.
		Editor e = getPreferences(Context.MODE_PRIVATE).edit();
		e.putInt("level", getLevel());
		e.putInt("num", getNum());
		e.commit();
		// The select dialog exists only once the Bluetooth join path has been used, so it may
		// still be null here.
		if(mSelectDialog != null) {
			mSelectDialog.onStop();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retval = true;
		// Only the initial press is forwarded, with coordinates truncated to whole pixels, so
		// moves and releases do not count as further clicks.
		if(mRenderer != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			handleClick((int)event.getX(), (int)event.getY());
		} else {
			retval = super.onTouchEvent(event);
		}
		return retval;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			handleButton(KEY_UP);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			handleButton(KEY_DOWN);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			handleButton(KEY_LEFT);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			handleButton(KEY_RIGHT);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			handleButton(KEY_SELECT);
			break;
		// Back is consumed and sent as KEY_ESC instead of getting the default handling; the game
		// leaves when the renderer sees shouldExit return true.
		case KeyEvent.KEYCODE_BACK:
			handleButton(KEY_ESC);
			break;
		default:
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}
	
	/**
	 * May be called off the UI thread, so the dialog is posted with runOnUiThread; without a
	 * BluetoothManager the TCP/IP host-or-join dialog opens directly.
	 */
	public void showMultiplayerDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mBluetoothManager != null) {
					showDialog(MULTIPLAYER_DIALOG);
				} else {
					showDialog(TCP_DIALOG);
				}
			}
		});
	}
	
	/**
	 * Closes any progress dialog first, then posts the warning; warningStr is set before posting
	 * so that onPrepareDialog reads the new text.
	 */
	public void showWarning(String str) {
		finishProgress();
		warningStr = str;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(WARNING_DIALOG);
			}
		});
	}
	
	public void finishProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Cancelling the progress dialog sends KEY_ESC so native code can leave the waiting state; the
	 * dialog is kept in progressDialog so finishProgress can dismiss it.
	 */
	public void startProgress(final int titleId, final int messageId) {
		String title = getResources().getString(titleId);
		String message = getResources().getString(messageId);
		progressDialog = ProgressDialog.show(this, title, message);
	    progressDialog.setCancelable(true);
	    progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				handleButton(KEY_ESC);
			}
        });
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		// Because each dialog is built only once, the stored host and port are read only at first
		// creation; later showings keep whatever the fields held before.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		switch(id) {
		// Every negative button and cancel on these setup dialogs sends KEY_ESC, so native code
		// learns that the setup was abandoned.
		case MULTIPLAYER_DIALOG:
			AlertDialog.Builder mpdb = new AlertDialog.Builder(this);
			mpdb.setTitle(R.string.multiplayer_title).setMessage(R.string.multiplayer_msg)
				.setCancelable(true).setPositiveButton(R.string.tcpip_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialog(TCP_DIALOG);
					}
				}).setNeutralButton(R.string.bluetooth_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialog(BLUETOOTH_DIALOG);
					}
				}).setNegativeButton(R.string.cancel_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleButton(KEY_ESC);
					}
				}).setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						handleButton(KEY_ESC);
					}
				});
			d = mpdb.create();
			break;
		case TCP_HOST_DIALOG:
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(10, 10, 10, 10);
			final EditText hostPort = new EditText(this);
			hostPort.setHint(R.string.port_hint);
			hostPort.setInputType(InputType.TYPE_CLASS_NUMBER);
			hostPort.setText(String.valueOf(prefs.getInt("host_port", mDefaultPort)));
			ll.addView(hostPort);
			
			AlertDialog.Builder hdb = new AlertDialog.Builder(this);
			hdb.setTitle(R.string.multiplayer_tcpip_host_title).setMessage(R.string.multiplayer_tcpip_host_msg)
				.setView(ll).setCancelable(true).setPositiveButton(R.string.host_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editor e = getPreferences(Context.MODE_PRIVATE).edit();
						// Integer.valueOf throws NumberFormatException on empty text or on numbers
						// outside int range. The number input type does not keep the field from
						// being empty, so such a port is warned of and the menu comes back.
						int port;
						try {
							port = Integer.valueOf(hostPort.getText().toString());
						} catch (NumberFormatException nfe) {
							handleButton(KEY_ESC);
							showWarning(nfe.toString());
							return;
						}
						e.putInt("host_port", port);
						e.commit();
						
						// Hosting passes a null hostname to doConnect, while joining passes the
						// entered name; the waiting dialog stays up until finishProgress runs or
						// the user cancels.
						doConnect(null, port);
						startProgress(R.string.waiting, R.string.waiting_msg);
					}
				}).setNegativeButton(R.string.cancel_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleButton(KEY_ESC);
					}
				}).setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						handleButton(KEY_ESC);
					}
				});
			d = hdb.create();
			break;
		case TCP_JOIN_DIALOG:
			LinearLayout jll = new LinearLayout(this);
			jll.setOrientation(LinearLayout.VERTICAL);
			jll.setPadding(10, 10, 10, 10);
			final EditText host = new EditText(this);
			host.setHint(R.string.hostname_hint);
			host.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			final EditText port = new EditText(this);
			port.setHint(R.string.port_hint);
			port.setInputType(InputType.TYPE_CLASS_NUMBER);
			host.setText(prefs.getString("join_host", ""));
			port.setText(String.valueOf(prefs.getInt("join_port", mDefaultPort)));
			jll.addView(host);
			jll.addView(port);
			
			AlertDialog.Builder jdb = new AlertDialog.Builder(this);
			jdb.setTitle(R.string.multiplayer_tcpip_join_title).setMessage(R.string.multiplayer_tcpip_join_msg)
				.setView(jll).setCancelable(true).setPositiveButton(R.string.connect_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editor e = getPreferences(Context.MODE_PRIVATE).edit();
						// Only the port is checked; the host name is saved and passed exactly as
						// typed, even when it is empty.
						String hostname = host.getText().toString();
						int portNum;
						try {
							portNum = Integer.valueOf(port.getText().toString());
						} catch (NumberFormatException nfe) {
							handleButton(KEY_ESC);
							showWarning(nfe.toString());
							return;
						}
						e.putString("join_host", hostname);
						e.putInt("join_port", portNum);
						e.commit();
						
						doConnect(hostname, portNum);
						startProgress(R.string.connecting, R.string.connecting_msg);
					}
				}).setNegativeButton(R.string.cancel_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleButton(KEY_ESC);
					}
				}).setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						handleButton(KEY_ESC);
					}
				});
			d = jdb.create();
			break;
		case WARNING_DIALOG:
			AlertDialog.Builder wdb = new AlertDialog.Builder(this);
			// onPrepareDialog replaces this empty text with warningStr before every showing; the
			// Ok button only dismisses and sends nothing to native code.
			wdb.setTitle(R.string.warning_title).setMessage("").setNegativeButton("Ok", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			d = wdb.create();
			break;
		case TCP_DIALOG:
		case BLUETOOTH_DIALOG:
			AlertDialog.Builder db = new AlertDialog.Builder(this);
			// One builder serves both transports; id picks the title and the actions the buttons
			// start. Example: TCP_DIALOG with Host opens TCP_HOST_DIALOG, while BLUETOOTH_DIALOG
			// with Host calls startBluetoothHost.
			db.setTitle((id == TCP_DIALOG) ? R.string.multiplayer_tcpip_title : R.string.multiplayer_bluetooth_title)
				.setMessage(R.string.hostjoin_msg).setCancelable(true)
				.setPositiveButton(R.string.host_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(id == TCP_DIALOG) {
							showDialog(TCP_HOST_DIALOG);
						} else {
							startBluetoothHost();
						}
					}
				}).setNeutralButton(R.string.join_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(id == TCP_DIALOG) {
							showDialog(TCP_JOIN_DIALOG);
						} else {
							startBluetoothJoin();
						}
					}
				}).setNegativeButton(R.string.cancel_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleButton(KEY_ESC);
					}
				}).setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						handleButton(KEY_ESC);
					}
				});
			d = db.create();
			break;
		case BLUETOOTH_SELECT_DIALOG:
			// The select dialog object is kept and reused, so onStop can reach it.
			if(mSelectDialog == null) {
				mSelectDialog = new BluetoothSelectDialog(this, this);
			}
			d = mSelectDialog.getDialog();
			break;
		}
		return d;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case WARNING_DIALOG:
			// The cast holds because WARNING_DIALOG is always built with AlertDialog.Builder.
			AlertDialog ad = (AlertDialog)dialog;
			ad.setMessage(warningStr);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is not forwarded; BluetoothManager matches its own request codes inside
		// its onActivityResult.
		if(requestCode != 0 && mBluetoothManager != null) {
			mBluetoothManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Bluetooth is switched on first, asking the user if needed; hosting starts only once it is
	 * on, and a refusal or a missing adapter sends KEY_ESC.
	 */
	private void startBluetoothHost() {
		mBluetoothManager.turnOnBluetooth(new Runnable() {
			@Override
			public void run() {
				doBluetoothHost();
			}
		}, new Runnable() {
			@Override
			public void run() {
				handleButton(KEY_ESC);
			}
		}, this);
	}
	
	/**
	 * Any earlier connection thread is closed before a new server socket is opened. The failure
	 * callback runs if the discoverability request is cancelled and then closes the progress
	 * dialog and sends KEY_ESC; an IOException shows a warning and skips the progress dialog.
	 */
	private void doBluetoothHost() {
		if(mConnectionThread != null) {
			mConnectionThread.close();
		}
		mConnectionThread = null;
		try {
			mConnectionThread = mBluetoothManager.doBluetoothHost(new Runnable() {
				@Override
				public void run() {
					finishProgress();
					handleButton(KEY_ESC);
				}
			}, this, this);
		} catch (IOException ioe) {
			showWarning(ioe.toString());
			handleButton(KEY_ESC);
			return;
		}
		startProgress(R.string.waiting, R.string.waiting_msg);
	}

	@Override
	public void bluetoothDeviceSelected(BluetoothDevice dev) {
		if(mConnectionThread != null) {
			mConnectionThread.close();
		}
		mConnectionThread = null;
		try {
			mConnectionThread = mBluetoothManager.connectTo(dev, this, this);
			startProgress(R.string.connecting, R.string.connecting_msg);
		} catch (IOException ioe) {
			showWarning(ioe.toString());
			handleButton(KEY_ESC);
		}
	}

	@Override
	public void bluetoothSelectionCancelled() {
		handleButton(KEY_ESC);
	}
	
	/**
	 * Joining also needs Bluetooth to be on; the device list dialog then lets the user pick a
	 * peer, which comes back through bluetoothDeviceSelected.
	 */
	private void startBluetoothJoin() {
		mBluetoothManager.turnOnBluetooth(new Runnable() {
			@Override
			public void run() {
				showDialog(BLUETOOTH_SELECT_DIALOG);
			}
		}, new Runnable() {
			@Override
			public void run() {
				handleButton(KEY_ESC);
			}
		}, this);
	}
	
	/**
	 * Nulling the field after close makes later calls here and in writeOutputData do nothing.
	 */
	public void closeConnection () {
		if (mConnectionThread != null) {
			mConnectionThread.close();
			mConnectionThread = null;
		}
	}

	/**
	 * Data is dropped when no connection thread exists.
	 */
	public void writeOutputData(byte[] data)
	{
		if (mConnectionThread != null) {
			mConnectionThread.writeOutputData(data);
		}
	}

	/**
	 * Hands off to the native close when the object is garbage collected.
	 */
	@Override
	public void finalize() {
		close();
	}
	
	/**
	 * Implemented in the bantumigl library, which load() must have loaded before any of these is
	 * called.
	 */
	private native void init();
	private native void close();
	@Override
	public native void handleInputData(byte[] data, int length);
	@Override
	public native void initJavaConnection(boolean host);
	@Override
	public native void setConnectionStatus(boolean connected, String msg);
	private native void setLevelNum(int level, int num);
	public native boolean shouldExit();
	private native void handleClick(final int x, final int y);
	private native void handleButton(final int type);
	private native void doConnect(String hostname, int port);
	private native int getLevel();
	private native int getNum();
}
