/*
 * Runs the application: it reads the descriptor properties, starts an image-loading thread and a
 * worker thread, and routes every user command into page navigation. commandAction and handleLink
 * turn selections into PageRequests; navigate handles built-in "^" commands and the chat, text and
 * sportwatch channels locally, reuses cached screens, and either fetches a page on the worker
 * thread or leaves it in pendingRequest and wakes the worker through notifyAll. The history stack,
 * the page cache (two parallel stacks), the current and staged location and header are static
 * state shared by both threads. Record-store helpers persist settings and messages, and
 * applySetting applies name/value pairs from storage or the server.
 */
package com.tortenor.mobile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.MessagingManager;
import unnamed.PageItem;
import unnamed.ScoresManager;
import unnamed.PageCommand;
import unnamed.DateField;
import unnamed.CodecException;
import unnamed.ChatConversation;
import unnamed.ActionItem;
import unnamed.Screen;
import unnamed.ContactPickerItem;
import unnamed.Preferences;
import unnamed.LabelItem;
import unnamed.CheckBox;
import unnamed.PageStack;
import unnamed.ActionItem2;
import unnamed.PageRequest;
import unnamed.Contact2;
import unnamed.ErrorLog;
import unnamed.Message;
import unnamed.Mailbox;
import unnamed.Channel;
import unnamed.NameValue;
import unnamed.ImageLoader;
import unnamed.ChoiceItem;
import unnamed.ImageItem;
import unnamed.ServerClient;
import unnamed.ChatCanvas;
import unnamed.MatchEvent;
import unnamed.ContactButton;
import unnamed.ContactSelectScreen;
import unnamed.RequestThread;

