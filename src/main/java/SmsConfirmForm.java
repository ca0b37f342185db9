/*
 * Confirmation form for a paid text message. Send appends a waiting note and sends on a new
 * thread, since the messaging API can block; the payload embeds the two application properties and
 * ends with the kind number. On success the Send command is removed: kind 2 stores the unlock
 * level and sets the menu flag, while kinds 1 and 3 call handleEvent on the game canvas and return
 * to it. Back returns to the screen or canvas given to the constructor.
 */
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsConfirmForm extends Form
	implements CommandListener, Runnable {
	private final Command sendCommand = new Command("发送", Command.SCREEN, 1);
	private final Command backCommand = new Command("返回", Command.SCREEN, 1);

	private Displayable returnScreen = null;
	private GameCanvas returnTarget = null;
	private int smsType = 0;
	/**
	 * 0 means no result yet, 1 failure and 2 success; showSendResult acts on it.
	 */
	private int sendResult = 0;
	private String messageText = null;
	/**
	 * Chooses which of the two return fields Back uses.
	 */
	private boolean useTarget = false;

	/**
	 * Back returns to returnScreen. This form is used for the unlock (kind 2).
	 */
	public SmsConfirmForm(Displayable returnScreen, int kind, String text) {
		super("超级纠错-是否发送短信");
		this.returnScreen = returnScreen;
		this.smsType = kind;
		this.messageText = text;

		setCommandListener(this);
		addCommand(sendCommand);
		addCommand(backCommand);

		this.append(this.messageText);
	}

	/**
	 * Back returns to target only when useTarget is true. For kinds 1 and 3, a successful send calls
	 * target.handleEvent.
	 */
	public SmsConfirmForm(GameCanvas target, int kind, String text, boolean useTarget) {
		super("超级纠错-是否发送短信");
		this.returnTarget = target;
		this.useTarget = useTarget;
		this.smsType = kind;
		this.messageText = text;

		setCommandListener(this);
		addCommand(sendCommand);
		addCommand(backCommand);

		this.append(this.messageText);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			this.append("发送中,请稍等...");
			new Thread(this).start();
		} else if (c == backCommand) {
			// useTarget picks the GameCanvas from the second constructor over returnScreen from
			// the first.
			GameMidlet.instance.showScreen(useTarget ? returnTarget : returnScreen);
			this.returnScreen = null;
		}
	}

	public final void run() {
		sendSms();
	}

	private void sendSms() {
		sendResult = 0;
		boolean sendSucceeded = true;
		// The destination number depends on whether today is before a fixed cutoff date.
		String addr = isBeforeDeadline() ? "sms://900000" : "sms://1066900000";
		MessageConnection clientConnection = null;
		try {
			clientConnection = (MessageConnection) Connector.open(addr);
			TextMessage message = 
				(TextMessage) clientConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			// The three kinds differ only in the last digit of the payload; other kinds set no
			// payload.
			if (smsType == 1) {
				message.setPayloadText("TJ-000-"+GameMidlet.dictate1+"-5-"+GameMidlet.dictate2+"-1");
			} else if (smsType == 2) {
				message.setPayloadText("TJ-000-"+GameMidlet.dictate1+"-5-"+GameMidlet.dictate2+"-2");
			} else if (smsType == 3) {
				message.setPayloadText("TJ-000-"+GameMidlet.dictate1+"-5-"+GameMidlet.dictate2+"-3");
			}
			clientConnection.send(message);
		} catch (Throwable x) {
			System.out.println("Send caught: ");
			x.printStackTrace();
			sendSucceeded = false;
		}

		// The connection is closed whether or not sending worked, and a close error also counts as
		// failure.
		if (clientConnection != null) {
			try {
				clientConnection.close();
			} catch (IOException ex) {
				System.out.println("Closing connection caught: ");
				ex.printStackTrace();
				sendSucceeded = false;
			}
		}

		sendResult = sendSucceeded ? 2 : 1;
		showSendResult();
	}

	private void showSendResult() {
		switch (sendResult) {
			case 0:
				return;
			case 1:
				append("发送失败,请重试!");
				return;
			case 2:
				this.append("发送成功");
				this.removeCommand(sendCommand);
				switch (smsType) {
				case 1:
				case 3:
					// handleEvent gets the kind, so the game canvas can tell kind 1 from kind 3.
					returnTarget.handleEvent(smsType);
					GameMidlet.instance.showScreen(returnTarget);
					break;
				case 2:
					// Level 1 makes isUnlocked true on later opens, and the static flag updates
					// the menu that is still open; the form stays on screen until Back.
					ProgressStore ps = new ProgressStore(
							"chaojijiucuo_lanmu");
					ps.setLevel(1);
					sendResult = 0;
					MainCanvas.unlocked = true;
				// Case 2 falls through to here with nothing more to do.
				default:
					break;
				}
				return;
			default:
				break;
		}
	}

	private static boolean isBeforeDeadline() {
		Calendar cal = Calendar.getInstance();
		// Builds a yyyymmdd number with zero padding; Calendar.MONTH counts from zero, hence the
		// increment, e.g. month index 2 and day 5 give the suffix 0305.
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		++month;
		int year = cal.get(Calendar.YEAR);

		String month_content = month < 10 ? "0" + month : "" + month;
		String day_content = day < 10 ? "0" + day : "" + day;
		String datestr = "" + year + month_content + day_content;
		System.out.println(datestr);

		int date = Integer.parseInt(datestr);
		if (date < 20071101) {
			return true;
		} else {
			return false;
		}
	}

}
