/*
 * Keeps pages of live match events up to date. getPage serves '@join_l_' paths from a static list
 * of watched pages; it creates a placeholder on the first request and sends an update request
 * through SocketWriter. Other paths go to the cache, a direct fetch or a posted request.
 * pageReceived merges incoming screens into watched pages according to the screen name.
 * currentPage is the watched page getPage returned last, and it is the only page that numeric
 * updates touch. watchedPages only ever grows.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.util.Stack;
import java.util.Vector;

public class ScoresManager {

    public static Channel display;
    /**
     * Shared stack passed to MessagingManager.completePageCreation for every page served.
     */
    public static Stack history = new Stack();
    private static Vector watchedPages = new Vector();
    private static Screen currentPage;

    /**
     * Screen.name selects the kind of update. For 'matches' and 'rejoin', the subtitle carries the
     * event id of the target page. Any exception is logged and not rethrown, so changes made
     * before the failure remain.
     */
    public static void pageReceived(Screen screen) {

        try {
            final String eventId = screen.name;
            // The target page's items and title are replaced with the incoming ones. A redraw
            // happens only if that page is on screen.
            if (eventId.equals("matches")) {
                final Screen subscreen = getWatchedPage(screen.subtitle);
                if (subscreen != null) {
                    final PageItem[] items = new PageItem[screen.getItemCount()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = screen.getItem(i);
                    }
                    subscreen.setItems(items);
                    subscreen.title = screen.title;
                    if (ChatCanvas.currentScreen.equals(subscreen)) {
                        ChatCanvas.refresh();
                        ChatCanvas.wakeRenderer();
                    }
                }
            } else if (eventId.equals("rejoin")) {
                // Merges by eventId. Each incoming type 20 item passes its events, note, status
                // and subtitle to the target item with the same id. Incoming items with no
                // matching target are ignored.
                final Screen subscreen = getWatchedPage(screen.subtitle);
                if (subscreen != null) {
                    final int num = screen.getItemCount();
                    final int size = subscreen.getItemCount();
                    for (int i = 0; i < num; i++) {
                        final PageItem source = screen.getItem(i);
                        if (source.type == 20) {
                            final MatchEvent sourceEvent = (MatchEvent) source;
                            boolean found = false;
                            for (int j = 0; !found && j < size; j++) {
                                final PageItem target = subscreen.getItem(j);
                                if (target.type == 20) {
                                    final MatchEvent targetEvent = (MatchEvent) target;
                                    if (sourceEvent.eventId == targetEvent.eventId) {
                                        found = true;
                                        final int count = sourceEvent.getEventCount();
                                        for (int k = 0; k < count; k++) {
                                            targetEvent.addEvent(sourceEvent.getEvent(k), false);
                                        }
                                        targetEvent.note = sourceEvent.note;
                                        targetEvent.setStatus(sourceEvent.getStatus());
                                        targetEvent.setSubtitle(sourceEvent.getSubtitle());
                                    }
                                }
                            }
                        }
                    }
                    if (ChatCanvas.currentScreen.equals(subscreen)) {
                        // Items changed in place, so the on-screen page is laid out again before
                        // the redraw.
                        ChatCanvas.currentScreen.layout(false);
                        ChatCanvas.refresh();
                        ChatCanvas.wakeRenderer();
                    }
                }
            } else if (currentPage != null) {
                // Any other name is read as a numeric event id. A non-numeric name leaves -1, and
                // then only the on-screen relayout happens.
                int eventID = -1;
                try {
                    eventID = Integer.parseInt(eventId);
                } catch (NumberFormatException ignored) {
                }
                final boolean onScreen = ChatCanvas.currentScreen.equals(currentPage);
                boolean onScreenUpdate = false;
                if (eventID != -1) {
                    final int size = currentPage.getItemCount();
                    boolean found = false;
                    for (int j = 0; !found && j < size; j++) {
                        if (currentPage.getItem(j).type == 20) {
                            final MatchEvent currentEvent = (MatchEvent) currentPage.getItem(j);
                            if (currentEvent.eventId == eventID) {
                                found = true;
                                final int num = screen.getItemCount();
                                for (int i = 0; i < num; i++) {
                                    final PageItem current = screen.getItem(i);
                                    if (current != null) {
                                        if (current.type == 21) {
                                            final EventItem event = (EventItem) current;
                                            currentEvent.addEvent(event, true);
                                            // A kind 1 event with a detail raises a ticker message
                                            // built from home label, detail, away label and title.
                                            // On screen, the message carries no source request;
                                            // off screen, it links to the page.
                                            if ((currentEvent.highlighted || onScreen) && event.kind == 1 && event.detail != null) {
                                                ChatCanvas.showMessage(new StringBuffer().append(currentEvent.homeLabel.text).append(' ').append(event.detail).append(' ').append(currentEvent.awayLabel.text).append(": ").append(event.title).toString(), onScreen ? null : new PageRequest("sportwatch", currentPage.name), currentEvent.highlighted);
                                            }
                                        } else if (current.type == 6) {
                                            // A 'comment' command sets the event's subtitle text.
                                            // A 'delete' command removes the event whose id is
                                            // given, and a non-numeric id is ignored.
                                            final NameValue command = (NameValue) current;
                                            if (command.name.equals("comment")) {
                                                currentEvent.setSubtitleText(command.value);
                                            } else if (command.name.equals("delete")) {
                                                int id = -1;
                                                try {
                                                    id = Integer.parseInt(command.value);
                                                } catch (NumberFormatException ignored) {
                                                }
                                                if (id != -1) {
                                                    currentEvent.removeEvent(id);
                                                }
                                            }
                                        }
                                    }
                                }
                                // A numeric title is the new status. Statuses 2 and 4 also wake
                                // the renderer after relayout. When off screen and the event's
                                // status reads 15, a result message is shown, with the subtitle
                                // appended if there is one.
                                if (screen.title != null && screen.title.length() > 0) {
                                    try {
                                        final byte status = Byte.parseByte(screen.title);
                                        currentEvent.setStatus(status);
                                        if (status == 2 || status == 4) {
                                            onScreenUpdate = true;
                                        }
                                        if (!onScreen && currentEvent.getStatus() == 15) {
                                            String message = new StringBuffer().append("Result: ").append(currentEvent.homeLabel.text).append(' ').append(currentEvent.note).append(' ').append(currentEvent.awayLabel.text).toString();
                                            if (currentEvent.getSubtitle() != null) {
                                                message = new StringBuffer().append(message).append(" - ").append(currentEvent.getSubtitle().text).toString();
                                            }
                                            ChatCanvas.showMessage(message, new PageRequest("sportwatch", currentPage.name), currentEvent.highlighted);
                                        }
                                    } catch (NumberFormatException ignored) {
                                    }
                                }
                                // A non-empty subtitle replaces the event's note.
                                if (screen.subtitle != null && screen.subtitle.length() > 0) {
                                    currentEvent.note = screen.subtitle;
                                }
                            }
                        }
                    }
                }
                // Relayout and refresh happen only for the on-screen page. The renderer is woken
                // only after a status 2 or 4 update.
                if (onScreen) {
                    ChatCanvas.currentScreen.layout(false);
                    ChatCanvas.refresh();
                    if (onScreenUpdate) {
                        ChatCanvas.wakeRenderer();
                    }
                }
            }
        } catch (Exception err) {
            ErrorLog.logError(err.toString(), "ScoresManager.pageReceived");
        }
    }

    private static Screen getWatchedPage(String eventId) {

        Screen page = null;
        try {
            if (eventId != null) {
                final String pageName = new StringBuffer().append("@join_l_").append(eventId).toString();
                if (currentPage != null && currentPage.name.equals(pageName)) {
                    page = currentPage;
                } else {
                    for (int i = 0, size = watchedPages.size(); page == null && i < size; i++) {
                        final Screen subPage = (Screen) watchedPages.elementAt(i);
                        if (subPage.name.equals(pageName)) {
                            page = subPage;
                        }
                    }
                }
            }
        } catch (Exception err) {
            ErrorLog.logError(err.toString(), "ScoresManager.getWatchedPage");
        }
        return page;
    }

    /**
     * For an existing watched page, last becomes the largest time among each MatchEvent's final
     * event, and is at least 1. For example, final times of 12 and 47 give 47, and no events give
     * 1. That value goes out as a 'last' parameter, while a new placeholder is requested without
     * one.
     */
    public static Screen getPage(PageRequest command) {

        Screen page = null;
        try {
            final String title = command.path;
            if (title.startsWith("@join_l_")) {
                final String eventId = title.substring("@join_l_".length());
                page = getWatchedPage(eventId);
                int last = -1;
                if (page != null) {
                    last = 1;
                    for (int i = 0, count = page.getItemCount(); i < count; i++) {
                        if (page.getItem(i).type == 20) {
                            final MatchEvent matchEvent = (MatchEvent) page.getItem(i);
                            if (matchEvent.getEventCount() > 0) {
                                final int time = matchEvent.getEvent(matchEvent.getEventCount() - 1).time;
                                if (time > last) {
                                    last = time;
                                }
                            }
                        }
                    }
                } else {
                    // The placeholder shows a single loading label. It is stored in watchedPages
                    // so that later updates can find it by name.
                    page = new Screen("sportwatch", title, "LIVE", true, null, new PageItem[]{new LabelItem("Loading scores")});
                    watchedPages.addElement(page);
                }
                currentPage = page;
                if (last > -1) {
                    SocketWriter.send(new PageRequest((byte) 2, "sportwatch", eventId, new PageItem[]{new NameValue("last", Integer.toString(last))}, false));
                } else {
                    SocketWriter.send(new PageRequest((byte) 2, "sportwatch", eventId));
                }
            }
            // Off the main thread, only the cache is checked. A miss is handed to postRequest, and
            // null is returned.
            if (page == null && !TortenorMIDlet.isMainThread()) {
                page = TortenorMIDlet.findCachedPage(command);
            }
            if (page == null) {
                // On the main thread, the page is fetched directly. A page whose header is hidden
                // has its title copied into the request and is cached under that request. A failed
                // fetch is reported through showError.
                if (TortenorMIDlet.isMainThread()) {
                    try {
                        page = TortenorMIDlet.fetchPage(command);
                        if (page != null && !page.headerVisible) {
                            command.title = page.title;
                            TortenorMIDlet.cachePage(command, page);
                        }
                    } catch (Exception ex) {
                        TortenorMIDlet.showError(command, ex);
                    }
                } else {
                    TortenorMIDlet.instance.postRequest(command);
                }
            }
            // Every page found here, whether watched, cached or fetched, goes through
            // completePageCreation with the shared history stack.
            if (page != null) {
                MessagingManager.completePageCreation(command, page, history);
            }
        } catch (Exception e) {
            ErrorLog.logError(e.toString(), "ScoresManager.getPage");
        }
        return page;
    }
}
