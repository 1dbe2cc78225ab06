/*
 * Runs one Bluetooth link on its own thread, which starts as soon as the object is built. In host
 * mode, run accepts a single connection on the server socket and then closes that server socket.
 * In client mode, run connects the socket it was given. After connecting, run reports success and
 * starts a sender thread that drains mSendQueue. It then reads incoming data in a loop and passes
 * each chunk to the manager. End of stream and I/O errors are reported through
 * setConnectionStatus(false, message). close stops the sender and closes whichever socket exists.
 */
package st.martin.bantumi;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

class ConnectionThread extends Thread {
    private final ConnectionManager mManager;
    private BluetoothServerSocket mServerSocket;
    private BluetoothSocket mSocket;
    private InputStream mInput;
    private OutputStream mOutput;
    private final Context mContext;
    private Thread mOutputThread;
    private LinkedBlockingQueue<byte[]> mSendQueue = new LinkedBlockingQueue<byte[]>();
    private boolean mClosing = false;

    public ConnectionThread(ConnectionManager mgr, Context context, BluetoothServerSocket socket) {
        mManager = mgr;
        mContext = context;
        mServerSocket = socket;
        start();
    }

    public ConnectionThread(ConnectionManager mgr, Context context, BluetoothSocket socket) {
        mManager = mgr;
        mContext = context;
        mSocket = socket;
        start();
    }

    public void run() {
        try {
            // Which constructor was used decides the role: only the server-socket constructor sets
            // mServerSocket.
            boolean isHost = mServerSocket != null;

            mManager.initJavaConnection(isHost);

            if (isHost) {
                BluetoothSocket socket = mServerSocket.accept();

                // This lock is shared with close, so close finds either the server socket or the
                // accepted socket, never a half-swapped pair.
                synchronized (this) {
                    mSocket = socket;
                    mServerSocket.close();
                    mServerSocket = null;
                }
            } else {
                mSocket.connect();
            }

            mManager.setConnectionStatus(true, null);
            mInput = mSocket.getInputStream();
            mOutput = mSocket.getOutputStream();
            mOutputThread = new Thread() {
                public void run() {
                    for (;;) {
                        byte[] data = null;

                        try {
                            data = mSendQueue.take();
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                            continue;
                        }

                        // The check comes after take, so the one-byte wake-up item that close
                        // queues is never written to the peer.
                        if (mClosing) {
                            return;
                        }

                        try {
                            mOutput.write(data);
                        } catch (IOException ioe) {
                            mManager.setConnectionStatus(false, ioe.getMessage());
                            return;
                        }
                    }
                }
            };

            mOutputThread.start();

            // The same 100-byte buffer is reused for every read, so handleInputData must use the
            // first `size` bytes before it returns, because the next read overwrites them.
            final byte[] buf = new byte[100];

            for (;;) {
                int size = mInput.read(buf);

                // read returns -1 when the peer closes the stream, and that ends the loop with the
                // localized closed message.
                if (size <= 0) {
                    mManager.setConnectionStatus(false,
                            mContext.getResources().getString(R.string.connection_closed_msg));
                    break;
                }

                mManager.handleInputData(buf, size);
            }
        } catch (IOException ioe) {
            mManager.setConnectionStatus(false, ioe.getMessage());
        }
    }

    public void writeOutputData(byte[] data) {
        // The queue is unbounded, so this call does not block. Data queued before the connection
        // is made is sent once the sender thread starts.
        mSendQueue.add(data);
    }

    public void close() {
        mClosing = true;
        // wakes the sender thread so it notices mClosing
        mSendQueue.add(new byte[1]);

        synchronized (this) {
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                }

                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
