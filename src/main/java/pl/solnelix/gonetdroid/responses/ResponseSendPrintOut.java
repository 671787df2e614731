/*
 * Adds nothing to ResponseInteger; all behavior comes from that parent class.
 */
package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseSendPrintOut extends ResponseInteger {

  public ResponseSendPrintOut(Request request) {
    super(request);
  }
}
