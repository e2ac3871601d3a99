/**
 * Actions a configuration flow accepts from its screens; Configuration implements them.
 */
public interface ConfigCommands {
  void dismiss();
  void fetch();
  void runAction();
  void setLocation(String newLocation);
  void setPaymentToken(String token);
  void startPurchase();
  void retryPurchase();
  void selectPayment();
}
