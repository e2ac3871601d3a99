public final class ProtocolException extends Exception {

  /**
   * The code is ignored; every instance gives the same message.
   */
  public ProtocolException(byte code) {
  }

  public final String getMessage() {
    return StringTable.get(89);
  }//end getMessage

}//end class ProtocolException
