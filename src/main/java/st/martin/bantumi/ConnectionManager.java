/*
 * Receives incoming bytes and connection state changes from a ConnectionThread.
 */
package st.martin.bantumi;

public interface ConnectionManager {
    public void handleInputData(final byte[] data, final int size);

    public void setConnectionStatus(final boolean connected, final String msg);

    public void initJavaConnection(boolean isHost);
}
