/*
 * A ProtocolException subtype, built with or without a message.
 */
package unnamed;

public class ProtocolException2 extends ProtocolException {

   public ProtocolException2() {
      super();
   }

   public ProtocolException2(final String msg) {
      super(msg);
   }

}