public final class TortenorMIDlet extends MIDlet implements CommandListener,
		Runnable {

	/**
	 * Its command "`1" makes handleLink call goBack(1); pushHistory sets it as a page's action so
	 * that Back steps one history entry back.
	 */
	public static final ActionItem emptyLink = new ActionItem("", "`1");

	/****************************************************************************
	 * Commands
	 ****************************************************************************/

	public static final Command selectCommand = new Command("Select", Command.ITEM, 1),
			backCommand = new Command("Back", Command.BACK, 2);
	/**
	 * Added by showPage only on a kind -4 stack and only once history holds more than two entries.
	 */
	private static final Command historyCommand = new Command("History", Command.SCREEN, 20);
	public static final Command homeCommand = new Command("MyMobileLife Home", Command.SCREEN, 21);
	private static final Command optionsCommand = new Command("MyMobileLife Options", Command.SCREEN, 22);
	public static final Command lockKeysCommand = new Command("Lock Keys", Command.SCREEN, 28);
	/**
	 * Asks for confirmation through a popup whose action is "^exit"; exitCommand below exits at
	 * once.
	 */
	private static final Command exitConfirmCommand = new Command("Exit", Command.EXIT, 30);
	public static final Command exitCommand = new Command("Exit", Command.STOP, 30),
			yesCommand = new Command("Yes", Command.SCREEN, 1), 
			okCommand = new Command("OK", Command.OK, 1),
			noCommand = new Command("No", Command.SCREEN, 2),
			doneCommand = new Command("Done", Command.ITEM, 1),
			deleteCommand = new Command("Delete", Command.ITEM, 2),
			previousSessionCommand = new Command("", Command.SCREEN, 1),
			resumeCommand = new Command("", Command.SCREEN, 1),
			cancelCommand = new Command("Cancel", Command.SCREEN, 2);
	/**
	 * Attached only to the multi-line TextBox and checked only in the textBox branch of
	 * commandAction, so it cannot be confused with the popup OK.
	 */
	private static final Command textOkCommand = new Command("OK", Command.OK, 1);
	public static final Command closeChatCommand = new Command("Close Chat", Command.SCREEN, 3),
			leaveCommand = new Command("Leave Conversation", Command.SCREEN, 3),
			closeMessagingCommand = new Command("Close Messaging", Command.SCREEN, 3),
			closeScoreCommand = new Command("Close Score Service", Command.SCREEN, 3),
			showDebugCommand = new Command("Show Debug", Command.SCREEN, 3);

	/**
	 * Set by the constructor; getInstance returns it.
	 */
	public static TortenorMIDlet instance;
	public static String serverUrl, imageServerUrl;

	/**
	 * Set from the "i" setting; a negative value also clears the ImageLoader cache, and any change
	 * clears the page cache.
	 */
	public static int imageLoading = 0;
	public static String userIdent;
	/**
	 * Set from the "l" setting to anything but "0"; it gates the home and options commands and
	 * hides the help link on error pages.
	 */
	public static boolean loggedIn;
	public static ImageItem rootPage;
	/**
	 * pendingPage, like pendingLocation, is staged by setPlace and moved into place by showPage,
	 * so the header changes only when a page is actually shown.
	 */
	public static PageItem currentPage, pendingPage;
	public static Image logoImage;
	public static Channel currentLocation;
	private static Channel pendingLocation;
	/**
	 * A single hand-off slot from other threads to the worker: postRequest overwrites it, so only
	 * the latest waiting request gets fetched.
	 */
	private static PageRequest pendingRequest;
	/**
	 * PageRequests of the main section, newest last, capped at 40 entries by pushHistory.
	 */
	private static Stack history = new Stack();
	/**
	 * cachedRequests and cachedPages are parallel: the request at index i belongs to the page at
	 * index i, and cachePage keeps them in step.
	 */
	private static Stack cachedRequests = new Stack();
	private static Stack cachedPages = new Stack();
	// Maps setting names to their record ids in the settings store:
	private static Hashtable recordIds = new Hashtable();
	/**
	 * The current multi-line editor; commandAction recognises its commands by comparing the source
	 * screen with this field.
	 */
	private static TextBox textBox;
	/**
	 * Default value, replaced by the "pingSpeed" setting.
	 */
	public static int pingSpeed = 15000;
	/**
	 * While false, a "time" setting is parked in pendingTime instead of going to MessagingManager.
	 */
	public static boolean serviceReady = false;
	public static String pendingTime;

	/**
	 * The place named "root"; built-in "^" commands switch to it before running.
	 */
	public static Channel rootLocation = new Channel("root", "MyMobileLife",
			null, 18055L, 1, false, null, null);

	/**
	 * Cleared by destroyApp; the worker loop and its wait both check it.
	 */
	public static boolean running = true;

	private static Display display;
	public static ChatCanvas canvas;
	/**
	 * The worker running run(); navigate behaves differently on this thread, as isMainThread
	 * reports.
	 */
	private static Thread mainThread;

	private static ImageLoader backgroundTask;
	private static Thread backgroundThread;
	public static int unusedCounterA = 0, unusedCounterB = 0;

	/**
	 * Reads the descriptor properties; loadImage returns null when the resource is missing, so
	 * rootPage may wrap a null image.
	 */
	public TortenorMIDlet() {
		TortenorMIDlet.instance = this;
		display = Display.getDisplay(this);
		userIdent = getAppProperty("RMA-ident");
		serverUrl = getAppProperty("RMA-server");
		imageServerUrl = getAppProperty("RMA-image-server");

		rootPage = new ImageItem(loadImage("/tortenor.png"), 1, 4);
		currentPage = rootPage;
		logoImage = rootPage.getImage();

		currentLocation = rootLocation;
		canvas = new ChatCanvas();
	}

	/**
	 * The guard keeps a resume after pauseApp from starting a second worker. The worker starts
	 * before the login request is issued: on this thread navigate finds no handler for "^login"
	 * and no cached page, so it calls postRequest, and the worker then calls navigate again, where
	 * "^login" is rewritten into a real "login" request.
	 */
	public void startApp() {
		if (mainThread == null || !mainThread.isAlive()) {
			mainThread = new Thread(this);

			TortenorMIDlet.backgroundTask = new ImageLoader();
			backgroundThread = new Thread(TortenorMIDlet.backgroundTask);
			ImageLoader.setThread(backgroundThread);
			backgroundThread.start();

			Image logoImage = TortenorMIDlet.loadImage("/powered_by.png");
			PageItem[] linkPages;
			if (logoImage != null) {
				linkPages = new PageItem[] { new ContactButton(false),
						new ImageItem(logoImage, 1, 2) };
			} else {
				linkPages = new PageItem[0];
			}
			showPage(new Screen("root", "1", "Logging into "
					+ getAppProperty("MIDlet-Name"), true, null, linkPages));
			mainThread.start();
			navigate(new PageRequest("root", "^login", null), true);
		}
	}

	public void pauseApp() {
	}

	/**
	 * Synchronized because notifyAll needs this object's monitor; it wakes a waiting worker, which
	 * then sees running is false and leaves its loop.
	 */
	public synchronized void destroyApp(boolean unconditional) {
		running = false;
		try {
			MessagingManager.close();
			notifyAll();
			RequestThread.pruneThreads();
		} catch (Exception e) {
		}
	}

	/**
	 * Dispatches on the source displayable, the canvas or the text box; any exception is logged
	 * instead of escaping to the platform.
	 */
	public void commandAction(Command cmd, Displayable screen) {
		try {
			if (canvas.isKeysLocked())
				// Ignore commands while the keys are locked.
				return;
			if (screen == canvas) {
				if (cmd == selectCommand) {
					if (ChatCanvas.currentScreen == null)
						return;
					Screen current = ChatCanvas.currentScreen;
					PageItem selected = current.getSelectedItem();
					if (selected == null)
						return;
					// Outside select mode the first press only scrolls to the selected item;
					// acting on it needs select mode.
					if (!canvas.isSelectMode()) {
						canvas.scrollToSelected();
					} else {
						// Type 5 is a wrapper, so the action applies to its child item.
						if (selected.type == 5) {
							selected = ((ImageItem) selected).child;
						}
						switch (selected.type) {
						case 8:
							CheckBox checkboxPage = (CheckBox) selected;
							checkboxPage.checked = !checkboxPage.checked;
							canvas.repaint();
							break;
						case 2:
							ActionItem item = (ActionItem) selected;
							// A non-null tag means a confirmation popup comes first; Yes later
							// runs the link through popupAction.
							if (item.tag != null) {
								canvas.showPopup(item.tag, item);
							} else {
								handleLink(current, item);
							}
							break;
						case 7:
							ActionItem2 inputField = (ActionItem2) selected;
							// Single-line fields toggle in-place editing; multi-line fields open a
							// full-screen TextBox.
							if (!inputField.multiLine) {
								canvas.setEditing(!canvas.isEditing());
								canvas.repaint();
							} else {
								int constraints = 0;
								// Decimal fields are left without NUMERIC, because that constraint
								// allows only digits and an optional minus sign; setText checks
								// them later and returns code 4 for a bad price.
								if (inputField.numeric && !inputField.decimal) {
									constraints |= TextField.NUMERIC;
								}
								if (inputField.password) {
									constraints |= TextField.PASSWORD;
								}
								// A maxLength of zero or less puts no limit on the field, so the
								// box gets a capacity of 200 characters.
								int size = inputField.maxLength;
								if (size <= 0)
									size = 200;
								String value = "";
								if (!inputField.clearOnInput) {
									value = inputField.getText();
								}
								try {
									textBox = new TextBox(
											inputField.label.toString(),
											value, size, constraints);
								} catch (IllegalArgumentException e) {
									// The current value was rejected:
									// start with an empty one instead.
									textBox = new TextBox(
											inputField.label.toString(),
											"", size, constraints);
								}
								if (textBox != null) {
									textBox.addCommand(textOkCommand);
									textBox.addCommand(cancelCommand);
									textBox.setCommandListener(this);
									display.setCurrent(textBox);
								}
							}
							break;
						case 9:
							canvas.setEditing(!canvas.isEditing());
							canvas.repaint();
							break;
						case 10:
							((ChoiceItem) selected).selectedIndex = ((ChoiceItem) selected).pendingIndex;
							canvas.repaint();
							break;
						case 11:
							Channel place = (Channel) selected;
							// Opens the channel's path in that channel, with enterPlace true so
							// that a cached copy may be used.
							PageRequest request = new PageRequest(place.name, place.path, null);
							navigate(request, true);
							break;
						case 13:
							MessagingManager.startConversation((Contact2) selected);
							break;
						case 18:
							ImageItem imageLink = (ImageItem) selected;
							if (imageLink.child != null) {
								if (imageLink.child.type == 2) {
									ActionItem linkItem = (ActionItem) imageLink.child;
									if (linkItem.tag != null) {
										canvas.showPopup(linkItem.tag, linkItem);
									} else {
										handleLink(current, linkItem);
									}
								} else if (imageLink.child.type == 11) {
									Channel linkPlace = (Channel) imageLink.child;
									navigate(new PageRequest(linkPlace.name, linkPlace.path, null), true);
								}
							}
							break;
						case 19:
							// The picker screen is loaded with its "contacts" command before it is
							// shown; goBack later returns to current as its parent.
							ContactSelectScreen contactPage = new ContactSelectScreen(current.type, (ContactPickerItem) selected, current);
							contactPage.handleCommand(new PageRequest(current.type, "contacts"));
							showPage(contactPage);
							break;
						case 20:
							MatchEvent match = (MatchEvent) selected;
									// Compares the item's height before and after nextDetailLevel
									// and fixes scrollY, which is zero or negative. Shrinking with
									// area 200 and content 500 allows at least -300, so a scrollY
									// of -350 becomes -300. Growing past the bottom with top 150
									// and new height 80 gives scrollY = 200 - 230 = -30, putting
									// the item's bottom at 200; an item taller than the area is
									// instead aligned to the top with -top.
									int newHeight = match.itemHeight;
									int oldHeight = match.itemHeight;
									match.nextDetailLevel();

									newHeight = match.itemHeight;
									if (newHeight < oldHeight) {
										if (canvas.currentScreen.contentHeight <= canvas.scrollAreaHeight) {
											canvas.currentScreen.scrollY = 0;
										} else if (canvas.currentScreen.scrollY < (canvas.scrollAreaHeight - canvas.currentScreen.contentHeight)) {
											// Move up so that content area won't chop the bottom
											canvas.currentScreen.scrollY = canvas.scrollAreaHeight - canvas.currentScreen.contentHeight;
										}
									} else if (newHeight > oldHeight) {
										if ((newHeight + match.top + canvas.currentScreen.scrollY) > canvas.scrollAreaHeight) {
											// Move down, but don't do an overly large jump down:
											if (newHeight > canvas.scrollAreaHeight) {
												// Move down one step:
												canvas.currentScreen.scrollY = -match.top;
											} else {
												//Move to reveal only the next step (which would have been cut off):
												canvas.currentScreen.scrollY =  canvas.scrollAreaHeight - (newHeight + match.top);
											}
										}
									}
									canvas.repaint();
							break;
						default:
							System.out.println("Unknown type pressed");
						}
					}
				} else if (cmd instanceof PageCommand) {
					// A menu command carrying an item, with the same popup-or-link rule as a
					// selected item.
					PageCommand linkCmd = (PageCommand) cmd;
					if (linkCmd.item.tag != null) {
						canvas.showPopup(linkCmd.item.tag, linkCmd.item);
					} else {
						handleLink(ChatCanvas.currentScreen, linkCmd.item);
					}
				} else if (cmd == backCommand) {
					// A placeholder action means Back does nothing; otherwise the page's own
					// action runs (for example emptyLink), or one step is taken back.
					if (ChatCanvas.currentScreen.action != Screen.placeholderAction) {

						if (ChatCanvas.currentScreen != null
								&& ChatCanvas.currentScreen.action != null) {
							handleLink(ChatCanvas.currentScreen,
									ChatCanvas.currentScreen.action);
						} else {
							goBack(1);
						}
					}
				} else if (cmd == historyCommand) {
					navigate(new PageRequest("root", "^history"), true);
				} else if (cmd == homeCommand) {
					navigate(new PageRequest("root", "1"), true);
				} else if (cmd == previousSessionCommand) {
					// Shows the stored page of the return stack and restores its conversation when
					// it has one.
					if (PageStack.current().canReturn()) {
						PageStack stored = PageStack.peekReturn();
						if (stored != null) {
							if (stored.conversation != null) {
								MessagingManager.currentConversation = stored.conversation;
							}
							showPage(stored.page);
						}
					}
				} else if (cmd == resumeCommand) {
					// A message banner with a source takes priority: its page opens without
					// entering a place and the next message is shown; otherwise the pending stack
					// is polled.
					if (canvas.currentMessage != null && canvas.currentMessage.source != null) {
						navigate(canvas.currentMessage.source, false);
						canvas.nextMessage();
					} else {
						if (PageStack.current().hasPending()) {
							PageStack stored = PageStack.pollPending();
							if (stored != null) {
								if (stored.conversation != null) {
									MessagingManager.currentConversation = stored.conversation;
								}
								showPage(stored.page);
							}
						}
					}
				} else if (cmd == leaveCommand) {
					// The type is read before the conversation ends; type 200 returns to the
					// chat-room list and any other type returns to the contacts request.
					boolean dynamicConversation = MessagingManager.currentConversation.conversationType == 200;
					MessagingManager.endConversation(MessagingManager.currentConversation);
					navigate(dynamicConversation ? new PageRequest("chat",
							"@chatrooms") : MessagingManager.contactsRequest,
							false);
				} else if (cmd == closeChatCommand) {
					// Each close command acts only when the current stack has the matching kind
					// (-1 chat, -2 text, -3 sportwatch, as showPage creates them); after the pop,
					// the page of the stack now on top is shown.
					PageStack stack = PageStack.current();
					if (stack != null && stack.kind == -1) {
						MessagingManager.endAllConversations();
						stack.pop();
						showPage(PageStack.current().page);
					}
				} else if (cmd == closeMessagingCommand) {
					PageStack stack = PageStack.current();
					if (stack != null && stack.kind == -2) {
						stack.pop();
						showPage(PageStack.current().page);
					}
				} else if (cmd == closeScoreCommand) {
					PageStack stack = PageStack.current();
					if (stack != null && stack.kind == -3) {
						stack.pop();
						showPage(PageStack.current().page);
					}
				} else if (cmd == optionsCommand) {
					PageItem[] params = new PageItem[] { new NameValue("images", "1") };
					navigate(new PageRequest("root",
							"]T:options:display", params), true);
				} else if (cmd == deleteCommand) {
					canvas.handleClear();
				} else if (cmd == doneCommand) {
					canvas.setEditing(false);
					canvas.repaint();
				} else if (cmd == lockKeysCommand) {
					canvas.setKeysLocked(true);
				} else if (cmd == exitConfirmCommand) {
					// Yes routes the "^exit" action through handleLink, then navigate and
					// handleSpecialLink, which calls exitApp.
					canvas.showPopup("Are you sure you want to exit MyMobileLife?", new ActionItem("Exit", "^exit"));
				} else if (cmd == exitCommand) {
					exitApp();
				} else if (cmd == okCommand || cmd == noCommand) {
					// OK and No only dismiss the popup.
					canvas.showPopup(null, null);
				} else if (cmd == yesCommand) {
					// Runs the action stored with the popup before dismissing it.
					handleLink(ChatCanvas.currentScreen, canvas.popupAction);
					canvas.showPopup(null, null);
				} else if (cmd == showDebugCommand) {
					navigate(new PageRequest("root", "^showdebug"), false);
				}
			} else if (screen == textBox) {
				// Only OK writes the text back; Cancel falls through and simply returns to the
				// canvas.
				if (cmd == textOkCommand) {
					Screen current = ChatCanvas.currentScreen;
					PageItem item = current.getSelectedItem();
					// Assumes the selection has not moved since the TextBox opened.
					if (item.type == 7) {
						ActionItem2 inputField = (ActionItem2) item;
						// Codes 2 to 4 are rejections shown as popups; any other code is accepted
						// silently.
						int errorCode = inputField.setText(textBox
								.getString());
						switch (errorCode) {
						case 2:
							canvas
									.showPopup(
											"The value you entered is too long. Please enter no more than "
													+ inputField.maxLength
													+ " characters.",
											null);
							break;
						case 3:
							canvas.showPopup("Please enter numbers only.",
									null);
							break;
						case 4:
							canvas
									.showPopup(
											"You have not entered a valid price. Please only enter numbers and a decimal point if needed.",
											null);
							break;
						default:
						}
					}
				}
				display.setCurrent(canvas);
			}
		} catch (Exception e) {
			ErrorLog.logError(e.toString(), "commandAction");
		}
	}

	/**
	 * link.order picks the behaviour: 2 opens an image page, 3 hands the command to the platform,
	 * and anything else is a back-step ("`n") or a page request. Orders 4 and 5 first check and
	 * collect the page's focusable items as parameters, and order 5 also marks the request with
	 * the reload flag.
	 */
	public void handleLink(Screen page, ActionItem link) {
		try {
			// An empty command does nothing.
			if (link.command.length() > 0) {
				switch (link.order) {
				case 2:
					PageRequest request = new PageRequest(page.type, new StringBuffer()
							.append('\u00ac').append(link.command).toString(), null);
					navigate(request, true);
					break;
				case 3:
					String command = link.command;
					try {
						// The platform throws ConnectionNotFoundException when it cannot handle
						// the command.
						platformRequest(command);
					} catch (ConnectionNotFoundException e) {
						canvas.showPopup("The link could not be opened.", null);
					}
					break;
				default:
					if (link.command.length() > 0
							&& link.command.charAt(0) == '`') {
						// "`2" goes back two steps; "`0" makes goBack(0) reload the top history
						// entry, which the error page's Retry uses. A non-numeric suffix throws
						// and is logged by the outer catch.
						int stepCount = Integer.parseInt(link.command
								.substring(1));
						goBack(stepCount);
						break;
					}
					PageItem[] params = null;
					boolean confirmed = true;
					if (link.order == 4
							|| link.order == 5) {
						int focusableCount = 0;
						String invalidDataMessage = null;
						// confirmed is part of the loop condition, so checking stops at the first
						// invalid field and its message is the one shown.
						for (int i = 0; confirmed && i < page.getItemCount(); i++) {
							PageItem item = page.getItem(i);
							if (item.focusable) {
								focusableCount++;
								switch (item.type) {
								case 7:
									ActionItem2 inputField = (ActionItem2) item;
									int dataLength = inputField.getText()
											.length();
									// A bound of zero is not checked. With min 4, max 8 and length
									// 2 the message reads "must be between 4 and 8 characters
									// long"; a min of 1 reads as required, and equal bounds ask
									// for an exact length.
									if ((inputField.minLength > 0 && dataLength < inputField.minLength)
											|| (inputField.maxLength > 0 && dataLength > inputField.maxLength)) {
										confirmed = false;
										if (inputField.minLength == 1) {
											invalidDataMessage = inputField.label
													+ " is a required field.";
										} else if (inputField.minLength == inputField.maxLength) {
											invalidDataMessage = inputField.label
													+ " must be "
													+ inputField.minLength
													+ " characters long.";
										} else {
											invalidDataMessage = inputField.label
													+ " must be between "
													+ inputField.minLength
													+ " and "
													+ inputField.maxLength
													+ " characters long.";
										}

									}
									break;
								case 9:
									DateField dateField = (DateField) item;
									// Dates are compared in milliseconds; the maximum is checked
									// only if the minimum passed.
									if (dateField.checkBounds) {
										if (dateField.date != null && (dateField.minDate != null
												|| dateField.maxDate != null)) {
											long date = dateField.date
													.getTime().getTime();
											if (dateField.minDate != null
													&& date < dateField.minDate
															.getTime().getTime()) {
												confirmed = false;
												invalidDataMessage = dateField.label
														+ " must be no earlier than "
														+ DateField.formatDate(dateField.minDate);
											}
											if (confirmed
													&& dateField.maxDate != null
													&& date > dateField.maxDate
															.getTime()
															.getTime()) {
												confirmed = false;
												invalidDataMessage = dateField.label
														+ " must be no later than "
														+ DateField.formatDate(dateField.maxDate);
											}
										}
									}
									break;
								case 10:
									ChoiceItem choicePage = (ChoiceItem) item;
									// A multi-select choice with nothing selected (index -1)
									// blocks the submit.
									if (choicePage.multiSelect
											&& choicePage.selectedIndex == -1) {
										confirmed = false;
										invalidDataMessage = "Please select a "
												+ choicePage.label + '.';
									}
									break;
								case 19:
									ContactPickerItem picker = (ContactPickerItem) item;
									// At least one contact must be picked.
									if (picker.getContactCount() < 1) {
										confirmed = false;
										invalidDataMessage = "Please choose a contact to send to.";
									}
									break;
								}
							}
						}
						if (!confirmed) {
							canvas
									.showPopup(invalidDataMessage, null);
						} else if (focusableCount > 0) {
							// A second pass fills the array, since its size is known only after
							// counting; params holds the focusable items in page order and stays
							// null when there are none.
							params = new PageItem[focusableCount];
							int index = 0;
							for (int i = 0; i < page.getItemCount(); i++) {
								if (page.getItem(i).focusable) {
									params[index++] = page.getItem(i);
								}
							}
						}
					}
					boolean reloadAuto = link.order == 5;
					if (confirmed) {
						// A contact-select screen runs the command itself, bypassing navigate and
						// so the history.
						if (page instanceof ContactSelectScreen) {
							((ContactSelectScreen) page)
									.handleCommand(new PageRequest(page.type,
											link.command, params));
						} else {
							PageRequest formRequest = new PageRequest(page.type, link.command,
									params, reloadAuto);
							navigate(formRequest, true);
						}
					}
				}
			}
		} catch (Exception e) {
			ErrorLog.logError(e.toString(), "pageLinkSelected");
		}
	}

	/**
	 * Cleanup runs first because notifyDestroyed does not call destroyApp.
	 */
	private void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Chooses the history stack from the current screen's type; a contact-select screen just
	 * returns to its parent and leaves every stack untouched.
	 */
	public void goBack(int stepCount) {
		if (ChatCanvas.currentScreen instanceof ContactSelectScreen) {
			showPage(((ContactSelectScreen) ChatCanvas.currentScreen).parentScreen);
		} else if ("chat".equals(ChatCanvas.currentScreen.type)) {
			popHistory(stepCount, MessagingManager.chatHistory);
		} else if ("text".equals(ChatCanvas.currentScreen.type)) {
			popHistory(stepCount, MessagingManager.textHistory);
		} else if ("sportwatch".equals(ChatCanvas.currentScreen.type)) {
			popHistory(stepCount, ScoresManager.history);
		} else {
			popHistory(stepCount, TortenorMIDlet.history);
		}
	}

	/**
	 * Needs more than stepCount entries so that one remains to open. With size 3 and stepCount 1
	 * the top entry is popped and detached, the next is popped and opened, and navigate pushes it
	 * back. With stepCount 0 the top entry is re-requested with enterPlace false, which skips the
	 * cache and so reloads it. With size 1 and stepCount 1 nothing happens.
	 */
	public void popHistory(int stepCount, Stack historyStack) {
		if (historyStack.size() > stepCount) {
			if (stepCount == 0) {
				navigate((PageRequest) historyStack.pop(), false);
			} else {
				for (int i = 0; i < stepCount; i++) {
					((PageRequest) historyStack.pop()).detach();
				}
				navigate((PageRequest) historyStack.pop(), true);
			}
		}
	}

	/**
	 * Writes only the main history. Pages of a contact-select screen are skipped; an entry equal
	 * to the current top is not added again. The oldest entries are detached and dropped until
	 * fewer than 40 remain. Once more than one entry exists, the page gets emptyLink so that Back
	 * appears.
	 */
	public static void pushHistory(PageRequest request, Screen page) {
		if (request != null && !(page instanceof ContactSelectScreen)) {
			if (history.size() == 0 || !request.equals(history.lastElement())) {
				while (history.size() >= 40) {
					((PageRequest) history.elementAt(0)).detach();
					history.removeElementAt(0);
				}
				history.push(request);
			}
			if (page != null && history.size() > 1) {
				page.action = emptyLink;
			}
		}
	}

	public static void setDisplay(Displayable screen) {
		display.setCurrent(screen);
	}

	/**
	 * An unknown channel name throws; navigate turns that into a location error.
	 */
	private static void enterPlace(String locationName) throws CodecException {
		if (Channel.hasChannel(locationName)) {
			setPlace(Channel.getChannel(locationName));
		} else {
			throw new CodecException("Failed to enter " + locationName + '.');
		}
	}

	/**
	 * The place is only staged here; showPage or handleSpecialLink commit it. The header image
	 * comes from the server by logo version, and any failure falls back to a label with the
	 * place's title.
	 */
	private static void setPlace(Channel place) throws CodecException {
		pendingLocation = place;
		if (place.name.equals("root")) {
			pendingPage = rootPage;
		} else {
			try {
				Image headerImage = ServerClient.loadLogo(place.name,
						place.logoVersion);
				pendingPage = new ImageItem(headerImage, 1, 4);
			} catch (Exception e) {
				pendingPage = new LabelItem(place.title, true, 1);
			}
		}
	}

	/**
	 * Steps: built-in "^" commands, then the manager channels, then a place change, then the cache
	 * (only when enterPlace is true), then a fetch on the worker or a hand-off to it. Only the
	 * worker fetches and enters places; other threads post the request instead.
	 */
	public void navigate(PageRequest pageInfo, boolean enterPlace) {
		boolean mainThread = isMainThread();
		// Other threads navigate under the lock; the worker thread takes none, so that while it fetches a
		// page the other threads (a command, Exit) are not held up:
		synchronized (mainThread ? new Object() : this) {
		if (pageInfo != null) {
			boolean pageLoaded = false;
			boolean locationError = false;

			// Opening the page a message banner points to also moves the banner on to the next
			// message.
			if ((ChatCanvas.currentMessage != null)
					&& pageInfo.equals(ChatCanvas.currentMessage.source)) {
				canvas.nextMessage();
			}

			// Search for a special-purpose command addressed to
			// the Tortenor client (commands prefixed by '^'):
			String command = pageInfo.path;
			if (!locationError && command.length() > 0 && command.charAt(0) == '^') {
				if (command.equals("^login")) {
					// Off the worker thread "^login" is left unhandled, so it falls through to
					// postRequest and is rewritten when the worker runs navigate.
					if (mainThread) {
						// Five parameters (v, h, d, s, g) when there is no ident, and four (v, h,
						// d, i) when there is one.
						PageItem[] params = new PageItem[(userIdent == null || userIdent.equals(""))?5:4];
						params[0] = new NameValue("v",
								getAppProperty("MIDlet-Version"));
						params[1] = new NameValue("h",
								getAppProperty("RMA-name"));
						params[2] = new NameValue("d",
								getAppProperty("RMA-download"));
						if (userIdent != null && !userIdent.equals("")) {
							params[3] = new NameValue("i", userIdent);
						} else {
							params[3] = new NameValue("s",
								getAppProperty("RMA-source"));
							params[4] = new NameValue("g",
								getAppProperty("RMA-group"));
						}
						
						pageInfo = new PageRequest("root",
								"login", params);
					}
				} else {
					// Some sort of built-in command, handled from the root place:
					if (currentLocation != rootLocation) {
						try {
							enterPlace("root");
						} catch (CodecException e) {
							showError(pageInfo, e);
						}
					}
					handleSpecialLink(pageInfo);
					pageLoaded = true;
				}
			} else if (!locationError && command.length() > 0
					&& pageInfo.channel.equals("chat")) {
				// Chat, text and sportwatch requests go to their managers without changing place
				// or touching the cache or history.
				MessagingManager.getChatPage(pageInfo);
				pageLoaded = true;
			} else if (!locationError && command.length() > 0
					&& pageInfo.channel.equals("text")) {
				MessagingManager.getTextPage(pageInfo);
				pageLoaded = true;
			} else if (!locationError && command.length() > 0
					&& pageInfo.channel.equals("sportwatch")) {
				ScoresManager.getPage(pageInfo);
				pageLoaded = true;
			}
			if (!pageLoaded) {
				// Off the worker, a place change counts as a location error, which skips the cache
				// and leads to postRequest; the worker's run then enters the place.
				boolean enteringNewPlace = !pageInfo.channel.equals(currentLocation.name);
				if (!locationError && enteringNewPlace) {
					if (mainThread) {
						try {
							enterPlace(pageInfo.channel);
						} catch (Exception e) {
							locationError = true;
						}
					} else {
						locationError = true;
					}
				}
				Screen page;
				if (!locationError) {
					if (enterPlace
							&& ((page = findCachedPage(pageInfo)) != null)) {
						pushHistory(pageInfo, page);
						showPage(page);
						pageLoaded = true;
					}
				}
				if (!pageLoaded) {
					if (mainThread) {
						page = null;
						try {
							page = fetchPage(pageInfo);
						} catch (final Exception e) {
							showError(pendingRequest, e);
						}
						if (page != null) {
							// Only pages whose header is not visible are cached; the title is
							// copied onto the request so the history list can show it.
							if (!page.headerVisible) {
								cachePage(pageInfo, page);
							}
							pageInfo.title = page.title;
							pushHistory(pageInfo, page);
							showPage(page);
						}
					} else {
						postRequest(pageInfo);
					}
				}
			}
		}
		}
	}

	/**
	 * Compares with the worker thread that startApp created.
	 */
	public static boolean isMainThread() {
		return Thread.currentThread() == mainThread;
	}

	/**
	 * notifyAll needs this object's monitor, which navigate holds on non-worker threads; the
	 * loading indicator is set before the worker wakes, and any exception here is swallowed.
	 */
	public void postRequest(PageRequest requestInfo) {
		if (requestInfo != null) {
			pendingRequest = requestInfo;
			ChatCanvas.setLoading(true);
			try {
				if (!mainThread.isAlive()) {
					mainThread.start();
				}
				notifyAll();
			} catch (Exception e) {
			}
		}
	}

	/** 
	 * Provides a cached page from the stack of cached pages.
	 * 
	 * @param request a page request.
	 * 
	 * @return A Screen corresponding to the PageRequest, 
	 * or null if it wasn't found.
	 */
	public static Screen findCachedPage(PageRequest request) {
		// request.page, when set, is copied with false; otherwise the cache is searched by equals
		// and the hit is copied with true. The copy is linked both ways with the request and its
		// title refreshed, so later lookups of this request take the first path.
		Screen cachedPage = null;
		if (request.page != null) {
			cachedPage = request.page.copy(false);
		} else {
			int index = cachedRequests.indexOf(request);
			if (index > -1) {
				cachedPage = (Screen) cachedPages.elementAt(index);
			}
			
			if (cachedPage != null) {
				cachedPage = cachedPage.copy(true);
			}
		}
		if (cachedPage != null) {
			request.title = cachedPage.title;
			request.page = cachedPage;
			cachedPage.request = request;
		}
		return cachedPage;
	}

	/** Caches a page for a given request.
	 *  
	 * @param request PageRequest to use.
	 * @param page Screen corresponding to the request.
	 */
	public static void cachePage(PageRequest request, Screen page) {
		// Removes every equal request and its page at the same index so the pairs stay aligned,
		// evicts the oldest pairs until fewer than 40 remain, then links page and request and
		// pushes both.
		int index = cachedRequests.indexOf(request);
		while (index > -1) {
			cachedRequests.removeElementAt(index);
			cachedPages.removeElementAt(index);
			index = cachedRequests.indexOf(request);
		}
		while (cachedRequests.size() >= 40) {
				cachedRequests.removeElementAt(0);
				cachedPages.removeElementAt(0);				
		}
		request.page = page;
		page.request = request;
		cachedRequests.push(request);
		cachedPages.push(page);
	}

	/**
	 * Clears the page cache.
	 */
	public static void clearCache() {
		// Also drops the pages held by history requests, since findCachedPage would otherwise
		// return them through request.page.
		cachedRequests.removeAllElements();
		cachedPages.removeAllElements();
		int size = history.size();
		for (int i = 0; i < size; i++) {
			((PageRequest) history.elementAt(i)).page = null;
		}
	}

	/**
	 * Loads settings data from the specified Record Store
	 */
	private static void loadRecords(String recordStore) {
		// Opens or creates the store and deserialises each record. Type 12 name/value records are
		// applied without saving them again, and type 15 messages go to the mailbox named by their
		// boxType. Only name/value records from "settings" are entered in recordIds, so saveRecord
		// can overwrite a setting by name.
		RecordStore database = null;
		RecordEnumeration recordEnumeration = null;
		try {
			database = RecordStore.openRecordStore(recordStore, true);
			recordEnumeration = database.enumerateRecords(null, null, false);
			boolean identMismatch = false;
			while (!identMismatch && recordEnumeration.hasNextElement()) {
				int recordId = recordEnumeration.nextRecordId();
				byte[] recBuff = database.getRecord(recordId);
				PageItem record = PageItem.deserialize(recBuff);
				if (record != null) {
					record.recordId = recordId;

					if (record.type == 12) {
						NameValue nvp = (NameValue) record;
						if (nvp.name.equals("ident")) {
							// A stored ident is adopted when the app has none; a different
							// non-empty ident stops the loop, closes the store and resets the
							// account, which deletes the stores.
							if (!nvp.value.equals(TortenorMIDlet.userIdent)) {
								if (TortenorMIDlet.userIdent == null || TortenorMIDlet.userIdent.length() == 0) {
									applySetting("ident", nvp.value, false);
								} else {
									identMismatch = true;
									try {
										database.closeRecordStore();
									} catch (Exception e) {
									}
									resetAccount();
									canvas
											.showPopup(
													"Old account found and cleared.",
													null);
								}
							}
						} else {
							applySetting(nvp.name, nvp.value, false);
						}
					}
					if (recordStore.equals("settings")
							&& record.type == 12) {
						NameValue nvp = (NameValue) record;
						recordIds.put(nvp.name, new Integer(recordId));
					} else if (record.type == 15) {
						Message saved = (Message) record;
						Mailbox.findById(saved.boxType).addMessage(saved);
					}
				}
			}
		} catch (Exception e) {
			ErrorLog.logError(e.toString(), "loadDataFromRMS");
		} finally {
			// Runs even after a mismatch; the second close then fails and is ignored.
			if (recordEnumeration != null) {
				recordEnumeration.destroy();
				recordEnumeration = null;
			}
			try {
				if (database != null) {
					database.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Serialises the item, then overwrites its record or adds a new one, returning the record id
	 * or -1. A settings name/value with recordId -1 first takes the id stored for its name, so
	 * each setting keeps one record. If that id no longer exists (for example after resetAccount),
	 * setRecord throws InvalidRecordIDException and a new record is added and mapped instead.
	 */
	public static int saveRecord(PageItem data, String recordStore) {
		int recordId = -1;
		if (data != null) {
			RecordStore database = null;
			byte[] recBuff = null;
			{
				ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(
						byteOutputStream);
				try {
					PageItem.write(dataOutputStream, data);
					recBuff = byteOutputStream.toByteArray();
				} catch (Exception e) {
					ErrorLog.logError(e.toString(),
							"saveDataInRMS");
					e.printStackTrace();
				}
				try {
					dataOutputStream.close();
				} catch (Exception e) {
					ErrorLog.logError(e.toString(),
							"saveDataInRMS");
				}
				try {
					byteOutputStream.close();
				} catch (Exception e) {
					ErrorLog.logError(e.toString(),
							"saveDataInRMS");
				}
			}
			if (recBuff != null) {
				try {
					database = RecordStore.openRecordStore(recordStore, true);
					int numRecords = database.getNumRecords();
					if (recordStore.equals("settings") && data.recordId == -1 && data.type == 12) {
						NameValue nvp = (NameValue) data;
						try {
							Integer id = (Integer) recordIds.get(nvp.name);
							if (id != null) {
								data.recordId = id.intValue();
							}
						} catch (Exception e) {
							ErrorLog.logError(e
									.toString(),
									"saveDataInRMS");
						}
					}
					if (data.recordId != -1) {
						// This is an existing record: try to overwrite it
						// first:
						try {
							database.setRecord(data.recordId, recBuff, 0,
									recBuff.length);
							recordId = data.recordId;
						} catch (InvalidRecordIDException e) {
							data.recordId = -1;
						}
					}
					if (data.recordId == -1) {
						// No valid record to overwrite: add a new record.
						data.recordId = database.addRecord(recBuff, 0,
								recBuff.length);
						recordId = data.recordId;
						if (recordStore.equals("settings")
								&& data.type == 12) {
							recordIds.put(((NameValue) data).name, new Integer(
									data.recordId));
						}
					}
				} catch (RecordStoreException e) {
					ErrorLog.logError(e.getMessage(),
							"saveDataInRMS");
					e.printStackTrace();
				} catch (Exception e) {
					ErrorLog.logError(e.toString(),
							"saveDataInRMS");
					e.printStackTrace();
				} finally {
					try {
						if (database != null) {
							database.closeRecordStore();
						}
					} catch (RecordStoreException e) {
					}
				}
			}
		}
		return recordId;
	}

	/**
	 * Opens without creating, so a missing store only prints the error.
	 */
	public static void deleteRecord(int recordIndex, String recordStore) {
		RecordStore database = null;
		try {
			database = RecordStore.openRecordStore(recordStore, false);
			database.deleteRecord(recordIndex);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (database != null) {
					database.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Deletes the record with the lowest id when the store holds at least dbMsgSize records, or
	 * any records at all when deleteAll is set, and returns that id, or 100000 if none was found.
	 * With dbMsgSize 50 and ids 3 to 52 it deletes 3 and returns 3; with 49 records it deletes
	 * nothing but still returns the lowest id.
	 */
	public static int trimRecords(String recordStore,
			int dbMsgSize, boolean deleteAll) {
		int lowestId = 100000;
		RecordStore database = null;
		int numRecords = 0;
		int minRecords = dbMsgSize;
		try {
			database = RecordStore.openRecordStore(recordStore, false);
			RecordEnumeration re = database.enumerateRecords(null, null,
					false);
			numRecords = re.numRecords();
			int recordId;
			while (re.hasNextElement()) {
				recordId = re.nextRecordId();
				if (recordId < lowestId) {
					lowestId = recordId;
				}
			}
			re.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (deleteAll) {
			minRecords = 0;
		}

		if (numRecords >= minRecords && numRecords > 0) {
			try {
				database.deleteRecord(lowestId);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					database.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (database != null) {
			try {
				database.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lowestId;
	}

	/**
	 * The three stores are deleted one by one, each ignoring a missing store. In-memory records
	 * are cleared, and the current ident is written back through applySetting, which recreates
	 * "settings". Messaging sync is restarted when the service is ready; otherwise a parked time
	 * is dropped.
	 */
	public static void resetAccount() {
		try {
			RecordStore.deleteRecordStore("settings");
		} catch (Exception e) {
		}
		try {
			RecordStore.deleteRecordStore("outgoing_messages");
		} catch (Exception e) {
		}
		try {
			RecordStore.deleteRecordStore("other_messages");
		} catch (Exception e) {
		}

		recordIds.clear();
		Message.clearAll();
		Mailbox.clearAll();
		applySetting("ident", TortenorMIDlet.userIdent, false);
		if (serviceReady) {
			MessagingManager.setSyncFrom(null);
			MessagingManager.updateLogin(false);
		} else {
			pendingTime = null;
		}
	}

	/**
	 * Loads the stores before serving any request, and writes an ident record when the app has an
	 * ident and none is stored.
	 */
	public void run() {

		loadRecords("settings");
		loadRecords("outgoing_messages");
		loadRecords("other_messages");
		if (userIdent != null && userIdent.length() > 0 && !recordIds.containsKey("ident")) {
			NameValue recordData = new NameValue("ident", userIdent, (byte) 12);
			saveRecord(recordData, "settings");
		}

		// The loop also stops if startApp replaces mainThread with another thread.
		while (Thread.currentThread().equals(mainThread) && running) {
			PageRequest handled = null;
			try {
				synchronized (this) {
					while ((pendingRequest == null) && running) {
						wait();
					}
					// The request is only read under the lock and fetched outside it; the image
					// loader's queue is cleared so queued images of the previous page are not
					// loaded.
					handled = pendingRequest;
					// Clear the background worker's queue:
					TortenorMIDlet.backgroundTask.clearQueue();
				}
				// The page is fetched without the lock, so that commands are taken meanwhile:
				if (handled != null) {
					boolean enterPlace = false;
					// Entering a place here, for channels other than the three manager ones, means
					// navigate on this thread finds the place already current.
					if (!handled.channel.equals(currentLocation.name)
							&& !handled.channel.equals("chat")
							&& !handled.channel.equals("text")
							&& !handled.channel.equals("sportwatch")) {
						enterPlace(handled.channel);
						enterPlace = true;
					}
					navigate(handled, enterPlace);
				}
			} catch (Exception e) {
				synchronized (this) {
					showError(handled, e);
				}
			} finally {
				Thread.yield();
				// The slot is cleared only if no newer request replaced it during the fetch, so
				// that newer one is served on the next pass.
				if (pendingRequest == handled) pendingRequest = null;
			}
		}
	}

	public static Screen fetchPage(PageRequest request)
			throws CodecException {
		Screen page = null;
		String command = request.path;
		if (command.length() > 1 && command.charAt(0) == '\u00ac') {
			Image image = ServerClient.loadImage(command.substring(1));
			PageItem[] imagePages = new PageItem[1];
			if (image == null) {
				imagePages[0] = new LabelItem("The image could not be found.");
			} else {
				imagePages[0] = new ImageItem(image, 1, 0);
			}
			page = new Screen(request.channel, command, "Image", true,
					 null, imagePages);
		} else {
			try {
				page = ServerClient.sendRequest(request);
			} catch (IOException e) {
				throw new CodecException("Page loading failed.");
			}
			// A non-null subtitle acts as a redirect: the request's path is replaced and its
			// parameters dropped, so history, cache and Retry all use the new path.
			if (page != null && page.subtitle != null) {
				// Simulates a HTTP redirect:
				request.path = page.subtitle;
				request.params = null;
			}

		}
		return page;
	}

	/** Displays the specified page.
	 * 
	 * @param page Screen to show.
	 */
	public static void showPage(Screen page) {
		// Release the images of the page being left:
		Screen currPage = ChatCanvas.currentScreen;
		// Only named images of pages whose header is not visible are released.
		if (currPage != null && !currPage.headerVisible) {
			int i = currPage.getItemCount() - 1;
			while (i > -1) {
				if (currPage.getItem(i).type == 5) {
					ImageItem iPage = (ImageItem) currPage.getItem(i);
					if (iPage.name != null) {
						iPage.setImage(null);
					}
				}
				i--;
			}
		}
		// Nothing is shown when the server client is cancelled.
		if (!ServerClient.cancelled) {
			// Chat pages push a conversation tab, or the chat stack (-1) if it is missing; text
			// pages use -2, sportwatch pages -3, and all others -4. Each kind is pushed only if it
			// is neither on top nor anywhere in the stack.
			if (page.type.equals("chat")) {
				if (page instanceof ChatConversation) {
					PageStack.push(((ChatConversation) page).tab);
				} else if (page.action != null
						&& page.action.command.startsWith("@con_")) {
					PageStack.push(MessagingManager.currentConversation.tab);
				} else if (PageStack.current().kind != -1
						&& !PageStack.contains(-1)) {
					PageStack.push(new PageStack(-1, page));
				}
			} else if (page.type.equals("text")) {
				if (!(PageStack.current().kind == -2 || PageStack
						.contains(-2))) {
					PageStack.push(new PageStack(-2, page));
				}
			} else if (page.type.equals("sportwatch")) {
				if (!(PageStack.current().kind == -3 || PageStack
						.contains(-3))) {
					PageStack.push(new PageStack(-3, page));
				}
			} else if (!(PageStack.current().kind == -4 || PageStack
					.contains(-4))) {
				PageStack.push(new PageStack(-4, page));
			}
			PageStack.current().page = page;
			
			// The staged place and header are committed only now that a page is actually shown.
			if (pendingLocation != null) {
				currentLocation = pendingLocation;
				pendingLocation = null;
			}
			if (pendingPage != null) {
				currentPage = pendingPage;
				pendingPage = null;
			}
			canvas.showScreen(page);
			if (page.hasAction()) {
				canvas.addCommand(backCommand);
			}
			// Sticky pages get no navigation commands; conversation tabs (any kind outside -1 to
			// -4) get Leave.
			if (!page.sticky) {
				if (loggedIn) {
					canvas.addCommand(homeCommand);
				}
				switch (PageStack.current().kind) {
				case -4:
					if (loggedIn) {
						canvas.addCommand(optionsCommand);
					}
					if (history.size() > 2) {
						canvas.addCommand(historyCommand);
					}
					break;
				case -3:
					canvas.addCommand(closeScoreCommand);
					break;
				case -2:
					canvas.addCommand(closeMessagingCommand);
					break;
				case -1:
					canvas.addCommand(closeChatCommand);
					break;
				default:
					canvas.addCommand(leaveCommand);
				}
			}
			canvas.addCommand(lockKeysCommand);
			canvas.addCommand(exitConfirmCommand);
			canvas.setLoading(false);
			setDisplay(canvas);
		}
	}

	/**
	 * Attempts to handle the specified PageRequest locally.
	 * 
	 * @param request
	 *            PageRequest to handle.
	 * 
	 * @return true if the request was handled successfully, false otherwise.
	 */
	private boolean handleSpecialLink(PageRequest request) {
		// The location is committed at once because these pages are built locally rather than
		// fetched.
		String command = request.path;
		Screen page = null;
		if (command == null) {
			return false;
		}
		if (pendingLocation != null) {
			currentLocation = pendingLocation;
			pendingLocation = null;
		}
		if (command.equals("^history")) {
			int historyItems = history.size();
			// Shows at most the 10 newest entries, newest first. Item i links to "`i": the history
			// request itself is pushed after the list is built, so going back i steps pops it and
			// i-1 newer entries, then opens the entry shown as item i.
			if (historyItems > 10) {
				historyItems = 10;
			}
			PageItem[] pageContents = new PageItem[historyItems + 1];
			pageContents[0] = new LabelItem("History", true, 1);

			int index = history.size() - 1;

			try {

				for (int i = 1; i <= historyItems; i++) {
					PageRequest pastRequest = (PageRequest) history
							.elementAt(index--);
					pageContents[i] = new ActionItem(pastRequest.title, "`" + i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			page = new Screen("root", "^history",
					"History", true,  null, pageContents, true);

		} else if (command.equals("^exit")) {
			exitApp();
		} else if (command.equals("^about")) {
			String version = getAppProperty("MIDlet-Version");
			// The jar size is shown in whole kilobytes, so 204800 bytes gives "200".
			String size = Integer
					.toString(Integer.parseInt(getAppProperty("MIDlet-Jar-Size")) / 1024);
			String screenSize = new StringBuffer().append(Integer.toString(ChatCanvas.screenWidth))
					.append('x').append(Integer.toString(ChatCanvas.screenHeight)).toString();
			StringBuffer detailText = new StringBuffer(120);
			detailText.append("© 2006 Sample Mobile\n");
			detailText.append(new StringBuffer().append("Version: ").append(version).append("").toString());
			detailText.append(' ');
			detailText.append('(');
			detailText.append(getAppProperty("RMA-name"));
			detailText.append(')');
			detailText.append('\n');
			detailText.append(new StringBuffer().append("Size: ").append(size).append(" KB").toString());
			detailText.append('\n');
			detailText.append(new StringBuffer().append("Screen: ").append(screenSize).append("").toString());
			// Add the development/demo versions on their own lines:
			if (getAppProperty("RMA-dev") != null) {
				detailText.append('\n');
				detailText.append("Dev Version: ");
				detailText.append(getAppProperty("RMA-dev"));
			}
			if (getAppProperty("RMA-demo") != null) {
				detailText.append('\n');
				detailText.append("Demo Version: ");
				detailText.append(getAppProperty("RMA-demo"));
				detailText.append('\n');
				detailText.append("User Ident: ");
				detailText.append(TortenorMIDlet.userIdent);
			}

			PageItem[] pageContent = new PageItem[1];

			pageContent[0] = new LabelItem(detailText.toString());

			page = new Screen("root", "ABOUT",
					"About MyMobileLife", true,  null, pageContent);

		} else if (command.equals("^showdebug")) {
			PageItem[] pageContent = new PageItem[1];

			pageContent[0] = new LabelItem(ErrorLog.getLog());

			page = new Screen(currentLocation.name, null,
					"Debug Log", true,  null, pageContent);
		}
		// Only built pages are recorded and shown; "^exit" and unknown commands return false.
		if (page != null) {
			request.title = page.title;
			pushHistory(request, page);
			showPage(page);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A CodecException's message is shown as is; other errors get a generic text. The help link
	 * and contact button appear when not logged in or when auto retry is off. Retry and Back both
	 * run "`0": the failed request is pushed with the error page, so goBack(0) re-requests it.
	 */
	public static void showError(PageRequest page, Exception e) {
		Vector pageContent = new Vector();
		pageContent.addElement(new LabelItem("Connection Problem", true, 1));
		String errorMessage = (e instanceof CodecException) ? e.getMessage()
				: "The requested page could not be loaded.";
		pageContent.addElement(new LabelItem(errorMessage));

		if (!loggedIn || !MessagingManager.autoRetry) {
			ActionItem helpLink = new ActionItem("Click here for help connecting",
					4, null, new StringBuffer().append(
							"http://www.help-site.example/wap/help.jsp?ident=").append(
									TortenorMIDlet.userIdent).toString(), 3, true);
			pageContent.addElement(helpLink);
			pageContent.addElement(new ContactButton(false));
		}

		pageContent.addElement(new ActionItem(page != null ? "Retry" : "Back",
				4, null,
				"`0", 1, true));
		// The text section link is added only when mailbox 1 exists.
		if (Mailbox.findById(1) != null) {
			pageContent.addElement(MessagingManager.textPlace);
		}
		PageItem[] pageArray = new PageItem[pageContent.size()];
		pageContent.copyInto(pageArray);

		Screen errorPage = new Screen(currentLocation.name, "ERROR", "Error", true,
				 null, pageArray);
		if (page != null) {
			pushHistory(page, errorPage);
		}
		showPage(errorPage);
	}

	public static void alertUser() {
		// Flashes the backlight and vibrates, each for 500 ms.
		display.flashBacklight(500);
		display.vibrate(500);
	}

	public static void applySetting(String nvpName, String nvpValue,
			boolean savePair) {
		// Pairs with a null name or value, and unknown names, are ignored. "ident" is always
		// saved; "time" and "pingSpeed" are saved only when savePair is set.
		if (nvpName != null && nvpValue != null) {
			if (nvpName.equals("sid")) {
				// The value becomes the session cookie "JSESSIONID=<value>;".
				ServerClient.sessionCookie = new StringBuffer().append(
						"JSESSIONID=").append(nvpValue).append(';').toString();
			} else if (nvpName.equals("l")) {
				loggedIn = !nvpValue.equals("0");
			} else if (nvpName.equals("ident")) {
				TortenorMIDlet.userIdent = nvpValue;
				saveRecord(new NameValue(nvpName, nvpValue,
						(byte) 12), "settings");
			} else if (nvpName.equals("i")) {
				// A non-numeric value keeps the old mode; any actual change clears the page cache
				// so pages are rebuilt with the new image mode.
				int prevImageLoading = TortenorMIDlet.imageLoading;
				try {
					TortenorMIDlet.imageLoading = Integer.parseInt(nvpValue);
					if (TortenorMIDlet.imageLoading < 0) {
						ImageLoader.clearCache();
					}
				} catch (NumberFormatException e) {
				} // Ignore.
				if (TortenorMIDlet.imageLoading != prevImageLoading) {
					clearCache();
				}
			} else if (nvpName.equals("time")) {
				try {
					if (serviceReady) {
						MessagingManager.setSyncFrom(nvpValue);
					} else {
						pendingTime = nvpValue;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (savePair) {
					saveRecord(new NameValue(nvpName, nvpValue,
							(byte) 12), "settings");
				}
			} else if (nvpName.equals("chatport")) {
				int port = 0;
				try {
					port = Integer.parseInt(nvpValue);
				} catch (NumberFormatException e) {
				}
				// A port that is zero, negative or not a number shows an "unavailable" popup
				// instead.
				if (port > 0) {
					MessagingManager.setServerPort(nvpValue);
				} else {
					TortenorMIDlet.canvas.showPopup(
							"Messaging services are currently unavailable. Please try again later.",
							null);
				}
			} else if (nvpName.equals("opensocket")) {
				MessagingManager.loginRequested = true;
				MessagingManager.startAction("login");
			} else if (nvpName.equals("pingSpeed")) {
				// Apply new ping speed
				try {
					pingSpeed = Integer.parseInt(nvpValue);
					if (savePair)
						saveRecord(new NameValue(nvpName, nvpValue,
								(byte) 12), "settings");
				} catch (Exception e) {
				}
			} else if (nvpName.equals("synctext")) {
				MessagingManager.updateLogin(true);
			} else if (nvpName.equals("resettext")) {
				resetAccount();
			} else if (nvpName.equals("send_as_sms")) {
				MessagingManager.prioritySupported = !nvpValue.equals("0");
			} else if (nvpName.equals("mod")) {
				Preferences.modValue = nvpValue;
			} else if (nvpName.equals("exp")) {
				Preferences.expiry = nvpValue;
			} else if (nvpName.equals("sendkey")) {
				ServerClient.keyed = (!nvpValue.equals("0"));
			}
		}
	}

	/**
	 * Loads a bundled resource by path, returning null and printing a note when it fails.
	 */
	public static Image loadImage(String name) {
		Image result = null;
		try {
			result = Image.createImage(name);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("could not create image: ").append(name).toString());
		}
		return result;
	}

	public static TortenorMIDlet getInstance() {
		return instance;
	}
}
