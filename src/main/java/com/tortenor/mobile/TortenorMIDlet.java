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
import unnamed.Page;
import unnamed.SportWatchService;
import unnamed.LinkCommand;
import unnamed.DateField;
import unnamed.LoadException;
import unnamed.ConversationPage;
import unnamed.Item;
import unnamed.ContentPage;
import unnamed.ContactPicker;
import unnamed.Preferences;
import unnamed.TextPage;
import unnamed.CheckboxPage;
import unnamed.PageStack;
import unnamed.InputField;
import unnamed.PageRequest;
import unnamed.ChatMessage;
import unnamed.Logger;
import unnamed.SavedRecord;
import unnamed.RecordCache;
import unnamed.Place;
import unnamed.NameValue;
import unnamed.BackgroundWorker;
import unnamed.ChoicePage;
import unnamed.ImagePage;
import unnamed.ImageFetcher;
import unnamed.Constants;
import unnamed.ScrollCommand;
import unnamed.Separator;
import unnamed.ContactPage;
import unnamed.ConnectionManager;

public final class TortenorMIDlet extends MIDlet implements CommandListener,
		Runnable {

	public static final Item emptyLink = new Item("", "`1");

	/****************************************************************************
	 * Commands
	 ****************************************************************************/

	public static final Command selectCommand = new Command("Select", Command.ITEM, 1),
			backCommand = new Command("Back", Command.BACK, 2);
	private static final Command historyCommand = new Command("History", Command.SCREEN, 20);
	public static final Command homeCommand = new Command("MyMobileLife Home", Command.SCREEN, 21);
	private static final Command optionsCommand = new Command("MyMobileLife Options", Command.SCREEN, 22);
	public static final Command lockKeysCommand = new Command("Lock Keys", Command.SCREEN, 28);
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
	private static final Command textOkCommand = new Command("OK", Command.OK, 1);
	public static final Command closeChatCommand = new Command("Close Chat", Command.SCREEN, 3),
			leaveCommand = new Command("Leave Conversation", Command.SCREEN, 3),
			closeMessagingCommand = new Command("Close Messaging", Command.SCREEN, 3),
			closeScoreCommand = new Command("Close Score Service", Command.SCREEN, 3),
			showDebugCommand = new Command("Show Debug", Command.SCREEN, 3);

	public static TortenorMIDlet instance;
	public static String serverUrl, imageServerUrl;

	public static int interval = 0;
	public static String userIdent;
	public static boolean loggedIn;
	public static ImagePage rootPage;
	public static Page currentPage, pendingPage;
	public static Image logoImage;
	public static Place currentLocation;
	private static Place pendingLocation;
	private static PageRequest pendingRequest;
	private static Stack history = new Stack();
	private static Stack cachedRequests = new Stack();
	private static Stack cachedPages = new Stack();
	// Maps setting names to their record ids in the settings store:
	private static Hashtable recordIds = new Hashtable();
	private static TextBox textBox;
	public static int pingSpeed = 15000;
	public static boolean serviceReady = false;
	public static String pendingTime;

	public static Place rootLocation = new Place("root", "MyMobileLife",
			null, 18055L, 1, false, null, null);

	public static boolean running = true;

	private static Display display;
	public static Constants canvas;
	private static Thread mainThread;

	private static BackgroundWorker backgroundTask;
	private static Thread backgroundThread;
	public static int unusedCounterA = 0, unusedCounterB = 0;

	public TortenorMIDlet() {
		TortenorMIDlet.instance = this;
		display = Display.getDisplay(this);
		userIdent = getAppProperty("RMA-ident");
		serverUrl = getAppProperty("RMA-server");
		imageServerUrl = getAppProperty("RMA-image-server");

		rootPage = new ImagePage(loadImage("/tortenor.png"), 1, 4);
		currentPage = rootPage;
		logoImage = rootPage.getImage();

		currentLocation = rootLocation;
		canvas = new Constants();
	}

	public void startApp() {
		if (mainThread == null || !mainThread.isAlive()) {
			mainThread = new Thread(this);
			mainThread.start();

			TortenorMIDlet.backgroundTask = new BackgroundWorker();
			backgroundThread = new Thread(TortenorMIDlet.backgroundTask);
			BackgroundWorker.setThread(backgroundThread);
			backgroundThread.start();

			Image logoImage = TortenorMIDlet.loadImage("/powered_by.png");
			Page[] linkPages;
			if (logoImage != null) {
				linkPages = new Page[] { new Separator(false),
						new ImagePage(logoImage, 1, 2) };
			} else {
				linkPages = new Page[0];
			}
			showPage(new ContentPage("root", "1", "Logging into "
					+ getAppProperty("MIDlet-Name"), true, null, linkPages));
			navigate(new PageRequest("root", "^login", null), true);
		}
	}

	public void pauseApp() {
	}

	public synchronized void destroyApp(boolean unconditional) {
		running = false;
		try {
			MessagingManager.shutdown();
			notifyAll();
			ConnectionManager.pruneThreads();
		} catch (Exception e) {
		}
	}

	public void commandAction(Command cmd, Displayable screen) {
		try {
			if (canvas.isKeysLocked())
				// Ignore commands while the keys are locked.
				return;
			if (screen == canvas) {
				if (cmd == selectCommand) {
					if (Constants.currentScreen == null)
						return;
					ContentPage current = Constants.currentScreen;
					Page selected = current.getSelectedItem();
					if (selected == null)
						return;
					if (!canvas.isSelectMode()) {
						canvas.scrollToSelected();
					} else {
						if (selected.type == 5) {
							selected = ((ImagePage) selected).child;
						}
						switch (selected.type) {
						case 8:
							CheckboxPage checkboxPage = (CheckboxPage) selected;
							checkboxPage.checked = !checkboxPage.checked;
							canvas.repaint();
							break;
						case 2:
							Item item = (Item) selected;
							if (item.tag != null) {
								canvas.showPopup(item.tag, item);
							} else {
								handleLink(current, item);
							}
							break;
						case 7:
							InputField inputField = (InputField) selected;
							if (!inputField.editable) {
								canvas.setEditing(!canvas.isEditing());
								canvas.repaint();
							} else {
								int constraints = 0;
								if (inputField.numeric && !inputField.decimal) {
									constraints |= TextField.NUMERIC;
								}
								if (inputField.password) {
									constraints |= TextField.PASSWORD;
								}
								int size = inputField.maxLength;
								if (size <= 0)
									size = 200;
								String value = "";
								if (!inputField.startEmpty) {
									value = inputField.currentValue();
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
							((ChoicePage) selected).selectedIndex = ((ChoicePage) selected).pendingIndex;
							canvas.repaint();
							break;
						case 11:
							Place place = (Place) selected;
							PageRequest request = new PageRequest(place.name, place.description, null);
							navigate(request, true);
							break;
						case 13:
							MessagingManager.selectMessage((ChatMessage) selected);
							break;
						case 18:
							ImagePage imageLink = (ImagePage) selected;
							if (imageLink.child != null) {
								if (imageLink.child.type == 2) {
									Item linkItem = (Item) imageLink.child;
									if (linkItem.tag != null) {
										canvas.showPopup(linkItem.tag, linkItem);
									} else {
										handleLink(current, linkItem);
									}
								} else if (imageLink.child.type == 11) {
									Place linkPlace = (Place) imageLink.child;
									navigate(new PageRequest(linkPlace.name, linkPlace.description, null), true);
								}
							}
							break;
						case 19:
							ContactPage contactPage = new ContactPage(current.type, (ContactPicker) selected, current);
							contactPage.handleCommand(new PageRequest(current.type, "contacts"));
							showPage(contactPage);
							break;
						case 20:
							ScrollCommand scroll = (ScrollCommand) selected;
									int currOffset = scroll.offset;
									int oldOffset = scroll.offset;
									scroll.nextPeriod();

									currOffset = scroll.offset;
									if (currOffset < oldOffset) {
										if (canvas.currentScreen.contentHeight <= canvas.scrollAreaHeight) {
											canvas.currentScreen.scrollY = 0;
										} else if (canvas.currentScreen.scrollY < (canvas.scrollAreaHeight - canvas.currentScreen.contentHeight)) {
											// Move up so that content area won't chop the bottom
											canvas.currentScreen.scrollY = canvas.scrollAreaHeight - canvas.currentScreen.contentHeight;
										}
									} else if (currOffset > oldOffset) {
										if ((currOffset + scroll.step + canvas.currentScreen.scrollY) > canvas.scrollAreaHeight) {
											// Move down, but don't do an overly large jump down:
											if (currOffset > canvas.scrollAreaHeight) {
												// Move down one step:
												canvas.currentScreen.scrollY = -scroll.step;
											} else {
												//Move to reveal only the next step (which would have been cut off):
												canvas.currentScreen.scrollY =  canvas.scrollAreaHeight - (currOffset + scroll.step);
											}
										}
									}
									canvas.repaint();
							break;
						default:
							System.out.println("Unknown type pressed");
						}
					}
				} else if (cmd instanceof LinkCommand) {
					LinkCommand linkCmd = (LinkCommand) cmd;
					if (linkCmd.item.tag != null) {
						canvas.showPopup(linkCmd.item.tag, linkCmd.item);
					} else {
						handleLink(Constants.currentScreen, linkCmd.item);
					}
				} else if (cmd == backCommand) {
					if (Constants.currentScreen.action != ContentPage.placeholderAction) {

						if (Constants.currentScreen != null
								&& Constants.currentScreen.action != null) {
							handleLink(Constants.currentScreen,
									Constants.currentScreen.action);
						} else {
							goBack(1);
						}
					}
				} else if (cmd == historyCommand) {
					navigate(new PageRequest("root", "^history"), true);
				} else if (cmd == homeCommand) {
					navigate(new PageRequest("root", "1"), true);
				} else if (cmd == previousSessionCommand) {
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
					if (canvas.currentMessage != null && canvas.currentMessage.next != null) {
						navigate(canvas.currentMessage.next, false);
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
					boolean dynamicConversation = MessagingManager.currentConversation.conversationType == 200;
					MessagingManager.removeConversation(MessagingManager.currentConversation);
					navigate(dynamicConversation ? new PageRequest("chat",
							"@chatrooms") : MessagingManager.contactsLink,
							false);
				} else if (cmd == closeChatCommand) {
					PageStack stack = PageStack.current();
					if (stack != null && stack.kind == -1) {
						MessagingManager.endChat();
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
					Page[] params = new Page[] { new NameValue("images", "1") };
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
					canvas.showPopup("Are you sure you want to exit MyMobileLife?", new Item("Exit", "^exit"));
				} else if (cmd == exitCommand) {
					exitApp();
				} else if (cmd == okCommand || cmd == noCommand) {
					canvas.showPopup(null, null);
				} else if (cmd == yesCommand) {
					handleLink(Constants.currentScreen, canvas.popupAction);
					canvas.showPopup(null, null);
				} else if (cmd == showDebugCommand) {
					navigate(new PageRequest("root", "^showdebug"), false);
				}
			} else if (screen == textBox) {
				if (cmd == textOkCommand) {
					ContentPage current = Constants.currentScreen;
					Page item = current.getSelectedItem();
					if (item.type == 7) {
						InputField inputField = (InputField) item;
						int errorCode = inputField.validate(textBox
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
			Logger.logError(e.toString(), "commandAction");
		}
	}

	public void handleLink(ContentPage page, Item link) {
		try {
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
						platformRequest(command);
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					break;
				default:
					if (link.command.length() > 0
							&& link.command.charAt(0) == '`') {
						int stepCount = Integer.parseInt(link.command
								.substring(1));
						goBack(stepCount);
						break;
					}
					Page[] params = null;
					boolean confirmed = true;
					if (link.order == 4
							|| link.order == 5) {
						int focusableCount = 0;
						String invalidDataMessage = null;
						for (int i = 0; confirmed && i < page.getItemCount(); i++) {
							Page item = page.getItem(i);
							if (item.focusable) {
								focusableCount++;
								switch (item.type) {
								case 7:
									InputField inputField = (InputField) item;
									int dataLength = inputField.currentValue()
											.length();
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
									if (dateField.enabled2) {
										if (dateField.minDate != null
												|| dateField.maxDate != null) {
											long date = dateField.date
													.getTime().getTime();
											if (dateField.minDate != null
													&& date < dateField.minDate
															.getTime().getTime()) {
												confirmed = false;
												invalidDataMessage = dateField.pattern
														+ " must be no earlier than "
														+ DateField.formatDate(dateField.minDate);
											}
											if (confirmed
													&& dateField.maxDate != null
													&& date > dateField.maxDate
															.getTime()
															.getTime()) {
												confirmed = false;
												invalidDataMessage = dateField.pattern
														+ " must be no later than "
														+ DateField.formatDate(dateField.maxDate);
											}
										}
									}
									break;
								case 10:
									ChoicePage choicePage = (ChoicePage) item;
									if (choicePage.multiSelect
											&& choicePage.selectedIndex == -1) {
										confirmed = false;
										invalidDataMessage = "Please select a "
												+ choicePage.header + '.';
									}
									break;
								case 19:
									ContactPicker picker = (ContactPicker) item;
									if (picker.selectedCount() < 1) {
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
							params = new Page[focusableCount];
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
						if (page instanceof ContactPage) {
							((ContactPage) page)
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
			Logger.logError(e.toString(), "pageLinkSelected");
		}
	}

	private void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	public void goBack(int stepCount) {
		if (Constants.currentScreen instanceof ContactPage) {
			showPage(((ContactPage) Constants.currentScreen).parentScreen);
		} else if ("chat".equals(Constants.currentScreen.type)) {
			popHistory(stepCount, MessagingManager.chatHistory);
		} else if ("text".equals(Constants.currentScreen.type)) {
			popHistory(stepCount, MessagingManager.textHistory);
		} else if ("sportwatch".equals(Constants.currentScreen.type)) {
			popHistory(stepCount, SportWatchService.history);
		} else {
			popHistory(stepCount, TortenorMIDlet.history);
		}
	}

	public void popHistory(int stepCount, Stack historyStack) {
		if (historyStack.size() > stepCount) {
			if (stepCount == 0) {
				navigate((PageRequest) historyStack.pop(), false);
			} else {
				for (int i = 0; i < stepCount; i++) {
					((PageRequest) historyStack.pop()).clearPage();
				}
				navigate((PageRequest) historyStack.pop(), true);
			}
		}
	}

	public static void pushHistory(PageRequest request, ContentPage page) {
		if (request != null && !(page instanceof ContactPage)) {
			if (history.size() == 0 || !request.equals(history.lastElement())) {
				while (history.size() >= 40) {
					((PageRequest) history.elementAt(0)).clearPage();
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

	private static void enterPlace(String locationName) throws LoadException {
		if (Place.hasChannel(locationName)) {
			setPlace(Place.getChannel(locationName));
		} else {
			throw new LoadException("Failed to enter " + locationName + '.');
		}
	}

	private static void setPlace(Place place) throws LoadException {
		pendingLocation = place;
		if (place.name.equals("root")) {
			pendingPage = rootPage;
		} else {
			try {
				Image headerImage = ImageFetcher.loadLogo(place.name,
						place.priority);
				pendingPage = new ImagePage(headerImage, 1, 4);
			} catch (Exception e) {
				pendingPage = new TextPage(place.title, true, 1);
			}
		}
	}

	public synchronized void navigate(PageRequest pageInfo, boolean enterPlace) {
		boolean mainThread = isMainThread();
		if (pageInfo != null) {
			boolean pageLoaded = false;
			boolean locationError = false;

			if ((Constants.currentMessage != null)
					&& pageInfo.equals(Constants.currentMessage.next)) {
				canvas.nextMessage();
			}

			// Search for a special-purpose command addressed to
			// the Tortenor client (commands prefixed by '^'):
			String command = pageInfo.path;
			if (!locationError && command.length() > 0 && command.charAt(0) == '^') {
				if (command.equals("^login")) {
					if (mainThread) {
						Page[] params = new Page[(userIdent == null || userIdent.equals(""))?5:4];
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
						} catch (LoadException e) {
							showError(pageInfo, e);
						}
					}
					handleSpecialLink(pageInfo);
					pageLoaded = true;
				}
			} else if (!locationError && command.length() > 0
					&& pageInfo.type.equals("chat")) {
				MessagingManager.openChat(pageInfo);
				pageLoaded = true;
			} else if (!locationError && command.length() > 0
					&& pageInfo.type.equals("text")) {
				MessagingManager.openText(pageInfo);
				pageLoaded = true;
			} else if (!locationError && command.length() > 0
					&& pageInfo.type.equals("sportwatch")) {
				SportWatchService.getPage(pageInfo);
				pageLoaded = true;
			}
			if (!pageLoaded) {
				boolean enteringNewPlace = !pageInfo.type.equals(currentLocation.name);
				if (!locationError && enteringNewPlace) {
					if (mainThread) {
						try {
							enterPlace(pageInfo.type);
						} catch (Exception e) {
							locationError = true;
						}
					} else {
						locationError = true;
					}
				}
				ContentPage page;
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

	public static boolean isMainThread() {
		return Thread.currentThread() == mainThread;
	}

	public void postRequest(PageRequest requestInfo) {
		if (requestInfo != null) {
			pendingRequest = requestInfo;
			Constants.setLoading(true);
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
	 * @return A ContentPage corresponding to the PageRequest, 
	 * or null if it wasn't found.
	 */
	public static ContentPage findCachedPage(PageRequest request) {
		ContentPage cachedPage = null;
		if (request.page != null) {
			cachedPage = request.page.copy(false);
		} else {
			int index = cachedRequests.indexOf(request);
			if (index > -1) {
				cachedPage = (ContentPage) cachedPages.elementAt(index);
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
	 * @param page ContentPage corresponding to the request.
	 */
	public static void cachePage(PageRequest request, ContentPage page) {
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
		RecordStore database = null;
		RecordEnumeration recordEnumeration = null;
		try {
			database = RecordStore.openRecordStore(recordStore, true);
			recordEnumeration = database.enumerateRecords(null, null, false);
			boolean identMismatch = false;
			while (!identMismatch && recordEnumeration.hasNextElement()) {
				int recordId = recordEnumeration.nextRecordId();
				byte[] recBuff = database.getRecord(recordId);
				Page record = Page.deserialize(recBuff);
				if (record != null) {
					record.focusIndex = recordId;

					if (record.type == 12) {
						NameValue nvp = (NameValue) record;
						if (nvp.name.equals("ident")) {
							if (!nvp.argument.equals(TortenorMIDlet.userIdent)) {
								if (TortenorMIDlet.userIdent == null || TortenorMIDlet.userIdent.length() == 0) {
									applySetting("ident", nvp.argument, false);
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
							applySetting(nvp.name, nvp.argument, false);
						}
					}
					if (recordStore.equals("settings")
							&& record.type == 12) {
						NameValue nvp = (NameValue) record;
						recordIds.put(nvp.name, new Integer(recordId));
					} else if (record.type == 15) {
						SavedRecord saved = (SavedRecord) record;
						RecordCache.findById(saved.boxType).addMessage(saved);
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(e.toString(), "loadDataFromRMS");
		} finally {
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

	public static int saveRecord(Page data, String recordStore) {
		int recordId = -1;
		if (data != null) {
			RecordStore database = null;
			byte[] recBuff = null;
			{
				ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(
						byteOutputStream);
				try {
					Page.write(dataOutputStream, data);
					recBuff = byteOutputStream.toByteArray();
				} catch (Exception e) {
					Logger.logError(e.toString(),
							"saveDataInRMS");
					e.printStackTrace();
				}
				try {
					dataOutputStream.close();
				} catch (Exception e) {
					Logger.logError(e.toString(),
							"saveDataInRMS");
				}
				try {
					byteOutputStream.close();
				} catch (Exception e) {
					Logger.logError(e.toString(),
							"saveDataInRMS");
				}
			}
			if (recBuff != null) {
				try {
					database = RecordStore.openRecordStore(recordStore, true);
					int numRecords = database.getNumRecords();
					if (recordStore.equals("settings") && data.focusIndex == -1 && data.type == 12) {
						NameValue nvp = (NameValue) data;
						try {
							Integer id = (Integer) recordIds.get(nvp.name);
							if (id != null) {
								data.focusIndex = id.intValue();
							}
						} catch (Exception e) {
							Logger.logError(e
									.toString(),
									"saveDataInRMS");
						}
					}
					if (data.focusIndex != -1) {
						// This is an existing record: try to overwrite it
						// first:
						try {
							database.setRecord(data.focusIndex, recBuff, 0,
									recBuff.length);
							recordId = data.focusIndex;
						} catch (InvalidRecordIDException e) {
							data.focusIndex = -1;
						}
					}
					if (data.focusIndex == -1) {
						// No valid record to overwrite: add a new record.
						data.focusIndex = database.addRecord(recBuff, 0,
								recBuff.length);
						recordId = data.focusIndex;
						if (recordStore.equals("settings")
								&& data.type == 12) {
							recordIds.put(((NameValue) data).name, new Integer(
									data.focusIndex));
						}
					}
				} catch (RecordStoreException e) {
					Logger.logError(e.getMessage(),
							"saveDataInRMS");
					e.printStackTrace();
				} catch (Exception e) {
					Logger.logError(e.toString(),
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
		}
		return lowestId;
	}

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
		SavedRecord.clearAll();
		RecordCache.clearAll();
		applySetting("ident", TortenorMIDlet.userIdent, false);
		if (serviceReady) {
			MessagingManager.setTime(null);
			MessagingManager.setTextSync(false);
		} else {
			pendingTime = null;
		}
	}

	public void run() {

		loadRecords("settings");
		loadRecords("outgoing_messages");
		loadRecords("other_messages");
		if (userIdent != null && userIdent.length() > 0 && !recordIds.containsKey("ident")) {
			NameValue recordData = new NameValue("ident", userIdent, (byte) 12);
			saveRecord(recordData, "settings");
		}

		while (Thread.currentThread().equals(mainThread) && running) {
			try {
				synchronized (this) {
					while ((pendingRequest == null) && running) {
						wait();
					}
					// Clear the background worker's queue:
					TortenorMIDlet.backgroundTask.clearQueue();

					if (pendingRequest != null) {
						boolean enterPlace = false;
						if (!pendingRequest.type.equals(currentLocation.name)
								&& !pendingRequest.type.equals("chat")
								&& !pendingRequest.type.equals("text")
								&& !pendingRequest.type.equals("sportwatch")) {
							enterPlace(pendingRequest.type);
							enterPlace = true;
						}
						navigate(pendingRequest, enterPlace);
					}
				}
			} catch (Exception e) {
			} finally {
				Thread.yield();
				pendingRequest = null;
			}
		}
	}

	public static ContentPage fetchPage(PageRequest request)
			throws LoadException {
		ContentPage page = null;
		String command = request.path;
		if (command.length() > 1 && command.charAt(0) == '\u00ac') {
			Image image = ImageFetcher.loadImage(command.substring(1));
			Page[] imagePages = new Page[1];
			if (image == null) {
				imagePages[0] = new TextPage("The image could not be found.");
			} else {
				imagePages[0] = new ImagePage(image, 1, 0);
			}
			page = new ContentPage(request.type, command, "Image", true,
					 null, imagePages);
		} else {
			try {
				page = ImageFetcher.sendRequest(request);
			} catch (IOException e) {
				throw new LoadException("Page loading failed.");
			}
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
	 * @param page ContentPage to show.
	 */
	public static void showPage(ContentPage page) {
		// Release the images of the page being left:
		ContentPage currPage = Constants.currentScreen;
		if (currPage != null && !currPage.headerVisible) {
			int i = currPage.getItemCount() - 1;
			while (i > -1) {
				if (currPage.getItem(i).type == 5) {
					ImagePage iPage = (ImagePage) currPage.getItem(i);
					if (iPage.name != null) {
						iPage.setImage((Image) null);
					}
				}
				i--;
			}
		}
		if (!ImageFetcher.cancelled) {
			if (page.type.equals("chat")) {
				if (page instanceof ConversationPage) {
					PageStack.push(((ConversationPage) page).painter);
				} else if (page.action != null
						&& page.action.command.startsWith("@con_")) {
					PageStack.push(MessagingManager.currentConversation.painter);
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
		String command = request.path;
		ContentPage page = null;
		if (command == null) {
			return false;
		}
		if (pendingLocation != null) {
			currentLocation = pendingLocation;
			pendingLocation = null;
		}
		if (command.equals("^history")) {
			int historyItems = history.size();
			if (historyItems > 10) {
				historyItems = 10;
			}
			Page[] pageContents = new Page[historyItems + 1];
			pageContents[0] = new TextPage("History", true, 1);

			int index = history.size() - 1;

			try {

				for (int i = 1; i <= historyItems; i++) {
					PageRequest pastRequest = (PageRequest) history
							.elementAt(index--);
					pageContents[i] = new Item(pastRequest.title, "`" + i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			page = new ContentPage("root", "^history",
					"History", true,  null, pageContents, true);

		} else if (command.equals("^exit")) {
			exitApp();
		} else if (command.equals("^about")) {
			String version = getAppProperty("MIDlet-Version");
			String size = Integer
					.toString(Integer.parseInt(getAppProperty("MIDlet-Jar-Size")) / 1024);
			String screenSize = new StringBuffer().append(Integer.toString(Constants.screenWidth))
					.append('x').append(Integer.toString(Constants.screenHeight)).toString();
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

			Page[] pageContent = new Page[1];

			pageContent[0] = new TextPage(detailText.toString());

			page = new ContentPage("root", "ABOUT",
					"About MyMobileLife", true,  null, pageContent);

		} else if (command.equals("^showdebug")) {
			Page[] pageContent = new Page[1];

			pageContent[0] = new TextPage(Logger.getLog());

			page = new ContentPage(currentLocation.name, null,
					"Debug Log", true,  null, pageContent);
		}
		if (page != null) {
			request.title = page.title;
			pushHistory(request, page);
			showPage(page);
			return true;
		} else {
			return false;
		}
	}

	public static void showError(PageRequest page, Exception e) {
		Vector pageContent = new Vector();
		pageContent.addElement(new TextPage("Connection Problem", true, 1));
		String errorMessage = (e instanceof LoadException) ? e.getMessage()
				: "The requested page could not be loaded.";
		pageContent.addElement(new TextPage(errorMessage));

		if (!loggedIn || !MessagingManager.autoRetry) {
			Item helpLink = new Item("Click here for help connecting",
					4, null, new StringBuffer().append(
							"http://www.help-site.example/wap/help.jsp?ident=").append(
									TortenorMIDlet.userIdent).toString(), 3, true);
			pageContent.addElement(helpLink);
			pageContent.addElement(new Separator(false));
		}

		pageContent.addElement(new Item(page != null ? "Retry" : "Back",
				4, null,
				"`0", 1, true));
		if (RecordCache.findById(1) != null) {
			pageContent.addElement(MessagingManager.textMenu);
		}
		Page[] pageArray = new Page[pageContent.size()];
		pageContent.copyInto(pageArray);

		ContentPage errorPage = new ContentPage(currentLocation.name, "ERROR", "Error", true,
				 null, pageArray);
		if (page != null) {
			pushHistory(page, errorPage);
		}
		showPage(errorPage);
	}

	public static void alertUser() {
		display.flashBacklight(500);
		display.vibrate(500);
	}

	public static void applySetting(String nvpName, String nvpValue,
			boolean savePair) {
		if (nvpName != null && nvpValue != null) {
			if (nvpName.equals("sid")) {
				ImageFetcher.sessionCookie = new StringBuffer().append(
						"JSESSIONID=").append(nvpValue).append(';').toString();
			} else if (nvpName.equals("l")) {
				loggedIn = !nvpValue.equals("0");
			} else if (nvpName.equals("ident")) {
				TortenorMIDlet.userIdent = nvpValue;
				saveRecord(new NameValue(nvpName, nvpValue,
						(byte) 12), "settings");
			} else if (nvpName.equals("i")) {
				int prevInterval = TortenorMIDlet.interval;
				try {
					TortenorMIDlet.interval = Integer.parseInt(nvpValue);
					if (TortenorMIDlet.interval < 0) {
						BackgroundWorker.clearCache();
					}
				} catch (NumberFormatException e) {
				} // Ignore.
				if (TortenorMIDlet.interval != prevInterval) {
					clearCache();
				}
			} else if (nvpName.equals("time")) {
				try {
					if (serviceReady) {
						MessagingManager.setTime(nvpValue);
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
				if (port > 0) {
					MessagingManager.startChatServer(nvpValue);
				} else {
					TortenorMIDlet.canvas.showPopup(
							"Messaging services are currently unavailable. Please try again later.",
							null);
				}
			} else if (nvpName.equals("opensocket")) {
				MessagingManager.wantConnect = true;
				MessagingManager.openSocket("login");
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
				MessagingManager.setTextSync(true);
			} else if (nvpName.equals("resettext")) {
				resetAccount();
			} else if (nvpName.equals("send_as_sms")) {
				MessagingManager.priorityEnabled = !nvpValue.equals("0");
			} else if (nvpName.equals("mod")) {
				Preferences.modValue = nvpValue;
			} else if (nvpName.equals("exp")) {
				Preferences.expiry = nvpValue;
			} else if (nvpName.equals("sendkey")) {
				ImageFetcher.keyed = (!nvpValue.equals("0"));
			}
		}
	}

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
