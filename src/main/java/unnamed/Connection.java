/*
 * Contract for a connection: toggle a listener, report state and mode, and receive bytes.
 */
package unnamed;

public interface Connection {

   public void setListener(boolean on, Valued listener);

   public int getState();

   public int getMode();

   public byte[] receive(final byte[] buffer, final int offset,
         final int length) throws TextException;

}
