/*
 * Bookkeeping for one search: zone, op and response-type bits, UI window, response count and
 * limit.
 */
package pexit;

class QueryState {
  QueryState(DefaultProtocol protocol) { this.protocol = protocol; state = 0; }
  Zone zone;
  short state;
  short uiWindow;
  int responses;
  int maxResponses;
  private final DefaultProtocol protocol;
}
