/*
 * Drives the account screens by a static formType: 2 registers a new account, 3 signs in with a
 * connection type and an auto sign-in choice, and 4 to 7 ask for a phone number to request a
 * password by SMS. initContent builds the items for the current formType and then calls onEnter,
 * which sets the soft key labels. onLeftSoftKey checks the input and hands a LoginInfo to context
 * to connect, while onCancel and onFire move between forms through context.showAccountForm. SMS
 * outcomes come back through onSuccess, onError and onFailure. onFailure also stores the text that
 * the login and registration forms show as an error label.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AccountForm extends ListScreen2 implements ScreenCallback, ConnectionListener {
   private String errorText = null;
   private AlertDialog infoLabel;
   private TextField phoneField;
   private TextField userField;
   private TextField passwordField;
   private TextField confirmField;
   private CheckItem socketChoice;
   private CheckItem httpChoice;
   private CheckItem automaticChoice;
   private CheckItem autoSignInBox;
   private CheckItem createAccountLink;
   private CheckItem smsPasswordLink;
   /**
    * Static and shared by every form. When set, registration also checks the username with
    * isAlphanumericDot, compares the confirmation again, and passes the flag on to the second
    * setLoginData call.
    */
   private static boolean strictValidation = false;
   /**
    * Static, so every AccountForm reads one value: each constructor overwrites it, and the phone
    * path writes 2 or 3 back before showing that form.
    */
   private static int formType;
   /**
    * Filled from context.getLoginInfo() on the first sign-in press of this instance and kept for
    * later presses. Its server is carried into the new credential.
    */
   private LoginInfo savedAccount;

   public boolean handleCustomKey(int key, int scanCode) {
      return false;
   }

   public void onTextChanged(String string) {
   }

   public void paintContent(Graphics graphics) {
   }

   public void onItemChosen(MessageItem messageItem) {
   }

   public int getFormType() {
      return formType;
   }

   public static void setStrictValidation(boolean enable) {
      strictValidation = enable;
   }

   /**
    * The server message is ignored, and a fixed localized alert is shown.
    */
   public void onSuccess(String message) {
      context.showAlert(MainApp.getText(Strings.PASSWORD_SMS_SENT), true, false);
   }

   public void onError(String message) {
      context.showAlert(MainApp.getText(Strings.PASSWORD_SMS_FAILED), true, false);
   }

   public void onDialogCancelled(int optionIndex) {
      context.restoreScreen();
   }

   public void onDialogConfirmed(int optionIndex) {
      context.restoreScreen();
   }

   public void onDialogTimedOut(int optionIndex) {
      context.restoreScreen();
   }

   /**
    * Writes the shared static, not an instance field, so an AccountForm built earlier switches to
    * this type as well.
    */
   public AccountForm(int formType) {
      AccountForm.formType = formType;
      showEmptyHint = true;
   }

   public void onFailure(String errorText) {
      this.errorText = errorText;
      // A failed SMS request comes to the phone form, no longer shown: the user is told as on an error answer.
      if (this.phoneField != null) {
         this.onError(errorText);
      }
   }

   /**
    * Only the soft key labels change here. A formType outside 2 to 7 leaves the labels as they
    * were.
    */
   public void onEnter() {
      switch(formType) {
      case 2:
         this.setLeftLabel(MainApp.getText(Strings.REGISTER_LEFT_LABEL));
         this.setRightLabel(MainApp.getText(Strings.REGISTER_RIGHT_LABEL));
         break;
      case 3:
         this.setLeftLabel(MainApp.getText(Strings.LOGIN_LEFT_LABEL));
         this.setRightLabel(MainApp.getText(Strings.LOGIN_RIGHT_LABEL));
         break;
      case 4:
      case 5:
      case 6:
      case 7:
         this.setLeftLabel(MainApp.getText(Strings.PHONE_LEFT_LABEL));
         this.setRightLabel(MainApp.getText(Strings.BACK));
      }

   }

   /**
    * Clears the logging-out flag first, then steps back. Registration returns to the main screen
    * when logged in, otherwise to the login form. The login form quits the application. Phone
    * forms 4 to 6 return to login, and form 7, opened from registration, returns to registration.
    */
   public void onCancel() {
      context.clearLoggingOut();
      switch(formType) {
      case 2:
         if (context.isLoggedIn()) {
            context.showMainScreen();
         } else {
            context.showAccountForm(3);
         }
         break;
      case 3:
         Nimbuzz.quit();
         break;
      case 4:
         context.showAccountForm(3);
         break;
      case 5:
         context.showAccountForm(3);
         break;
      case 6:
         context.showAccountForm(3);
         break;
      case 7:
         context.showAccountForm(2);
      }

   }

   public void onFire() {
      switch(formType) {
      case 2:
         // Registration's SMS link opens phone form 7, so its cancel and its send both lead back
         // to form 2.
         if (this.smsPasswordLink != null && this.smsPasswordLink.isFocused()) {
            context.showAccountForm(7);
         }
         break;
      case 3:
         // The three connection choices are mutually exclusive.
         if (this.getSelectedItem() == this.socketChoice) {
            this.httpChoice.setChecked(false);
            this.automaticChoice.setChecked(false);
         } else if (this.getSelectedItem() == this.httpChoice) {
            this.socketChoice.setChecked(false);
            this.automaticChoice.setChecked(false);
         } else if (this.getSelectedItem() == this.automaticChoice) {
            this.socketChoice.setChecked(false);
            this.httpChoice.setChecked(false);
         }

         // The SMS link reacts to focus, while the create-account link reacts to the selected
         // item. Form 5 is the phone form that returns to login.
         if (this.smsPasswordLink != null && this.smsPasswordLink.isFocused()) {
            context.showAccountForm(5);
         } else if (this.getSelectedItem() == this.createAccountLink) {
            context.showAccountForm(2);
         }
      }

   }

   /**
    * Adds items in display order, so the error label sits directly under the username field.
    * Registration fills the username from the stored login info only after an error, so a retry
    * keeps the name. The login form always fills whatever name, password and remember flag are
    * stored.
    */
   public void initContent() {
      switch(formType) {
      case 2:
         this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, MainApp.getText(Strings.CREATE_ACCOUNT)));
         this.userField = new TextField(0, 20, 10, 0, 2, 2, this, this.smallFont, 0, 32, MainApp.getText(Strings.USERNAME), this.largeFont);
         this.addItem(this.userField);
         if (this.errorText != null) {
            AlertDialog errorLabel = new AlertDialog(0, 20, 2, 0, 2, 2, this, MainApp.getText(Strings.REGISTRATION_ERROR), this.smallFont);
            errorLabel.setColor(16711680);
            this.addItem(errorLabel);
         }

         this.passwordField = new TextField(0, 20, 10, 0, 2, 2, this, this.smallFont, 65536, 32, MainApp.getText(Strings.PASSWORD), this.largeFont);
         this.addItem(this.passwordField);
         AlertDialog hintLabel = new AlertDialog(0, 20, 2, 0, 2, 2, this, MainApp.getText(Strings.PASSWORD_HINT), this.smallFont);
         hintLabel.setColor(10066329);
         this.addItem(hintLabel);
         this.confirmField = new TextField(0, 20, 10, 0, 2, 2, this, this.smallFont, 65536, 32, MainApp.getText(Strings.CONFIRM_PASSWORD), this.largeFont);
         this.addItem(this.confirmField);
         LoginInfo credential = context.getLoginInfo();
         if (this.errorText != null) {
            if (credential != null && credential.userName != null) {
               this.userField.setText(credential.userName);
            }
         }
         break;
      case 3:
         this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, MainApp.getText(Strings.LOGIN_TITLE)));
         this.userField = new TextField(0, 20, 10, 0, 2, 2, this, this.smallFont, 0, 32, MainApp.getText(Strings.USERNAME), this.largeFont);
         this.addItem(this.userField);
         if (this.errorText != null) {
            AlertDialog errorLabel = new AlertDialog(0, 20, 2, 0, 2, 2, this, this.errorText, this.smallFont);
            errorLabel.setColor(16711680);
            this.addItem(errorLabel);
         }

         this.createAccountLink = new CheckItem(0, 20, 1, 0, 4, 2, this, Font.getFont(this.smallFont.getFace(), Font.STYLE_UNDERLINED, this.smallFont.getSize()), null, null, null, MainApp.getText(Strings.CREATE_ACCOUNT));
         this.createAccountLink.setLink(true);
         this.addItem(this.createAccountLink);
         this.passwordField = new TextField(0, 20, 4, 0, 2, 2, this, this.smallFont, 65536, 32, MainApp.getText(Strings.PASSWORD), this.largeFont);
         this.addItem(this.passwordField);
         this.smsPasswordLink = new CheckItem(0, 20, 1, 0, 4, 2, this, Font.getFont(this.smallFont.getFace(), Font.STYLE_UNDERLINED, this.smallFont.getSize()), null, null, null, MainApp.getText(Strings.PASSWORD_BY_SMS));
         this.smsPasswordLink.setLink(true);
         this.addItem(this.smsPasswordLink);
         AlertDialog optionsLabel = new AlertDialog(0, 20, 10, 0, 2, 2, this, MainApp.getText(Strings.CONNECTION_OPTIONS), this.smallFont);
         this.addItem(optionsLabel);
         this.socketChoice = new CheckItem(0, 20, 1, 0, 2, 2, this, this.smallFont, CheckItem.KIND_RADIO, MainApp.getText(Strings.SOCKET_LABEL));
         this.addItem(this.socketChoice);
         this.httpChoice = new CheckItem(0, 20, 1, 0, 2, 2, this, this.smallFont, CheckItem.KIND_RADIO, MainApp.getText(Strings.HTTP_LABEL));
         this.addItem(this.httpChoice);
         this.automaticChoice = new CheckItem(0, 20, 1, 0, 2, 2, this, this.smallFont, CheckItem.KIND_RADIO, MainApp.getText(Strings.AUTO_LABEL));
         this.addItem(this.automaticChoice);
         this.autoSignInBox = new CheckItem(0, 20, 8, 0, 2, 2, this, this.smallFont, CheckItem.KIND_CHECK, MainApp.getText(Strings.AUTO_SIGN_IN_LABEL));
         this.addItem(this.autoSignInBox);
         // No declaration is needed: a switch shares one scope, so credential is the local
         // declared in the registration case.
         credential = context.getLoginInfo();
         if (credential != null) {
            if (credential.userName != null) {
               this.userField.setText(credential.userName);
            }

            if (credential.password != null) {
               this.passwordField.setText(credential.password);
            }

            if (credential.rememberPassword) {
               this.autoSignInBox.setChecked(true);
            }
         }

         // The choice checked first is the settings' connection type: HTTP, Automatic, else Socket.
         int level = MainApp.getSettings().connectionType;
         (level == 2 ? this.httpChoice : level == 3 ? this.automaticChoice : this.socketChoice).setChecked(true);
         this.onEnter();
         break;
      case 4:
      case 5:
      case 6:
      case 7:
         String title = MainApp.getText(Strings.PHONE_TITLE);
         this.setTitle(MessageItem.ellipsize(this.largeFont, this.width, title));
         this.infoLabel = new AlertDialog(0, 20, 2, 0, 2, 2, this, MainApp.getText(Strings.PHONE_INFO), this.smallFont);
         this.addItem(this.infoLabel);
         int constraints = MessageItem.getPhoneConstraints();
         this.phoneField = new TextField(0, 20, 6, 0, 2, 2, this, this.smallFont, constraints, 32, MainApp.getText(Strings.PHONE_NUMBER), this.largeFont);
         // The phone field starts out holding a single plus sign for the user to type after.
         this.phoneField.setText("+");
         this.addItem(this.phoneField);
      }

      this.onEnter();
   }

   /**
    * Main action of each form. Each failed check selects the offending field and reports it
    * through context.showInfo with this form as the listener, so closing that dialog runs
    * restoreScreen.
    */
   public void onLeftSoftKey() {
      context.clearLoggingOut();
      switch(formType) {
      case 2:
         // Checks run in this order and stop at the first failure: username present, trimmed
         // password present, trimmed password at least 5 characters, confirmation present,
         // password equal to confirmation. For example "abcd " trims to 4 characters and fails the
         // length check. The equality test compares the untrimmed texts.
         try {
            if (this.userField.getText().length() == 0) {
               this.selectItem(this.userField);
               throw new Exception(MainApp.getText(Strings.REQUIRED_FIELD, MainApp.getText(Strings.USERNAME)));
            }

            if (this.passwordField.getText().trim().length() == 0) {
               this.selectItem(this.passwordField);
               throw new Exception(MainApp.getText(Strings.REQUIRED_FIELD, MainApp.getText(Strings.PASSWORD)));
            }

            if (this.passwordField.getText().trim().length() < 5) {
               this.selectItem(this.passwordField);
               throw new Exception(MainApp.getText(Strings.PASSWORD_TOO_SHORT));
            }

            if (this.confirmField.getText().length() == 0) {
               this.selectItem(this.confirmField);
               throw new Exception(MainApp.getText(Strings.REQUIRED_FIELD, MainApp.getText(Strings.CONFIRM_PASSWORD)));
            }

            if (!this.passwordField.getText().equals(this.confirmField.getText())) {
               this.selectItem(this.passwordField);
               throw new Exception(MainApp.getText(Strings.PASSWORD_MISMATCH));
            }
         } catch (Exception e) {
            context.showInfo(74, null, e.getMessage(), this);
            return;
         }

         try {
            if (strictValidation && !MessageItem.isAlphanumericDot(this.userField.getText())) {
               this.selectItem(this.userField);
               throw new Exception(MainApp.getText(Strings.USERNAME));
            }
         } catch (Exception e) {
            context.showInfo(3, null, MainApp.getText(Strings.INVALID_FIELD, e.getMessage()), this);
            return;
         }

         if (strictValidation && !this.confirmField.getText().equals(this.passwordField.getText())) {
            this.selectItem(this.passwordField);
            context.showInfo(3, null, MainApp.getText(Strings.PASSWORD_MISMATCH), this);
         } else {
            // The new credential has no server and its remember flag off. It is stored, the
            // progress overlay opens, and connect runs with this form as the listener.
            LoginInfo account = new LoginInfo(this.userField.getText(), this.passwordField.getText(), null, false);
            context.setLoginData(account, true);
            context.openMessageOverlay(1, true);
            // When a saved account exists and its name or password differs, or no session is up,
            // the session is rebuilt before connecting. It stores the login data again, asks for
            // roster refetch, resume and auto-login, resets capabilities, disconnects and
            // reconnects.
            if (this.savedAccount != null && (!this.savedAccount.userName.equals(this.userField.getText()) || !this.savedAccount.password.equals(this.passwordField.getText()) || !context.isLoggedIn())) {
               context.setLoginData(account, strictValidation);
               context.setRefetchRoster(true);
               context.setForceResume(true);
               context.setAutoLogin(true);
               context.resetCapsExt();
               context.disconnect(false, true);
               context.reconnect();
            }
            context.connect(this, true);
         }
         break;
      case 3:
         context.clearLoggingOut();
         // A null password field means the login items were never built, and then the key does
         // nothing.
         if (this.passwordField != null) {
            String user = this.userField.getText();
            String password = this.passwordField.getText();
            if (this.savedAccount == null) {
               this.savedAccount = context.getLoginInfo();
            }

            // A null or empty username shows USERNAME_REQUIRED. Only an empty, non-null password
            // stops at PASSWORD_REQUIRED.
            if (user != null && user.length() != 0) {
               if (password != null && password.length() == 0) {
                  context.showInfo(3, null, MainApp.getText(Strings.PASSWORD_REQUIRED), this);
               } else {
                  String server = null;
                  if (this.savedAccount != null) {
                     server = this.savedAccount.server;
                  }

                  // Login protocol codes are socket 1, HTTP 2 and automatic 4. When no choice is
                  // checked the value stays 1.
                  int protocol = 1;
                  if (formType == 3) {
                     if (this.socketChoice.isChecked()) {
                        protocol = 1;
                     } else if (this.httpChoice.isChecked()) {
                        protocol = 2;
                     } else if (this.automaticChoice.isChecked()) {
                        protocol = 4;
                     }
                  }

                  // The server is carried over from the previously loaded account, and the auto sign-in box
                  // state becomes the credential flag.
                  LoginInfo account = new LoginInfo(this.userField.getText(), this.passwordField.getText(), server, this.autoSignInBox.isChecked());
                  account.accountType = protocol;
                  // Kept as the settings' connection type (Automatic is 3 there), which the connection opens with.
                  DelayedAction settings = MainApp.getSettings();
                  settings.connectionType = protocol == 4 ? 3 : protocol;
                  // Written to storage before the connection starts, so the choice also stays
                  // checked the next time the login form is built.
                  MessageStore.saveSettings(settings);
                  context.setLoginData(account, false);
                  context.openMessageOverlay(1, true);
                  // Automatic first runs the connection test, which connects over the transport it finds.
                  if (protocol == 4) {
                     context.runConnectionTest();
                     return;
                  }
                  context.connect(this, true);
                  return;
               }
               break;
            } else {
               context.showInfo(3, null, MainApp.getText(Strings.USERNAME_REQUIRED), this);
            }
         }
         break;
      case 4:
      case 5:
      case 6:
      case 7:
         // A blank trimmed number only alerts and keeps this form. A number that passes isLongText
         // sends the request, and any other number shows PHONE_INVALID.
         String number = this.phoneField.getText().trim();
         if (MessageItem.isBlank(number)) {
            context.showAlert(MainApp.getText(Strings.PHONE_EMPTY), true, false);
            return;
         }

         if (MessageItem.isLongText(number)) {
            // formType is switched back before showAccountForm, so the shared value matches the screen
            // being shown. The SMS request is sent only after that.
            if (formType == 7) {
               formType = 2;
            } else {
               formType = 3;
            }

            context.showAccountForm(formType);
            context.showAlert(MainApp.getText(Strings.SMS_REQUEST_SENT), false, false);
            // This form is the connection's listener, so the SMS outcome arrives on onSuccess,
            // onError or onFailure.
            XmppConnection connection = new XmppConnection(this);
            connection.requestPasswordBySms(number);
         } else {
            context.showAlert(MainApp.getText(Strings.PHONE_INVALID), true, false);
         }
      }

   }
}
