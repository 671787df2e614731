/*
 * Reuses ResponseRunItemAction unchanged, adding nothing beyond construction from a request.
 */
package pl.solnelix.gonetdroid.responses;

import pl.solnelix.gonetdroid.requests.Request;

public class ResponseRunViewAction extends ResponseRunItemAction {

  public ResponseRunViewAction(Request request) {
    super(request);
  }
}
